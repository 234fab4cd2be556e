/*
 * Adapts the library's single-publication-highlight edition screen to this app. After the parent
 * sets up, it recolours the screen from the app config and routes edition taps to the application.
 * It also pushes the swipe-to-refresh list down by the header height. That height may arrive
 * through headerLoaded before the views are ready, so it is kept in mHeaderHeight and applied
 * again in onActivityCreated.
 */
package com.sollario.mustachetest.fragment.content.editions;

import android.os.Bundle;
import android.view.ViewGroup;

import com.sollario.infinitypro.fragment.content.edition.phone.singlepublicationhighlight.Fragment_Edition_SinglePublicationHighlight;
import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.component.Listeners;
import com.sollario.mustachetest.object.config.AppConfig_ColourScheme;
import com.sollario.readersdk.components.objects.EditionStub;

/**
 * The "Sirius" edition template: the latest edition highlighted above the list of earlier ones,
 * themed from the "App" colour scheme and kept below the configured header.
 */
public class Fragment_MixedEdition_SinglePublicationHighlight extends Fragment_Edition_SinglePublicationHighlight implements Listeners.Listener_HeaderChanged {

    /**
     * Taken from the singleton when the fragment is constructed; this class does not replace it on
     * attach.
     */
    protected MustacheApplication mMustacheApplication = MustacheApplication.getInstance();
    /**
     * Pixels; 0 until the header reported its height.
     */
    protected int mHeaderHeight = 0;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            applyTheme();

            // Re-applies a height reported earlier, in case mSwipeRefresh was not yet there to
            // take the margin.
            if (mHeaderHeight != 0) {
                headerLoaded(mHeaderHeight);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
        try {
            if (mMustacheApplication.mAppConfigRoot != null && mMustacheApplication.mAppConfigRoot.mColourScheme != null) {
                AppConfig_ColourScheme colourScheme = mMustacheApplication.mAppConfigRoot.mColourScheme.get("App");
                if (colourScheme != null) {
                    // The scheme's background goes on the whole root and its foreground on the
                    // highlighted edition's title. Without an "App" scheme, the parent's colours
                    // stay.
                    rootView.setBackgroundColor(colourScheme.mBackgroundColour);
                    if (mPrimaryEditionTitle != null) {
                        mPrimaryEditionTitle.setTextColor(colourScheme.mForegroundColour);
                    }
                }
            }
            // Runs even without a config, so the background image gets the "Main" placeholder
            // either way.
            mMustacheApplication.applyPlaceHolder(mBackgroundImage, "Main");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onEditionClicked(EditionStub editionStub, int position) {
        try {
            // Opening the edition is left to the application, which receives the current activity
            // to start from.
            mMustacheApplication.loadEdition(getActivity(), editionStub);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Keeps the list below the header of the given height (pixels).
     */
    @Override
    public void headerLoaded(int height) {
        try {
            mHeaderHeight = height;
            // Only margin-capable layout params can take a top margin, and requestLayout makes the
            // change take effect. For example, height 150 places the list 150 px below its
            // parent's top, just under the header.
            if (mSwipeRefresh != null && mSwipeRefresh.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) mSwipeRefresh.getLayoutParams()).topMargin = height;
                mSwipeRefresh.requestLayout();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
