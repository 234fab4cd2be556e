/*
 * Two stateless helpers: a device id derived per user by name-based hashing, and a network
 * connectivity check.
 */
package com.sollario.subscriptionservice.subscription.component;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import java.util.UUID;

/**
 * Static helpers shared by the subscription services
 */
public class ServiceStaticUtils
{
	/**
	 * Device id sent with a login: the same for one user on one device, different between users and devices
	 *
	 * @param context  any context
	 * @param userName user logging in
	 * @return id in UUID form, or null if it could not be built
	 */
	public static String generateUdid(Context context, String userName)
	{
		try
		{
			// ANDROID_ID, the package name and the user name are joined with colons.
			// nameUUIDFromBytes then gives a type 3 (MD5) UUID, so the same inputs always give the
			// same id and any change gives another.
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// Null parts become empty strings instead of causing a failure.
			String seed = (androidId != null ? androidId : "") + ":" + context.getPackageName() + ":" + (userName != null ? userName : "");
			return UUID.nameUUIDFromBytes(seed.getBytes("UTF-8")).toString();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * @return true if the device has a connected network
	 */
	public static boolean isConnected(Context context)
	{
		try
		{
			// A missing connectivity service, no active network, or any exception all count as not
			// connected.
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager != null)
			{
				NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
				return networkInfo != null && networkInfo.isConnected();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return false;
	}
}
