/*
 * Sends a map of form fields as a UTF-8 URL-encoded HTTP POST on an AsyncTask background thread
 * and hands the reply to a SubscriptionHttp listener on the UI thread. The caller sets mUrl,
 * mFormContent and, optionally, mListener before execute(). doInBackground wraps the body, headers
 * and status code in a SubscriptionResponse. onPostExecute passes that to finished, or calls
 * cancelled when there was nothing to send or the request threw.
 */
package com.sollario.mustachetest.component.datacapture;

import android.os.AsyncTask;

import com.sollario.subscriptionservice.subscription.component.http.SubscriptionHttp;
import com.sollario.subscriptionservice.subscription.object.SubscriptionResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 
 * Running via AsyncTask to prevent blocking threads/UI
 * BASIC poster to save data via Url
 *
 */

public class DataCapturePoster extends AsyncTask<Void, Integer, SubscriptionResponse>
{
	/**
	 * These public fields are read by doInBackground on the worker thread, so they must be set
	 * before execute() is called.
	 */
	public String mUrl;	
	public SubscriptionHttp.HttpResponseListener mListener;
	public HashMap<String, String> mFormContent;
	
	@Override
	protected SubscriptionResponse doInBackground(Void... voids) 
	{
		try 
		{
			// A null or empty map skips the request and returns null, which onPostExecute reports
			// as cancelled.
			if (mFormContent!=null&&mFormContent.size()>0)
			{
				final HttpPost mHttpPost = new HttpPost(mUrl);
				// Matches the UrlEncodedFormEntity set below, which joins pairs as key=value with
				// &. For example, {a=1, b=x y} is sent as a=1&b=x+y, in HashMap iteration order.
				mHttpPost.setHeader("Content-type", "application/x-www-form-urlencoded");
				
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				
				//iterate through passed in bundle of items to send
				Iterator<Map.Entry<String, String>> iter = mFormContent.entrySet().iterator();
				
				while(iter != null && iter.hasNext())
				{
					Map.Entry<String, String> element = iter.next();
					nameValuePairs.add(new BasicNameValuePair(element.getKey(), element.getValue()));
				}

				nameValuePairs.trimToSize();
				mHttpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				DefaultHttpClient mHttpClient = new DefaultHttpClient();
				// Blocks until the server answers, which is why this runs in doInBackground and
				// not on the UI thread.
				HttpResponse postResponse  = mHttpClient.execute(mHttpPost);
				
				SubscriptionResponse mResponse = new SubscriptionResponse();
				
				//pass-back raw content
				mResponse.mContent = EntityUtils.toString(postResponse.getEntity());	
				
				//pass-back additional headers
				mResponse.mHeaders = postResponse.getAllHeaders();
				
				//pass-back status code
				mResponse.mStatusCode = postResponse.getStatusLine().getStatusCode();

				//return result content
				return mResponse;
			}
		}
		catch (Exception ex) { ex.printStackTrace(); }
	
		// Reached both for an empty form and after any exception, because the catch above falls
		// through to this line.
		return null;		//if here...nothing to do!	
	};
	
	@Override
	protected void onPostExecute(SubscriptionResponse result) 
	{
		super.onPostExecute(result);
		
		try			//only if valid result
		{
			// Any non-null response counts as success, including 4xx and 5xx statuses, so the
			// listener must check mStatusCode itself.
			if (result!=null)
			{
				// With no listener attached, the result is dropped silently.
				if (mListener!=null)	mListener.finished(result);
			}
			else
			{
				if (mListener!=null)	mListener.cancelled();
			}
		} 
		catch (Exception ex) {ex.printStackTrace();}
	};
}
