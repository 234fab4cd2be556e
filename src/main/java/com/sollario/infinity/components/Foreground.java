/*
 * Registered once on the Application, it watches only resume and pause. A resume sets foreground
 * at once and tells listeners if the app was in the background. A pause posts a delayed check on
 * the main looper that switches to background only if nothing resumed meanwhile. At most one check
 * is pending, since each pause or resume cancels the previous one. Listeners sit in a
 * copy-on-write list, so one may add or remove itself while being notified.
 */
package com.sollario.infinity.components;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells listeners when the app as a whole goes to the background (its last activity paused and
 * no other resumed within CHECK_DELAY) and when it comes back to the foreground. Set up once with
 * init(Application); get() returns null until then.
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {

    /**
     * Milliseconds, passed to postDelayed.
     */
    public static final long CHECK_DELAY = 500;

    public interface Listener {
        public void onBecameForeground();

        public void onBecameBackground();
    }

    protected static Foreground instance;

    protected boolean foreground = false;
    protected boolean paused = true;
    protected Handler handler = new Handler(Looper.getMainLooper());
    protected CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    protected Runnable check;

    public static Foreground init(Application application) {
        // Later calls return the same instance without registering the callbacks a second time.
        if (instance == null) {
            instance = new Foreground();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public static Foreground get() {
        return instance;
    }

    public boolean isForeground() {
        return foreground;
    }

    public boolean isBackground() {
        return !foreground;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        paused = false;
        boolean wasBackground = !foreground;
        foreground = true;

        // Cancelling here means a hand-over such as A pausing at 0 ms and B resuming at 100 ms
        // never reports background.
        if (check != null) {
            handler.removeCallbacks(check);
        }

        // Only the background-to-foreground edge notifies; a resume while already in the
        // foreground sends nothing.
        if (wasBackground) {
            for (Listener listener : listeners) {
                try {
                    listener.onBecameForeground();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        paused = true;

        if (check != null) {
            handler.removeCallbacks(check);
        }

        // Moving from one activity to the next pauses one before resuming the other, so the app
        // only counts as backgrounded if nothing resumes within the delay.
        handler.postDelayed(check = new Runnable() {
            @Override
            public void run() {
                // If the pause at 0 ms is not followed by a resume by 500 ms, listeners get
                // onBecameBackground once; foreground then being false stops a repeat.
                if (foreground && paused) {
                    foreground = false;
                    for (Listener listener : listeners) {
                        try {
                            listener.onBecameBackground();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }, CHECK_DELAY);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
