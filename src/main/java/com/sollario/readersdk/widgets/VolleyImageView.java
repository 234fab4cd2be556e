/*
 * Shows a picture fetched by a Volley ImageLoader and reports the outcome to an optional observer.
 * setImageUrl cancels the request still held in mImageContainer, records the new url and starts a
 * request. That request's listener compares each response's url with mUrl, so only the latest url
 * can change the picture. Detaching from the window also cancels the pending request. The current
 * picture is left as it is until a bitmap arrives.
 */
package com.sollario.readersdk.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.sollario.readersdk.components.Listeners;

/**
 * ImageView that loads its picture from a url through a Volley ImageLoader and tells
 * mResponseObserver whether it arrived. A new url cancels the load of the previous one.
 */
public class VolleyImageView extends ImageView {

    /**
     * Optional; when null, results are only shown and not reported. It is read at each response,
     * so it may be set after setImageUrl.
     */
    public Listeners.ResponseObserver mResponseObserver;

    /**
     * The url last passed to setImageUrl, against which every response is checked.
     */
    protected String mUrl;
    /**
     * Handle of the running request, kept only so it can be cancelled; null when no request is
     * running.
     */
    protected ImageLoader.ImageContainer mImageContainer;

    public VolleyImageView(Context context) {
        super(context);
    }

    public VolleyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VolleyImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * An empty url only cancels the current load and leaves the picture as it is.
     */
    public void setImageUrl(String url, ImageLoader imageLoader) {
        try {
            if (mImageContainer != null) {
                mImageContainer.cancelRequest();
                mImageContainer = null;
            }
            // mUrl is updated even when no request follows, so the check in onResponse still turns
            // away an answer for an older url.
            mUrl = url;
            if (TextUtils.isEmpty(url) || imageLoader == null) {
                return;
            }
            // ImageLoader.get can call onResponse before it returns, with isImmediate true and a
            // cached bitmap. mUrl is already set at that point, so the url check passes.
            mImageContainer = imageLoader.get(url, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    try {
                        // A late answer for a url this view no longer shows is ignored.
                        if (response.getRequestUrl() != null && !response.getRequestUrl().equals(mUrl)) {
                            return;
                        }
                        // An immediate response without a bitmap only means the load has started.
                        if (response.getBitmap() != null) {
                            // The picture is set before the observer is told, so the observer sees
                            // it already in place.
                            setImageBitmap(response.getBitmap());
                            if (mResponseObserver != null) {
                                mResponseObserver.onSuccess(VolleyImageView.this, response.getBitmap());
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    try {
                        // Errors leave the current picture unchanged; only the observer hears of
                        // them.
                        if (mResponseObserver != null) {
                            mResponseObserver.onError(VolleyImageView.this, error);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling here stops a request that finishes after the view has gone from touching it
        // or its observer. On reattach nothing is reloaded until setImageUrl is called again.
        if (mImageContainer != null) {
            mImageContainer.cancelRequest();
            mImageContainer = null;
        }
        super.onDetachedFromWindow();
    }
}
