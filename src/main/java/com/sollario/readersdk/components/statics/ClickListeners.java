/*
 * Static maps of listeners, one map per listener kind, keyed by a page's key. Entries stay until
 * they are removed, so they outlive any single page view.
 */
package com.sollario.readersdk.components.statics;

import android.view.View;

import com.sollario.readersdk.components.Listeners;

import java.util.HashMap;

/**
 * Listeners cannot go into a saved-state Bundle, so reader pages park theirs here while their
 * state is saved, keyed by the page's own key, and pick them up again when they are restored.
 * The maps are shared by every reader, so the reader container clears them when it goes away.
 */
public class ClickListeners {
    /**
     * Plain HashMaps with no locking, shared by everything in the process. A key must be removed
     * explicitly, or its listener stays reachable.
     */
    public static HashMap<String, View.OnClickListener> clickListeners = new HashMap<String, View.OnClickListener>();
    public static HashMap<String, View.OnClickListener> upClickListeners = new HashMap<String, View.OnClickListener>();
    public static HashMap<String, View.OnClickListener> downClickListeners = new HashMap<String, View.OnClickListener>();
    public static HashMap<String, View.OnClickListener> leftClickListeners = new HashMap<String, View.OnClickListener>();
    public static HashMap<String, View.OnClickListener> rightClickListeners = new HashMap<String, View.OnClickListener>();
    public static HashMap<String, Listeners.ScaleChangeListener> scaleChangeListeners = new HashMap<String, Listeners.ScaleChangeListener>();
}
