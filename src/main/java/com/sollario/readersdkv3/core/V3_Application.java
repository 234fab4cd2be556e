/*
 * Application subclass that serves as the reader SDK's shared hub. It creates the
 * PS_DownloadManager in onCreate after the initReaderManager hook and creates the settings manager
 * on first use. It reads the public publications list for edition lookups. Device checks come from
 * connectivity and the screen size class. doAtexAction turns an Atex target into a dial, text,
 * mail or web intent.
 */
package com.sollario.readersdkv3.core;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.sollario.readersdkv3.download.PS_DownloadManager;
import com.sollario.readersdkv3.xml.atex.PS_AtexHandler;
import com.sollario.readersdkv3.xml.editions.PS_Edition;
import com.sollario.readersdkv3.xml.editions.PS_Publication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Base Application of the reader SDK: holds the publications and their editions, the edition
 * download manager and the reader settings, and answers questions about the device.
 */
public class V3_Application extends Application
{
	/**
	 * Edition dates are given as day/month/year.
	 */
	protected static final String EDITION_DATE_FORMAT = "dd/MM/yyyy";

	/**
	 * Publications with their editions, newest edition first.
	 */
	public ArrayList<PS_Publication> publications;
	/**
	 * Push platform the device registers with: "google", or "amazon" on Kindle devices.
	 */
	public String mOperatingSystem = "google";

	protected PS_DownloadManager mDownloadManager;
	protected PS_AppSettingsManager mAppSettingsManager;

	@Override
	public void onCreate()
	{
		super.onCreate();
		try
		{
			// The hook runs first, so a subclass can prepare what its download manager needs. A
			// failure in either call is only logged, and getDownloadManager tries again to create
			// the manager.
			initReaderManager();
			mDownloadManager = initializeDownloadManager();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	public void onTerminate()
	{
		// Closes the editions database before the framework's own teardown.
		destroy();
		super.onTerminate();
	}

	/**
	 * Sets up the application's reader before the download manager is made; nothing to do here.
	 */
	protected void initReaderManager()
	{
	}

	/**
	 * Makes the download manager of the application.
	 */
	protected PS_DownloadManager initializeDownloadManager()
	{
		// A subclass can return its own PS_DownloadManager subclass here.
		return new PS_DownloadManager(this, new PS_NotificationHelper(this));
	}

	public PS_DownloadManager getDownloadManager()
	{
		try
		{
			// Made on first use when onCreate did not create it or failed to.
			if (mDownloadManager == null)
				mDownloadManager = initializeDownloadManager();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return mDownloadManager;
	}

	/**
	 * Releases what the application holds open: the editions database.
	 */
	public void destroy()
	{
		try
		{
			if (mDownloadManager != null && mDownloadManager.getEditionDataSource() != null)
				mDownloadManager.getEditionDataSource().close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public PS_AppSettingsManager getAppSettingsManager()
	{
		// Made on first use and kept, so every caller shares the same cached settings.
		if (mAppSettingsManager == null)
			mAppSettingsManager = new PS_AppSettingsManager(this);
		return mAppSettingsManager;
	}

	public boolean isNetworkAvailable()
	{
		boolean result = false;
		try
		{
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager != null)
			{
				NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
				// A connection that is still being set up counts as unavailable, as does having no
				// active network.
				result = (networkInfo != null && networkInfo.isConnected());
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * True on extra large screens (10 inch tablets).
	 */
	public boolean isXLargeTablet()
	{
		// The size classes run from SMALL to XLARGE as 1 to 4, so the tablet checks can compare
		// them with >= and ==.
		return getScreenSize() >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * True on large screens (7 inch tablets).
	 */
	public boolean isMidTablet()
	{
		return getScreenSize() == Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * True on large and extra large screens.
	 */
	public boolean isTablet()
	{
		return getScreenSize() >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	protected int getScreenSize()
	{
		int size = Configuration.SCREENLAYOUT_SIZE_UNDEFINED;
		try
		{
			// The mask keeps only the size bits of screenLayout. On failure UNDEFINED (0) is
			// returned, so every tablet check gives false.
			size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return size;
	}

	/**
	 * The newest edition of all publications, by edition date; when the dates cannot be read, the
	 * first edition of the first publication. Null when no editions are known.
	 */
	public PS_Edition getLatestEdition()
	{
		PS_Edition latest = null;
		try
		{
			if (publications != null)
			{
				// Locale.US keeps the parsing of the pattern's digits the same on every device
				// locale.
				SimpleDateFormat dateFormat = new SimpleDateFormat(EDITION_DATE_FORMAT, Locale.US);
				Date latestDate = null;
				for (PS_Publication publication : publications)
				{
					if (publication.editions == null || publication.editions.size() == 0)
						continue;

					// Only each publication's first edition is compared, since the list is kept
					// newest first.
					PS_Edition edition = publication.editions.get(0);
					Date date = null;
					try
					{
						if (!TextUtils.isEmpty(edition.date))
							date = dateFormat.parse(edition.date);
					}
					catch (Exception pex)
					{
						date = null;
					}

					// The first edition seen is always taken, even without a readable date. After
					// that, an edition replaces it only with a parsed date later than the kept
					// one, or with any parsed date when the kept one had none. So with undated A
					// then dated B, B wins; with dated A then undated B, A stays. Equal dates keep
					// the earlier publication.
					if (latest == null || (date != null && (latestDate == null || date.after(latestDate))))
					{
						latest = edition;
						latestDate = date;
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return latest;
	}

	/**
	 * The known edition with this guid, or null.
	 */
	public PS_Edition getEdition(String editionGuid)
	{
		try
		{
			if (publications != null && editionGuid != null)
			{
				for (PS_Publication publication : publications)
				{
					if (publication.editions != null)
					{
						for (PS_Edition edition : publication.editions)
						{
							// The first edition with a matching guid wins, in publication order.
							// Calling equals on the argument skips editions that have no guid.
							if (editionGuid.equals(edition.editionguid))
								return edition;
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Opens what a tapped Atex object points at: a phone number, a text message, an e-mail or a
	 * web page, video or gallery. Page numbers are left to the reader.
	 * @param context
	 * @param atexObject
	 */
	public void doAtexAction(Context context, PS_AtexHandler.AtexObject atexObject)
	{
		try
		{
			if (context == null || atexObject == null || TextUtils.isEmpty(atexObject.target))
				return;

			// The checks run in order, so a target is handled by the first rule it meets.
			String target = atexObject.target.trim();
			Intent intent = null;
			if (target.startsWith("tel:"))
			{
				intent = new Intent(Intent.ACTION_DIAL, Uri.parse(target));
			}
			else if (target.startsWith("sms:"))
			{
				intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(target));
			}
			else if (target.startsWith("mailto:") || (target.contains("@") && !target.contains("://")))
			{
				// A bare target such as name@host becomes mailto:name@host. A target with '://' is
				// never taken as mail, even when it holds '@'.
				intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(target.startsWith("mailto:") ? target : "mailto:" + target));
			}
			else if (target.contains("."))
			{
				// A web address without a scheme, such as "www.example.com", is opened over http.
				if (!target.contains("://"))
					target = "http://" + target;
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
			}

			// intent stays null for a target that matches no rule, such as text with no dot, and
			// nothing starts.
			if (intent != null)
			{
				// FLAG_ACTIVITY_NEW_TASK is needed when the context is not an activity, as with
				// the application context.
				if (!(context instanceof Activity))
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		}
		catch (ActivityNotFoundException anfe)
		{
			// No app on the device handles the intent, so the tap does nothing.
			anfe.printStackTrace();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
