/*
 * Runs one uncached GET on an AsyncTask worker and reports the outcome on the main thread.
 * doInBackground turns every failure (no network, a non-2xx code, an exception) into null, and
 * onPostExecute maps null to cancelled() and text to finished(). Because null stands for every
 * failure, the listener cannot tell them apart, and a 2xx answer with an empty body still counts
 * as finished.
 */
package com.sollario.httputils;

import android.content.Context;
import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches one URL as text in the background, without any caching. A 2xx answer goes to finished();
 * no network, an HTTP error or an exception goes to cancelled(), as does cancelling the task.
 */
public class PS_HttpRetriever extends AsyncTask<Void, Void, String> {

	/**
	 * Milliseconds, used both for connecting and for each single read, so a slow transfer can run
	 * longer than this in total.
	 */
	protected static final int CONNECTION_TIMEOUT = 30000;

	protected Context context;
	protected String urlStr;
	protected HttpRetrieverListener listener;

	public interface HttpRetrieverListener {
		public void finished(String result);

		public void cancelled();
	}

	public PS_HttpRetriever(Context context, String urlStr, HttpRetrieverListener listener) {
		this.context = context;
		this.urlStr = urlStr;
		this.listener = listener;
	}

	@Override
	protected String doInBackground(Void... params) {
		Thread.currentThread().setName(getClass().getSimpleName());

		// Checked first so that no connection is attempted at all without a network.
		if (!PS_HttpUtils.isNetworkAvailable(context)) {
			return null;
		}

		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(urlStr).openConnection();
			connection.setConnectTimeout(CONNECTION_TIMEOUT);
			connection.setReadTimeout(CONNECTION_TIMEOUT);
			connection.connect();

			int responseCode = connection.getResponseCode();
			if (responseCode >= 200 && responseCode < 300) {
				// The body is decoded with the charset named in Content-Type, or UTF-8 when there
				// is none.
				return PS_HttpUtils.readStream(connection.getInputStream(), PS_HttpUtils.charsetOf(connection.getContentType()));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (connection != null) {
				// Runs on every path, including the 2xx return, after readStream has already
				// closed the input stream.
				connection.disconnect();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		try {
			if (listener != null) {
				if (result != null) {
					listener.finished(result);
				} else {
					listener.cancelled();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onCancelled() {
		// AsyncTask calls this instead of onPostExecute once the task is cancelled, so the
		// listener gets cancelled() only once.
		super.onCancelled();
		try {
			if (listener != null) {
				listener.cancelled();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
