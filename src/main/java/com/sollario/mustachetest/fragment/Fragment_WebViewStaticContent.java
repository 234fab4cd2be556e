/*
 * Loads HTML passed in the arguments into the inherited web view instead of fetching a page from
 * an address.
 */
package com.sollario.mustachetest.fragment;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * Web view showing HTML handed over in the ARGS_HTML_CONTENT argument (config "webView" menu items
 * whose meta is markup rather than an address). Relative references resolve against the app's
 * assets; links open through the application as in every web view.
 */
public class Fragment_WebViewStaticContent extends Fragment_WebView {

    public static final String ARGS_HTML_CONTENT = "htmlContent";

    @Override
    protected void loadUrl() {
        try {
            Bundle args = getArguments();
            if (args != null) {
                String html = args.getString(ARGS_HTML_CONTENT);
                if (!TextUtils.isEmpty(html)) {
                    // The base URL points at the app's asset folder, so relative images and styles
                    // load from the APK. A missing or empty argument leaves the web view blank.
                    mWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
