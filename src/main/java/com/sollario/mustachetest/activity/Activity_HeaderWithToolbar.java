/*
 * Wires the layout's toolbar in as the support action bar, hides its title and home entries, and
 * gives it a back-arrow navigation icon that calls onBackPressed. onCreate runs setupActionBar,
 * which runs setupHomeIcon. applyTheme later tints that same arrow and colours the toolbar, using
 * colours looked up by getHeaderType, so it can only tint the arrow once setupHomeIcon has created
 * it.
 */
package com.sollario.mustachetest.activity;

import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.sollario.mustachetest.R;

public abstract class Activity_HeaderWithToolbar extends Activity_Basic {

    protected AppBarLayout mAppBarLayout;
    protected Toolbar mToolbar;
    protected Typeface mTypeface;
    /**
     * Navigation foreground colour; it stays 0 until applyTheme reads the header foreground
     * colour.
     */
    protected int mNavTint = 0;
    /**
     * Cached so that applyTheme tints the exact drawable instance the action bar shows.
     */
    protected Drawable mHomeDrawable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            mAppBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
            if(mAppBarLayout != null) {
                // The toolbar is looked up inside the app bar, so a layout without appBarLayout
                // never gets this toolbar as its support action bar.
                mToolbar = (Toolbar) mAppBarLayout.findViewById(R.id.toolbar);
                if(mToolbar != null) {
                    setSupportActionBar(mToolbar);
                }
            }

            setupActionBar();
        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void setupActionBar() {
        try {
            ActionBar actionBar = getSupportActionBar();
            if(actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setDisplayShowHomeEnabled(false);

                setupHomeIcon(actionBar);
            }
        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void setupHomeIcon(ActionBar actionBar) {
        try {
            if(mHomeDrawable == null) {
                // mutate() gives this activity its own drawable state, so the colour filter set in
                // applyTheme does not tint other uses of the same resource.
                mHomeDrawable = getResources().getDrawable(R.drawable.ic_arrow_back).mutate();
            }
            actionBar.setHomeAsUpIndicator(mHomeDrawable);

            // Navigation clicks go through onBackPressed, while a home menu item in
            // onOptionsItemSelected calls finish directly.
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        onBackPressed();
                    }catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            if (item.getItemId() == android.R.id.home) {
                finish();
                return true;
            }
        }catch(Exception ex) {
            ex.printStackTrace();
        }
        // Any other item, or a failure above, falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /** Returns the header type for this activity - override this to change the theme if you are supporting custom header themes. */
    protected String getHeaderType() {
        return "Default";
    }

    protected void applyTheme() {
        try {
            mTypeface = mApplication.mStyleHandler.mAppTypeface;
            // Both colour lookups are keyed on getHeaderType, so a subclass override switches the
            // foreground and background colours together.
            mNavTint = mApplication.getMixedStyleHandler().getHeaderForegroundColour(getHeaderType());

            if(mHomeDrawable != null) {
                // SRC_ATOP recolours only the arrow's opaque pixels with the tint, so its shape is
                // kept.
                mHomeDrawable.setColorFilter(mNavTint, PorterDuff.Mode.SRC_ATOP);
            }

            if(mToolbar != null) {
                mToolbar.setBackgroundColor(mApplication.getMixedStyleHandler().getHeaderBackgroundColour(getHeaderType()));
                mToolbar.setTitleTextColor(mNavTint);
            }
        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
