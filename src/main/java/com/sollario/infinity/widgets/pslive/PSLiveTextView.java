package com.sollario.infinity.widgets.pslive;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.widgets.TypefaceTextView;

/**
 * PS Live text component: a TypefaceTextView filling this container. When its size is intrinsic
 * the layout engine reads the text's width or height through intrinsicListener; callbackListener
 * is called whenever that height changes, so the engine lays the template out again.
 */
public class PSLiveTextView extends RelativeLayout {

    public View textView;
    public boolean isIntrinsicWidth;
    public Listeners.CallbackListener intrinsicListener;
    public Listeners.CallbackListener callbackListener;

    protected float mReportedHeight = -1;

    public PSLiveTextView(Context context) {
        super(context);
        init(context);
    }

    public PSLiveTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PSLiveTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    protected void init(Context context) {
        try {
            TypefaceTextView typefaceTextView = new TypefaceTextView(context);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            typefaceTextView.setLayoutParams(params);
            textView = typefaceTextView;
            addView(textView);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        try {
            if (textView instanceof TypefaceTextView && callbackListener != null) {
                float height = ((TypefaceTextView) textView).mCalculatedHeight;
                if (height != mReportedHeight) {
                    mReportedHeight = height;
                    // Not during this layout pass: the callback lays the template out again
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
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
