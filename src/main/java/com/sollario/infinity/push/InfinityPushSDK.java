/*
 * Static helpers over one private SharedPreferences file, where the user's push choice and the
 * four registration values are written with synchronous commit(). unregisterDevice builds the
 * unregister URL from string resources, fills its placeholders with the stored values through
 * fillUrl and encode, and runs PushRequestTask. Only a 200 answer clears the stored registration.
 * The outcome is shown as a Toast and passed on to the caller's listener.
 */
package com.sollario.infinity.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.sollario.infinity.R;
import com.sollario.pushsdk.Interfaces;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Keeps the user's push opt-in and this device's push-suite registration, and unregisters the
 * device. Registration itself is done by InfinityPushSuiteSDK. The message texts are public so an
 * app can replace them with translations.
 */
public class InfinityPushSDK {

	/**
	 * Mutable statics read at the moment a Toast is shown, so replacements must be set before the
	 * call.
	 */
	public static String mUnsupported = "Push notifications are not supported on this device";
	public static String mRegisterFailed = "Could not register for push notifications";
	public static String mRegisterSuccessful = "Registered for push notifications";
	public static String mUnregisterFailed = "Could not unregister from push notifications";
	public static String mUnregisterSuccessful = "Unregistered from push notifications";

	/**
	 * Renaming this file or any key below makes previously stored choices and registrations
	 * invisible to these methods.
	 */
	protected static final String PREFS_FILE = "pushPreferences";
	protected static final String KEY_USER_PREFERENCE = "userPreference";
	protected static final String KEY_REGISTRATION_ID = "registrationId";
	protected static final String KEY_APP_ID = "appId";
	protected static final String KEY_KEY = "key";
	protected static final String KEY_SECRET = "secret";

	/**
	 * True once the user has answered the push question, whatever the answer was.
	 */
	public static boolean checkUserPreference(Context context) {
		try {
			// Presence, not value, is tested: a stored false still returns true, meaning the
			// question was answered.
			return getPrefs(context).contains(KEY_USER_PREFERENCE);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	public static void setUserPreference(Context context, boolean wantsPush) {
		try {
			// commit() writes synchronously, so the choice is on disk when this returns.
			getPrefs(context).edit().putBoolean(KEY_USER_PREFERENCE, wantsPush).commit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static boolean isDeviceRegistered(Context context) {
		try {
			// Only the device id is checked; an empty string counts as not registered.
			return !TextUtils.isEmpty(getPrefs(context).getString(KEY_REGISTRATION_ID, null));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Forgets this device's registration (the server is not told).
	 */
	public static void clearRegistration(Context context) {
		try {
			// All four values are removed together, so this call never leaves a partial
			// registration behind.
			getPrefs(context).edit().remove(KEY_REGISTRATION_ID).remove(KEY_APP_ID).remove(KEY_KEY).remove(KEY_SECRET).commit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Stores a registration accepted by the push-suite server.
	 */
	protected static void saveRegistration(Context context, String deviceId, String appId, String key, String secret) {
		try {
			getPrefs(context).edit()
					.putString(KEY_REGISTRATION_ID, deviceId)
					.putString(KEY_APP_ID, appId)
					.putString(KEY_KEY, key)
					.putString(KEY_SECRET, secret)
					.commit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Tells the push-suite server to drop this device, then forgets the registration. A device
	 * that is not registered counts as unregistered straight away.
	 */
	public static void unregisterDevice(final Context context, String operatingSystem, final Interfaces.SuccessListener listener) {
		try {
			SharedPreferences prefs = getPrefs(context);
			String deviceId = prefs.getString(KEY_REGISTRATION_ID, null);
			// Without a stored id there is nothing to tell the server: the listener succeeds at
			// once, with no network call and no Toast.
			if (TextUtils.isEmpty(deviceId)) {
				if (listener != null) {
					listener.success();
				}
				return;
			}

			// The host root and the unregister path come from separate string resources and are
			// simply concatenated.
			String url = context.getString(R.string.dns_root) + context.getString(R.string.infinity_pushSuite_unregisterPath);
			// Missing stored values become empty strings and therefore empty placeholders.
			url = fillUrl(url, prefs.getString(KEY_APP_ID, ""), prefs.getString(KEY_KEY, ""), prefs.getString(KEY_SECRET, ""), deviceId, operatingSystem, context.getPackageName());

			// The callbacks run from onPostExecute on the UI thread, so showing a Toast there is
			// allowed.
			new PushRequestTask(url, new Interfaces.SuccessListener() {
				@Override
				public void success() {
					try {
						// Cleared only after the server accepted, so a failed call keeps the
						// registration for another try.
						clearRegistration(context);
						Toast.makeText(context, mUnregisterSuccessful, Toast.LENGTH_SHORT).show();
						if (listener != null) {
							listener.success();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				@Override
				public void failure() {
					try {
						Toast.makeText(context, mUnregisterFailed, Toast.LENGTH_SHORT).show();
						if (listener != null) {
							listener.failure();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}).execute();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Replaces each placeholder with its encoded value; e.g. "/u/{APPID}/{OS}" with appId "my app"
	 * and a null OS becomes "/u/my+app/google".
	 */
	protected static String fillUrl(String url, String appId, String key, String secret, String deviceId, String operatingSystem, String packageName) {
		url = url.replace("{APPID}", encode(appId));
		url = url.replace("{KEY}", encode(key));
		url = url.replace("{SECRET}", encode(secret));
		url = url.replace("{DEVICEID}", encode(deviceId));
		// A null operating system is sent as "google".
		url = url.replace("{OS}", encode(operatingSystem == null ? "google" : operatingSystem));
		url = url.replace("{PACKAGE_NAME}", encode(packageName));
		return url;
	}

	protected static String encode(String value) {
		try {
			// Null is encoded as the empty string; URLEncoder turns spaces into + and escapes
			// reserved characters such as & and /.
			return java.net.URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (Exception ex) {
			// Only reached if UTF-8 were unsupported, which the Java platform requires it never
			// is.
			return "";
		}
	}

	protected static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
	}

	/**
	 * GETs a push-suite URL in the background and reports on the UI thread: success for HTTP 200,
	 * failure otherwise.
	 */
	protected static class PushRequestTask extends AsyncTask<Void, Void, Boolean> {

		protected String mUrl;
		protected Interfaces.SuccessListener mListener;

		public PushRequestTask(String url, Interfaces.SuccessListener listener) {
			mUrl = url;
			mListener = listener;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(mUrl).openConnection();
				// The connect and the read may each take up to 15 seconds before the request
				// counts as failed.
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				// Only exactly 200 counts as success; e.g. 204 is reported as failure.
				return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (connection != null) {
					// Disconnect runs on every path, including after the result has been returned.
					connection.disconnect();
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (mListener != null) {
				// A null result is treated as failure.
				if (success != null && success) {
					mListener.success();
				} else {
					mListener.failure();
				}
			}
		}
	}
}
