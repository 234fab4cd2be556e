/*
 * Runs one HTTP request on a background thread and delivers its outcome on the main thread. The
 * subclass builds the request, and doInBackground sends it with a new DefaultHttpClient. It copies
 * the body, headers and status code into a SubscriptionResponse, or returns null when nothing was
 * built or sending threw. onPostExecute then turns a non-null response into finished and null into
 * cancelled. Fields are public and read while the task runs, so they must be set before execute.
 */
package com.sollario.subscriptionservice.subscription.component.http;

import android.os.AsyncTask;

import com.sollario.subscriptionservice.subscription.object.SubscriptionResponse;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 *
 * Running via AsyncTask to prevent blocking threads/UI
 * Shared base of the subscription Getter and Poster: sends the request built by the subclass and passes back the
 * status code, headers and content through mListener
 *
 */
public abstract class SubscriptionHttp extends AsyncTask<Void, Integer, SubscriptionResponse>
{
	/**
	 * Callbacks of a subscription request; both run on the UI thread
	 */
	public interface HttpResponseListener
	{
		/**
		 * The server answered, whatever the status code
		 */
		void finished(SubscriptionResponse result);

		/**
		 * Nothing was sent, or the request failed before an answer came
		 */
		void cancelled();
	}

	public String mUrl;
	public HttpResponseListener mListener;

	/**
	 * Optional Content-Type header sent with the request
	 */
	public String mCustomContentType;

	/**
	 * Build the request to send; null when there is nothing to send
	 */
	protected abstract HttpUriRequest buildRequest() throws Exception;

	@Override
	protected SubscriptionResponse doInBackground(Void... voids)
	{
		try
		{
			// buildRequest runs on the background thread, so it may do slow work. A null request
			// skips sending and ends in cancelled.
			HttpUriRequest request = buildRequest();
			if (request != null)
			{
				// A fresh client for each task, so no connection or cookie state carries over
				// between requests.
				DefaultHttpClient httpClient = new DefaultHttpClient();
				// Any HTTP status, including errors, returns a response; only thrown exceptions
				// lead to cancelled.
				HttpResponse httpResponse = httpClient.execute(request);

				SubscriptionResponse response = new SubscriptionResponse();

				//pass-back raw content (answers such as 201 or 204 may have no body)
				HttpEntity entity = httpResponse.getEntity();
				if (entity != null)
				{
					// The whole body is read into memory as text. A charset the server declares
					// takes precedence over the UTF-8 default.
					response.mContent = EntityUtils.toString(entity, "UTF-8");
				}

				//pass-back additional headers
				response.mHeaders = httpResponse.getAllHeaders();

				//pass-back status code
				response.mStatusCode = httpResponse.getStatusLine().getStatusCode();

				// Reached only when the whole answer has been read; an exception while reading the
				// body drops the response entirely.
				return response;
			}
		}
		catch (Exception ex) { ex.printStackTrace(); }

		return null;		//if here...nothing sent or the request failed
	}

	@Override
	protected void onPostExecute(SubscriptionResponse result)
	{
		super.onPostExecute(result);

		try
		{
			if (result != null)
			{
				// With a null listener the result is dropped; listener exceptions are printed, not
				// rethrown.
				if (mListener != null)	mListener.finished(result);
			}
			else
			{
				if (mListener != null)	mListener.cancelled();
			}
		}
		catch (Exception ex) { ex.printStackTrace(); }
	}
}
