/*
 * Shows a deep-linked article in the inherited web view by downloading its feed and filling the
 * article's HTML template. loadUrl shows a progress dialog, reads the "url" argument and starts
 * Downloader_DeepLinkArticle with a listener. On success the listener stores the key/value map and
 * calls loadDeepLinkArticle; on failure it calls showError. Both paths call dismissProgress, which
 * closes the dialog after a delay.
 */
package com.sollario.mustachetest.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;

import com.sollario.mustachetest.R;
import com.sollario.mustachetest.component.Listeners;
import com.sollario.mustachetest.component.download.feed.Downloader_DeepLinkArticle;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Fragment_DeepLink extends Fragment_WebView {
    //region Variables
    protected ProgressDialog mProgressDialog;
    protected Listeners.Listener_DeepLink mListener;
    protected Downloader_DeepLinkArticle mArticleDownloader;
    /**
     * Article fields keyed by name: "Description" holds the HTML template, and the other entries
     * fill its placeholders.
     */
    protected HashMap<String,String> mDeepLinkArticle;
    //endregion

    @Override
    protected void loadUrl(){
        try{
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setMessage(mMustacheApplication.mTranslationsHelper.getTranslation(R.string.str_loading)+getString(R.string.ellipsis));
            mProgressDialog.show();
            Bundle arguments = getArguments();
            if (arguments != null){
                String articleFeedUrl = getArguments().getString("url");
                if (!TextUtils.isEmpty(articleFeedUrl)) {
                    mArticleDownloader = new Downloader_DeepLinkArticle();
                    mArticleDownloader.mFeedUrl = articleFeedUrl;
                    mListener = new Listeners.Listener_DeepLink() {
                        @Override
                        public void downloadComplete(HashMap<String, String> deeplinkArticle) {
                            try {
                                mDeepLinkArticle = deeplinkArticle;
                                loadDeepLinkArticle();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        @Override
                        public void downloadFailed() {
                            try {
                                showError();
                            } catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }
                    };
                    mArticleDownloader.download(mApplication,mListener);
                }
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Nothing is rendered unless the map has a non-empty "Description". Each other entry replaces
     * every literal {{Key}} placeholder: a Description of "<h1>{{Title}}</h1>" with Title "News"
     * becomes "<h1>News</h1>". A placeholder with no matching key stays as written. Skipping
     * Description in the loop ignores case, while the containsKey lookup is exact.
     */
    protected void loadDeepLinkArticle() {
        try {
            dismissProgress();
            String deepLinkContent;
            if (mDeepLinkArticle != null && mDeepLinkArticle.size() > 0 && mDeepLinkArticle.containsKey("Description")) {
                deepLinkContent = mDeepLinkArticle.get("Description");
                if (!TextUtils.isEmpty(deepLinkContent)) {
                    Set<Map.Entry<String, String>> values = mDeepLinkArticle.entrySet();
                    for (Map.Entry<String, String> keypair : values) {
                        if (!keypair.getKey().equalsIgnoreCase("Description")) {
                            deepLinkContent = deepLinkContent.replace("{{" + keypair.getKey() + "}}", keypair.getValue());
                        }
                    }
                    mWebView.loadDataWithBaseURL(null, deepLinkContent, "text/html", "UTF-8", null);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills the {TITLE} and {CONTENTS} placeholders of the offline HTML string resource with
     * translations. It then loads the page with the app's asset folder as the base URL, so
     * relative references in it resolve to bundled assets.
     */
    protected void showError(){
        try{
            dismissProgress();
            String errorMessage = getContext().getString(R.string.offline_webView);
            errorMessage = errorMessage.replace("{TITLE}", mMustacheApplication.mTranslationsHelper.getTranslation(R.string.offline_webView_title));
            errorMessage = errorMessage.replace("{CONTENTS}", mMustacheApplication.mTranslationsHelper.getTranslation(R.string.offline_webView_contents));
            mWebView.loadDataWithBaseURL("file:///android_asset/",errorMessage,"text/html","utf-8",null);
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * The dismissal runs 2 seconds later on the web view's queue. isAdded is checked both now and
     * again when the runnable runs, because the fragment may have been detached in between.
     */
    protected void dismissProgress(){
        try{
            if (isAdded()) {
                mWebView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (isAdded() && mProgressDialog != null){
                                mProgressDialog.dismiss();
                            }
                        } catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }},2000);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
