/*
 * Wraps two Google Analytics trackers created from tracking ids. tracker is only created here and
 * is left for callers to use, while pageTracker sends the screen views that start and end a page
 * session. An empty tracking id leaves the matching tracker unset. When pageTracker is null, both
 * session methods do nothing instead of failing.
 */
package com.sollario.thirdparty.googleanalytics;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Google Analytics trackers for one tracking id: tracker for events and screens, and pageTracker
 * for page sessions (a screen view that starts a session, and one that ends it). pageTracker stays
 * null until initialisePageTracker() is called.
 */
public class PS_GoogleAnalytics {

	public Tracker tracker;
	public Tracker pageTracker;

	public PS_GoogleAnalytics() {
	}

	public void initialize(String trackingId, Context context) {
		try {
			if (!TextUtils.isEmpty(trackingId)) {
				// Calling again with another id replaces the tracker. An empty id keeps the
				// earlier one.
				tracker = GoogleAnalytics.getInstance(context.getApplicationContext()).newTracker(trackingId);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void initialisePageTracker(String trackingId, Context context) {
		try {
			if (!TextUtils.isEmpty(trackingId)) {
				pageTracker = GoogleAnalytics.getInstance(context.getApplicationContext()).newTracker(trackingId);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Sends a screen view of pageName that starts a new session ("&sc" = "start").
	 */
	public void startPageSession(Context context, String pageName) {
		try {
			if (pageTracker != null) {
				// The screen name stays set on pageTracker, so endPageSession() reports this page
				// until the next start.
				pageTracker.setScreenName(pageName);
				pageTracker.send(new HitBuilders.ScreenViewBuilder()
						.set("&sc", "start")
						.build());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Sends a screen view of the current page that ends its session ("&sc" = "end").
	 */
	public void endPageSession(Context context) {
		try {
			if (pageTracker != null) {
				// Without an earlier startPageSession(), the hit carries no screen name set here.
				pageTracker.send(new HitBuilders.ScreenViewBuilder()
						.set("&sc", "end")
						.build());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
