package com.sollario.subscriptionservice.subscription.service.thirdparty.google.payments;

/*
 *
 * Used for Google In-App Billing (handed to PS_SubscriptionManager by PaymentsHelper.getPublicKey())
 *
 * */
public class PublicKey
{
	/**
	 * Must be replaced with the app's own Play key before in-app billing purchases can be
	 * verified.
	 */
	public static String GOOGLE_PUBLIC_KEY = "YOUR_GOOGLE_PLAY_PUBLIC_KEY";
}
