/*
 * Shows an article's shareLink page in the inherited web view, appending the user id query from
 * getUserId_2 when it is not empty.
 */
package com.sollario.mustachetest.fragment.mustache;

import android.text.TextUtils;

import com.sollario.infinitypro.object.Article;
import com.sollario.mustachetest.fragment.Fragment_WebView;

/**
 * Article whose parameter is "webview": its web page (shareLink) is shown as it is instead of a
 * template, with the CXense user id added (MustacheApplication.getUserId_2) when CXense is used.
 * Links are followed inside the page, so back first walks back through them.
 */
public class Fragment_Article_CXense extends Fragment_WebView {

    public Article mArticle;

    @Override
    protected void loadUrl() {
        try {
            // An article without a shareLink loads nothing, which leaves the web view empty.
            if (mArticle != null && !TextUtils.isEmpty(mArticle.shareLink)) {
                String url = mArticle.shareLink;
                String userId = mMustacheApplication.getUserId_2();
                if (!TextUtils.isEmpty(userId)) {
                    // getUserId_2 gives "&userId=..."; the first query parameter needs "?".
                    if (!url.contains("?")) {
                        // For example, link a/b with "&userId=7" becomes a/b?userId=7, while
                        // a/b?x=1 becomes a/b?x=1&userId=7.
                        userId = "?" + userId.substring(1);
                    }
                    url += userId;
                }

                mDisableRedirectPrompt = true;
                mWebView.loadUrl(url);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
