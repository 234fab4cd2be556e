/*
 * Loads the address from the ARGS_URL argument into the inherited web view, after first enabling
 * the cookies that comment sign-in relies on.
 */
package com.sollario.mustachetest.fragment.commenting;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.sollario.mustachetest.fragment.Fragment_WebView;

/**
 * Comments page of an article (the "url" argument: the commenting or Facebook comments address).
 * Links stay inside the page, since signing in to comment happens there, and third-party cookies
 * are allowed for the embedded comment services.
 */
public class Fragment_Commenting extends Fragment_WebView {

    @Override
    protected void loadUrl() {
        try {
            Bundle args = getArguments();
            if (args != null) {
                String url = args.getString(ARGS_URL);
                if (!TextUtils.isEmpty(url)) {
                    // Set before loadUrl so that it already applies to the page's first
                    // navigation.
                    mDisableRedirectPrompt = true;

                    CookieManager.getInstance().setAcceptCookie(true);
                    // setAcceptThirdPartyCookies exists only from API 21, so older devices rely on
                    // setAcceptCookie alone.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
                    }

                    mWebView.loadUrl(url);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
