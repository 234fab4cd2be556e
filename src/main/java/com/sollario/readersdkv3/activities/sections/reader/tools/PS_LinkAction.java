/*
 * Handles a confirmed tap on a PDF link annotation. onPostSingleTapConfirmed reads the link's
 * action under the view's document lock: a URI action yields its address, and any other action is
 * run by the view at once. After the lock is released, openUri checks the address for an Atex
 * object first, then for a YouTube video id. Otherwise it fires a plain view intent.
 */
package com.sollario.readersdkv3.activities.sections.reader.tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.sollario.readersdkv3.core.V3_Application;
import com.sollario.readersdkv3.xml.atex.PS_AtexHandler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pdftron.Common.PDFNetException;
import pdftron.PDF.Action;
import pdftron.PDF.Annots.Link;
import pdftron.PDF.PDFViewCtrl;
import pdftron.PDF.Tools.LinkAction;
import pdftron.SDF.Obj;

/**
 * Runs a tapped page link. Atex objects go to the application's doAtexAction, YouTube links open
 * in the YouTube app when it is installed, other addresses open in the app that handles them, and
 * links inside the document are followed by the view.
 */
public class PS_LinkAction extends LinkAction
{
	protected static final String YOUTUBE_PACKAGE = "com.google.android.youtube";
	/**
	 * Captures the id after youtu.be/, ?v= or &v=, /embed/ or /v/: at least six letters, digits,
	 * '_' or '-'. For watch?v=abc123XY&t=5 the group is abc123XY, stopping at '&'. A shorter id
	 * does not match.
	 */
	protected static final Pattern YOUTUBE_ID = Pattern.compile("(?:youtu\\.be/|[?&]v=|/embed/|/v/)([A-Za-z0-9_-]{6,})");
	protected static final Pattern VIMEO_ID = Pattern.compile("vimeo\\.com/(?:.*/)?(\\d+)");

	public PS_LinkAction(PDFViewCtrl pdfViewCtrl)
	{
		super(pdfViewCtrl);
	}

	@Override
	public void onPostSingleTapConfirmed()
	{
		try
		{
			// mNextToolMode is set before anything else, so it holds even when the method returns
			// early or throws.
			mNextToolMode = e_pan;
			Link link = getmLink();
			if (link == null || mPDFView == null)
				return;

			String uri = null;
			// The lock is held only while the PDF objects are read or the internal action runs.
			// The address is opened after docUnlock, so another app is never started under the
			// lock.
			mPDFView.docLock(true);
			try
			{
				Action action = link.getAction();
				if (action != null)
				{
					if (action.getType() == Action.e_URI)
					{
						Obj uriObj = action.getSDFObj().findObj("URI");
						if (uriObj != null)
							uri = uriObj.getAsPDFText();
					}
					else
					{
						mPDFView.executeAction(action);
					}
				}
			}
			finally
			{
				mPDFView.docUnlock();
			}

			// Only URI actions set uri, so internal jumps end here.
			if (!TextUtils.isEmpty(uri))
				openUri(uri);
		}
		catch (PDFNetException ex)
		{
			ex.printStackTrace();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Opens the address of a tapped link.
	 * @param uri
	 */
	protected void openUri(String uri)
	{
		try
		{
			Context context = mPDFView.getContext();
			PS_AtexHandler.AtexObject atexObject = PS_AtexHandler.AtexObject.fromString(uri);
			if (atexObject != null)
			{
				if (context.getApplicationContext() instanceof V3_Application)
					((V3_Application) context.getApplicationContext()).doAtexAction(context, atexObject);
				return;
			}

			Intent intent;
			// The contains check skips the regex for addresses that cannot be YouTube. An id found
			// while the YouTube app is missing falls through to the plain web intent.
			String youtubeId = uri.contains("youtu") ? getYoutubeId(uri) : null;
			if (youtubeId != null && isAppInstalled(YOUTUBE_PACKAGE))
			{
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://" + youtubeId));
			}
			else
			{
				String address = uri;
				if (!address.contains(":"))
					address = "http://" + address;
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
			}

			// Starting an activity from a context that is not an Activity needs
			// FLAG_ACTIVITY_NEW_TASK, or Android throws.
			if (!(context instanceof Activity))
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException anfe)
		{
			anfe.printStackTrace();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * The video id of a YouTube address (youtu.be/ID, watch?v=ID, /embed/ID or /v/ID), or null.
	 * @param url
	 * @return
	 */
	protected String getYoutubeId(String url)
	{
		try
		{
			if (url != null)
			{
				Matcher matcher = YOUTUBE_ID.matcher(url);
				if (matcher.find())
					return matcher.group(1);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * The video id of a Vimeo address (vimeo.com/ID or player.vimeo.com/video/ID), or null.
	 * @param url
	 * @return
	 */
	protected String getVimeoId(String url)
	{
		try
		{
			if (url != null)
			{
				Matcher matcher = VIMEO_ID.matcher(url);
				if (matcher.find())
					return matcher.group(1);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Whether an application with this package name is installed.
	 * @param packageName
	 * @return
	 */
	protected boolean isAppInstalled(String packageName)
	{
		try
		{
			// getPackageInfo throws NameNotFoundException for a package that is not installed,
			// which gives the false result.
			mPDFView.getContext().getPackageManager().getPackageInfo(packageName, 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException nnfe)
		{
			return false;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
	}
}
