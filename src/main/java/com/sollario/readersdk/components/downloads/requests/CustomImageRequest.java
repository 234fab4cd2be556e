/*
 * Extends Volley's image request so that a successful response is also handed, with its cache key,
 * to a CacheListener. parseNetworkResponse lets the superclass decode first, then reuses its cache
 * entry or builds one from the raw response and passes it on. The decoded result goes back to
 * Volley unchanged, whatever the listener does.
 */
package com.sollario.readersdk.components.downloads.requests;

import android.graphics.Bitmap;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.sollario.readersdk.components.Listeners;

import java.util.Collections;

/**
 * Image request that also hands the raw response to cacheListener, so callers can keep their own
 * copy (usually in the permanent cache) for offline use. The listener is only told when caching
 * is switched on for the request.
 */
public class CustomImageRequest extends com.android.volley.toolbox.ImageRequest {

    /**
     * Must be set before the request is queued; while it is null, nothing is handed on.
     */
    public Listeners.CacheListener cacheListener;

    public CustomImageRequest(String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight, Bitmap.Config decodeConfig, Response.ErrorListener errorListener) {
        super(url, listener, maxWidth, maxHeight, decodeConfig, errorListener);
    }

    @Override
    protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
        // The superclass does the decoding and scaling to maxWidth and maxHeight. An image it
        // cannot decode gives an error result, and the listener is then skipped.
        Response<Bitmap> result = super.parseNetworkResponse(response);
        try {
            // shouldCache() is the request's own flag, so turning caching off for the request also
            // stops the hand-on.
            if (cacheListener != null && shouldCache() && result != null && result.isSuccess()) {
                Cache.Entry entry = result.cacheEntry;
                // Responses whose headers forbid caching carry no entry, so one is built from the
                // raw response; the permanent copy is for offline use and ignores expiry.
                if (entry == null) {
                    entry = new Cache.Entry();
                    entry.data = response.data;
                    // A null header map becomes an empty one, so readers of the entry need no null
                    // check. ttl and softTtl keep their default of 0.
                    entry.responseHeaders = response.headers != null ? response.headers : Collections.<String, String>emptyMap();
                    entry.allResponseHeaders = response.allHeaders;
                    entry.serverDate = System.currentTimeMillis();
                }
                // Runs on Volley's network thread, not the main thread.
                cacheListener.cacheEntry(entry, getCacheKey());
            }
        } catch (Exception ex) {
            // A failing listener never turns a decoded image into an error.
            ex.printStackTrace();
        }
        return result;
    }
}
