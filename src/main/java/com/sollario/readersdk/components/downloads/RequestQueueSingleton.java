/*
 * getInstance creates the object lazily, but initaliseMeOnce must run before any download, because
 * it builds the queue, the permanent cache and the image loader. download wraps each url in an
 * EntryRequest whose error path falls back to getPermCacheEntry. Within this class the permanent
 * cache is written only by fileWasGood, which callers invoke once they have checked the data, so
 * only data judged good can be served offline.
 */
package com.sollario.readersdk.components.downloads;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.sollario.readersdk.components.Consts;
import com.sollario.readersdk.components.downloads.cache.BufferedDiskBasedCache;

import java.io.File;
import java.util.Collections;

/**
 * The reader's one Volley queue, shared by every download in the app, with two caches: Volley's
 * own HTTP cache and a permanent cache that keeps the feeds and images the app has confirmed as
 * good, so they can still be shown offline.
 */
public class RequestQueueSingleton {

    public interface DownloadListener {
        /**
         * fromCache is true when the network failed and the data came from the permanent cache.
         */
        void onSuccess(String url, boolean fromCache, Cache.Entry entry);

        void onFailure(String url, DownloadErrorHolder.DownloadError error);

        void onAddedToDownloadQueue();
    }

    /**
     * 20 MiB limit for Volley's HTTP cache folder.
     */
    protected static final int HTTP_CACHE_BYTES = 20 * 1024 * 1024;
    /**
     * 100 MiB limit for the offline copies, kept separately from the HTTP cache.
     */
    protected static final int PERM_CACHE_BYTES = 100 * 1024 * 1024;
    protected static final String HTTP_CACHE_FOLDER = "volley";
    protected static final String PERM_CACHE_FOLDER = "permCache";

    private static RequestQueueSingleton mInstance;

    /**
     * The application context, so the static instance does not hold on to an Activity.
     */
    protected Context mContext;
    protected RequestQueue mRequestQueue;
    protected BufferedDiskBasedCache mPermCache;
    protected ImageLoader mImageLoader;

    protected RequestQueueSingleton() {
    }

    /**
     * Synchronized so two threads calling at once cannot create two instances.
     */
    public static synchronized RequestQueueSingleton getInstance() {
        if (mInstance == null) {
            mInstance = new RequestQueueSingleton();
        }
        return mInstance;
    }

    /**
     * Sets up the queue and both caches under cacheFilePath. Only the first call does anything,
     * so every app start-up path may call it.
     */
    public synchronized void initaliseMeOnce(Context context, String cacheFilePath) {
        try {
            // The queue is the last part assigned, so if an earlier step threw, a later call tries
            // the whole setup again.
            if (mRequestQueue != null) {
                return;
            }
            mContext = context.getApplicationContext();

            mPermCache = new BufferedDiskBasedCache(new File(cacheFilePath, PERM_CACHE_FOLDER), PERM_CACHE_BYTES);
            // Read the index now: entries stored by an earlier run are not found until it is.
            mPermCache.initialize();

            // Images go through CachedImageNetwork, which answers from the cache while offline.
            mRequestQueue = new RequestQueue(new DiskBasedCache(new File(cacheFilePath, HTTP_CACHE_FOLDER), HTTP_CACHE_BYTES), new CachedImageNetwork(new HurlStack()));
            mRequestQueue.start();

            // sizeOf returns bytes, so the limit from getBitmapCacheSize is a byte budget and the
            // least recently used bitmaps are evicted once it is passed.
            final LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(getBitmapCacheSize()) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };
            mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return bitmapCache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    bitmapCache.put(url, bitmap);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * An eighth of the memory the app may use, in bytes.
     */
    protected int getBitmapCacheSize() {
        // For example, a 256 MiB heap limit gives 33,554,432 bytes.
        return (int) (Runtime.getRuntime().maxMemory() / 8);
    }

    public <T> void addToRequestQueue(Request<T> request) {
        try {
            mRequestQueue.add(request);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses the HTTP cache when it holds a usable answer.
     */
    public void download(String url, DownloadListener listener) {
        download(url, false, listener);
    }

    /**
     * Fetches url and hands the response over as a cache entry. With forceNetwork the HTTP cache
     * is bypassed so the answer is fresh. When the request fails, a copy kept in the permanent
     * cache is delivered instead (fromCache true); only without one is the failure reported.
     */
    public void download(final String url, final boolean forceNetwork, final DownloadListener listener) {
        try {
            // Volley's default delivery calls these listeners on the main thread.
            EntryRequest request = new EntryRequest(url, new Response.Listener<Cache.Entry>() {
                @Override
                public void onResponse(Cache.Entry entry) {
                    try {
                        if (listener != null) {
                            listener.onSuccess(url, false, entry);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    try {
                        if (Consts.isDebug) {
                            error.printStackTrace();
                        }
                        // Any error, including an HTTP error status or a timeout, gets the offline
                        // copy when one exists.
                        Cache.Entry permEntry = getPermCacheEntry(url);
                        if (listener != null) {
                            if (permEntry != null) {
                                listener.onSuccess(url, true, permEntry);
                            } else {
                                listener.onFailure(url, DownloadErrorHolder.fromVolleyError(error));
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            // With caching off, Volley neither reads this url from the HTTP cache nor stores the
            // answer there.
            request.setShouldCache(!forceNetwork);
            addToRequestQueue(request);

            // Called straight after the request is queued, before any result for it is delivered.
            if (listener != null) {
                listener.onAddedToDownloadQueue();
            }
        } catch (Exception ex) {
            // A failure while building or queueing the request is reported as UNKNOWN, without
            // trying the permanent cache.
            ex.printStackTrace();
            if (listener != null) {
                listener.onFailure(url, DownloadErrorHolder.DownloadError.UNKNOWN);
            }
        }
    }

    /**
     * The copy of url kept for offline use, or null.
     */
    public Cache.Entry getPermCacheEntry(String url) {
        try {
            if (mPermCache != null) {
                // BufferedDiskBasedCache returns entries whatever their expiry, so an old copy is
                // still used.
                return mPermCache.get(url);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Keeps a response that parsed correctly, so it is available when the device is offline.
     */
    public void fileWasGood(String url, Cache.Entry entry) {
        try {
            if (mPermCache != null && entry != null) {
                // The entry can be read back at once; the disk copy is written in the background.
                mPermCache.put(url, entry);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public BufferedDiskBasedCache getPermCache() {
        return mPermCache;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    /**
     * Plain GET whose result is the response itself, as a cache entry with body and headers.
     */
    protected static class EntryRequest extends Request<Cache.Entry> {
        protected final Response.Listener<Cache.Entry> mListener;

        public EntryRequest(String url, Response.Listener<Cache.Entry> listener, Response.ErrorListener errorListener) {
            super(Method.GET, url, errorListener);
            mListener = listener;
        }

        @Override
        protected Response<Cache.Entry> parseNetworkResponse(NetworkResponse response) {
            // The headers may forbid HTTP caching; the delivered entry is built either way.
            Cache.Entry httpEntry = HttpHeaderParser.parseCacheHeaders(response);
            Cache.Entry entry = new Cache.Entry();
            entry.data = response.data;
            // An empty map instead of null lets callers read headers without a null check.
            entry.responseHeaders = response.headers != null ? response.headers : Collections.<String, String>emptyMap();
            entry.allResponseHeaders = response.allHeaders;
            // With no cache headers, serverDate falls back to now, lastModified to 0 and etag to
            // null.
            entry.serverDate = httpEntry != null ? httpEntry.serverDate : System.currentTimeMillis();
            entry.lastModified = httpEntry != null ? httpEntry.lastModified : 0;
            entry.etag = httpEntry != null ? httpEntry.etag : null;
            // The second argument is what Volley stores in the HTTP cache; when it is null nothing
            // is stored, but the entry is still delivered.
            return Response.success(entry, httpEntry);
        }

        @Override
        protected void deliverResponse(Cache.Entry response) {
            if (mListener != null) {
                mListener.onResponse(response);
            }
        }
    }
}
