/*
 * Appends timestamped lines to a log file in the app's private files folder and echoes each line
 * to logcat. The method is static and synchronized, so calls from several threads in one process
 * write whole lines one after another. Failures are only printed and are never thrown to the
 * caller.
 */
package com.sollario.subscriptionsdk;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps a record of purchase activity that could not be settled (for example a purchase the API
 * would not take), so it can be looked at later. Lines are added to a file in the app's files folder.
 */
public class TXLogger {

    private static final String TAG = "TXLogger";
    private static final String LOG_FILE = "subscriptions_tx.log";

    public static synchronized void recordActivity(Context context, String activity) {
        try {
            Log.d(TAG, activity);
            // Uses local time in a fixed pattern. Locale.US keeps the digits ASCII whatever the
            // device language is.
            String time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
            // The true argument opens the file in append mode, so earlier lines are kept and the
            // file keeps growing.
            FileWriter writer = new FileWriter(new File(context.getFilesDir(), LOG_FILE), true);
            try {
                writer.write(time + " " + activity + "\n");
            } finally {
                writer.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
