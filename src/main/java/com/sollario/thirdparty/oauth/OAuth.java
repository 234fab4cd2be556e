/*
 * Holds the OAuth log-in state in static fields backed by a private preferences file. saveToken()
 * stores a token and its expiry, isLoggedIn() checks and reloads them, and saveUser() stores the
 * user name. logout() wipes the file, the fields and the WebView cookies. requestUserInfo() uses
 * the token loaded by the last isLoggedIn() or saveToken() in this process, so one of those must
 * run first or the request fails as not logged in.
 */
package com.sollario.thirdparty.oauth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;

/**
 * The signed-in OAuth user: the access token kept by OauthWebView after a web log-in, and the user
 * name read from the user-info endpoint. isLoggedIn(Context) loads both from the preferences into
 * the static fields, so requestUserInfo() can run without a Context afterwards.
 */
public class OAuth {

	public static final String OAUTH_PREFS_FILE = "oauth_prefs_file";
	public static final String KEY_ACCESS_TOKEN = "accessToken";
	/**
	 * Absolute end time in milliseconds since the epoch, or 0 when no lifetime was given.
	 */
	public static final String KEY_TOKEN_EXPIRY = "tokenExpiry";
	public static final String KEY_CURRENT_USER = "currentUser";

	protected static final int CONNECTION_TIMEOUT = 30000;

	/**
	 * The signed-in user's name (the "preferred_username" of the user info), null when not known.
	 */
	public static String mCurrentUser;
	/**
	 * Set only by isLoggedIn() and saveToken() and cleared by logout(). Each requestUserInfo()
	 * call reads it once.
	 */
	protected static String mAccessToken;

	/**
	 * True while a token is stored and has not expired. An expired token is removed.
	 */
	public static boolean isLoggedIn(Context context) {
		try {
			SharedPreferences prefs = context.getSharedPreferences(OAUTH_PREFS_FILE, Context.MODE_PRIVATE);
			String token = prefs.getString(KEY_ACCESS_TOKEN, null);
			long expiry = prefs.getLong(KEY_TOKEN_EXPIRY, 0);

			if (!TextUtils.isEmpty(token)) {
				// An expiry of 0 means the server gave no lifetime for the token
				if (expiry == 0 || System.currentTimeMillis() < expiry) {
					mAccessToken = token;
					// A name already in memory is not overwritten by the stored one.
					if (mCurrentUser == null) {
						mCurrentUser = prefs.getString(KEY_CURRENT_USER, null);
					}
					return true;
				}
				// An expired token means the stored token, user and cookies are all wiped before
				// false is returned.
				logout(context);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Reached for no token, an expired token or an error, so a stale token never stays in
		// memory.
		mAccessToken = null;
		return false;
	}

	/**
	 * Keeps the token from a finished log-in. expiresInSeconds of 0 or less means no expiry was
	 * given.
	 */
	public static void saveToken(Context context, String accessToken, long expiresInSeconds) {
		try {
			// For example, 3600 seconds gives now plus 3,600,000 ms. Zero or a negative value
			// gives 0, which isLoggedIn() treats as never expiring.
			long expiry = expiresInSeconds > 0 ? System.currentTimeMillis() + (expiresInSeconds * 1000) : 0;
			SharedPreferences.Editor editor = context.getSharedPreferences(OAUTH_PREFS_FILE, Context.MODE_PRIVATE).edit();
			editor.putString(KEY_ACCESS_TOKEN, accessToken);
			editor.putLong(KEY_TOKEN_EXPIRY, expiry);
			// A new log-in may be another user
			editor.remove(KEY_CURRENT_USER);
			editor.commit();

			mAccessToken = accessToken;
			mCurrentUser = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Stores mCurrentUser, so the name is known on the next start without asking the server.
	 */
	public static void saveUser(Context context) {
		try {
			SharedPreferences.Editor editor = context.getSharedPreferences(OAUTH_PREFS_FILE, Context.MODE_PRIVATE).edit();
			if (mCurrentUser != null) {
				editor.putString(KEY_CURRENT_USER, mCurrentUser);
			} else {
				editor.remove(KEY_CURRENT_USER);
			}
			editor.commit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Forgets the token and the user, and clears the web log-in's cookies so the next log-in asks
	 * for the credentials again.
	 */
	public static void logout(Context context) {
		try {
			SharedPreferences.Editor editor = context.getSharedPreferences(OAUTH_PREFS_FILE, Context.MODE_PRIVATE).edit();
			editor.clear();
			editor.commit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		mAccessToken = null;
		mCurrentUser = null;

		try {
			CookieManager cookieManager = CookieManager.getInstance();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// On Lollipop and later the removal runs asynchronously with no callback, while
				// older versions use the older call. Every cookie of the app's WebViews is
				// removed, not only those of the log-in.
				cookieManager.removeAllCookies(null);
			} else {
				cookieManager.removeAllCookie();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * GETs the user-info url with the token as a Bearer authorisation, on a background thread. The
	 * body (JSON text) is handed to the listener as a String on the main thread; an HTTP error, no
	 * answer or no token goes to the error listener.
	 */
	public static void requestUserInfo(final String url, final Response.Listener<Object> listener, final Response.ErrorListener errorListener) {
		// Captured on the calling thread, so a logout() during the request does not affect this
		// one.
		final String token = mAccessToken;
		final Handler mainHandler = new Handler(Looper.getMainLooper());

		// A new thread is started per call. The handler targets the main looper, and exactly one
		// listener, if non-null, receives the outcome.
		Thread requestThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Object response = null;
				VolleyError error = null;
				HttpURLConnection connection = null;
				try {
					if (TextUtils.isEmpty(token)) {
						error = new AuthFailureError("Not logged in");
					} else {
						connection = (HttpURLConnection) new URL(url).openConnection();
						connection.setConnectTimeout(CONNECTION_TIMEOUT);
						connection.setReadTimeout(CONNECTION_TIMEOUT);
						connection.setRequestProperty("Authorization", "Bearer " + token);
						connection.setRequestProperty("Accept", "application/json");

						int responseCode = connection.getResponseCode();
						if (responseCode >= 200 && responseCode < 300) {
							// Only a 2xx status reads the input stream, and its bytes are decoded
							// as UTF-8.
							response = new String(readAll(connection.getInputStream()), "UTF-8");
						} else {
							InputStream errorStream = connection.getErrorStream();
							byte[] body = errorStream != null ? readAll(errorStream) : new byte[0];
							// The error body and status go into a NetworkResponse with empty
							// headers, so the error listener can read the status code. 401 and 403
							// become AuthFailureError, and any other status, for example 500,
							// becomes ServerError.
							NetworkResponse networkResponse = new NetworkResponse(responseCode, body, new HashMap<String, String>(), false);
							if (responseCode == 401 || responseCode == 403) {
								error = new AuthFailureError(networkResponse);
							} else {
								error = new ServerError(networkResponse);
							}
						}
					}
				} catch (SocketTimeoutException ste) {
					// A timeout in either the connect or the read phase is reported as
					// TimeoutError rather than NoConnectionError.
					error = new TimeoutError();
				} catch (Exception ex) {
					ex.printStackTrace();
					// Any other failure, such as an unreachable host or a malformed url, is
					// reported as NoConnectionError.
					error = new NoConnectionError(ex);
				} finally {
					if (connection != null) {
						// The connection is released on every path, after the body has been read.
						connection.disconnect();
					}
				}

				final Object finalResponse = response;
				final VolleyError finalError = error;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (finalError == null) {
								if (listener != null) {
									listener.onResponse(finalResponse);
								}
							} else if (errorListener != null) {
								errorListener.onErrorResponse(finalError);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
			}
		}, "OAuthUserInfo");
		requestThread.start();
	}

	/**
	 * Reads the stream to its end in 4096-byte chunks and always closes it, even when a read
	 * throws.
	 */
	protected static byte[] readAll(InputStream input) throws Exception {
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = input.read(buffer)) != -1) {
				output.write(buffer, 0, count);
			}
			return output.toByteArray();
		} finally {
			input.close();
		}
	}
}
