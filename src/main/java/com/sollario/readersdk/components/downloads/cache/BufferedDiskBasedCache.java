/*
 * get tries the in-memory LruCache first; on a miss it reads through to the DiskBasedCache
 * superclass and keeps the result in memory. put and remove change the memory buffer at once and
 * queue the disk change on a single writer thread, so disk changes happen in the order they were
 * requested. get never checks expiry.
 */
package com.sollario.readersdk.components.downloads.cache;

import android.util.LruCache;

import com.android.volley.Cache;
import com.android.volley.toolbox.DiskBasedCache;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Disk cache that keeps recently used entries in memory and writes new entries to disk on a
 * background thread, so callers on the main thread never wait for the disk when storing.
 * Entries are kept whatever their expiry, which is what the offline copies need.
 */
public class BufferedDiskBasedCache extends DiskBasedCache {

    /**
     * Default size of the memory buffer, in bytes of entry data.
     */
    protected static final int BUFFER_BYTES = 4 * 1024 * 1024;

    /**
     * Sized by sizeOf below, so the limit is bytes of entry data rather than a count of entries.
     */
    protected final LruCache<String, Cache.Entry> mBuffer;
    /**
     * A single thread, so a put followed by a remove for the same key reaches the disk in that
     * order.
     */
    protected final ExecutorService mWriter = Executors.newSingleThreadExecutor();

    public BufferedDiskBasedCache(File rootDirectory, int maxCacheSizeInBytes) {
        super(rootDirectory, maxCacheSizeInBytes);
        // An entry larger than BUFFER_BYTES is evicted as soon as it is put, so reads of it always
        // go to disk.
        mBuffer = new LruCache<String, Cache.Entry>(BUFFER_BYTES) {
            @Override
            protected int sizeOf(String key, Cache.Entry value) {
                // Entries without data still take one unit so the buffer count stays bounded.
                return (value != null && value.data != null) ? Math.max(1, value.data.length) : 1;
            }
        };
    }

    @Override
    public Cache.Entry get(String key) {
        try {
            Cache.Entry entry = mBuffer.get(key);
            if (entry == null) {
                // A disk hit is buffered, so the next get for the key is answered from memory.
                entry = super.get(key);
                if (entry != null) {
                    mBuffer.put(key, entry);
                }
            }
            return entry;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * The entry is readable through get straight away; the disk copy follows in the background.
     */
    @Override
    public void put(final String key, final Cache.Entry entry) {
        try {
            // Null keys and entries are ignored rather than stored.
            if (key == null || entry == null) {
                return;
            }
            mBuffer.put(key, entry);
            mWriter.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The qualified super reaches DiskBasedCache's put; a plain put() here
                        // would call this override again and queue itself forever.
                        BufferedDiskBasedCache.super.put(key, entry);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True when the key is buffered or its file is on disk, without reading the entry itself.
     */
    public boolean hasEntry(String key) {
        try {
            if (mBuffer.get(key) != null) {
                return true;
            }
            // Checks only that the file exists, so no file is read or parsed.
            return getFileForKey(key).exists();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    public void remove(final String key) {
        try {
            mBuffer.remove(key);
            mWriter.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        BufferedDiskBasedCache.super.remove(key);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void clear() {
        try {
            mBuffer.evictAll();
            // The disk is cleared on the calling thread, not on the writer thread.
            super.clear();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
