/*
 * Keeps one SharedPreferences entry per URL in the private "lastModifiedFile" store. The key is
 * the URL exactly as passed, so reads and writes must use the same spelling.
 */
package com.sollario.httputils.lastmodified;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers the Last-Modified header of each downloaded URL, so PS_LastModifiedDownloader can tell
 * whether the server's copy is the one already on disk.
 */
public class LastModifiedManager {

	public static final String LAST_MODIFIED_FILE = "lastModifiedFile";

	/**
	 * The stored Last-Modified value for the url, or "" when none was stored.
	 */
	public static String lastModified(Context context, String url) {
		try {
			SharedPreferences settings = context.getSharedPreferences(LAST_MODIFIED_FILE, Context.MODE_PRIVATE);
			// "Never stored" and a failed read both give "", so callers cannot tell them apart.
			return settings.getString(url, "");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "";
	}

	/**
	 * Stores the value for the url; a null value (no header) removes the stored one.
	 */
	public static void saveLastModified(Context context, String url, String lastModified) {
		try {
			SharedPreferences settings = context.getSharedPreferences(LAST_MODIFIED_FILE, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			if (lastModified != null) {
				editor.putString(url, lastModified);
			} else {
				editor.remove(url);
			}
			// commit() writes synchronously, so the value is stored before the method returns; a
			// failure is only printed.
			editor.commit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
