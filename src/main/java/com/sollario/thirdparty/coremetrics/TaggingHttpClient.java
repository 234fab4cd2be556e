/*
 * Sends tracking URLs built by TaggingRequest as plain GET requests on a single background thread,
 * so tags leave one at a time in the order send() was called. getInstance() hands out one shared
 * client, created lazily under a lock. That client keeps its sender thread for the rest of the
 * process.
 */
package com.sollario.thirdparty.coremetrics;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends CoreMetrics tags. createRequest() gives a TaggingRequest that builds the tag from the
 * caller's values; the tag itself goes out from one background thread, in the order fired, and its
 * answer is not read.
 */
public class TaggingHttpClient {

	/**
	 * The tag server's collection address.
	 */
	public static final String TAG_SERVER_URL = "http://data.coremetrics.example/cm";

	/**
	 * Applied to both the connect and the read phase, in milliseconds. One tag can therefore hold
	 * the sender for about 30 seconds and delay every tag queued after it.
	 */
	protected static final int CONNECTION_TIMEOUT = 15000;

	protected static TaggingHttpClient instance;

	/**
	 * Its single worker thread keeps tags in firing order, and it is never shut down here.
	 */
	protected ExecutorService mSender = Executors.newSingleThreadExecutor();

	protected TaggingHttpClient() {
	}

	public static synchronized TaggingHttpClient getInstance() {
		if (instance == null) {
			instance = new TaggingHttpClient();
		}
		return instance;
	}

	public TaggingRequest createRequest(Context context) {
		return new TaggingRequest(context, this);
	}

	/**
	 * Queues a GET of the finished tag url.
	 */
	protected void send(final String tagUrl) {
		try {
			mSender.execute(new Runnable() {
				@Override
				public void run() {
					HttpURLConnection connection = null;
					try {
						connection = (HttpURLConnection) new URL(tagUrl).openConnection();
						connection.setConnectTimeout(CONNECTION_TIMEOUT);
						connection.setReadTimeout(CONNECTION_TIMEOUT);
						// getResponseCode() is what actually sends the request. A status of 400 or
						// more is only logged.
						int responseCode = connection.getResponseCode();
						if (responseCode >= 400) {
							new Exception("Tag not accepted (" + responseCode + "): " + tagUrl).printStackTrace();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					} finally {
						if (connection != null) {
							connection.disconnect();
						}
					}
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
