/*
 * Tests whether a server answers with one GET on an AsyncTask, reusing PS_HttpRetriever's listener
 * interface. The listener can be set any time before the task finishes, since it is read only in
 * the main-thread callbacks. Unlike PS_HttpRetriever it does not check network availability first,
 * so a missing network shows up as a connect exception and ends in cancelled().
 */
package com.sollario.httputils;

import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks that a server answers. execute(url) sends one GET; any HTTP answer counts as reachable and
 * goes to finished() with the body of a 2xx answer ("" for other codes). No answer at all (no
 * network, unknown host, time-out) goes to cancelled().
 */
public class PS_Pingler extends AsyncTask<String, Void, String> {

	/**
	 * Half the retriever's time-out, used for connecting and for each read.
	 */
	protected static final int CONNECTION_TIMEOUT = 15000;

	protected PS_HttpRetriever.HttpRetrieverListener completionListener;

	public PS_Pingler() {
	}

	public void setCompletionListener(PS_HttpRetriever.HttpRetrieverListener completionListener) {
		this.completionListener = completionListener;
	}

	@Override
	protected String doInBackground(String... urls) {
		Thread.currentThread().setName(getClass().getSimpleName());

		HttpURLConnection connection = null;
		try {
			// Only the first URL is used. execute() with none throws inside the try and ends as
			// cancelled().
			connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			connection.setConnectTimeout(CONNECTION_TIMEOUT);
			connection.setReadTimeout(CONNECTION_TIMEOUT);
			connection.connect();

			int responseCode = connection.getResponseCode();
			if (responseCode >= 200 && responseCode < 300) {
				return PS_HttpUtils.readStream(connection.getInputStream(), PS_HttpUtils.charsetOf(connection.getContentType()));
			}
			// getResponseCode() is -1 when the answer was not valid HTTP
			if (responseCode > 0) {
				// Empty text rather than null, so e.g. a 404 or a 500 still reports the server as
				// reachable.
				return "";
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		try {
			if (completionListener != null) {
				if (result != null) {
					completionListener.finished(result);
				} else {
					completionListener.cancelled();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		try {
			if (completionListener != null) {
				completionListener.cancelled();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
