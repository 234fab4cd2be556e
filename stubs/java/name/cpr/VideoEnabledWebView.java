/*
 * Stand-in for the name.cpr VideoEnabledWebView library (not served by any registry): the web view
 * that Fragment_WebView and the Mustache fragments use. It is a plain WebView; full-screen video
 * is handled by the VideoEnabledWebChromeClient set on it.
 */
package name.cpr;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A plain WebView here; the library's also adds a JavaScript interface and isVideoFullscreen().
 */
public class VideoEnabledWebView extends WebView {

    public VideoEnabledWebView(Context context) {
        super(context);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
