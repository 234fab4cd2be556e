package com.sollario.subscriptionservice.subscription.object;

import org.apache.http.Header;

/**
 * Raw answer of a subscription server request, handed back through SubscriptionHttp.HttpResponseListener
 */
public class SubscriptionResponse
{
	/**
	 * HTTP status code of the answer (200, 201, 400, 401...)
	 */
	public int mStatusCode;

	/**
	 * Body of the answer as text (JSON for every service); null when the answer had no body
	 */
	public String mContent;

	/**
	 * All headers of the answer, e.g. the Set-Cookie headers kept by the PayWay service
	 */
	public Header[] mHeaders;
}
