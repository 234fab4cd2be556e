/*
 * Extends the reader SDK's PageNavigation by supplying its own layout through getLayout. After the
 * base init, it looks up two extra containers by id. They are null if that layout lacks those ids,
 * and nothing here puts items in them.
 */
package com.sollario.infinitypro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.sollario.infinitypro.R;
import com.sollario.readersdk.widgets.PageNavigation;

/**
 * The reader's page navigation bar with room on either side of the page buttons for the
 * configured reader items (leftContainer, rightContainer).
 */
public class ProPageNavigation extends PageNavigation {

    public LinearLayout leftContainer;
    public LinearLayout rightContainer;

    public ProPageNavigation(Context context) {
        super(context);
    }

    public ProPageNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProPageNavigation(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ProPageNavigation(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init(Context context) {
        // Runs after the base init, so the lookups see whatever view tree the base init built.
        super.init(context);
        try {
            leftContainer = (LinearLayout) findViewById(R.id.pageNavigation_leftContainer);
            rightContainer = (LinearLayout) findViewById(R.id.pageNavigation_rightContainer);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.view_pro_pagenavigation;
    }

    @Override
    public void setTintColour(int tintColour) {
        super.setTintColour(tintColour);
    }
}
