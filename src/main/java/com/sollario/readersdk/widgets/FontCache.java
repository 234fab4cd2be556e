/*
 * Keeps one Typeface per path string in a static map shared by all callers and threads, guarded by
 * locking on the map itself. The one-argument get only looks up, while the three-argument get
 * loads and stores on a miss.
 */
package com.sollario.readersdk.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;

/**
 * Loads each font file once and hands out the same Typeface afterwards, since creating a Typeface
 * from a file is slow and every copy stays in memory.
 */
public class FontCache {

    protected static final HashMap<String, Typeface> mFonts = new HashMap<String, Typeface>();

    /**
     * The font already loaded under this path, or null when it has not been loaded yet.
     */
    public static Typeface get(String fontPath) {
        synchronized (mFonts) {
            return mFonts.get(fontPath);
        }
    }

    /**
     * With fromAssets the path is read from the app's assets (e.g. "fonts/Roboto.ttf"), otherwise
     * it is a path on disk. Returns null when the path is empty or the font cannot be read.
     */
    public static Typeface get(String fontPath, Context context, boolean fromAssets) {
        try {
            if (TextUtils.isEmpty(fontPath)) {
                return null;
            }
            synchronized (mFonts) {
                // The lock is held while loading, so two threads asking for the same path create
                // it only once. The key is the path alone, not fromAssets.
                Typeface typeface = mFonts.get(fontPath);
                if (typeface == null) {
                    if (fromAssets) {
                        typeface = Typeface.createFromAsset(context.getAssets(), fontPath);
                    } else if (new File(fontPath).exists()) {
                        typeface = Typeface.createFromFile(fontPath);
                    }
                    // A font that failed to load is not stored, so the next call tries again.
                    if (typeface != null) {
                        mFonts.put(fontPath, typeface);
                    }
                }
                return typeface;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
