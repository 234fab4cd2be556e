/*
 * Shows a web page in a WebView. Once the activity is created it finds the views, configures
 * settings, installs the page and chrome clients, then loads the URL passed under ARGS_URL in the
 * fragment's arguments. Each step is a protected method that a subclass can override, and each
 * catches and prints its own exceptions. The loading text is hidden whenever a page finishes
 * loading.
 */
package com.sollario.readersdk.fragments;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sollario.readersdk.R;

public class Fragment_Webview extends Fragment_Basic {

    protected WebView mWebView;
    protected TextView loading;
    public static final String ARGS_URL = "url";

    @Override
    protected int getLayout() {
        return R.layout.fragment_webview;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // If the layout lacks inbox_webview, mWebView is null and each later setup step throws
            // inside its own try and is skipped.
            mWebView = (WebView) getView().findViewById(R.id.inbox_webview);
            loading = (TextView) getView().findViewById(R.id.loading_text);

            // Settings and clients go in before loadUrl so the first load already runs with
            // JavaScript enabled and its finish callback hides the loading text.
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
                    try {
                        if (loading != null) {
                            loading.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void setupWebChromeClient(){
        try {
            mWebView.setWebChromeClient(new WebChromeClient());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void loadUrl() {
        try {
            // Missing arguments throw and are caught, leaving the WebView empty; a missing key
            // passes a null URL.
            String url = getArguments().getString(ARGS_URL);
            mWebView.loadUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
