/*
 * Volley network layer that answers image requests from their existing cache entry while
 * ReaderManager reports the device offline. It does this by building a 304 response from the
 * cached data. Any other request, an image request while online, or an offline image request with
 * no cache entry goes through the normal BasicNetwork path.
 */
package com.sollario.readersdk.components.downloads;

import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.ImageRequest;
import com.sollario.readersdk.components.Consts;
import com.sollario.readersdk.components.statics.ReaderManager;

import java.util.Collections;
import java.util.Map;

public class CachedImageNetwork extends BasicNetwork
{
    public CachedImageNetwork(HttpStack httpStack)
    {
        super(httpStack);
    }

    @Override
    public NetworkResponse performRequest(Request<?> request) throws VolleyError
    {
        try
        {
            // The 304 response built from the cache carries no headers, so an empty map is enough.
            Map<String, String> responseHeaders = Collections.emptyMap();

            if (!ReaderManager.isOnline() && request instanceof ImageRequest)
            {
                if(Consts.isDebug)
                    Log.e("Cached response", "No Network Connectivity for Url=" + request.getUrl());

                Cache.Entry entry = request.getCacheEntry();

                // Offline: answer image requests from the cache as "304 Not Modified"
                if (entry != null)
                    return new NetworkResponse(304, request.getCacheEntry().data, responseHeaders, true);
            }
        }
        catch (Exception e)
        {
            // Any exception while checking connectivity or the cache is printed and ignored, so
            // the request falls through to a normal network attempt.
            e.printStackTrace();
        }

        // Reached when online, for requests that are not image requests, or when no cache entry is
        // attached to the request.
        return super.performRequest(request);
    }
}
