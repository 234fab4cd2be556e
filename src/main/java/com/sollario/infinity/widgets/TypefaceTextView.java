/*
 * Adds one step to TextView's layout: after the normal layout it stores the text height it found
 * in a public field, so a container can read it.
 */
package com.sollario.infinity.widgets;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view of the scrolling and PS Live text components. After each layout mCalculatedHeight
 * holds the height in pixels the text needs at the current width (text plus padding).
 */
public class TypefaceTextView extends TextView {

    public float mCalculatedHeight;

    public TypefaceTextView(Context context) {
        super(context);
    }

    public TypefaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TypefaceTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        try {
            Layout layout = getLayout();
            if (layout != null) {
                // The Layout's height covers every wrapped line even when the view is shorter, and
                // adding the compound padding gives the full height the text needs. Before a
                // Layout exists, the measured height stands in.
                mCalculatedHeight = layout.getHeight() + getCompoundPaddingTop() + getCompoundPaddingBottom();
            } else {
                mCalculatedHeight = getMeasuredHeight();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
