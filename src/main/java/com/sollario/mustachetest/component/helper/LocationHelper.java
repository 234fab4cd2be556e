/*
 * Tracks device location and sends each fix to registered listeners. init creates the listener
 * list and a LocationManager listener, then calls requestLocationUpdates. That method asks for
 * permissions on API 23+, prompts to enable location services if they are off, and otherwise
 * registers for updates on the best enabled provider. The last known location and each later
 * update pass through notifyLocationChanged. When a provider is disabled, a dialog offers to open
 * the location settings. mListeners exists only between init and destroy.
 */
package com.sollario.mustachetest.component.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.R;
import com.sollario.mustachetest.component.Listeners;

import java.util.concurrent.CopyOnWriteArrayList;

public class LocationHelper {

    protected static final String TAG = LocationHelper.class.getSimpleName();
    /**
     * Last value returned by getLastKnownLocation for the provider chosen in
     * requestLocationUpdates; it may be null.
     */
    protected Location lastKnownLocation;
    protected MustacheApplication mApplication;
    protected LocationManager locationManager;
    protected LocationListener locationListener;
    /**
     * Null until init and after destroy. As a copy-on-write list, a notification loops over a
     * snapshot, so listeners can be added or removed while one is running.
     */
    public CopyOnWriteArrayList<Listeners.Listener_LocationChanged> mListeners;

    public LocationHelper(MustacheApplication application){
        // Only stores the application; init must run before listeners can be added.
        mApplication = application;
    }

    /**
     * Each call creates a new, empty listener list, so listeners added before a second init are
     * dropped. The activity is captured for the enable-location dialog.
     */
    public void init(final Activity context){
        try {
            mListeners = new CopyOnWriteArrayList<>();
            locationManager = (LocationManager) mApplication.getSystemService(Context.LOCATION_SERVICE);
            locationListener = new LocationListener() {

                @Override
                public void onLocationChanged(Location location) {
                    try {
                        notifyLocationChanged(location);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {

                }

                @Override
                public void onProviderEnabled(String provider) {

                }

                @Override
                public void onProviderDisabled(String provider) {
                    try {
                        // A disabled provider brings up the enable-location dialog from the
                        // activity given to init.
                        promptToEnableLocation(context);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            requestLocationUpdates(context);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public void requestLocationUpdates(Activity context) {
        try {
            boolean hasPerms = hasLocationPermissions(context);
            // When permission is asked for, no updates are requested; the caller has to call this
            // again after the permission result. Fine and coarse location are both asked for, as
            // both are checked.
            if(!hasPerms && Build.VERSION.SDK_INT >= 23){
                // The same request code, 786, is also used for the location settings activity.
                context.requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 786);
            }else if(!isLocationServicesEnabled()) {
                promptToEnableLocation(context);
            }else{
                String provider;
                // 5 × 60 × 1000 = 300,000 ms. With minDistance 0, only the time interval limits
                // updates.
                long minTime = 5 * 60 * 1000; //5 minutes interval
                float minDistance = 0; //Every 0 meters
                if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    provider = LocationManager.GPS_PROVIDER;
                }else if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
                    provider = LocationManager.NETWORK_PROVIDER;
                    // The network provider gets 300,000 × 6 = 1,800,000 ms (30 minutes), and the
                    // passive provider below gets 300,000 × 12 = 3,600,000 ms (60 minutes).
                    minTime = minTime * 6; //reduce requests on cell networks to save power
                }else{
                    provider = LocationManager.PASSIVE_PROVIDER;
                    minTime = minTime * 12; //Large gap on passive
                }

                // The cached fix is sent at once, so listeners get a location before the first
                // scheduled update.
                lastKnownLocation = locationManager.getLastKnownLocation(provider);

                if(lastKnownLocation != null){
                    notifyLocationChanged(lastKnownLocation);
                }

                locationManager.requestLocationUpdates(provider, minTime, minDistance, locationListener);
            }
        } catch (SecurityException sex) {
            // A SecurityException is caught here if permission is missing when the provider is
            // queried.
            sex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Requires both fine and coarse permission on API 23+. Below 23, and when the check throws, it
     * returns true.
     */
    public boolean hasLocationPermissions(Activity context){
        try {
            if(Build.VERSION.SDK_INT >= 23){
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mApplication.mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    return true;
                }else{
                    return false;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * True when either the GPS or the network provider is enabled; the passive provider is not
     * counted. An exception gives false.
     */
    protected boolean isLocationServicesEnabled(){
        boolean gps_enabled = false;
        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if(gps_enabled == false && network_enabled == false) {
                gps_enabled = false;
            }else{
                gps_enabled = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            gps_enabled = false;
        }

        return gps_enabled;
    }

    /**
     * The positive button opens the system location settings with request code 786. Nothing here
     * requests updates again on return, so the caller must call requestLocationUpdates.
     */
    public void promptToEnableLocation(final Activity context){
        try {
            AlertDialog.Builder locationDia = new AlertDialog.Builder(context);
            locationDia.setMessage(context.getString(R.string.dialogs_enableLocationServices));
            locationDia.setPositiveButton(context.getString(R.string.dialogs_enableLocation_yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        context.startActivityForResult(intent, 786);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            locationDia.setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        dialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            locationDia.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Null listeners are skipped. An exception from one listener ends the loop for the rest.
     */
    protected void notifyLocationChanged(Location location){
        try {
            if(mListeners != null && mListeners.size() > 0){
                for(Listeners.Listener_LocationChanged listener : mListeners){
                    if(listener != null){
                        listener.locationChanged(location);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Drops the listeners and removes the LocationManager updates.
     */
    public void destroy(){
        // After this, mListeners is null, so init must run again before listeners can be added.
        try {
            if(locationManager != null && locationListener != null){
                locationManager.removeUpdates(locationListener);
            }
            if(mListeners != null){
                mListeners.clear();
                mListeners = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
