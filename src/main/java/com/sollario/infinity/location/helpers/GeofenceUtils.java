/*
 * Static names shared by the geofencing classes: the broadcast action, the preferences file and
 * key that persist it, and two enums naming pending request and removal kinds.
 * ACTION_RECEIVE_GEOFENCE is a mutable static that stays null until assigned, which is why readers
 * fall back to the stored preference.
 */
package com.sollario.infinity.location.helpers;

/**
 * Shared geofencing values.
 */
public class GeofenceUtils {

    /**
     * Action of the broadcast that carries geofence transitions to GeoReceiverService. It is
     * built at run time as geofence_intent + "_" + config_appId (GeofenceHelper), so each app has
     * its own.
     */
    public static String ACTION_RECEIVE_GEOFENCE;

    /**
     * Shared preferences file of the geofencing code; "receiverKey" holds the action above, so it
     * can be rebuilt when the process is restarted without the app.
     */
    public static final String PREFERENCES = "geoFencePreferences";
    public static final String KEY_RECEIVER = "receiverKey";

    /**
     * The pending request, so it can be repeated after Play services were fixed (request 9000).
     */
    public enum REQUEST_TYPE { ADD, REMOVE }

    /**
     * How fences are being removed: all fences of the pending intent, or a list of ids.
     */
    public enum REMOVE_TYPE { INTENT, LIST }
}
