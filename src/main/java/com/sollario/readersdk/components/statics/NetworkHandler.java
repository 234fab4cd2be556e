/*
 * Holds a process-wide slow-connection flag and pushes each change to every listener in
 * mListeners, which callers add to directly.
 */
package com.sollario.readersdk.components.statics;

import com.sollario.readersdk.components.Listeners;

import java.util.ArrayList;

public class NetworkHandler {

    public static boolean isSlowConnection = false;
    public static ArrayList<Listeners.NetworkListener> mListeners = new ArrayList<>();

    /**
     * The flag is set before notifying, so listeners reading isSlowConnection see the new value;
     * an exception from one listener stops the remaining ones being told.
     */
    public static void setSlowConnection(boolean isSlow) {
        try {
            isSlowConnection = isSlow;
            for(Listeners.NetworkListener listener : mListeners){
                listener.networkSlow(isSlowConnection);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
