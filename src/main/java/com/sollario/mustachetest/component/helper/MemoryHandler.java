/*
 * Callback object registered with the platform: it raises isBackground on TRIM_MEMORY_UI_HIDDEN
 * and ignores the other callbacks.
 */
package com.sollario.mustachetest.component.helper;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

/**
 * Notes when the app's UI went to the background (onTrimMemory UI_HIDDEN), so the login can be
 * re-checked when it comes back (MustacheApplication.checkLoginStillValid clears the flag).
 */
public class MemoryHandler implements ComponentCallbacks2 {

    /**
     * Public and written here only to true. Nothing in this class sets it back to false, so the
     * value stays true until outside code clears it.
     */
    public boolean isBackground = false;

    @Override
    public void onTrimMemory(int level) {
        try {
            if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                isBackground = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        //NO OP
    }

    @Override
    public void onLowMemory() {
        //NO OP
    }
}
