/*
 * A LinearLayout that inflates its own layout into itself and looks up the title and the two bar
 * views by id. init runs from every constructor, so each inflation path ends up with the same
 * children. Theming reads the tint colour and the app typeface from the application's style
 * handler at construction time, and is skipped in the layout editor preview. Bar visibility can be
 * toggled afterwards without touching the title.
 */
package com.sollario.infinitypro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.R;

/**
 * A title between two horizontal bars, heading a strip of an edition list ("Supplements").
 */
public class HorizontalDivider extends LinearLayout {

    /**
     * Set by init. It is null if the inflated layout lacks the id, and every method here checks
     * for that.
     */
    public TextView mTitle;
    protected View mLeftBar, mRightBar;

    public HorizontalDivider(Context context) {
        super(context);
        init(context);
    }

    public HorizontalDivider(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HorizontalDivider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    protected void init(Context context) {
        try {
            // Attached to this view (attachToRoot true), so the inflated root becomes a child of
            // the divider, or merges into it if it is a merge tag.
            LayoutInflater.from(context).inflate(R.layout.widget_horizontaldivider, this, true);
            mTitle = (TextView) findViewById(R.id.horizontalDivider_title);
            mLeftBar = findViewById(R.id.horizontalDivider_leftBar);
            mRightBar = findViewById(R.id.horizontalDivider_rightBar);
            if (!isInEditMode()) {
                applyTheme();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Hides the bars, leaving the title alone.
     */
    public void hideBars() {
        hideBars(true);
    }

    /**
     * Hides the bars, or shows them again with false.
     */
    public void hideBars(boolean hide) {
        try {
            // GONE rather than INVISIBLE, so the hidden bars take no space in the row.
            int visibility = hide ? View.GONE : View.VISIBLE;
            if (mLeftBar != null) {
                mLeftBar.setVisibility(visibility);
            }
            if (mRightBar != null) {
                mRightBar.setVisibility(visibility);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Bars and title in the app's tint colour, title in the app font.
     */
    public void applyTheme() {
        try {
            InfinityProApplication application = InfinityProApplication.getInstance();
            // Without the application instance or its style handler nothing is themed and the
            // layout's own colours remain. Calling this again later re-applies the current tint.
            if (application != null && application.mStyleHandler != null) {
                int tintColour = application.mStyleHandler.getTintColour();
                if (mLeftBar != null) {
                    mLeftBar.setBackgroundColor(tintColour);
                }
                if (mRightBar != null) {
                    mRightBar.setBackgroundColor(tintColour);
                }
                if (mTitle != null) {
                    mTitle.setTextColor(tintColour);
                    if (application.mStyleHandler.mAppTypeface != null) {
                        mTitle.setTypeface(application.mStyleHandler.mAppTypeface);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
