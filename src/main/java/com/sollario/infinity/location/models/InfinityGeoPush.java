/*
 * Serializable data holder for one push; GeoFenceParser fills it, and GeoReceiverService matches
 * its fences and delivers it.
 */
package com.sollario.infinity.location.models;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One push message of the geofence feed: shown when the user crosses one of its fences (keyed by
 * fence id), or straight away when it has none. Lists of these are saved with Java serialisation
 * (fences.bodge, push_objects.bodge), so the fields must stay Serializable.
 */
public class InfinityGeoPush implements Serializable {

    private static final long serialVersionUID = 1L;

    public String mPushId;
    public String mTitle;
    public String mMessage;
    public RichContent mRichContent;
    /**
     * Null when the feed had no fences, or an empty map when all its fences were invalid; both
     * count as unfenced.
     */
    public HashMap<String, SimpleGeofence> mFences;
}
