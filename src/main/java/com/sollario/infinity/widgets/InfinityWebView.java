/*
 * Sets up a web view for local and remote pages: each constructor calls init, which records the
 * cache path, turns on the settings that pages need and installs two clients. The WebViewClient
 * decides for each link whether the view loads it or the system handles it. The WebChromeClient
 * turns JavaScript alert and confirm calls into modal dialogs. Their title comes from
 * getDialogTitle, which is read each time a dialog opens, so mDialogTitle can be set after
 * construction. Every step sits in a try block that only prints the stack trace, so a failure
 * keeps only the settings applied before it.
 */
package com.sollario.infinity.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Web view of the templates and puzzles: JavaScript and DOM storage on, local files allowed (the
 * puzzles are unzipped into cacheDir/puzzles/), links open inside the view, and JavaScript alerts
 * and confirms are shown as dialogs titled mDialogTitle.
 */
public class InfinityWebView extends WebView {

    /**
     * Title of the JavaScript dialogs; the app name when not set.
     */
    public String mDialogTitle;
    /**
     * Absolute path of the app's cache folder.
     */
    public String cacheDir;

    public InfinityWebView(Context context) {
        super(context);
        init(context);
    }

    public InfinityWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public InfinityWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Called from every constructor after the superclass is built, so getSettings has a settings
     * object to work on. cacheDir is set first, so it is filled even if a later setting throws.
     */
    protected void init(Context context) {
        try {
            cacheDir = context.getCacheDir().getAbsolutePath();

            WebSettings settings = getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setAllowFileAccess(true);
            // Overview mode with a wide viewport lays a page out at its declared width and then
            // zooms out to fit the view. Built-in zoom allows pinching while the on-screen zoom
            // buttons stay hidden.
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);

            setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Pages and files open here; other schemes (tel:, mailto:, ...) go to the
                    // system.
                    String scheme = url == null ? null : Uri.parse(url).getScheme();
                    // A null URL, or one without a scheme, stays in the view too. Returning false
                    // lets the view load the URL itself. For example "tel:123" has the scheme
                    // "tel", matches none of these and goes on to the intent below.
                    if (scheme == null || scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")
                            || scheme.equalsIgnoreCase("file") || scheme.equalsIgnoreCase("about")
                            || scheme.equalsIgnoreCase("data") || scheme.equalsIgnoreCase("javascript")
                            || scheme.equalsIgnoreCase("content")) {
                        return false;
                    }
                    // When no app handles the intent, startActivity throws; the exception is
                    // printed and true is still returned, so the link neither opens elsewhere nor
                    // loads in the view.
                    try {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return true;
                }
            });

            setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                    try {
                        // The page's script waits until result is answered. The dialog can't be
                        // cancelled, so its only way out is OK, which confirms the result.
                        new AlertDialog.Builder(view.getContext())
                                .setTitle(getDialogTitle())
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                                .setCancelable(false)
                                .show();
                        // True tells the view the alert is handled here; if building the dialog
                        // throws, false leaves it to the view's default handling.
                        return true;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return false;
                }

                @Override
                public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                    try {
                        // confirm() in the script gets true from OK and false from Cancel; with
                        // the dialog not cancellable, one of the two buttons always answers the
                        // result.
                        new AlertDialog.Builder(view.getContext())
                                .setTitle(getDialogTitle())
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.cancel();
                                    }
                                })
                                .setCancelable(false)
                                .show();
                        return true;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return false;
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads mDialogTitle at call time; null or empty falls back to the application's label from
     * the package manager.
     */
    protected String getDialogTitle() {
        if (!TextUtils.isEmpty(mDialogTitle)) {
            return mDialogTitle;
        }
        return getContext().getApplicationInfo().loadLabel(getContext().getPackageManager()).toString();
    }

    /**
     * A null URL clears the view (loads about:blank) instead of doing nothing.
     */
    @Override
    public void loadUrl(String url) {
        if (url == null) {
            url = "about:blank";
        }
        super.loadUrl(url);
    }
}
