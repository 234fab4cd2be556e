/*
 * Runs an OAuth implicit-grant log-in inside a fragment and reports the outcome to the host
 * activity as its result. onCreate reads the four arguments and fixes a random state that survives
 * recreation. onCreateView builds a web view under a spinner and loads the address from
 * buildAuthorisationUrl(). OauthWebViewClient then watches each navigation and hands the first
 * address under urlScheme to handleRedirect(), which checks the answer, saves the token and may
 * fetch the user name. Every path ends in finishWithResult(), and mHandledRedirect makes sure the
 * two hooks that can see the redirect act on it once.
 */
package com.sollario.thirdparty.oauth.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sollario.thirdparty.oauth.OAuth;

import org.json.JSONObject;

import java.util.UUID;

/**
 * Web log-in page for OAuth, hosted by a fragment-holder activity. The arguments give the
 * authorisation page ("authUrl"), the app's "clientId", the redirect address the server sends the
 * browser back to ("urlScheme") and the "userInfoUrl".
 * <p>
 * The page is opened with an implicit-grant request (response_type=token, scope "openid profile",
 * a random state). When the server redirects to urlScheme the redirect is caught instead of loaded:
 * the access_token is kept through OAuth.saveToken(), the user's preferred_username is read from
 * userInfoUrl, and the activity finishes with RESULT_LOGGED_IN. An error answer, a wrong state or
 * no token finishes it with RESULT_CANCELED.
 */
public class OauthWebView extends Fragment {

	/**
	 * Argument keys; onCreate reads each with getString, so any key the host did not set stays
	 * null.
	 */
	public static final String ARGS_CLIENT_ID = "clientId";
	public static final String ARGS_AUTH_URL = "authUrl";
	public static final String ARGS_URL_SCHEME = "urlScheme";
	public static final String ARGS_USER_INFO_URL = "userInfoUrl";

	/**
	 * Result the launching screen reads as "the user is now logged in": it closes and answers its
	 * own opener 12346, which runs again the event that asked for the log-in.
	 */
	public static final int RESULT_LOGGED_IN = 12347;

	/**
	 * Sent URL-encoded, so the space goes out as %20.
	 */
	protected static final String SCOPE = "openid profile";

	protected WebView mWebView;
	protected ProgressBar mProgressBar;

	protected String mClientId;
	protected String mAuthUrl;
	protected String mUrlScheme;
	protected String mUserInfoUrl;
	/**
	 * Sent as the state parameter and compared with the state echoed in the redirect; it is saved
	 * in onSaveInstanceState so a recreated fragment still accepts the answer to the request it
	 * sent.
	 */
	protected String mState;
	/**
	 * Both shouldOverrideUrlLoading and onPageStarted can report the same redirect; this flag
	 * makes every report after the first one do nothing.
	 */
	protected boolean mHandledRedirect = false;

	public OauthWebView() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Bundle args = getArguments();
			if (args != null) {
				mClientId = args.getString(ARGS_CLIENT_ID);
				mAuthUrl = args.getString(ARGS_AUTH_URL);
				mUrlScheme = args.getString(ARGS_URL_SCHEME);
				mUserInfoUrl = args.getString(ARGS_USER_INFO_URL);
			}

			// A saved state is reused so the value the server echoes still matches; only a first
			// start makes a new UUID.
			if (savedInstanceState != null) {
				mState = savedInstanceState.getString("state");
			}
			if (mState == null) {
				mState = UUID.randomUUID().toString();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Same key as the read in onCreate.
		outState.putString("state", mState);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout rootView = new FrameLayout(inflater.getContext());
		try {
			mWebView = new WebView(inflater.getContext());
			mWebView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			WebSettings settings = mWebView.getSettings();
			// Log-in pages need scripts and storage for their forms
			settings.setJavaScriptEnabled(true);
			settings.setDomStorageEnabled(true);
			// Set before loadUrl so that even a redirect coming straight from the first request is
			// caught.
			mWebView.setWebViewClient(new OauthWebViewClient());
			rootView.addView(mWebView);

			mProgressBar = new ProgressBar(inflater.getContext());
			// Added after the web view so it draws on top; it starts visible and onPageFinished
			// hides it.
			rootView.addView(mProgressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

			String loginUrl = buildAuthorisationUrl();
			if (!TextUtils.isEmpty(loginUrl)) {
				mWebView.loadUrl(loginUrl);
			} else {
				// Without an auth URL or client ID no request can be built, so the host closes as
				// cancelled at once.
				finishWithResult(Activity.RESULT_CANCELED);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return rootView;
	}

	@Override
	public void onDestroyView() {
		try {
			if (mWebView != null) {
				mWebView.stopLoading();
				// A plain client replaces ours so callbacks that still arrive no longer reach
				// handleRedirect or the spinner.
				mWebView.setWebViewClient(new WebViewClient());
				mWebView.destroy();
				mWebView = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		super.onDestroyView();
	}

	/**
	 * authUrl with the request parameters added, e.g.
	 * "https://id.example/authorize?response_type=token&client_id=app&redirect_uri=app%3A%2F%2Foauth&scope=openid%20profile&state=…".
	 * Null when the authUrl or clientId is missing.
	 */
	protected String buildAuthorisationUrl() {
		if (TextUtils.isEmpty(mAuthUrl) || TextUtils.isEmpty(mClientId)) {
			return null;
		}
		StringBuilder builder = new StringBuilder(mAuthUrl);
		// An authUrl that already has a query gets its parameters joined with '&' instead of '?'.
		builder.append(mAuthUrl.contains("?") ? "&" : "?");
		builder.append("response_type=token");
		builder.append("&client_id=").append(Uri.encode(mClientId));
		// With an empty urlScheme no redirect_uri is sent, and isRedirect never matches any
		// address.
		if (!TextUtils.isEmpty(mUrlScheme)) {
			builder.append("&redirect_uri=").append(Uri.encode(mUrlScheme));
		}
		builder.append("&scope=").append(Uri.encode(SCOPE));
		builder.append("&state=").append(Uri.encode(mState));
		return builder.toString();
	}

	protected boolean isRedirect(String url) {
		return url != null && !TextUtils.isEmpty(mUrlScheme) && url.startsWith(mUrlScheme);
	}

	/**
	 * Reads the answer from the redirect. The implicit grant puts it in the fragment
	 * ("#access_token=…&token_type=Bearer&expires_in=3600&state=…"); an error may come in the
	 * query instead.
	 */
	protected void handleRedirect(String url) {
		// Set before any checks, so even a redirect that ends up cancelled is not handled a second
		// time.
		if (mHandledRedirect) {
			return;
		}
		mHandledRedirect = true;

		try {
			Uri redirect = Uri.parse(url);
			// The encoded fragment keeps its percent escapes, so getQueryParameter on the rebuilt
			// URI decodes each value exactly once.
			String fragment = redirect.getEncodedFragment();
			// The fragment is read with the same parser as a query
			Uri answer = Uri.parse("oauth://answer?" + (fragment != null ? fragment : ""));

			// An error in the fragment wins; the redirect's own query is read only when the
			// fragment has none.
			String error = answer.getQueryParameter("error");
			if (error == null) {
				error = redirect.getQueryParameter("error");
			}
			String token = answer.getQueryParameter("access_token");
			String state = answer.getQueryParameter("state");

			// Cancels on a reported error, a missing token or a state other than mState; a
			// redirect carrying the state of an earlier request fails the equals check.
			if (error != null || TextUtils.isEmpty(token) || !mState.equals(state)) {
				finishWithResult(Activity.RESULT_CANCELED);
				return;
			}

			// expires_in stays 0 when it is absent or not a number, and the token is still saved.
			long expiresIn = 0;
			String expiresInValue = answer.getQueryParameter("expires_in");
			if (!TextUtils.isEmpty(expiresInValue)) {
				try {
					expiresIn = Long.parseLong(expiresInValue);
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}

			final Activity activity = getActivity();
			if (activity == null) {
				return;
			}
			OAuth.saveToken(activity.getApplicationContext(), token, expiresIn);

			if (TextUtils.isEmpty(mUserInfoUrl)) {
				finishWithResult(RESULT_LOGGED_IN);
				return;
			}

			// The spinner shows again while the user information loads.
			if (mProgressBar != null) {
				mProgressBar.setVisibility(View.VISIBLE);
			}

			// The name is only extra information: the log-in stands whether or not it arrives
			OAuth.requestUserInfo(mUserInfoUrl, new Response.Listener<Object>() {
				@Override
				public void onResponse(Object response) {
					try {
						if (response instanceof String) {
							// optString with a null fallback leaves mCurrentUser null when the
							// answer has no preferred_username; a response that is not a String
							// skips the save.
							OAuth.mCurrentUser = (new JSONObject((String) response)).optString("preferred_username", null);
							OAuth.saveUser(activity.getApplicationContext());
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					// Reached even when the JSON could not be read, because the catch above only
					// logs.
					finishWithResult(RESULT_LOGGED_IN);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError volleyError) {
					finishWithResult(RESULT_LOGGED_IN);
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any unexpected failure while reading the answer closes the host as cancelled.
			finishWithResult(Activity.RESULT_CANCELED);
		}
	}

	/**
	 * Every outcome of the flow ends here; with no activity attached the result is dropped.
	 */
	protected void finishWithResult(int resultCode) {
		try {
			Activity activity = getActivity();
			if (activity != null) {
				activity.setResult(resultCode);
				activity.finish();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Sends redirect addresses to handleRedirect; any other address loads normally.
	 */
	protected class OauthWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (isRedirect(url)) {
				handleRedirect(url);
				// Returning true keeps the web view from loading the redirect address itself.
				return true;
			}
			return false;
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// The request overload forwards to the string form so both overloads share one check.
			return shouldOverrideUrlLoading(view, request.getUrl().toString());
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Some servers redirect straight to the address without a navigation the app can catch
			if (isRedirect(url)) {
				// Stops the redirect page before it loads; the parent hook and the spinner are
				// skipped for it.
				view.stopLoading();
				handleRedirect(url);
				return;
			}
			super.onPageStarted(view, url, favicon);
			if (mProgressBar != null) {
				mProgressBar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (mProgressBar != null) {
				// Runs for every finished page, so the spinner hides after each navigation.
				mProgressBar.setVisibility(View.GONE);
			}
		}
	}
}
