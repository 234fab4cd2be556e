package com.sollario.infinity.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Class for displaying a scrollable text view
 */
public class ScrollingTextView extends ScrollView {

    protected LinearLayout childContainer;
    public TypefaceTextView textView;

    public ScrollingTextView(Context context) {
        super(context);
        init(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }


    /**
     * Guards against null and existing children so repeated calls do not build a second container
     * or text view.
     */
    protected void init(Context context) {
        if (!isInEditMode()) {
            try {
                //Set up linear layout for holding text view
                if (childContainer == null) {
                    childContainer = new LinearLayout(context);
                }
                //Set up text view
                if (textView == null) {
                    textView = new TypefaceTextView(context);
                }
                //Add linear layout container to the view
                if (getChildCount() == 0) {
                    addView(childContainer);
                }
                //Add text view to the container
                childContainer.addView(textView);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
