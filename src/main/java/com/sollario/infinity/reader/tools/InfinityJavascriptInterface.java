/*
 * Exposed to WebView JavaScript: setResult keeps the string and, when a close listener is set,
 * passes it on as a URI.
 */
package com.sollario.infinity.reader.tools;

import android.webkit.JavascriptInterface;

import com.sollario.infinity.reader.Listeners;

public class InfinityJavascriptInterface {
    public Listeners.UriClickHandler closeListener;
    public Object returnedValue;

    /**
     * WebView calls this on its own background thread, not the UI thread.
     */
    @JavascriptInterface
    public void setResult(String result) {
        try {
            returnedValue = result;
            if (closeListener != null) {
                closeListener.handleUri(result);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
