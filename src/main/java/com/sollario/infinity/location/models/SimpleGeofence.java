/*
 * Holds one fence's data as plain serializable fields and converts it to a Play services Geofence
 * on demand. Fences can therefore be stored in files, while Geofence objects are built only when
 * registering.
 */
package com.sollario.infinity.location.models;

import com.google.android.gms.location.Geofence;

import java.io.Serializable;

/**
 * A circular fence that can be saved with Java serialisation and turned into a Play services
 * Geofence. mTransitionType is a bit mask of Geofence.GEOFENCE_TRANSITION_ENTER (1), _EXIT (2)
 * and _DWELL (4).
 */
public class SimpleGeofence implements Serializable {

    private static final long serialVersionUID = 1L;

    public String mId;
    public double mLatitude;
    public double mLongitude;
    public float mRadius;
    /**
     * Milliseconds until the fence expires, or Geofence.NEVER_EXPIRE (-1).
     */
    public long mExpirationDuration = Geofence.NEVER_EXPIRE;
    public int mTransitionType;
    /**
     * Milliseconds the user must stay inside before a dwell transition fires.
     */
    public int mLoiteringDelay = 30000;

    /**
     * Leaves every field at its default: no id, radius 0, transition mask 0, never expiring, 30000
     * ms loitering.
     */
    public SimpleGeofence() {
    }

    /**
     * The argument order is latitude, longitude, radius, expiration, transition, which is the
     * order GeoFenceParser passes them in; the loitering delay keeps its default.
     */
    public SimpleGeofence(String id, double latitude, double longitude, float radius, long expiration, int transition) {
        this.mId = id;
        this.mLatitude = latitude;
        this.mLongitude = longitude;
        this.mRadius = radius;
        this.mExpirationDuration = expiration;
        this.mTransitionType = transition;
    }

    public Geofence toGeofence() {
        Geofence.Builder builder = new Geofence.Builder()
                .setRequestId(mId)
                .setTransitionTypes(mTransitionType)
                .setCircularRegion(mLatitude, mLongitude, mRadius)
                .setExpirationDuration(mExpirationDuration);
        // The loitering delay is set only when the dwell bit is in the mask; e.g. mask 5 (enter
        // plus dwell) gets 30000 ms, while mask 3 (enter plus exit) does not.
        if ((mTransitionType & Geofence.GEOFENCE_TRANSITION_DWELL) != 0) {
            builder.setLoiteringDelay(mLoiteringDelay);
        }
        return builder.build();
    }
}
