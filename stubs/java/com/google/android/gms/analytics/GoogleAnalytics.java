/*
 * Stand-in for Google Analytics (play-services-analytics, not served by any registry): the entry
 * point that makes trackers. Nothing is sent anywhere (see Tracker).
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private GoogleAnalytics() {
    }

    /**
     * The context is ignored here; the library builds its singleton from it.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /**
     * A tracker for the tracking id (e.g. "UA-XXXX-Y").
     */
    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
