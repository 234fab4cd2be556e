/*
 * Configures its settings from every constructor, skipped in the layout editor. It overrides touch
 * handling so the parent is told not to intercept for the whole gesture. loadUrl is wrapped so
 * that a failing load is logged rather than thrown.
 */
package com.sollario.infinitypro.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView for HTML adverts: scripts on, the page fitted to the view, pages kept in the view, and
 * touches kept from the parent while the user is touching the page, so a pager around it does not
 * steal them.
 */
public class SpecialWebView extends WebView {

    public SpecialWebView(Context context) {
        super(context);
        init();
    }

    public SpecialWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SpecialWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void init() {
        try {
            if (!isInEditMode()) {
                WebSettings settings = getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setLoadWithOverviewMode(true);
                settings.setUseWideViewPort(true);
                // A plain WebViewClient makes link navigations load inside this view instead of
                // being handed to a browser app.
                setWebViewClient(new WebViewClient());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void loadUrl(String url) {
        try {
            super.loadUrl(url);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        try {
            if (getParent() != null) {
                // Any event other than UP or CANCEL (DOWN, MOVE, pointer events) keeps the parent
                // from intercepting. The end of the gesture releases it, so the parent can
                // intercept again on the next gesture.
                boolean touching = event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL;
                getParent().requestDisallowInterceptTouchEvent(touching);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Always passes the event on to WebView's own handling, so the page still receives every
        // touch.
        return super.onTouchEvent(event);
    }
}
