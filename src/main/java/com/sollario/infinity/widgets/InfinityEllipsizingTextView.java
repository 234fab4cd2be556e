/*
 * Recomputes the line limit whenever the height or text size changes. The padded height is divided
 * by the line height, and the result is posted to the message queue to apply later. The END
 * ellipsizing set once in init then cuts the last visible line.
 */
package com.sollario.infinity.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A template label that shows as many whole lines as fit its height and ends the last one with an
 * ellipsis when the text is longer.
 */
public class InfinityEllipsizingTextView extends TextView {

    public InfinityEllipsizingTextView(Context context) {
        super(context);
        init();
    }

    public InfinityEllipsizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InfinityEllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected void init() {
        setEllipsize(TextUtils.TruncateAt.END);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        try {
            fitLines(h);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);
        try {
            // Before the first layout getHeight is 0 and fitLines does nothing; onSizeChanged
            // applies the limit once the view has a size.
            fitLines(getHeight());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Limits the lines to those that fit the height; a view with no height yet is left alone.
     */
    protected void fitLines(int height) {
        int lineHeight = getLineHeight();
        int available = height - getPaddingTop() - getPaddingBottom();
        if (height > 0 && lineHeight > 0) {
            // Height 100 with padding 10 and 10 and line height 24 gives 80 / 24 = 3 lines; at
            // least one line is kept even when the padding leaves less room.
            final int lines = Math.max(1, available / lineHeight);
            // An unchanged count posts nothing, which avoids a needless relayout from setMaxLines.
            if (lines != getMaxLines()) {
                // Not during layout: setMaxLines asks for a new layout
                post(new Runnable() {
                    @Override
                    public void run() {
                        setMaxLines(lines);
                    }
                });
            }
        }
    }
}
