/*
 * Concrete Activity_Basic whose component, theme and tracking hooks do nothing. It extends toolbar
 * setup to show the activity title in a custom title view. It colours the toolbar background, the
 * navigation icon and the title from the style configuration, and applies the app typeface to the
 * title. The action bar's built-in title is hidden.
 */
package com.sollario.infinitypro.activity;

import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.sollario.infinitypro.R;
import com.sollario.infinitypro.object.config.AppConfig_Styles;

public class Activity_BasicTitleToolbar extends Activity_Basic {
    protected TextView mTitle;

    @Override
    protected int getLayout() {
        return 0;
    }

    protected void setupComponents() {
    }

    protected void applyTheme() { }

    protected void trackPage() { }

    // Styles
    @Override
    protected void setupToolbar() {
        // The base setup runs first so that mToolbar is found and installed as the action bar
        // before it is styled here.
        super.setupToolbar();
        try {
            // Show the activity title in the toolbar's own title view, if present
            View view = mToolbar.findViewById(R.id.toolbar_title);
            // The instanceof check is also false when the view is missing, and mTitle then stays
            // unset.
            if (view instanceof TextView) {
                mTitle = (TextView)view;
                mTitle.setText(getTitle());
            }

            // Styling
            AppConfig_Styles stylesObj = proApplication.mStyleHandler.mStyles;
            if (stylesObj != null) {
                if (mToolbar != null) {
                    mToolbar.setBackgroundColor(stylesObj.mHeaderBg);
                    Drawable upArrow = mToolbar.getNavigationIcon();
                    int headerFore = proApplication.mStyleHandler.getTintColour();
                    // SRC_ATOP paints the tint over the icon's visible pixels only, so the arrow
                    // shape is kept.
                    upArrow.setColorFilter(headerFore, PorterDuff.Mode.SRC_ATOP);
                    mToolbar.setNavigationIcon(upArrow);
                }

                if (mTitle != null) {
                    mTitle.setTextColor(stylesObj.mHeaderFore);
                    Typeface typeface = proApplication.mStyleHandler.mAppTypeface;
                    if (typeface != null) { mTitle.setTypeface(typeface); }
                }
            }
            // The action bar's own title is hidden so that only the custom title view shows the
            // text.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        } catch (Exception e){e.printStackTrace();}
    }
}
