/*
 * Plain data holder with public fields and no logic of its own: custom dimensions are keyed by an
 * int index and events by their name string.
 */
package com.sollario.infinitypro.object.googleanalytics;

import android.util.SparseArray;

import java.util.HashMap;

/**
 * The Google Analytics config feed: the tracking id, the custom dimensions by index and the
 * events and screens by name.
 */
public class GAnalyticsProConfig {
    public String mTrackingID;
    public SparseArray<String> mCustomDimensions;
    public HashMap<String, GAnalyticsEvents> mEventList;
}
