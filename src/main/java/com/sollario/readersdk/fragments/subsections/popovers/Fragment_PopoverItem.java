/*
 * Loads one article into a web view and offers it to the hosting screen for text sizing and
 * printing. Whoever creates the page sets mDownloadUrl, pageNumber and loadedListener as public
 * fields; after a recreation the first two come back from the saved state. onActivityCreated
 * registers the page with the activity, applies the shared text zoom and then starts the download.
 * On success the JSON is parsed into a Popover, rendered as HTML into mHtml and the web view, and
 * reported to loadedListener; a failed download shows a one-paragraph message instead.
 */
package com.sollario.readersdk.fragments.subsections.popovers;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.android.volley.Cache;
import com.android.volley.toolbox.HttpHeaderParser;
import com.sollario.readersdk.R;
import com.sollario.readersdk.components.Listeners;
import com.sollario.readersdk.components.downloads.DownloadErrorHolder;
import com.sollario.readersdk.components.downloads.RequestQueueSingleton;
import com.sollario.readersdk.components.objects.Popover;
import com.sollario.readersdk.fragments.Fragment_Basic;

import org.json.JSONObject;

/**
 * One article of the popovers: downloads mDownloadUrl, JSON {"headline","author","sharelink",
 * "parentpage","body"}, and shows it in a web view. The loaded article is passed to
 * loadedListener with this page's position. Links in the article open outside the app.
 */
public class Fragment_PopoverItem extends Fragment_Basic implements Listeners.TextSizeUpdater {

    /**
     * Bundle keys that carry the download URL and position across recreation, because the
     * framework does not restore the public fields.
     */
    protected static final String STATE_URL = "downloadUrl";
    protected static final String STATE_POSITION = "pageNumber";

    public String mDownloadUrl;
    /**
     * This page's position among the articles. It is -1 until set, and it is the value passed with
     * every loaded callback and delivery.
     */
    public int pageNumber = -1;
    public String mCachePath;
    public Listeners.PopoverLoadedListener loadedListener;

    protected WebView mWebView;
    protected ProgressBar mLoadingSpinner;
    protected Popover mPopover;
    /**
     * The full HTML last shown for the article. It stays null until a download succeeds, so
     * printing is skipped before then.
     */
    protected String mHtml;

    /** Text size of the articles in percent, shared by the pages so a change reaches them all. */
    protected static int sTextZoom = 100;

    @Override
    protected int getLayout() {
        return R.layout.readersdk_fragment_popover_item;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        try {
            mWebView = (WebView) view.findViewById(R.id.popoverItem_webView);
            mLoadingSpinner = (ProgressBar) view.findViewById(R.id.popoverItem_spinner);
            // Every link followed inside the article goes out as an ACTION_VIEW intent, and
            // returning true keeps the WebView from loading it. When no activity can handle the
            // link, the exception is only logged.
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return true;
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Restores only when no URL has been set, so fields set on a new instance take
            // precedence over saved state.
            if (savedInstanceState != null && TextUtils.isEmpty(mDownloadUrl)) {
                mDownloadUrl = savedInstanceState.getString(STATE_URL);
                pageNumber = savedInstanceState.getInt(STATE_POSITION, -1);
            }
            // The hosting screen keeps the pages to change their text size and print them
            if (getActivity() instanceof Listeners.InterfaceDeliverer) {
                ((Listeners.InterfaceDeliverer<Listeners.TextSizeUpdater>) getActivity()).deliver(this, pageNumber);
            }
            // Applies the current shared zoom before the content arrives, so a size chosen on
            // another page also holds here.
            refreshPage();
            downloadPopover();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(STATE_URL, mDownloadUrl);
        outState.putInt(STATE_POSITION, pageNumber);
        super.onSaveInstanceState(outState);
    }

    protected String getTranslatedString(int resourceId) {
        return getString(resourceId);
    }

    protected void downloadPopover() {
        try {
            if (TextUtils.isEmpty(mDownloadUrl)) {
                return;
            }
            if (mLoadingSpinner != null) {
                mLoadingSpinner.setVisibility(View.VISIBLE);
            }
            // Captured when the request starts, so fileWasGood reports the URL that was actually
            // fetched even if mDownloadUrl changes later.
            final String url = mDownloadUrl;
            RequestQueueSingleton.getInstance().download(url, new RequestQueueSingleton.DownloadListener() {
                @Override
                public void onSuccess(String downloadedUrl, boolean fromCache, Cache.Entry entry) {
                    try {
                        // The response may arrive after the page is detached; then nothing on
                        // screen is touched.
                        if (!isAdded()) {
                            return;
                        }
                        // Decodes the raw bytes with the charset named in the response headers;
                        // Volley falls back to ISO-8859-1 when none is given.
                        String result = new String(entry.data, HttpHeaderParser.parseCharset(entry.responseHeaders));
                        Popover popover = parsePopover(result);
                        if (popover != null) {
                            // Only a fresh network copy that parsed as an article is reported as
                            // good; a copy from the cache is not reported again.
                            if (!fromCache) {
                                RequestQueueSingleton.getInstance().fileWasGood(url, entry);
                            }
                            mPopover = popover;
                            showPopover();
                            if (loadedListener != null) {
                                loadedListener.loaded(popover, pageNumber);
                            }
                        } else {
                            showMessage(getTranslatedString(R.string.Unexpected_Error));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onFailure(String downloadedUrl, DownloadErrorHolder.DownloadError error) {
                    try {
                        if (isAdded()) {
                            showMessage(getTranslatedString(R.string.reader_notAvailableOffline));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onAddedToDownloadQueue() {
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Null when the text is not an article.
     */
    protected Popover parsePopover(String json) {
        try {
            JSONObject object = new JSONObject(json);
            Popover popover = new Popover();
            // A missing string field becomes an empty string rather than null, because optString
            // defaults to "".
            popover.headline = object.optString("headline");
            popover.author = object.optString("author");
            popover.shareLink = object.optString("sharelink");
            // optInt gives 0 when "parentpage" is missing or not a number.
            popover.parentPage = object.optInt("parentpage");
            popover.body = object.optString("body");
            return popover;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    protected void showPopover() {
        try {
            StringBuilder html = new StringBuilder();
            // The viewport tag makes the page use the device width rather than a wide desktop
            // layout.
            html.append("<html><head><meta name=\"viewport\" content=\"width=device-width\"/></head><body>");
            if (!TextUtils.isEmpty(mPopover.headline)) {
                // Headline and author are escaped as plain text, so characters such as < or & show
                // literally.
                html.append("<h1>").append(Html.escapeHtml(mPopover.headline)).append("</h1>");
            }
            if (!TextUtils.isEmpty(mPopover.author)) {
                html.append("<p><i>").append(Html.escapeHtml(mPopover.author)).append("</i></p>");
            }
            // The body is the article's own HTML.
            html.append(mPopover.body != null ? mPopover.body : "");
            html.append("</body></html>");
            mHtml = html.toString();
            // Using the download URL as base lets relative links and images in the body resolve
            // against the article's own address.
            mWebView.loadDataWithBaseURL(mDownloadUrl, mHtml, "text/html", "utf-8", null);
            if (mLoadingSpinner != null) {
                mLoadingSpinner.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * "increaseText()" or "decreaseText()": a tenth larger or smaller, from half size up.
     */
    @Override
    public void updateTextSize(String textSize) {
        try {
            if ("increaseText()".equals(textSize)) {
                // Example: from 100, three increases give 130. From 70, two decreases give 50, and
                // a third does nothing because 50 > 50 is false.
                sTextZoom += 10;
            } else if ("decreaseText()".equals(textSize) && sTextZoom > 50) {
                sTextZoom -= 10;
            }
            // Only this page's web view is refreshed here; other pages take up the new shared zoom
            // when their own refreshPage runs.
            refreshPage();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void refreshPage() {
        try {
            // The web view is null before onCreateView, so an early call changes only the shared
            // value.
            if (mWebView != null) {
                mWebView.getSettings().setTextZoom(sTextZoom);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** The article as shown, once loaded. */
    @Override
    public void getPrintPage(Listeners.PrintStringGetter listener) {
        try {
            if (listener != null && mHtml != null) {
                listener.getPrintString(mHtml);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void showMessage(String message) {
        try {
            // The message is escaped and loaded with no base URL. mHtml is left as it was, so a
            // failure never replaces an article already kept for printing.
            mWebView.loadDataWithBaseURL(null, "<html><body><p>" + Html.escapeHtml(message) + "</p></body></html>", "text/html", "utf-8", null);
            if (mLoadingSpinner != null) {
                mLoadingSpinner.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
