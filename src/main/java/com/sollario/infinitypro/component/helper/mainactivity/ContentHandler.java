/*
 * Defines the shared base for the main screen's content handlers. A subclass's loadTemplate sets
 * mContentFragment and may set usesNavigationDrawer. completeSetup then applies both: it locks or
 * unlocks the drawer through the activity's NavigationHandler and swaps the fragment into the
 * content container. Refresh presses are always reported to tracking before a subclass does its
 * own refresh.
 */
package com.sollario.infinitypro.component.helper.mainactivity;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.R;
import com.sollario.infinitypro.activity.MainActivity;

/**
 * Fills the main screen for one kind of template: loadTemplate picks the content fragment,
 * completeSetup puts it on screen (and hooks up the navigation drawer when the template uses it),
 * refreshClicked refreshes it and onActivityResult receives the results of the screens it opened.
 */
public abstract class ContentHandler {

    protected MainActivity mActivity;
    protected InfinityProApplication mApplication;
    protected NavigationHandler mNavigationHandler;
    protected Fragment mContentFragment;
    /**
     * Stays false unless a subclass sets it in loadTemplate, and completeSetup reads it.
     */
    protected boolean usesNavigationDrawer = false;

    public ContentHandler(MainActivity _mainActivity) {
        try {
            mActivity = _mainActivity;
            mApplication = InfinityProApplication.getInstance();
            // Read once here, so the activity must create its NavigationHandler before any content
            // handler. Otherwise this stays null and completeSetup leaves the drawer alone.
            mNavigationHandler = _mainActivity.mNavigationHandler;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Chooses the content fragment for the named template.
     */
    public abstract void loadTemplate(String templateName);

    /**
     * Shows the chosen content fragment; the drawer is only unlocked for templates using it.
     */
    public void completeSetup() {
        try {
            if (mNavigationHandler != null) {
                mNavigationHandler.setDrawerEnabled(usesNavigationDrawer);
            }
            // If loadTemplate did not set a fragment, the container keeps whatever it already
            // shows.
            if (mContentFragment != null) {
                // replace removes the fragment currently in the container. commitAllowingStateLoss
                // avoids the exception a commit raises after the activity has saved its state, at
                // the cost of the change being lost if that state is restored.
                mActivity.getSupportFragmentManager().beginTransaction().replace(R.id.mainActivity_content, mContentFragment).commitAllowingStateLoss();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The refresh button was pressed; subclasses refresh their content.
     */
    public void refreshClicked() {
        try {
            // Overrides call super first, so tracking is sent even when their own refresh fails.
            if (mApplication.mTrackingHandler != null) {
                mApplication.mTrackingHandler.trackContentRefreshPulled();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Ignores results by default; subclasses that open screens for a result override it.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
