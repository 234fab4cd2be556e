/*
 * Hosts a video-capable WebView inside the fragment's layout and loads the URL passed in its
 * arguments. onCreateView finds the view. onActivityCreated then applies settings, installs a
 * WebViewClient and a fullscreen-aware chrome client, and finally loads the URL, so the navigation
 * and interception hooks are in place before the first request. Link clicks are handed to the
 * application's openUrl unless the arguments disable that. Subclasses customise behaviour through
 * pageFinished, allowAppIntercept and overrideUrl.
 */
package com.sollario.mustachetest.fragment;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sollario.mustachetest.R;

import name.cpr.VideoEnabledWebChromeClient;
import name.cpr.VideoEnabledWebView;

public class Fragment_WebView extends Fragment_MustacheBasic {

	/**
	 * Argument key for the page to open; when it is missing or empty, loadUrl loads nothing.
	 */
	public static final String ARGS_URL = "url";
	/**
	 * Argument key for a boolean; when true, links are followed inside the WebView instead of
	 * being passed to overrideUrl.
	 */
	public static final String ARGS_DISABLE_REDIRECT_PROMPT = "disableRedirectPrompt";

	public VideoEnabledWebView mWebView;
	/**
	 * Set by loadUrl from the arguments before the first load and read on every link the
	 * WebViewClient sees; it defaults to false.
	 */
	protected boolean mDisableRedirectPrompt;

	private VideoEnabledWebChromeClient mVideoEnabledWebChromeClient;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootview = super.onCreateView(inflater, container, savedInstanceState);
		try {
			// The cast needs R.id.webView in the layout from getLayout to be a
			// VideoEnabledWebView; on failure mWebView stays null, and the later setup steps fail
			// and only print their errors.
			mWebView = (VideoEnabledWebView) rootview.findViewById(R.id.webView);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return rootview;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Each setup step catches its own exceptions, so a failure in one does not stop the next.
		// The clients are set before loadUrl so the first page already passes through them.
		try {
			setupWebSettings();
			setupWebViewClient();
			setupWebChromeClient();
			loadUrl();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void setupWebSettings() {
		try {
			// The app cache path set below points at the application's cache directory.
			String cacheDir = mMustacheApplication.getCacheDir().getAbsolutePath();

			WebSettings s = mWebView.getSettings();
			s.setJavaScriptEnabled(true);
			s.setJavaScriptCanOpenWindowsAutomatically(true);
			s.setDatabaseEnabled(true);
			s.setDomStorageEnabled(true);
			s.setLoadsImagesAutomatically(true);
			s.setAppCacheEnabled(true);
			s.setAllowFileAccess(true);
			s.setAppCachePath(cacheDir);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void setupWebViewClient() {
		try {
			mWebView.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					try {
						if (!mDisableRedirectPrompt) {
							// overrideUrl returns true when the application opened the link, so
							// the WebView does not load it; false lets the WebView load it itself.
							return overrideUrl(view, url);
						}

					} catch (Exception ex) {
						ex.printStackTrace();
					}
					// Reached when redirect prompting is disabled or overrideUrl threw; the
					// default result lets the WebView load the URL.
					return super.shouldOverrideUrlLoading(view, url);
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					try {
						pageFinished(view, url);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				@Override
				public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
					WebResourceResponse response;
					try {
						// Subclasses can return their own response; null, the default here, falls
						// through to the normal network load.
						response = allowAppIntercept(view, url);

						if (response != null) {
							return response;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					response = super.shouldInterceptRequest(view, url);
					return response;
				}
			});

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Hook for subclasses, called after each page finishes loading; it is empty here.
	 */
	protected void pageFinished(WebView view, String url) {

	}

	protected WebResourceResponse allowAppIntercept(WebView view, String url) {
		return null;
	}

	protected void setupWebChromeClient() {
		try {
			// getView must already exist, which is why this runs from onActivityCreated and not
			// onCreateView; both layouts come from the layout returned by getLayout.
			View nonVideoLayout = getView().findViewById(R.id.nonVideoLayout);
			ViewGroup videoLayout = (ViewGroup) getView().findViewById(R.id.videoLayout);

			mVideoEnabledWebChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, null, mWebView);
			mVideoEnabledWebChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
				@Override
				public void toggledFullscreen(boolean fullscreen) {
					try {
						if (fullscreen) {
							// Entering fullscreen hides the status bar, keeps the screen on and
							// dims the system bars; the else branch clears the same two window
							// flags.
							WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
							attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
							attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
							getActivity().getWindow().setAttributes(attrs);
							// System UI visibility is only changed on API 14 and above.
							if (android.os.Build.VERSION.SDK_INT >= 14) {
								getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
							}
						} else {
							WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
							attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
							attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
							getActivity().getWindow().setAttributes(attrs);
							if (android.os.Build.VERSION.SDK_INT >= 14) {
								getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
							}
						}

					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
			mWebView.setWebChromeClient(mVideoEnabledWebChromeClient);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	public boolean canGoBack() {
		// Returns false after stepping back one page in the WebView history, so the back press is
		// used here; returns true when there is no history or no WebView.
		try {
			if (mWebView != null) {
				if (mWebView.canGoBack()) {
					mWebView.goBack();
					return false;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return true;
	}

	@Override
	protected int getLayout() {
		return R.layout.fragment_webview_video;
	}

	protected boolean overrideUrl(WebView view, String url) {
		boolean overrode = false;
		try {
			// Any exception from openUrl leaves overrode false, so the WebView loads the URL
			// itself.
			mMustacheApplication.openUrl(view.getContext(), url);
			overrode = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return overrode;
	}

	protected void loadUrl() {
		try {
			Bundle args = this.getArguments();
			if (args != null) {
				String url = args.getString(ARGS_URL);
				if (!TextUtils.isEmpty(url)) {

					// Read only when a URL is present, so with no URL the flag keeps its previous
					// value.
					mDisableRedirectPrompt = args.getBoolean(ARGS_DISABLE_REDIRECT_PROMPT);

					mWebView.loadUrl(url);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
