/*
 * Builds the HTTP POST that SubscriptionHttp sends for a subscription request. A JSON object body
 * takes precedence over form fields. Each branch sets the Content-type header, using
 * mCustomContentType whenever it is non-empty. Callers fill mUrl, mListener and one of the two
 * bodies before execute().
 */
package com.sollario.subscriptionservice.subscription.component.http;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 *
 * POST to a subscription server: a JSON body when mJObject is set, otherwise the form content
 * (application/x-www-form-urlencoded, UTF-8). mCustomContentType replaces the default content type.
 * Result is passed back through mListener
 *
 */
public class SubscriptionPoster extends SubscriptionHttp
{
	/**
	 * Field names and values for the form body. Each entry becomes one name=value pair, and the
	 * pair order follows the HashMap's unspecified iteration order.
	 */
	public HashMap<String, String> mFormContent;
	/**
	 * When this is non-null it wins, and mFormContent is ignored even if both are set.
	 */
	public JSONObject mJObject;

	@Override
	protected HttpUriRequest buildRequest() throws Exception
	{
		if (mJObject != null)
		{
			HttpPost httpPost = new HttpPost(mUrl);
			httpPost.setHeader("Content-type", TextUtils.isEmpty(mCustomContentType) ? "application/json" : mCustomContentType);
			// toString() gives the compact JSON text, which is sent encoded as UTF-8.
			httpPost.setEntity(new StringEntity(mJObject.toString(), "UTF-8"));
			return httpPost;
		}

		// An empty or null form sends no request at all and is reported as cancelled.
		if (mFormContent != null && mFormContent.size() > 0)
		{
			HttpPost httpPost = new HttpPost(mUrl);
			httpPost.setHeader("Content-type", TextUtils.isEmpty(mCustomContentType) ? "application/x-www-form-urlencoded" : mCustomContentType);

			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			//iterate through passed in bundle of items to send
			Iterator<Map.Entry<String, String>> iter = mFormContent.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry<String, String> element = iter.next();
				nameValuePairs.add(new BasicNameValuePair(element.getKey(), element.getValue()));
			}

			nameValuePairs.trimToSize();
			// Pairs are form-encoded in UTF-8, so a field username with value "a b" goes out as
			// username=a+b.
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			return httpPost;
		}

		return null;
	}
}
