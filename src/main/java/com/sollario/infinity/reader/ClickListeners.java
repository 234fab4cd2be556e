/*
 * Five static maps, one per gesture kind (tap plus four directions), share one key scheme. Being
 * static, they live as long as the process and keep their entries until they are removed or
 * cleared.
 */
package com.sollario.infinity.reader;

import android.view.View;

import java.util.HashMap;

/**
 * Page click listeners parked by the reader pages while they are re-created (they cannot go into
 * a Bundle), keyed by publication + edition + page id. The reader activity clears them when it is
 * destroyed.
 */
public class ClickListeners {
    /**
     * A second put with the same key replaces the earlier listener; a missing key gives null.
     */
    public static HashMap<String, View.OnClickListener> clickListeners = new HashMap<String, View.OnClickListener>();
    public static HashMap<String, View.OnClickListener> upClickListeners = new HashMap<String, View.OnClickListener>();
    public static HashMap<String, View.OnClickListener> downClickListeners = new HashMap<String, View.OnClickListener>();
    public static HashMap<String, View.OnClickListener> leftClickListeners = new HashMap<String, View.OnClickListener>();
    public static HashMap<String, View.OnClickListener> rightClickListeners = new HashMap<String, View.OnClickListener>();
}
