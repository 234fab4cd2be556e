/*
 * Reads the reader settings from a private SharedPreferences file on first use and keeps them in
 * one AppSettings object for the life of the manager.
 */
package com.sollario.readersdkv3.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reader settings kept for the application in its "ps_app_settings" preferences.
 */
public class PS_AppSettingsManager
{
	public static final String PREFS_FILE = "ps_app_settings";
	public static final String KEY_USE_RED_LINKS = "useRedLinks";

	protected Context mContext;
	protected AppSettings mAppSettings;

	public PS_AppSettingsManager(Context context)
	{
		mContext = context;
	}

	/**
	 * The stored settings, read once and kept.
	 */
	public synchronized AppSettings getAppSettings()
	{
		try
		{
			// The preferences are read only on the first call, so later changes to the file are
			// not seen by this instance. synchronized keeps two threads from building the object
			// twice.
			if (mAppSettings == null)
			{
				SharedPreferences preferences = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
				AppSettings settings = new AppSettings();
				// Stored as a string. A missing key gives null.
				settings.useRedLinks = preferences.getString(KEY_USE_RED_LINKS, null);
				mAppSettings = settings;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return mAppSettings;
	}

	public static class AppSettings
	{
		/**
		 * Any value set here draws every reader link in red; null keeps the links' own colours.
		 */
		public String useRedLinks;
	}
}
