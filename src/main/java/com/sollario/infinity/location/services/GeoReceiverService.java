/*
 * Background service that owns a dynamically registered receiver for the geofence broadcast action
 * and turns each transition into inbox entries and notifications. onStartCommand resolves the
 * action from the start intent or from shared preferences and registers at most one receiver for
 * it. onDestroy and a change of action unregister that receiver. handleTransition reloads the
 * saved pushes on every event. deliverPush, also called statically from GeoFenceParser for
 * unfenced pushes, saves the push, refreshes the inbox and posts the notification.
 */
package com.sollario.infinity.location.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.activities.InboxActivity;
import com.sollario.infinity.location.helpers.GeofenceUtils;
import com.sollario.infinity.location.models.InfinityGeoPush;
import com.sollario.infinity.location.models.SimpleGeofence;
import com.sollario.infinity.utils.PushSaveLoad;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Listens for geofence transitions. It is started with the extra "filter", the action of the
 * transition broadcast (GeofenceUtils.ACTION_RECEIVE_GEOFENCE), and registers a receiver for it.
 * Each transition looks up the saved pushes (fences.bodge) whose fence has that id and
 * transition, adds them to the inbox and shows a notification.
 */
public class GeoReceiverService extends Service {

    protected static final String TAG = "GeoReceiverService";
    /**
     * Channel used for every geo push notification; on Android O and later it is created before
     * each notification.
     */
    protected static final String CHANNEL_ID = "infinity_geopush";
    protected static final String FENCES_FILE = "fences.bodge";

    protected BroadcastReceiver mReceiver;
    /**
     * Action the current receiver is registered for; it is null when no receiver is registered, so
     * the next start always registers.
     */
    protected String mFilter;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            String filter = null;
            if (intent != null) {
                // A restart after START_STICKY delivers a null intent, so the extra may be absent.
                filter = intent.getStringExtra("filter");
            }
            if (TextUtils.isEmpty(filter)) {
                // Restarted by the system: the action was saved by GeofenceHelper
                SharedPreferences prefs = getSharedPreferences(GeofenceUtils.PREFERENCES, Context.MODE_PRIVATE);
                filter = prefs.getString(GeofenceUtils.KEY_RECEIVER, null);
            }
            // Registering only when the action changes keeps repeated starts with the same action
            // from adding a second receiver. The old receiver is removed first, so starting with A
            // and then B leaves a single receiver for B.
            if (!TextUtils.isEmpty(filter) && !filter.equals(mFilter)) {
                unregisterGeoReceiver();
                mFilter = filter;
                mReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        try {
                            handleTransition(context, intent);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                };
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // From Android 13 a dynamic receiver must declare whether it is exported;
                    // NOT_EXPORTED accepts only broadcasts from this app, which matches the
                    // package-restricted intent.
                    registerReceiver(mReceiver, new IntentFilter(mFilter), Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(mReceiver, new IntentFilter(mFilter));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // START_STICKY asks the system to recreate the service after it is killed, which is why
        // the preference fallback above exists.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            unregisterGeoReceiver();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    protected void unregisterGeoReceiver() {
        try {
            if (mReceiver != null) {
                unregisterReceiver(mReceiver);
                mReceiver = null;
                // Cleared with the receiver so the same action can be registered again on the next
                // start.
                mFilter = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void handleTransition(Context context, Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // fromIntent yields null for an intent that carries no geofencing event.
        if (event == null) {
            return;
        }
        if (event.hasError()) {
            Log.w(TAG, "Geofence error " + event.getErrorCode());
            return;
        }

        // The transition is a single type (1, 2 or 4) that is ANDed with each fence's mask below.
        int transition = event.getGeofenceTransition();
        List<Geofence> triggered = event.getTriggeringGeofences();
        // The file is read on every event, so fences saved after the service started are still
        // matched.
        ArrayList<InfinityGeoPush> pushes = readFences(context);
        if (triggered == null || pushes == null) {
            return;
        }

        for (Geofence geofence : triggered) {
            String fenceId = geofence.getRequestId();
            for (InfinityGeoPush push : pushes) {
                if (push.mFences != null) {
                    SimpleGeofence fence = push.mFences.get(fenceId);
                    // A fence with mask 3 fires on exit because 3 & 2 = 2, while mask 1 gives 0
                    // and is skipped; a push owning two triggered fences is delivered once per
                    // fence.
                    if (fence != null && (fence.mTransitionType & transition) != 0) {
                        deliverPush(context, push);
                    }
                }
            }
        }
    }

    /**
     * The pushes saved by GeofenceHelper with their fences, or null.
     */
    protected static ArrayList<InfinityGeoPush> readFences(Context context) {
        try {
            // Resolves the name inside the app's private files directory.
            File file = context.getFileStreamPath(FENCES_FILE);
            if (file.exists()) {
                ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file));
                try {
                    Object obj = ois.readObject();
                    if (obj instanceof ArrayList) {
                        // Any other stored object type, a missing file or a read error all give
                        // null, which handleTransition treats as nothing to deliver.
                        return (ArrayList<InfinityGeoPush>) obj;
                    }
                } finally {
                    // Closed in finally so the stream is released even when readObject throws.
                    ois.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Adds the push to the inbox, updates the inbox badges and shows a notification that opens the
     * inbox.
     */
    public static void deliverPush(Context context, InfinityGeoPush push) {
        try {
            // Saved first, so the inbox holds the push even if building the notification fails
            // afterwards.
            PushSaveLoad.saveFile(context, push);

            InfinityApplication application = InfinityApplication.getInstance();
            if (application != null) {
                application.notifyInboxUpdate();
            }

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel that already exists with the same settings does nothing, so
                // calling this on every delivery changes nothing after the first.
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, context.getString(R.string.infinity_geopush_channel), NotificationManager.IMPORTANCE_DEFAULT);
                manager.createNotificationChannel(channel);
            }

            Intent inboxIntent = new Intent(context, InboxActivity.class);
            inboxIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The push id's hash is both the request code and the notification id, so each push
            // gets its own notification and a repeat of the same id replaces it; FLAG_IMMUTABLE
            // exists only from Android M.
            PendingIntent contentIntent = PendingIntent.getActivity(context, push.mPushId.hashCode(), inboxIntent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

            int icon = context.getApplicationInfo().icon;
            // Falls back to a platform icon when the application declares none, since a
            // notification needs a small icon.
            if (icon == 0) {
                icon = android.R.drawable.ic_dialog_map;
            }
            // The title comes from the push's own title, then the app label resource, then
            // R.string.str_push.
            String title = !TextUtils.isEmpty(push.mTitle) ? push.mTitle : context.getString(context.getApplicationInfo().labelRes != 0 ? context.getApplicationInfo().labelRes : R.string.str_push);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(icon)
                    .setContentTitle(title)
                    .setContentText(push.mMessage)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(push.mMessage))
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true);
            manager.notify(push.mPushId.hashCode(), builder.build());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
