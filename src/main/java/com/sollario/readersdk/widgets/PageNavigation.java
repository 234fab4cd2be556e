/*
 * Every constructor inflates the layout into the bar through init, then keeps the buttons and page
 * number as public fields for the reader to wire up. setTintColour stores a colour and paints each
 * button's icon and the number's text with it. The icons are tinted on their own mutated
 * drawables.
 */
package com.sollario.readersdk.widgets;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollario.readersdk.R;

/**
 * Reader navigation bar: first, previous, next and last page buttons around the page number.
 * The reader attaches the click handlers; the bar only holds the views.
 */
public class PageNavigation extends RelativeLayout {

    public ImageButton startButton;
    public ImageButton leftButton;
    public ImageButton rightButton;
    public ImageButton endButton;
    public TextView pageNumber;

    /**
     * Colour applied to the button icons; 0 leaves them untinted.
     */
    protected int mTintColour = 0;

    public PageNavigation(Context context) {
        super(context);
        init(context);
    }

    public PageNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PageNavigation(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * RelativeLayout has this four-argument constructor only from API level 21.
     */
    public PageNavigation(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Inflates getLayout() into the bar and looks up its buttons; any of them may be missing.
     */
    protected void init(Context context) {
        try {
            // Inflated with this as root and attached, so the layout's views become children of
            // the bar itself.
            LayoutInflater.from(context).inflate(getLayout(), this, true);
            startButton = (ImageButton) findViewById(R.id.pageNavigation_start);
            leftButton = (ImageButton) findViewById(R.id.pageNavigation_left);
            rightButton = (ImageButton) findViewById(R.id.pageNavigation_right);
            endButton = (ImageButton) findViewById(R.id.pageNavigation_end);
            pageNumber = (TextView) findViewById(R.id.pageNavigation_pageNumber);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A subclass may give another layout, but it must reuse these ids or the fields stay null.
     */
    protected int getLayout() {
        return R.layout.readersdk_view_page_navigation;
    }

    public void setTintColour(int tintColour) {
        try {
            mTintColour = tintColour;
            // Setting 0 only records it and tints nothing, so a colour already applied stays on
            // the icons.
            if (mTintColour != 0) {
                tint(startButton);
                tint(leftButton);
                tint(rightButton);
                tint(endButton);
                if (pageNumber != null) {
                    pageNumber.setTextColor(mTintColour);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void tint(ImageButton button) {
        if (button != null) {
            Drawable icon = button.getDrawable();
            // A button without an image has nothing to tint. SRC_ATOP paints the colour over the
            // icon's opaque pixels only, so the icon keeps its shape and transparency.
            if (icon != null) {
                // mutate() keeps the tint from reaching other users of the same drawable.
                icon.mutate().setColorFilter(mTintColour, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }
}
