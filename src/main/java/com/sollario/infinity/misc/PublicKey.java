package com.sollario.infinity.misc;

/*
 * 
 * Used for Google In-App Billing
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
