/*
 * Renders a single article through the Mustache web view base and routes taps on special links in
 * the page to app actions. The template is loaded with the font sizes written into it and mArticle
 * as the data. Requests made by the page are watched to remember a video URL, which a later video
 * link plays. URL prefixes are read from string resources into static fields, shared by every
 * article fragment, once the activity is created; overrideUrl compares URLs against them, so it
 * depends on that step having run. When the page finishes loading, the stored body text size is
 * pushed into the page through a JavaScript call.
 */
package com.sollario.mustachetest.fragment.mustache;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.sollario.infinitypro.object.Article;
import com.sollario.mustachetest.R;
import com.sollario.mustachetest.object.config.AppConfig_FontSetting;

import java.net.URISyntaxException;
import java.util.ArrayList;

public class Fragment_Article extends Fragment_Mustache
{
    /**
     * Static, so every instance reads the values most recently loaded by any instance. Null until
     * onActivityCreated has run.
     */
    protected static String mSharePrefix, mCommentPrefix, mFacebookPrefix, mVideoPrefix, mIntentPrefix;
    /**
     * The last matching request seen by allowAppIntercept. Stays null if the page never makes such
     * a request.
     */
    protected String mVideoUrl;
    /**
     * Must be set before the activity is created, because the base class loads content from
     * onActivityCreated and a null article loads nothing.
     */
    public Article mArticle;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Runs after super, which has already called loadContent. The prefixes are only needed
            // once links in the page are followed.
            mSharePrefix = mApplication.getString(R.string.content_urlSharePrefix);
            mCommentPrefix = getString(R.string.content_urlCommentPrefix);
            mFacebookPrefix = getString(R.string.content_urlFacebookPrefix);
            mVideoPrefix = getString(R.string.content_urlVideoPrefix);
            mIntentPrefix = getString(R.string.content_urlIntentPrefix);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void loadContent() {
        try {
            if (mArticle != null) {
                loadTemplate(getTemplateString(), mArticle);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected boolean overrideUrl(WebView view, String url) {
        try {
            // Prefixes are checked in this order and the first match wins, so a URL that starts
            // with two prefixes gets the earlier action.
            if (url.startsWith(mSharePrefix)) {
                mMustacheApplication.share(view.getContext(), mArticle.shareLink, mArticle.Headline);
                return true;
            } else if (url.startsWith("file://" + mMustacheApplication.mCacheDir)) {
                return true;
            } else if (url.startsWith(mCommentPrefix)) {
                mMustacheApplication.loadComments(view.getContext(), mArticle);
                return true;
            } else if (url.startsWith(mFacebookPrefix)) {
                mMustacheApplication.loadFacebookComments(view.getContext(), mArticle);
                return true;
            } else if(url.startsWith(mVideoPrefix)) {
                if(!TextUtils.isEmpty(mVideoUrl)) {
                    mMustacheApplication.loadVideo(view.getContext(), mVideoUrl);
                }
                // The link is consumed even when no video URL was captured, so the tap does
                // nothing instead of the web view following it.
                return true;
            }else if (url.startsWith(mIntentPrefix)) {
                try {
                    PackageManager manager = getActivity().getPackageManager();
                    // Parses an intent: URI into an Intent. A malformed URI throws
                    // URISyntaxException and falls through to the default handling at the end.
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    // Adding BROWSABLE and clearing the component and selector means the intent
                    // resolves only to activities that accept browsable implicit intents, never to
                    // a named component.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        getActivity().startActivity(intent);
                        return true;
                    } else {
                        String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                        if (fallbackUrl != null) {
                            //This is a fallback url - load the normal URI as HTML
                            String fallbackScheme = Uri.parse(fallbackUrl).getScheme();
                            // The fallback is loaded only for http or https schemes, but the link
                            // is consumed for any fallback, so other schemes do nothing.
                            if ("http".equalsIgnoreCase(fallbackScheme) || "https".equalsIgnoreCase(fallbackScheme)) {
                                mWebView.loadUrl(fallbackUrl);
                            }
                            return true;
                        } else {
                            //Finally, go to market to see if we can find it there?
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + intent.getPackage()));
                            if (marketIntent.resolveActivity(manager) != null) {
                                getActivity().startActivity(marketIntent);
                                return true;
                            }
                        }
                    }
                } catch (URISyntaxException e) {
                    // not a parseable intent URI
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return super.overrideUrl(view, url);
    }

    @Override
    protected String getTemplateString() {
        String templateString = super.getTemplateString();

        try {
            // Font placeholders are replaced as plain text before Mustache compiles the template.
            // For example, a setting with placeholder BodySize and size 14 turns {{{BodySize}}}
            // into 14pt.
            if (!TextUtils.isEmpty(templateString)) {
                if (mMustacheApplication.mAppConfigRoot.mFonts != null) {
                    ArrayList<AppConfig_FontSetting> mArticleFontSettings = mMustacheApplication.mAppConfigRoot.mFonts.mArticleFonts;
                    // With no font settings the placeholders stay in the template. The compiler's
                    // empty default then renders them as nothing unless the data has a key with
                    // that name.
                    if (mArticleFontSettings != null && mArticleFontSettings.size() > 0) {
                        for (AppConfig_FontSetting fontSetting : mArticleFontSettings) {
                            templateString = templateString.replace("{{{" + fontSetting.mPlaceholder + "}}}", Integer.toString(fontSetting.mSize) + "pt");
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return templateString;
    }

    @Override
    protected String getContentType() {
        return "Articles";
    }

    @Override
    protected String getContentName() {
        return "Default";
    }

    @Override
    protected WebResourceResponse allowAppIntercept(WebView view, String url) {
        try {
            // Records the URL of any request containing both the marker and ".mp4", so the last
            // such request wins. The request itself is still passed to super.
            if(url.contains("thirdpresence") && url.contains(".mp4")){
                mVideoUrl = url;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return super.allowAppIntercept(view, url);
    }

    @Override
    protected void pageFinished(WebView view, String url) {
        // Super runs first and, in the base class, asks the page to recalculate its layout. The
        // user's text size is applied after that.
        super.pageFinished(view, url);
        try {
            updateFontSize();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        try {
            if(mWebView != null){
                // Resumes the web view while the fragment is visible to the user and pauses it
                // otherwise.
                if(isVisibleToUser) {
                    mWebView.onResume();
                }else{
                    mWebView.onPause();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void updateFontSize (){
        try {
            SharedPreferences preferences = mMustacheApplication.getSharedPreferences("userPreferences", Context.MODE_PRIVATE);
            // Falls back to 12 when the user has never chosen a size, which produces the call
            // javascript:resize(12); in the page.
            int size = preferences.getInt("ArticleBodySize", 12);
            mWebView.loadUrl("javascript:resize(" + Integer.toString(size) + ");");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
