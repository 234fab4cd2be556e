/*
 * Fills a GAnalyticsProConfig from the Google Analytics feed and passes it on through the
 * Listener_GoogleAnalytics callbacks. parseConfig is static, so it can be used without a download.
 */
package com.sollario.infinitypro.component.feed;

import android.text.TextUtils;
import android.util.SparseArray;

import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.R;
import com.sollario.infinitypro.component.Listeners;
import com.sollario.infinitypro.object.googleanalytics.GAnalyticsEvents;
import com.sollario.infinitypro.object.googleanalytics.GAnalyticsProConfig;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads the Google Analytics config:
 * {"TrackingID":"UA-1-1","CustomDimensions":[{"index":1,"value":"%APP_VERSION%"}],
 *  "Events":[{"name":"SectionFront","enabled":true,"isEvent":false,"category":"","action":"","label":"..."}]}
 * Its default address is the app's own Google Analytics feed.
 */
public class Downloader_GoogleAnalytics extends Downloader_Feed
{
	@Override
	protected void setFeedUrl()
	{
		try
		{
			InfinityProApplication application = InfinityProApplication.getInstance();
			// With no application instance mFeedUrl stays unset and download() fails at once.
			if (application != null)
			{
				mFeedUrl = application.buildFeedUrl(application.getString(R.string.proUrls_googleAnalytics));
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	protected void parseResult(String result)
	{
		try
		{
			GAnalyticsProConfig config = parseConfig(result);

			// Any other listener type gets no callback at all for a finished download.
			if (downloadListener instanceof Listeners.Listener_GoogleAnalytics)
			{
				Listeners.Listener_GoogleAnalytics listener = (Listeners.Listener_GoogleAnalytics) downloadListener;
				if (config != null)
				{
					// The copy is kept before the listener runs, so it stays kept even if
					// downloadComplete throws.
					downloadWasOk();
					listener.downloadComplete(config);
				}
				else
				{
					listener.downloadFailed();
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Null when the text is not a config with a tracking id.
	 */
	public static GAnalyticsProConfig parseConfig(String result)
	{
		try
		{
			JSONObject root = new JSONObject(result);
			GAnalyticsProConfig config = new GAnalyticsProConfig();
			config.mTrackingID = root.optString("TrackingID");
			// optString gives an empty string for a missing key, so a missing or empty TrackingID
			// rejects the whole config.
			if (TextUtils.isEmpty(config.mTrackingID))
			{
				return null;
			}

			JSONArray dimensions = root.optJSONArray("CustomDimensions");
			if (dimensions != null)
			{
				// Only set when the array exists; entries without an "index" are skipped and a
				// repeated index keeps the last value, e.g.
				// [{"index":1,"value":"a"},{"index":1,"value":"b"}] gives 1 -> "b".
				config.mCustomDimensions = new SparseArray<String>();
				for (int i = 0; i < dimensions.length(); i++)
				{
					JSONObject dimension = dimensions.optJSONObject(i);
					if (dimension != null && dimension.has("index"))
					{
						config.mCustomDimensions.put(dimension.optInt("index"), dimension.optString("value"));
					}
				}
			}

			JSONArray events = root.optJSONArray("Events");
			if (events != null)
			{
				config.mEventList = new HashMap<String, GAnalyticsEvents>();
				for (int i = 0; i < events.length(); i++)
				{
					JSONObject eventObj = events.optJSONObject(i);
					if (eventObj != null && !TextUtils.isEmpty(eventObj.optString("name")))
					{
						GAnalyticsEvents event = new GAnalyticsEvents();
						// A missing "enabled" leaves the event on and a missing "isEvent" makes it
						// false; absent category, action and label stay null rather than empty. An
						// event with a name already seen replaces the earlier one.
						event.mEnabled = eventObj.optBoolean("enabled", true);
						event.mIsEvent = eventObj.optBoolean("isEvent");
						event.mCategory = eventObj.optString("category", null);
						event.mAction = eventObj.optString("action", null);
						event.mLabel = eventObj.optString("label", null);
						config.mEventList.put(eventObj.optString("name"), event);
					}
				}
			}
			return config;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		// Unreadable JSON also ends here as null.
		return null;
	}
}
