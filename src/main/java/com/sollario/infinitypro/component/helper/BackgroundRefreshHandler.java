/*
 * Repeats a sections update check on the main thread's Handler. The constructor reads the stored
 * interval and switch, and every later change to either one, as well as every finished check, goes
 * through schedule(). schedule() cancels the pending run before posting a new one, so a single run
 * is kept queued at a time. The checks here never reload the sections; they only ask whether new
 * ones exist.
 */
package com.sollario.infinitypro.component.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.sollario.infinitypro.InfinityProApplication;

/**
 * While the app runs, checks the sections feed for new content every interval and lets the
 * sections listeners know (updateAvailable) when there is some. The interval and the switch are
 * the "updateInterval" and "updateEnabled" values of the "prefsFile" preferences, set from the
 * background refresh settings screen.
 */
public class BackgroundRefreshHandler {

    public static final String PREFS_FILE = "prefsFile";
    public static final String PREFS_INTERVAL = "updateInterval";
    public static final String PREFS_ENABLED = "updateEnabled";

    /**
     * 30 minutes, until the user picks another interval.
     */
    protected static final long DEFAULT_INTERVAL = 1800000;

    protected InfinityProApplication mApplication;
    protected Handler mHandler;
    protected long mInterval;
    protected boolean mIsEnabled;

    /**
     * The runnable runs on the main looper and re-posts itself through schedule() after each
     * check, even when the check throws, so checks continue until the switch is turned off or
     * destroy() is called.
     */
    protected final Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // The sections handler may not exist yet when a check fires; that check is skipped
                // but the next one is still scheduled.
                if (mApplication.mSectionsHandler != null) {
                    mApplication.mSectionsHandler.checkForUpdate();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            schedule();
        }
    };

    public BackgroundRefreshHandler(InfinityProApplication application) {
        mApplication = application;
        try {
            // Posting to the main looper keeps the checks and the sections handler calls they make
            // on the UI thread.
            mHandler = new Handler(Looper.getMainLooper());
            SharedPreferences prefs = application.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            // A value missing from the file leaves the 30-minute default and the switch on.
            mInterval = prefs.getLong(PREFS_INTERVAL, DEFAULT_INTERVAL);
            mIsEnabled = prefs.getBoolean(PREFS_ENABLED, true);
            schedule();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Checks every interval milliseconds from now on; 0 or less stops the checks.
     */
    public void updateBackgroundRefresh(int interval) {
        try {
            // A new interval is counted from now: the pending run is dropped and a fresh one
            // posted, so a check due sooner under the old interval does not happen.
            mInterval = interval;
            schedule();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void toggleBackgroundRefresh(boolean isEnabled) {
        try {
            mIsEnabled = isEnabled;
            schedule();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stops the checks, for when the main screen goes away.
     */
    public void destroy() {
        try {
            mHandler.removeCallbacks(mRefreshRunnable);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void schedule() {
        // Removing first keeps repeated calls from stacking several pending runs of the same
        // runnable.
        mHandler.removeCallbacks(mRefreshRunnable);
        // Example: enabled with the default 1800000 posts one run 30 minutes out, while switched
        // off or with interval 0 nothing stays posted.
        if (mIsEnabled && mInterval > 0) {
            mHandler.postDelayed(mRefreshRunnable, mInterval);
        }
    }
}
