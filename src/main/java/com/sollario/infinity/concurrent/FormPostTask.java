/*
 * Sends encodedString as a URL-encoded form POST to urlServer on a background thread and reports
 * the status through completionListener. doInBackground writes the body and reads the response
 * code. onPostExecute passes the boolean result on and then drops the form data. onCancelled
 * disconnects instead.
 */
package com.sollario.infinity.concurrent;

import android.os.AsyncTask;

import com.sollario.infinity.components.Listeners;

import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class FormPostTask extends AsyncTask<String, Void, Boolean> {

	/**
	 * Used for logging
	 */
	protected static final String TAG = FormPostTask.class.getSimpleName();
	/**
	 * Held as a field so that onCancelled can disconnect a request that is still running.
	 */
	protected HttpURLConnection urlConnection;
	
	public Listeners.UploadCompletionListener completionListener;
	
	public String encodedString;
	public String urlServer;

	@Override
	protected Boolean doInBackground(String... params) {
		try {
			Thread.currentThread().setName(this.getClass().getSimpleName());
			boolean success = false;
			URL urlToRequest = new URL(urlServer);

			urlConnection = (HttpURLConnection) urlToRequest.openConnection();

			// With no body, no request is written and the result is false.
			if (encodedString != null) {
				// set request method
				urlConnection.setRequestMethod("POST");
				urlConnection.setDoOutput(true);

				// set fixed length streaming mode
				int fixedLength = encodedString.getBytes().length;
				// getBytes() and PrintWriter both use the platform default charset, so this byte
				// count matches what is written. The fixed length must equal the bytes sent.
				urlConnection.setFixedLengthStreamingMode(fixedLength);

				// set default content type
				urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				PrintWriter out = new PrintWriter(urlConnection.getOutputStream());

				out.print(encodedString);
				out.close();

				// check the response code matches our assumption of 200
				int statusCode = urlConnection.getResponseCode();

				if (completionListener != null) {
					// Runs on the worker thread and before finished(), reporting the code as text
					// such as "Status code: 404".
					completionListener.uploadResponse("Status code: "  + statusCode);
				}

				// good server response
				if (statusCode == 200) {
					// Only exactly 200 counts as success, so 201 or 204 report false.
					success = true;
				}
			}

			return success;
		}catch (Exception e) {
			e.printStackTrace();
			
		} finally {
			// Runs on the success and the failure paths alike, so the connection is released
			// either way.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return false;
	}
	
	@Override
	protected void onCancelled(Boolean result) {
		try {
			super.onCancelled(result);
			
			//disconnect on cancellation
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		try {
			super.onPostExecute(result);

			if(completionListener != null){
				completionListener.finished(result);
			}
			
			//clear reference to form data
			encodedString = null;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
