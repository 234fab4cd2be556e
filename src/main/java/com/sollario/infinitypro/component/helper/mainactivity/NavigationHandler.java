/*
 * Sets up the main screen's navigation drawer. The constructor finds the drawer and its four items
 * in the activity's layout, and setupItems gives each item its translated text and click action.
 * Any view missing from the layout is skipped everywhere. Content handlers call setDrawerEnabled
 * to lock the drawer shut and hide the publications item. toggleDrawer only opens a drawer that is
 * unlocked. applyTheme colours the drawer and items from the style handler, and can be called
 * again whenever styles change.
 */
package com.sollario.infinitypro.component.helper.mainactivity;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.R;
import com.sollario.infinitypro.activity.MainActivity;
import com.sollario.infinitypro.component.Listeners;

/**
 * The main screen's navigation drawer: choose the publication (when a template offers it), the
 * downloads, the subscriptions (when the app sells them) and the settings.
 */
public class NavigationHandler {

    protected MainActivity mActivity;
    protected InfinityProApplication mApplication;

    public DrawerLayout mDrawerLayout;
    /**
     * Set by code that offers a publication choice. While it is null, clicking the publications
     * item does nothing.
     */
    public Listeners.Listener_SelectPublication mSelectPublicationListener;

    protected TextView mPublicationsItem, mDownloadsItem, mSubscriptionsItem, mSettingsItem;

    public NavigationHandler(MainActivity activity) {
        try {
            mActivity = activity;
            mApplication = InfinityProApplication.getInstance();
            // findViewById only finds these views once the activity has set its content view, so
            // the handler must be built after that.
            mDrawerLayout = (DrawerLayout) activity.findViewById(R.id.mainActivity_drawerLayout);

            mPublicationsItem = (TextView) activity.findViewById(R.id.navigation_publications);
            mDownloadsItem = (TextView) activity.findViewById(R.id.navigation_downloads);
            mSubscriptionsItem = (TextView) activity.findViewById(R.id.navigation_subscriptions);
            mSettingsItem = (TextView) activity.findViewById(R.id.navigation_settings);

            setupItems();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void setupItems() {
        try {
            if (mPublicationsItem != null) {
                mPublicationsItem.setText(mApplication.getTranslatedString(R.string.navigation_publications));
                mPublicationsItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Unlike the other items, this click leaves the drawer open; the
                            // listener decides what happens next.
                            if (mSelectPublicationListener != null) {
                                mSelectPublicationListener.openPublicationSelector();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
            if (mDownloadsItem != null) {
                mDownloadsItem.setText(mApplication.getTranslatedString(R.string.reader_downloads));
                mDownloadsItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The drawer is closed before the next screen is opened, so it is already
                        // shut on return.
                        closeDrawers();
                        mApplication.showDownloads(mActivity);
                    }
                });
            }
            if (mSubscriptionsItem != null) {
                mSubscriptionsItem.setText(mApplication.getTranslatedString(R.string.drawer_subscriptions));
                // Visibility follows usesPayments once, here. setDrawerEnabled never changes it.
                mSubscriptionsItem.setVisibility(mApplication.usesPayments ? View.VISIBLE : View.GONE);
                mSubscriptionsItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeDrawers();
                        mApplication.showSubscriptions(mActivity);
                    }
                });
            }
            if (mSettingsItem != null) {
                mSettingsItem.setText(mApplication.getTranslatedString(R.string.settings_title));
                mSettingsItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeDrawers();
                        mApplication.showSettings(mActivity);
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Locks the drawer shut for templates that do not use it.
     */
    public void setDrawerEnabled(boolean enabled) {
        try {
            if (mDrawerLayout != null) {
                // LOCK_MODE_LOCKED_CLOSED closes the drawer and stops it from being swiped open.
                // toggleDrawer also checks the lock mode, so the menu button cannot open it
                // either.
                mDrawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
            if (mPublicationsItem != null) {
                // The publications item is shown only for templates that use the drawer. This
                // overrides nothing else set in setupItems.
                mPublicationsItem.setVisibility(enabled ? View.VISIBLE : View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void toggleDrawer() {
        try {
            if (mDrawerLayout != null) {
                // An open drawer always closes. A closed one opens only when its START lock mode
                // is unlocked, so the toggle does nothing while a template keeps it locked.
                if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                    mDrawerLayout.closeDrawers();
                } else if (mDrawerLayout.getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_UNLOCKED) {
                    mDrawerLayout.openDrawer(GravityCompat.START);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void closeDrawers() {
        try {
            if (mDrawerLayout != null) {
                mDrawerLayout.closeDrawers();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void applyTheme() {
        try {
            View drawer = mActivity.findViewById(R.id.mainActivity_drawer);
            // Without loaded styles, the drawer keeps the background from its layout, while the
            // items below are still tinted.
            if (drawer != null && mApplication.mStyleHandler.mStyles != null) {
                drawer.setBackgroundColor(mApplication.mStyleHandler.mStyles.mHeaderBg);
            }
            // Gathered into an array so the four items share one styling loop; items missing from
            // the layout are null and skipped.
            TextView[] items = {mPublicationsItem, mDownloadsItem, mSubscriptionsItem, mSettingsItem};
            for (TextView item : items) {
                if (item != null) {
                    item.setTextColor(mApplication.mStyleHandler.getTintColour());
                    // The layout's font is kept until the app typeface has been loaded.
                    if (mApplication.mStyleHandler.mAppTypeface != null) {
                        item.setTypeface(mApplication.mStyleHandler.mAppTypeface);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
