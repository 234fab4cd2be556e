/*
 * Builds the GET request that SubscriptionHttp sends, adding up to two headers taken from public
 * fields that must be set before execute.
 */
package com.sollario.subscriptionservice.subscription.component.http;

import android.text.TextUtils;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/**
 *
 * GET request to a subscription server, with an optional custom header (e.g. "Authorization: Bearer token")
 * Result is passed back through mListener
 *
 */
public class SubscriptionGetter extends SubscriptionHttp
{
	public String mCustomHeader;
	public String mCustomHeaderValue;

	@Override
	protected HttpUriRequest buildRequest() throws Exception
	{
		HttpGet httpGet = new HttpGet(mUrl);

		// The custom header is added only when its name is non-empty. Likewise, a Content-type
		// header is added only when mCustomContentType is set.
		if (!TextUtils.isEmpty(mCustomHeader))
		{
			httpGet.setHeader(mCustomHeader, mCustomHeaderValue);
		}

		if (!TextUtils.isEmpty(mCustomContentType))
		{
			httpGet.setHeader("Content-type", mCustomContentType);
		}

		return httpGet;
	}
}
