/*
 * A process-wide singleton map. getInstance creates it lazily, and save, retrieve and remove all
 * lock the instance, so callers on any thread share one table. Entries stay until removed, so an
 * object whose key is never removed stays in memory for the life of the process.
 */
package com.sollario.infinitypro.component.helper;

import java.util.HashMap;

/**
 * Holds objects in memory across a fragment being saved and restored, for objects too big or not
 * meant for the saved-state bundle: the fragment saves its object under a key, puts the key in the
 * bundle, and on restore takes the object back and removes it.
 */
public class DataHandler {

    protected static DataHandler mInstance;

    protected final HashMap<String, Object> mData;

    protected DataHandler() {
        mData = new HashMap<String, Object>();
    }

    /**
     * Synchronized on the class, so two first callers cannot create two instances.
     */
    public static synchronized DataHandler getInstance() {
        if (mInstance == null) {
            mInstance = new DataHandler();
        }
        return mInstance;
    }

    /**
     * Keeps the object under the key, replacing anything saved under it before.
     */
    public synchronized void save(String key, Object object) {
        try {
            mData.put(key, object);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The object saved under the key, or null. The object stays saved until removed.
     */
    public synchronized Object retrieve(String key) {
        try {
            return mData.get(key);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public synchronized void remove(String key) {
        try {
            mData.remove(key);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
