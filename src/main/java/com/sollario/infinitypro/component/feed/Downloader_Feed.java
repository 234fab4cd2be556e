/*
 * Runs one feed request per download() call: it stores the context and listener, starts a
 * PS_HttpRetrieverV25 and keeps it so downloadWasOk() can report back to it later. Every failure
 * path ends in downloadFailed(), the only place the base class calls the listener.
 */
package com.sollario.infinitypro.component.feed;

import android.content.Context;
import android.text.TextUtils;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.infinitypro.component.Listeners;

/**
 * Downloads one feed from mFeedUrl and hands the text to parseResult. The last copy that parsed is
 * kept in the "feeds" folder: with no network, or when the request fails, that copy is parsed
 * instead. A subclass calls downloadWasOk() once the text parsed, which makes a fresh download the
 * kept copy, and then tells downloadListener.
 */
public abstract class Downloader_Feed
{
	protected static final String FEEDS_FOLDER = "feeds";

	public String mFeedUrl;
	/**
	 * Replaced by each download() call; a subclass casts it to its own listener type to deliver
	 * the result.
	 */
	public Listeners.Listener_FeedDownloads downloadListener;

	protected Context mContext;
	protected PS_HttpRetrieverV25 mRetriever;
	/**
	 * Set from the retriever's callback just before parseResult, so downloadWasOk reports the
	 * source of the text that was parsed.
	 */
	protected boolean mFromCache = false;

	/**
	 * setFeedUrl runs before a subclass's own field initializers, so an override must not depend
	 * on them, and a subclass field with an initializer would overwrite what it set.
	 */
	public Downloader_Feed()
	{
		// The default address is set here, so a caller may still replace mFeedUrl before
		// download().
		setFeedUrl();
	}

	/**
	 * Sets the default mFeedUrl of this feed.
	 */
	protected abstract void setFeedUrl();

	/**
	 * Turns the feed text into its object and tells downloadListener.
	 */
	protected abstract void parseResult(String result);

	public void download(Context context, Listeners.Listener_FeedDownloads listener)
	{
		try
		{
			mContext = context;
			downloadListener = listener;

			// An empty address fails at once, without starting a request.
			if (TextUtils.isEmpty(mFeedUrl))
			{
				downloadFailed();
				return;
			}

			PS_HttpRetrieverV25.HttpRetrieverListenerV25 retrieverListener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25()
			{
				@Override
				public void finished(String result, boolean fromCache)
				{
					try
					{
						mFromCache = fromCache;
						parseResult(result);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						downloadFailed();
					}
				}

				@Override
				public void failed(DownloaderException exception)
				{
					downloadFailed();
				}

				@Override
				public void cancelled()
				{
					downloadFailed();
				}
			};

			mRetriever = new PS_HttpRetrieverV25(context, mFeedUrl, FEEDS_FOLDER, true, false, true, retrieverListener);
			mRetriever.execute();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			downloadFailed();
		}
	}

	/**
	 * The text given to parseResult parsed: a fresh download becomes the kept copy.
	 */
	protected void downloadWasOk()
	{
		try
		{
			// Null when download() never got as far as creating the retriever.
			if (mRetriever != null)
			{
				mRetriever.fileParsedCorrectly(mContext, mFeedUrl, FEEDS_FOLDER, mFromCache);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	protected void downloadFailed()
	{
		try
		{
			if (downloadListener != null)
			{
				downloadListener.downloadFailed();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
