/*
 * Contract between the main activity and whatever content fills its body. Subclasses inflate their
 * layout through the base class and receive init with the activity once it is created. After that,
 * they answer the activity's calls for loading, theming, menu clicks, header title and type, and
 * making room for the header.
 */
package com.sollario.mustachetest.fragment.content;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.sollario.mustachetest.component.Listeners;
import com.sollario.mustachetest.fragment.Fragment_MustacheBasic;
import com.sollario.mustachetest.object.config.AppConfig_Header;

/**
 * Content shown on the main screen: the sections feed or an edition template. The main activity
 * drives it through these hooks; init runs once the fragment's activity is created.
 */
public abstract class Fragment_Mixed_Content extends Fragment_MustacheBasic
{
    /**
     * Told when the content wants the header reloaded (for example after a page change).
     */
    public Listeners.Listener_UpdateUi mUpdateListener;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        try
        {
            // getActivity is non-null here because onActivityCreated only runs while the fragment
            // is attached. Exceptions from init are printed so that the screen still comes up.
            init(getActivity());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Receives the fragment's activity once it exists, so setup that needs the activity or the
     * inflated rootView belongs here.
     */
    public abstract void init(Activity context);

    /**
     * Shows the downloaded content; isRefresh when it replaces content already shown.
     */
    public abstract void loadContent(boolean isRefresh);

    public abstract void applyTheme();

    public abstract void nightModeNeedsUpdate();

    /**
     * A navigation menu item was tapped; true when the content handled it.
     */
    public abstract boolean handleMenuClick(View view);

    public abstract String getHeaderTitle();

    public abstract String getHeaderType();

    /**
     * The configured header was loaded; the content makes room for it.
     */
    public abstract void updateForHeader(AppConfig_Header header);

    /**
     * A header of this height (pixels) was set up without a config.
     */
    public abstract void updateForHeader(int headerHeight);
}
