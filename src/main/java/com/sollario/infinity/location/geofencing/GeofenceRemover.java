/*
 * Wraps GeofencingClient.removeGeofences behind a single in-progress flag. Each remove call sets
 * the flag, starts the asynchronous removal and attaches the shared completeListener, which clears
 * the flag and logs the outcome. Callers must catch UnsupportedOperationException or check
 * getInProgressFlag first. setInProgressFlag lets a caller set or clear the flag directly.
 */
package com.sollario.infinity.location.geofencing;

import android.app.PendingIntent;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

/**
 * Removes geofences from Play services, either every fence of a pending intent or a list of ids.
 * Only one removal may run at a time: both calls throw UnsupportedOperationException while one is
 * pending.
 */
public class GeofenceRemover {

    protected static final String TAG = "GeofenceRemover";

    protected Context mContext;
    protected boolean mInProgress = false;

    public GeofenceRemover(Context context) {
        // The application context is kept so the remover does not hold on to an activity.
        mContext = context.getApplicationContext();
    }

    public void setInProgressFlag(boolean inProgress) {
        mInProgress = inProgress;
    }

    public boolean getInProgressFlag() {
        return mInProgress;
    }

    public void removeGeofencesByIntent(PendingIntent requestIntent) throws UnsupportedOperationException {
        // Checked before the null test, so a pending removal throws even for a null intent.
        if (mInProgress) {
            throw new UnsupportedOperationException();
        }
        try {
            // A null intent does nothing and leaves the flag false.
            if (requestIntent != null) {
                mInProgress = true;
                GeofencingClient client = LocationServices.getGeofencingClient(mContext);
                client.removeGeofences(requestIntent).addOnCompleteListener(completeListener);
            }
        } catch (Exception ex) {
            // If starting the request throws, no listener will run, so the flag is cleared here to
            // allow the next call.
            mInProgress = false;
            ex.printStackTrace();
        }
    }

    /**
     * Throws IllegalArgumentException for a null or empty list.
     */
    public void removeGeofencesById(ArrayList<String> geofenceIds) throws IllegalArgumentException, UnsupportedOperationException {
        // The argument check comes before the busy check, so an empty list throws
        // IllegalArgumentException even while a removal is pending.
        if (geofenceIds == null || geofenceIds.size() == 0) {
            throw new IllegalArgumentException();
        }
        if (mInProgress) {
            throw new UnsupportedOperationException();
        }
        try {
            mInProgress = true;
            GeofencingClient client = LocationServices.getGeofencingClient(mContext);
            client.removeGeofences(geofenceIds).addOnCompleteListener(completeListener);
        } catch (Exception ex) {
            mInProgress = false;
            ex.printStackTrace();
        }
    }

    /**
     * Shared by both removal kinds; it runs whether the task succeeded or failed, so the flag is
     * released once Play services answers.
     */
    protected OnCompleteListener<Void> completeListener = new OnCompleteListener<Void>() {
        @Override
        public void onComplete(Task<Void> task) {
            mInProgress = false;
            if (task.isSuccessful()) {
                Log.d(TAG, "Geofences removed");
            } else {
                Log.w(TAG, "Geofences not removed: " + task.getException());
            }
        }
    };
}
