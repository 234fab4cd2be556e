/*
 * Stand-in for Google Analytics (play-services-analytics, not served by any registry): a tracker
 * for one tracking id. It sends nothing: send() only keeps the last hit, with the tracker's
 * fields (tracking id, current screen name) added, as it would have gone out.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final Map<String, String> mFields = new HashMap<String, String>();
    private Map<String, String> mLastHit;

    Tracker(String trackingId) {
        mFields.put("&tid", trackingId);
    }

    /**
     * The screen that the hits sent after this belong to.
     */
    public void setScreenName(String screenName) {
        mFields.put("&cd", screenName);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(mFields);
        if (params != null) {
            hit.putAll(params);
        }
        mLastHit = hit;
    }

    /**
     * The last hit given to send(), or null.
     */
    public Map<String, String> getLastHit() {
        // The library's Tracker has no getLastHit; only this stub keeps the hit.
        return mLastHit;
    }
}
