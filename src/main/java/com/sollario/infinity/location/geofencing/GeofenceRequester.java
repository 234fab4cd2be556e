/*
 * Builds one GeofencingRequest from a list of Play services Geofence objects and sends it through
 * GeofencingClient with a cached broadcast PendingIntent. A busy flag guards the asynchronous
 * call: it is set before the request starts. It is cleared by the success or failure listener, or
 * by the catch blocks when the request cannot be started. The pending intent is created once per
 * instance and reused, so adding and removing fences refer to the same intent.
 */
package com.sollario.infinity.location.geofencing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.sollario.infinity.location.helpers.GeofenceUtils;

import java.util.ArrayList;

/**
 * Registers geofences with Play services. Transitions are delivered as a broadcast with the action
 * GeofenceUtils.ACTION_RECEIVE_GEOFENCE, which GeoReceiverService listens for. Only one request
 * may run at a time: addGeofences throws UnsupportedOperationException while one is pending.
 */
public class GeofenceRequester {

    protected static final String TAG = "GeofenceRequester";

    protected Context mContext;
    /**
     * Created lazily by getRequestPendingIntent and kept for the life of this object.
     */
    protected PendingIntent mGeofencePendingIntent;
    protected boolean mInProgress = false;

    public GeofenceRequester(Context context) {
        // The application context is kept because the pending intent and client outlive any single
        // activity.
        mContext = context.getApplicationContext();
    }

    public void setInProgressFlag(boolean inProgress) {
        mInProgress = inProgress;
    }

    public boolean getInProgressFlag() {
        return mInProgress;
    }

    /**
     * Adds the fences; the initial trigger is ENTER, so a user already inside a fence is told at
     * once.
     */
    public void addGeofences(ArrayList<Geofence> geofences) throws UnsupportedOperationException {
        // A second call while the first is pending throws rather than queueing.
        if (mInProgress) {
            throw new UnsupportedOperationException();
        }
        try {
            // A null or empty list returns without touching the flag or contacting Play services.
            if (geofences == null || geofences.size() == 0) {
                return;
            }
            // Set only after the empty check, so an ignored call never blocks the next one.
            mInProgress = true;

            GeofencingRequest request = new GeofencingRequest.Builder()
                    .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                    .addGeofences(geofences)
                    .build();

            GeofencingClient client = LocationServices.getGeofencingClient(mContext);
            // Both listeners clear the flag, so whichever runs ends the in-progress state once
            // Play services answers.
            client.addGeofences(request, getRequestPendingIntent())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            mInProgress = false;
                            Log.d(TAG, "Geofences added");
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            mInProgress = false;
                            Log.w(TAG, "Geofences not added: " + e.getMessage());
                        }
                    });
        } catch (SecurityException ex) {
            // Location permission not granted
            mInProgress = false;
            ex.printStackTrace();
        } catch (Exception ex) {
            // Any other failure while building or sending the request also releases the flag,
            // since no listener will run.
            mInProgress = false;
            ex.printStackTrace();
        }
    }

    /**
     * The broadcast Play services sends transitions with; the same intent is used to remove all of
     * this app's fences.
     */
    public PendingIntent getRequestPendingIntent() {
        try {
            if (mGeofencePendingIntent == null) {
                String action = GeofenceUtils.ACTION_RECEIVE_GEOFENCE;
                // ACTION_RECEIVE_GEOFENCE is a run-time static that is null in a fresh process, so
                // the action saved in shared preferences is used instead.
                if (action == null) {
                    SharedPreferences prefs = mContext.getSharedPreferences(GeofenceUtils.PREFERENCES, Context.MODE_PRIVATE);
                    action = prefs.getString(GeofenceUtils.KEY_RECEIVER, null);
                }
                Intent intent = new Intent(action);
                // Restricting the intent to this package keeps the transition broadcast inside the
                // app.
                intent.setPackage(mContext.getPackageName());
                // With FLAG_UPDATE_CURRENT and request code 0, another instance asking for the
                // same action gets the same pending intent with its extras replaced, not a second
                // one.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Play services adds the transition details to the intent
                    flags |= PendingIntent.FLAG_MUTABLE;
                }
                mGeofencePendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, flags);
            }
        } catch (Exception ex) {
            // On failure the field stays null, null is returned, and the next call tries again.
            ex.printStackTrace();
        }
        return mGeofencePendingIntent;
    }
}
