/*
 * Turns the geofence feed text into InfinityGeoPush objects. parse takes the array from either a
 * bare array or the pushes field. parsePush builds each push with its rich content and a map of
 * fences by id. Pushes without usable fences are also collected in mUnfenced. sendUnfenced must
 * follow parse, because it walks the list the last successful parse left behind; it hands each new
 * push to GeoReceiverService.deliverPush and records its id in shared preferences.
 */
package com.sollario.infinity.location.geofencing;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.location.Geofence;
import com.sollario.infinity.location.models.InfinityGeoPush;
import com.sollario.infinity.location.models.RichContent;
import com.sollario.infinity.location.models.SimpleGeofence;
import com.sollario.infinity.location.services.GeoReceiverService;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Parses the geofence push feed (urls_geofencesUrl). The feed is a JSON object with a "pushes"
 * array (a bare array is accepted too); each push is
 *
 * {"pushId": "12", "title": "...", "message": "...",
 *  "richContent": {"contentType": "Image", "contentUrl": "...", "mailText": "...", "shareLink": "..."},
 *  "fences": [{"id": "loc-1", "latitude": 51.5, "longitude": -0.12, "radius": 150,
 *              "transitionType": 1, "expiration": -1}]}
 *
 * transitionType is a mask of 1 enter, 2 exit and 4 dwell (default 1); expiration is in
 * milliseconds, -1 for never. A push without fences is an unfenced push, delivered at once by
 * sendUnfenced.
 */
public class GeoFenceParser {

    /**
     * Name of the shared preferences file whose keys are the push ids already delivered by
     * sendUnfenced; only a key's presence is read, never its boolean.
     */
    protected static final String PREFS_SENT_UNFENCED = "sentUnfencedPushes";

    protected GeofenceRequester mGeofenceRequester;
    /**
     * Replaced on each successful parse; it starts empty, so sendUnfenced before any parse
     * delivers nothing.
     */
    protected ArrayList<InfinityGeoPush> mUnfenced = new ArrayList<InfinityGeoPush>();

    public GeoFenceParser(GeofenceRequester requester) {
        mGeofenceRequester = requester;
    }

    /**
     * The pushes of the feed, or null when the feed is not valid JSON.
     */
    public ArrayList<InfinityGeoPush> parse(String feed) {
        ArrayList<InfinityGeoPush> result = null;
        try {
            JSONArray pushes;
            // A null feed throws here and, like malformed JSON, ends in the catch with a null
            // result.
            String trimmed = feed.trim();
            if (trimmed.startsWith("[")) {
                pushes = new JSONArray(trimmed);
            } else {
                JSONObject root = new JSONObject(trimmed);
                // An object without a pushes array gives an empty list, not null; e.g. {} parses
                // to zero pushes.
                pushes = root.optJSONArray("pushes");
                if (pushes == null) {
                    pushes = new JSONArray();
                }
            }

            result = new ArrayList<InfinityGeoPush>();
            // Reset only after the JSON has parsed, so a failed parse leaves the previous unfenced
            // list in place for sendUnfenced.
            mUnfenced = new ArrayList<InfinityGeoPush>();
            for (int i = 0; i < pushes.length(); i++) {
                JSONObject pushObject = pushes.optJSONObject(i);
                // Entries that are not objects, such as numbers or strings, are skipped.
                if (pushObject == null) {
                    continue;
                }
                InfinityGeoPush push = parsePush(pushObject);
                // Pushes without an id are dropped entirely, because the id keys both the sent
                // record and the notification.
                if (push.mPushId == null || push.mPushId.equals("")) {
                    continue;
                }
                result.add(push);
                // A push whose fences array held only invalid entries ends with an empty map, so
                // it is treated as unfenced, just like one with no fences field.
                if (push.mFences == null || push.mFences.size() == 0) {
                    mUnfenced.add(push);
                }
            }
            result.trimToSize();
        } catch (Exception ex) {
            ex.printStackTrace();
            result = null;
        }
        return result;
    }

    protected InfinityGeoPush parsePush(JSONObject pushObject) {
        InfinityGeoPush push = new InfinityGeoPush();
        // Missing fields stay null; optString's fallback is used when the key is absent.
        push.mPushId = pushObject.optString("pushId", null);
        push.mTitle = pushObject.optString("title", null);
        push.mMessage = pushObject.optString("message", null);

        JSONObject richObject = pushObject.optJSONObject("richContent");
        if (richObject != null) {
            RichContent richContent = new RichContent();
            richContent.mContentType = richObject.optString("contentType", null);
            richContent.mContentUrl = richObject.optString("contentUrl", null);
            richContent.mMailText = richObject.optString("mailText", null);
            richContent.mShareLink = richObject.optString("shareLink", null);
            push.mRichContent = richContent;
        }

        JSONArray fencesArray = pushObject.optJSONArray("fences");
        // An absent or empty fences array leaves mFences null.
        if (fencesArray != null && fencesArray.length() > 0) {
            push.mFences = new HashMap<String, SimpleGeofence>();
            for (int f = 0; f < fencesArray.length(); f++) {
                JSONObject fenceObject = fencesArray.optJSONObject(f);
                if (fenceObject == null) {
                    continue;
                }
                String id = fenceObject.optString("id", null);
                // A fence needs an id and a position; anything else is left out
                if (id == null || !fenceObject.has("latitude") || !fenceObject.has("longitude")) {
                    continue;
                }
                // Defaults are radius 100 metres, expiration NEVER_EXPIRE and transition ENTER;
                // e.g. {"id":"a","latitude":1,"longitude":2} becomes a 100 m enter-only fence that
                // never expires.
                SimpleGeofence fence = new SimpleGeofence(id,
                        fenceObject.optDouble("latitude"),
                        fenceObject.optDouble("longitude"),
                        (float) fenceObject.optDouble("radius", 100),
                        fenceObject.optLong("expiration", Geofence.NEVER_EXPIRE),
                        fenceObject.optInt("transitionType", Geofence.GEOFENCE_TRANSITION_ENTER));
                // A repeated id within one push overwrites the earlier fence, so the last one
                // wins.
                push.mFences.put(id, fence);
            }
        }
        return push;
    }

    /**
     * Delivers the pushes of the last parse that have no fence, each push id once per install.
     */
    public void sendUnfenced(Context context) {
        try {
            SharedPreferences sent = context.getSharedPreferences(PREFS_SENT_UNFENCED, Context.MODE_PRIVATE);
            for (InfinityGeoPush push : mUnfenced) {
                // Once an id is stored, this method never delivers that push again, even across
                // later parses.
                if (!sent.contains(push.mPushId)) {
                    // The id is committed before delivery, so a push whose delivery throws is
                    // still marked as sent.
                    sent.edit().putBoolean(push.mPushId, true).commit();
                    GeoReceiverService.deliverPush(context, push);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
