/*
 * Downloads the app's geofence feed and registers its fences with Google location services.
 * initialise checks the Google flag, Play services, the push config and the location providers,
 * then calls setupGeofences. setupGeofences starts GeoReceiverService, builds the feed URL from
 * the push config and runs a retriever whose listener parses the response. A parse of a fresh
 * (non-cached) download is serialised to a private file and the parser's sendUnfenced is called.
 * Each non-null parse is then merged by fence id and added through GeofenceRequester.
 * isAlreadyWorking makes both entry points skip while it is true.
 */
package com.sollario.infinity.components.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.Toast;

import com.google.android.gms.location.Geofence;
import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.objectified.infinity.PushSuiteConfig;
import com.sollario.infinity.location.geofencing.GeoFenceParser;
import com.sollario.infinity.location.geofencing.GeofenceRemover;
import com.sollario.infinity.location.geofencing.GeofenceRequester;
import com.sollario.infinity.location.helpers.GeofenceUtils;
import com.sollario.infinity.location.models.InfinityGeoPush;
import com.sollario.infinity.location.models.PS_GeoFence;
import com.sollario.infinity.location.models.SimpleGeofence;
import com.sollario.infinity.location.services.GeoReceiverService;
import com.sollario.infinity.utils.StaticUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class GeofenceHelper {

    /**
     * Built in setupGeofences, handed to the parser, and used by createInfinityGeofences to add
     * the merged fences.
     */
    public GeofenceRequester mGeofenceRequester;
    /**
     * Built in setupGeofences and used by onUnregisterGeofenceList.
     */
    public GeofenceRemover mGeofenceRemover;
    /**
     * Replaced with an empty list on each setupGeofences run; createInfinityGeofences appends the
     * converted fences to it.
     */
    public ArrayList<Geofence> mCurrentGeofences;
    /**
     * Ids that onUnregisterGeofenceList passes to GeofenceRemover.
     */
    public ArrayList<String> mGeofenceIdsToRemove;
    public GeofenceUtils.REMOVE_TYPE mRemoveType;
    public GeofenceUtils.REQUEST_TYPE mRequestType;
    /**
     * Context used for file access, toasts and the retriever callbacks; set by both initialise and
     * setupGeofences.
     */
    protected Context mActivity;
    /**
     * Retriever for the current feed download; giveCachedConfig sets it to null after reporting a
     * parse failure.
     */
    protected PS_HttpRetrieverV25 configDownloader;
    /**
     * Set to true in initialise while its checks run. It is cleared before setupGeofences, which
     * would otherwise skip, and again once fences are added.
     */
    public Boolean isAlreadyWorking = false;

    /**
     * Kept so fileParsedCorrectly and fileDidNotParse receive the same URL that was downloaded.
     */
    private String geofenceURL;

    public GeofenceHelper() {

    }

    /**
     * Runs only when no run is in progress and the application's isGoogle flag is set. If Play
     * services or the push config is missing, it returns without doing anything else. If neither
     * GPS nor network location is enabled, it shows a dialog instead of setting up fences, and
     * isAlreadyWorking stays true in that branch.
     */
    public void initialise(final Activity context) {
        try{
            synchronized (isAlreadyWorking) {
                if (!isAlreadyWorking) {
                    if (InfinityApplication.getInstance().isGoogle) {
                        isAlreadyWorking = true;
                        mActivity = context;
                        // Returning here clears isAlreadyWorking so a later initialise call can
                        // try again.
                        if (!StaticUtils.checkPlayServices(context) || InfinityApplication.getPushSuiteConfig() == null) {
                            isAlreadyWorking = false;
                            return;
                        }
                        LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
                        // If the provider checks throw, both flags stay false and the location
                        // dialog is shown.
                        boolean gps_enabled = false;
                        boolean network_enabled = false;
                        try{
                            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                        } catch(Exception ex) {
                            ex.printStackTrace();
                        }
                        if (!gps_enabled && !network_enabled) {
                            AlertDialog.Builder locationDia = new AlertDialog.Builder(context);
                            locationDia.setMessage(context.getString(R.string.dialogs_enableLocationServices));
                            locationDia.setPositiveButton(context.getString(R.string.dialogs_enableLocation_yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                                    try {
                                        Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
                                        // The settings screen's result comes back to the calling
                                        // activity's onActivityResult with request code 786.
                                        context.startActivityForResult(myIntent,786);
                                    } catch(Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                            locationDia.setNegativeButton(context.getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                                    try {
                                        paramAnonymousDialogInterface.dismiss();
                                    } catch(Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                            locationDia.show();
                        } else {
                            // Cleared first because setupGeofences returns early while the flag is
                            // true.
                            isAlreadyWorking = false;
                            setupGeofences(context);
                        }
                    }
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the feed URL, creates the requester, remover and parser, and starts the download.
     * Results arrive on the listener below. If there is no push config or no retriever, nothing is
     * downloaded.
     */
    public void setupGeofences(Context context) {
        try {
            synchronized (isAlreadyWorking) {
                if (!isAlreadyWorking)
                    if (InfinityApplication.getInstance() != null) {
                        PushSuiteConfig pushSuiteConfig = InfinityApplication.getPushSuiteConfig();
                        if (pushSuiteConfig != null) {
                            // Starts GeoReceiverService with its receive action before the feed
                            // download begins.
                            startListenerService(context);
                            mCurrentGeofences = new ArrayList<Geofence>();
                            mActivity = context;
                            // Fills the URL template: {APPID}, {KEY} and {SECRET} come from the
                            // push config, {PLATFORMID} is always "2", and {SIZEID} is "1" on a
                            // tablet and "2" otherwise.
                            geofenceURL = context.getString(R.string.urls_geofencesUrl);
                            geofenceURL = geofenceURL.replace("{APPID}", pushSuiteConfig.mAppId);
                            geofenceURL = geofenceURL.replace("{PLATFORMID}", "2");
                            if (InfinityApplication.isTablet(context)) {
                                geofenceURL = geofenceURL.replace("{SIZEID}", "1");
                            } else {
                                geofenceURL = geofenceURL.replace("{SIZEID}", "2");
                            }
                            geofenceURL = geofenceURL.replace("{KEY}", pushSuiteConfig.mKey);
                            geofenceURL = geofenceURL.replace("{SECRET}", pushSuiteConfig.mSecret);

                            mGeofenceRequester = new GeofenceRequester(context);
                            mGeofenceRemover = new GeofenceRemover(context);
                            // The parser holds the requester.
                            final GeoFenceParser mGeofenceParser = new GeoFenceParser(mGeofenceRequester);

                            PS_HttpRetrieverV25.HttpRetrieverListenerV25 listener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {
                                @Override
                                public void finished(String result, boolean fromCache) {
                                    try {
                                        // A null parse result does nothing further: no success or
                                        // failure is reported to the retriever.
                                        ArrayList<InfinityGeoPush> parsedResult = mGeofenceParser.parse(result);
                                        if (parsedResult != null) {
                                            // Reports a successful parse for this URL in the
                                            // "feeds" folder, passing whether the data came from
                                            // the cache.
                                            configDownloader.fileParsedCorrectly(mActivity, geofenceURL, "feeds", fromCache);
                                            // Only fresh downloads are saved to disk and trigger
                                            // sendUnfenced; cached results only register fences.
                                            if (!fromCache) {
                                                saveParsedContent(parsedResult);
                                                mGeofenceParser.sendUnfenced(mActivity);
                                            }
                                            createInfinityGeofences(parsedResult);
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }

                                @Override
                                public void cancelled() {

                                }

                                @Override
                                public void failed(DownloaderException dex) {
                                    try {
                                        // Any failure other than BADDOWNLOAD_NOCACHE is passed to
                                        // giveCachedConfig(false); a failure with no cache does
                                        // nothing.
                                        if (!dex.error().equals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE)) {
                                            giveCachedConfig(false);
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            };

                            InfinityApplication application = InfinityApplication.getInstance();
                            // The application may return null here; then no download runs.
                            configDownloader = application.getHttpRetriever(application, geofenceURL, listener);
                            if (configDownloader != null) {
                                configDownloader.execute();
                            }
                        }
                    }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void startListenerService(Context context) {
        try{
            // The receive action is the geofence_intent resource, "_" and the config_appId
            // resource. It is stored in the static GeofenceUtils field, saved under "receiverKey"
            // in "geoFencePreferences", and sent to the service as the "filter" extra.
            GeofenceUtils.ACTION_RECEIVE_GEOFENCE = context.getString(R.string.geofence_intent) + "_" + context.getString(R.string.config_appId);
            SharedPreferences prefs = context.getSharedPreferences("geoFencePreferences",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("receiverKey", GeofenceUtils.ACTION_RECEIVE_GEOFENCE);
            // commit writes synchronously, so the key is stored before the service is started.
            editor.commit();
            //Start the GeoReceiverService
            Intent geoIntent = new Intent(context,GeoReceiverService.class);
            geoIntent.putExtra("filter",GeofenceUtils.ACTION_RECEIVE_GEOFENCE);
            context.getApplicationContext().startService(geoIntent);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Java-serialises the parsed list into "fences.bodge" in the app's private files directory,
     * replacing any earlier copy; the list's elements must be Serializable or the exception is
     * printed.
     */
    protected void saveParsedContent(ArrayList<InfinityGeoPush> parsedResult) {
        try{
            File savedFile = mActivity.getFileStreamPath("fences.bodge");
            FileOutputStream fos = new FileOutputStream(savedFile);
            ObjectOutputStream oos = new ObjectOutputStream( fos );
            oos.writeObject( parsedResult );
            oos.close();
            fos.close();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reports to the retriever that the file did not parse, passing fromCache and two fixed flags,
     * then drops the retriever so a repeated call does nothing.
     */
    protected void giveCachedConfig(boolean fromCache) {
        try{
            if (configDownloader != null) {
                configDownloader.fileDidNotParse(mActivity, geofenceURL, "feeds", fromCache, true, false);
                configDownloader = null;
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Merges all pushes' fences, appends them to mCurrentGeofences and adds them through the
     * requester. An UnsupportedOperationException means an earlier add is still running, and is
     * shown as a toast. isAlreadyWorking is cleared after the add attempt.
     */
    protected void createInfinityGeofences(ArrayList<InfinityGeoPush> geoPushes) {
        try{

            mRequestType = GeofenceUtils.REQUEST_TYPE.ADD;
            HashMap<String, SimpleGeofence> fences = combineFences(geoPushes);

            Set<Map.Entry<String, SimpleGeofence>> fenceEntrySet = fences.entrySet();

            for(Map.Entry<String, SimpleGeofence> entry : fenceEntrySet) {
                mCurrentGeofences.add(entry.getValue().toGeofence());
            }
            try {
                mGeofenceRequester.addGeofences(mCurrentGeofences);
            } catch (UnsupportedOperationException e) {
                // Notify user that previous request hasn't finished.
                Toast.makeText(mActivity,R.string.add_geofences_already_requested_error, Toast.LENGTH_LONG).show();
            }
            isAlreadyWorking = false;
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the preference keys that match no fence's locationID, or null on error. For example,
     * keys {a, b} and fence ids {b, c} give [a].
     */
    private ArrayList<String> checkRemovedFences(ArrayList<PS_GeoFence> ps_fences, SharedPreferences mPrefs) {
        ArrayList<String> array = null;
        try {
            array = new ArrayList<String>();
            HashMap<String, String> map = new HashMap<String, String>();
            for (PS_GeoFence fence : ps_fences) {
                map.put(fence.locationID, fence.title);
            }

            Set<String> keySet = mPrefs.getAll().keySet();
            for (String key : keySet) {
                if (!map.containsKey(key)) {
                    array.add(key);
                }
            }
        } catch (Exception ex) {
            array = null;
            ex.printStackTrace();
        }
        return array;
    }

    /**
     * Removes the fences in mGeofenceIdsToRemove after setting the remove type. A missing Play
     * services check result returns silently, an IllegalArgumentException is printed, and an
     * UnsupportedOperationException shows a toast.
     */
    private void onUnregisterGeofenceList() {
        try{
            mRemoveType = GeofenceUtils.REMOVE_TYPE.LIST;
            // Check for Google Play services after setting the request type
            if (!StaticUtils.checkPlayServices(mActivity)) {
                return;
            }
            try {
                mGeofenceRemover.removeGeofencesById(mGeofenceIdsToRemove);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (UnsupportedOperationException e) {
                // Notify user that previous request hasn't finished.
                Toast.makeText(mActivity,R.string.remove_geofences_already_requested_error, Toast.LENGTH_LONG).show();
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Keys the result by each fence's mId, not by its key in the push's map. The first fence seen
     * for an id is stored and changed in place for later duplicates. Any exception, including a
     * null pushes list, makes the method return null.
     */
    private HashMap<String, SimpleGeofence> combineFences(ArrayList<InfinityGeoPush> pushes) {
        HashMap<String, SimpleGeofence> combined = null;
        try{
            combined = new HashMap<String, SimpleGeofence>();
            for(InfinityGeoPush push : pushes) {
                if(push.mFences != null){
                    Set<Map.Entry<String, SimpleGeofence>> fenceEntrySet = push.mFences.entrySet();
                    for(Map.Entry<String, SimpleGeofence> entry : fenceEntrySet) {
                        if(combined.containsKey(entry.getValue().mId)) {
                            //We need to add the current entries transition metadata to the current geofence transition metadata
                            SimpleGeofence fence = combined.get(entry.getValue().mId);
                            int mTransitionType = fence.mTransitionType;
                            // The bitwise OR keeps every transition any push asked for; for
                            // example, types 1 and 2 for id "f1" give 3.
                            fence.mTransitionType = (mTransitionType | entry.getValue().mTransitionType);
                        } else {
                            combined.put(entry.getValue().mId,entry.getValue());
                        }
                    }
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
            combined=null;
        }
        return combined;
    }
}
