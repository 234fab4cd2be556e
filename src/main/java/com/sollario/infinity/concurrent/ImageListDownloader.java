package com.sollario.infinity.concurrent;

import com.android.volley.Cache;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sollario.infinity.InfinityApplication;
import com.sollario.readersdk.components.Listeners;
import com.sollario.readersdk.components.downloads.RequestQueueSingleton;
import com.sollario.readersdk.components.downloads.requests.CustomImageRequest;

import java.util.Stack;

/**
 * Downloads the URLs in the stack one at a time, in last-in first-out order, each finished request
 * starting the next.
 */
public class ImageListDownloader {

	public Stack<String> downloads;

	public void doDownload() {

		try{
			// Once the stack is empty, the chain stops.
			if(downloads != null && downloads.size() > 0){
				String url = downloads.pop();
				
				//check if already present in cache and is not expired
				Cache cache = RequestQueueSingleton.getInstance().getPermCache();

				Cache.Entry entry = cache.get(url);

				// A fresh cached entry, or an expired one while offline, starts no request, and
				// then the chain stops too, leaving the remaining URLs in the stack.
				if (entry != null) {

					if (entry.isExpired()) {
						//only refresh expired entries when online
						if(InfinityApplication.getInstance().isNetworkAvailable()){
							makeImageRequest(url);
						}
					}

				}else {
					//no cache entry present, make image request
					makeImageRequest(url);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	protected void makeImageRequest(String url) {
		try{
			// Request the image via Volley; the result is stored in the permanent cache
			CustomImageRequest imgRequest = new CustomImageRequest(url, new Response.Listener() {

				@Override
				public void onResponse(Object arg0) {
					//no need to set image views from service, download handled via cache - same mechanism used
					try{
						//continue with the next download after request complete
						doDownload();
					}catch(Exception e){
						e.printStackTrace();
					}
				}

			}, 0, 0, null,
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					try{
						//continue with the next download after request complete
						doDownload();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});

			//register listener for when cache is checked
			imgRequest.cacheListener = new Listeners.CacheListener() {

				@Override
				public void cacheEntry(Cache.Entry cache, String url) {
					try{
						// put cache entry into cache
						RequestQueueSingleton.getInstance().getPermCache().put(url, cache);
					}catch(Exception e){
						e.printStackTrace();
					}
				}

			};
			imgRequest.setShouldCache(true);

			// Access the RequestQueue through singleton class.
			RequestQueueSingleton.getInstance().addToRequestQueue(imgRequest);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
