/*
 * Serialized along with the SubscriptionUser base. Changing serialVersionUID or the field types
 * makes earlier saved users fail to load. All fields stay null until set.
 */
package com.sollario.subscriptionservice.subscription.object.thirdparty;

import com.sollario.subscriptionservice.subscription.object.SubscriptionUser;

import java.util.ArrayList;

/**
 * PayWay account holder, as read from the account info answer; saved to file between sessions
 */
public class PaywayUser extends SubscriptionUser
{
	private static final long serialVersionUID = 2246619020554873018L;

	public String mUserId;
	public String mAlias;
	public String mEmail;
	public String mFirstName;
	public String mLastName;

	/**
	 * Active products (subscriptions) held by the user
	 */
	public ArrayList<String> mProducts;
}
