/*
 * Extends ImageView so that setting a drawable also passes the view's tag to a listener.
 * isIntrinsicWidth and intrinsicListener are only stored here, for other code to read.
 */
package com.sollario.infinity.widgets.pslive;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.sollario.infinity.components.Listeners;

/**
 * PS Live image component. When its size is intrinsic the layout engine reads it through
 * intrinsicListener; callbackListener is called whenever a new image is set, so the engine lays
 * the template out again for the image's size.
 */
public class PSLiveImageView extends ImageView {

    public boolean isIntrinsicWidth;
    public Listeners.CallbackListener intrinsicListener;
    public Listeners.CallbackListener callbackListener;

    public PSLiveImageView(Context context) {
        super(context);
    }

    public PSLiveImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PSLiveImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        try {
            if (callbackListener != null) {
                // Posting runs the callback on a later turn of the UI thread, after
                // setImageDrawable has returned. The listener is checked again inside because it
                // may be cleared before the posted task runs.
                post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (callbackListener != null) {
                                callbackListener.doCallback(getTag());
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
