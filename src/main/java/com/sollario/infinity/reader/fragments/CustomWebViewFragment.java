package com.sollario.infinity.reader.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.infinity.R;
import com.sollario.infinity.activities.BasicActivity;
import com.sollario.infinity.fragments.WebviewFragment;
import com.sollario.infinity.reader.Listeners;
import com.sollario.infinity.reader.objectified.Popover;
import com.sollario.infinity.reader.parser.PopoverParser;
import com.sollario.infinity.utils.StaticUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CustomWebViewFragment extends WebviewFragment
{
    public static final String TAG = CustomWebViewFragment.class.getSimpleName();
    /**
     * Argument key that loadUrl reads when mDownloadUrl was not set directly.
     */
    public static final String WEBVIEW_URL = "webviewurl";
    /**
     * A cache file name is appended to this path with no separator added, so the path must end
     * with one.
     */
    public String mCachePath;
    /**
     * Names here are MD5 hashes of raw resource URLs. downloadPopover dereferences the list only
     * when the forceCache flag is on, and attemptLoadFromFolder always dereferences it.
     */
    public ArrayList<String> mCacheFolder;
    /**
     * Passed back unchanged in every loadedListener callback, so the listener can tell which
     * page's popover fired.
     */
    public int pageNumber = -1;
    protected Popover mPopover;
    /**
     * Copied into each analytics map first, so the headline, pageName and text-change keys written
     * afterwards replace any entries with the same name.
     */
    public HashMap<String, Object> mOmnitureParams;

    protected PS_HttpRetrieverV25.HttpRetrieverListenerV25 mPopoverListener;
    public String mDownloadUrl;
    protected PS_HttpRetrieverV25 mDownloader;
    protected ProgressBar mLoadingSpinner;
    private SharedPreferences mSharedPreferences;
    public Listeners.PopoverLoadedListener loadedListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = null;

        try {
            root = super.onCreateView(inflater, container, savedInstanceState);
            mLoadingSpinner = (ProgressBar) root.findViewById(R.id.reader_webview_loadingSpinner);
        } catch (Exception ex) {
            ex.printStackTrace();
            // On any failure the fragment returns no view at all.
            root = null;
        }

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(mSharedPreferences == null) {
            // The WebViewClient reads TextSizeStep from this object, so it must exist before the
            // first page finishes loading.
            mSharedPreferences= getActivity().getSharedPreferences("ReaderSettingsFile", Context.MODE_PRIVATE);
        }
    }

    @Override
    protected void setupWebSettings() {
        try
        {
            super.setupWebSettings();
            mWebView.getSettings().setAppCachePath(getActivity().getCacheDir().getAbsolutePath());
            mWebView.getSettings().setAllowFileAccess(true);
            mWebView.getSettings().setAppCacheEnabled(true);

            // The cache mode is chosen once, at setup; going offline later does not switch it, and
            // shouldInterceptRequest covers that case.
            if(!application.isNetworkAvailable())
            {
                mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    protected void setupWebViewClient() {
        try {
            super.setupWebViewClient();

            WebViewClient client = new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    try {
                        // Returning true for these links keeps the WebView from trying to navigate
                        // to the custom scheme.
                        if(url.startsWith("infinity://SHARE")) {
                            //Share button was clicked, bring up The share dialog
                            try {
                                Intent share = new Intent();
                                share.setAction(Intent.ACTION_SEND);
                                share.putExtra(Intent.EXTRA_TEXT, mPopover.shareLink);
                                share.setType("text/plain");

                                String shareTo = getResources().getString(R.string.reader_shareTo) + getResources().getString(R.string.ellipsis);
                                // The chooser is started before the analytics work, so a failure
                                // in that block does not cancel the share.
                                startActivity(Intent.createChooser(share, shareTo));

                                //Trigger social share omniture event when enabled
                                if(application.enableOmnitureTracking && application.mOmnitureHandler != null
                                        && application.mOmnitureHandler.mOmnitureConfig != null) {
                                    HashMap<String, Object> dataMap = new HashMap<>();

                                    //add any publication params passed in
                                    if(mOmnitureParams != null && mOmnitureParams.size() > 0) {
                                        dataMap.putAll(mOmnitureParams);
                                    }
                                    dataMap.put("headline", mPopover.headline);
                                    // getActivity is cast to BasicActivity; any other host throws
                                    // here, and the catch below drops the event after the share
                                    // was already started.
                                    dataMap.put("pageName", ((BasicActivity)getActivity()).omniture_pageName);

                                    //Trigger the event
                                    application.mOmnitureHandler.triggerEvent(getActivity(), "socialShare", dataMap);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            return true;
                        } else if(url.startsWith("infinity://TEXTUP") || url.startsWith("infinity://TEXTDOWN")) {
                            //trigger omniture event
                            if(application.enableOmnitureTracking && application.mOmnitureHandler != null
                                    && application.mOmnitureHandler.mOmnitureConfig != null) {
                                HashMap<String, Object> dataMap = new HashMap<>();

                                //add any publication params passed in
                                if(mOmnitureParams != null && mOmnitureParams.size() > 0) {
                                    dataMap.putAll(mOmnitureParams);
                                }

                                //Set defaults
                                String increaseText = "font increase";
                                String decreaseText = "font decrease";
                                HashMap<String, String> customTypes = application.mOmnitureHandler.mOmnitureConfig.mCustomTypes;
                                // The config can rename the two values; if an entry is missing or
                                // is not a String, the default stays.
                                if(customTypes != null && customTypes.size() > 0) {
                                    //Override default values if specified by omniture config
                                    Object obj = customTypes.get("textIncrease");
                                    if(obj instanceof String) {
                                        increaseText = (String)obj;
                                    }

                                    obj = customTypes.get("textDecrease");
                                    if(obj instanceof String) {
                                        decreaseText = (String)obj;
                                    }
                                }

                                // The TEXTUP and TEXTDOWN prefixes were already matched above, so
                                // contains is enough to choose between them.
                                if(url.contains("TEXTUP")) {
                                    dataMap.put("editionPopoverTextChange", increaseText);
                                } else {
                                    dataMap.put("editionPopoverTextChange", decreaseText);
                                }

                                dataMap.put("pageName", ((BasicActivity)getActivity()).omniture_pageName);
                                application.mOmnitureHandler.triggerEvent(getActivity(), "editionPopoverTextChange", dataMap);
                            }

                            //text size up or down was clicked
                            int currentTextSizeStep = mSharedPreferences.getInt("TextSizeStep", 0);

                            if(url.startsWith("infinity://TEXTUP")) {
                                currentTextSizeStep += 1;
                            } else if(url.startsWith("infinity://TEXTDOWN")) {
                                currentTextSizeStep -= 1;
                            }

                            //Save the new text size
                            mSharedPreferences.edit().putInt("TextSizeStep", currentTextSizeStep).commit();

                            if(loadedListener != null) {
                                loadedListener.textSizeChanged(pageNumber);
                            }
                            return true;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return super.shouldOverrideUrlLoading(view, url);
                }

                @Override
                @SuppressLint("NewApi")
                public WebResourceResponse shouldInterceptRequest (WebView view, String url) {
                    try {
                        //Intercept if we're offline to allow the webview to view its cache folder for the request
                        if(!application.isNetworkAvailable() && mCacheFolder != null && mCacheFolder.size() > 0) {
                            //We've got something in cache
                            if(!TextUtils.isEmpty(url)) {
                                // The WebView requests URLs with %20, while the stored names are
                                // hashes of URLs with plain spaces. Decoding first makes
                                // "a%20b.js" hash the same as "a b.js"; no other escapes are
                                // undone.
                                String md5name = StaticUtils.makeMd5(url.replace("%20", " "));

                                if(mCacheFolder.contains(md5name)) {
                                    //Load file locally for shouldInterceptRequest
                                    File targetFile = new File(mCachePath + md5name);

                                    if (targetFile.exists()) {
                                        InputStream responseData = new FileInputStream(targetFile);
                                        String encoding = "UTF-8";
                                        // Every file other than .js is served as a generic binary
                                        // type.
                                        String mimeType = "application/octet-stream";

                                        if(url.endsWith(".js")){
                                            mimeType = "application/javascript";
                                        }

                                        if(url.endsWith(".js"))
                                        {
                                            // Script files are read as text and re-encoded with
                                            // the platform default charset before being returned.
                                            String fileText = StaticUtils.loadFileAsString(getActivity(), targetFile.getAbsolutePath());
                                            responseData = new ByteArrayInputStream(fileText.getBytes());
                                        }

                                        // The newer constructor is used so an explicit status and
                                        // a header allowing any origin can be attached; older
                                        // versions get the three-argument form.
                                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                        {
                                            int status = 200; //normally this is the default
                                            String reason = "OK"; //normally this is the default

                                            Map<String, String> headers = new HashMap<String, String>();
                                            headers.put("Access-Control-Allow-Origin", "*");

                                            return new WebResourceResponse(mimeType, encoding, status, reason, headers, responseData);
                                        }
                                        return new WebResourceResponse(mimeType, encoding, responseData);
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Reached when online, when the file is not cached, or after an error, so the
                    // request then goes through normal loading.
                    return super.shouldInterceptRequest(view, url);
                }
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    int currentTextSizeStep = mSharedPreferences.getInt("TextSizeStep", 0);

                    //Apply the saved text size step
                    int sizeToChange = currentTextSizeStep * 4;
                    view.loadUrl("javascript:resizeTextFromBase(" + sizeToChange + ")");
                }
            };
            mWebView.setWebViewClient(client);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void loadUrl() {
        try {
            if (TextUtils.isEmpty(mDownloadUrl)) {
                // A value set on the field directly takes precedence over the fragment argument.
                mDownloadUrl = getArguments().getString(WEBVIEW_URL);
            }

            mPopoverListener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {
                @Override
                public void finished(String value, boolean cached) {
                    parsePopover(value, cached);
                }

                @Override
                public void cancelled() {

                }

                @Override
                public void failed(DownloaderException dex) {
                    try {
                        // Errors other than BADDOWNLOAD_NOCACHE go to the retriever's
                        // fileDidNotParse. With no cached response, the file in the local folder
                        // is tried instead and the spinner is hidden, even if no file is found.
                        if (!dex.error().equals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE)) {
                            if (mDownloader != null) {
                                mDownloader.fileDidNotParse(getActivity(), mDownloadUrl, "feeds", false, true, false);
                                mDownloader = null;
                            }
                        } else {
                            attemptLoadFromFolder();
                            hideLoadingSpinner();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            downloadPopover();
        } catch(Exception ex){
            ex.printStackTrace();
        }
    }

    protected void attemptLoadFromFolder() {
        try {
            // Same hash of the raw URL that PopoverDownloader passes to PageDownloader, so the
            // popover file it fetched is found here.
            String cacheName = StaticUtils.makeMd5(mDownloadUrl);

            if (mCacheFolder.contains(cacheName)) {
                File targetFile = new File(mCachePath + cacheName);

                if (targetFile.exists()) {
                    String fileText = StaticUtils.loadFileAsString(getActivity(), targetFile.getAbsolutePath());
                    if (!TextUtils.isEmpty(fileText)) {
                        // Passing cached as true keeps parsePopover from reporting this text to a
                        // retriever as a fresh download.
                        parsePopover(fileText, true);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void downloadPopover() {
        try {
            String cacheName = StaticUtils.makeMd5(mDownloadUrl);
            // With the build flag on, a popover already in the folder is shown without any network
            // request.
            boolean forceCache = getResources().getBoolean(R.bool.buildFlag_reader_forceCache);

            if(forceCache && mCacheFolder.contains(cacheName)) {
                if(mLoadingSpinner != null) {
                    if(mLoadingSpinner.getVisibility() != View.GONE) {
                        mLoadingSpinner.setVisibility(View.GONE);
                    }
                }
                attemptLoadFromFolder();
            } else {
                //Show the loading spinner
                if(mLoadingSpinner != null) {
                    // Offline, the spinner stays hidden, since the result comes from the failure
                    // path's folder lookup rather than a download.
                    if(application.isNetworkAvailable()) {
                        if(mLoadingSpinner.getVisibility() != View.VISIBLE) {
                            mLoadingSpinner.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(mLoadingSpinner.getVisibility() != View.GONE) {
                            mLoadingSpinner.setVisibility(View.GONE);
                        }
                    }
                }

                mDownloader = application.getHttpRetriever(getActivity(), mDownloadUrl, mPopoverListener);
                if (mDownloader != null) {
                    mDownloader.execute();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void parsePopover(String value, boolean cached) {
        try {
            Popover popover = PopoverParser.parsePopover(value);

            if (popover != null) {
                mPopover = popover;

                if(loadedListener != null) {
                    loadedListener.loaded(popover, pageNumber);
                }

                // Only a fresh network response is reported as parsed, and only while the fragment
                // is attached, because getActivity supplies the context.
                if (mDownloader != null && !cached && isAdded()) {
                    mDownloader.fileParsedCorrectly(getActivity(), mDownloadUrl, "feeds", cached);
                    mDownloader = null;
                }

                // WebView calls must run on the UI thread, and retriever callbacks may arrive on
                // another thread, so the load is posted there when needed.
                if(Looper.myLooper() == Looper.getMainLooper()) {
                    // The fixed base URL makes relative resources in the body resolve to full
                    // URLs, which shouldInterceptRequest can hash and match against the cache
                    // folder.
                    mWebView.loadDataWithBaseURL("http://edition.publisher.example", mPopover.body, "", "utf-8", "");
                } else {
                    mWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mWebView.loadDataWithBaseURL("http://edition.publisher.example", mPopover.body, "", "utf-8", "");
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            }

            //Hide the loading spinner
            hideLoadingSpinner();
        } catch(Exception ex){
            ex.printStackTrace();
        }
    }

    protected void hideLoadingSpinner() {
        try {
            if (mLoadingSpinner != null && mLoadingSpinner.getVisibility() != View.GONE) {
                // Same thread rule as the WebView: off the main thread, the visibility change is
                // posted to the spinner's own queue.
                if(Looper.getMainLooper().equals(Looper.myLooper())) {
                    mLoadingSpinner.setVisibility(View.GONE);
                } else {
                    mLoadingSpinner.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mLoadingSpinner.setVisibility(View.GONE);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            }
        } catch(Exception ex){
            ex.printStackTrace();
        }
    }
    @Override
    protected int getLayout() {
        return R.layout.fragment_reader_popover;
    }

    /**
     * Reloading triggers onPageFinished again, which reapplies the current saved text step.
     */
    public void reloadWebView() {
        if(mWebView != null) {
            mWebView.reload();
        }
    }
}
