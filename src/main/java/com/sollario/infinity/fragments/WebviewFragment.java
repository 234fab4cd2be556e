/*
 * Loads a URL from the fragment arguments, stored under the key_pushcontent string resource, into
 * the WebView from webview_fragment, and hides a loading text once a page finishes.
 * onActivityCreated finds the views, applies settings and clients, and loads last, so JavaScript,
 * DOM storage and the app cache are on before the first request. Subclasses can override each
 * protected setup step.
 */
package com.sollario.infinity.fragments;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sollario.infinity.R;

public class WebviewFragment extends BasicFragment {

	protected WebView mWebView;
	protected TextView loading;

	@Override
	protected int getLayout() {
		return R.layout.webview_fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		try {
			super.onActivityCreated(savedInstanceState);
			// The setup steps use mWebView, so these lookups must come before them; any failure
			// falls into the catch.
			mWebView = (WebView) getView().findViewById(R.id.inbox_webview);
			loading = (TextView) getView().findViewById(R.id.loading_text);
			setupWebSettings();
			setupWebViewClient();
			setupWebChromeClient();
			loadUrl();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	protected void setupWebSettings() {
		try {
			mWebView.getSettings().setUseWideViewPort(true);
			mWebView.getSettings().setLoadWithOverviewMode(true);
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setDomStorageEnabled(true);
			mWebView.getSettings().setAppCacheEnabled(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	protected void setupWebViewClient() {
		try {
			mWebView.setWebViewClient(new WebViewClient() {

				@Override
				public void onPageFinished(WebView view, String url) {
					// Runs for every finished page, including later navigations; hiding an already
					// hidden view changes nothing.
					if (loading != null) {
						loading.setVisibility(View.GONE);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void setupWebChromeClient() {
		try {
			// A plain WebChromeClient with no overrides.
			mWebView.setWebChromeClient(new WebChromeClient());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void loadUrl() {
		try {
			String url = getArguments().getString(getString(R.string.key_pushcontent));
			mWebView.loadUrl(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
