/*
 * Shows an archive of editions in a spaced grid, with the same config reading, App colour theming,
 * edition opening with optional tracking and header-height handling as the list archive.
 * assignViews enables mSwipeRefresh and, when no header height is known yet, falls back to the
 * theme's action bar size so the suggestion container is placed below the header.
 * onActivityCreated reads the auto-download and archive-limit settings before the superclass runs,
 * then applies the theme and the stored header height. Grid spacing is scaled by screen density
 * and is wider when application.isXLargeTab is set.
 */
package com.sollario.mustachetest.fragment.content.editions;

import android.os.Bundle;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollario.infinitypro.adapter.edition.Adapter_EditionContent_ArchiveRecycled;
import com.sollario.infinitypro.adapter.edition.Adapter_EditionContent_Basic;
import com.sollario.infinitypro.component.ItemOffsetDecoration;
import com.sollario.infinitypro.fragment.content.edition.tablet.archive.Fragment_Edition_ArchiveGrid;
import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.adapter.Adapter_Mixed_Archive;
import com.sollario.mustachetest.component.Listeners;
import com.sollario.mustachetest.object.config.AppConfig_ColourScheme;
import com.sollario.readersdk.components.objects.EditionStub;

public class Fragment_MixedEdition_ArchiveGrid extends Fragment_Edition_ArchiveGrid implements Listeners.Listener_HeaderChanged {


    /**
     * - - - - - - - - - - - - - - - - - - - -
     * Instance Variables
     * - - - - - - - - - - - - - - - - - - - -
     */
    protected MustacheApplication mMustacheApplication;
    /**
     * Header height in pixels, filled either by headerLoaded or by the action-bar fallback in
     * assignViews; 0 means unknown.
     */
    protected int mHeaderHeight = 0;

    /**
     * - - - - - - - - - - - - - - - - - - - -
     * Created
     * - - - - - - - - - - - - - - - - - - - -
     */
    @Override
    protected void assignViews(){
        // The superclass assigns the views first; mSwipeRefresh and mSuggestionContainer are
        // null-checked below.
        super.assignViews();
        try {
            if ( mSwipeRefresh != null ) {
                mSwipeRefresh.setEnabled(true);
            }


            // The fallback runs only when no height has been stored, so a height already received
            // through headerLoaded is kept.
            if ( mHeaderHeight == 0 ) {
                TypedValue tv = new TypedValue();
                if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                    // complexToDimensionPixelSize converts the resolved dimension to whole pixels,
                    // for example 56dp at density 2.0 gives 112. If the attribute does not
                    // resolve, the height stays 0 and no margin or padding is applied.
                    mHeaderHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                }
            }
            if ( mHeaderHeight != 0 ) {
                if ( mSuggestionContainer != null ) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSuggestionContainer.getLayoutParams();
                    // Changes the container's current params object in place.
                    params.topMargin = mHeaderHeight;
                    // 5dp converted to pixels and truncated, for example 15 px at density 3.0,
                    // used as left and right padding.
                    int value = (int) (5 * getActivity().getResources().getDisplayMetrics().density);
                    mSuggestionContainer.setPadding(value, 0, value, 0);
                }
            }

        }catch(Exception ex){
            // getActivity() is used above, so a call made while detached throws and is only
            // printed here.
            ex.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try {
            mMustacheApplication = MustacheApplication.getInstance();
            //set the downloadFirstEdition and mArchiveLimit from the mAppConfigRoot
            downloadFirstEdition = false; //default to FALSE
            // If the config root or its reader section is missing, downloadFirstEdition stays
            // false and mArchiveLimit keeps its current value.
            if (mMustacheApplication.mAppConfigRoot != null && mMustacheApplication.mAppConfigRoot.mReader != null) {
                downloadFirstEdition = mMustacheApplication.mAppConfigRoot.mReader.mAutoDownload;
                mArchiveLimit = mMustacheApplication.mAppConfigRoot.mReader.mArchiveLimit;
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        // Called after the config values are set, and also when reading them threw, because that
        // exception is caught above.
        super.onActivityCreated(savedInstanceState);
        try {
            //Ensure Colours are applied
            applyTheme();
            // Reapplies whatever height assignViews or an earlier headerLoaded call stored, now
            // through setLayoutParams.
            if ( mHeaderHeight != 0 ){
                headerLoaded(mHeaderHeight);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }


    /**
     * - - - - - - - - - - - - - - - - - - - -
     * Theme Setup
     * - - - - - - - - - - - - - - - - - - - -
     */
    @Override
    public void applyTheme(){
        // Superclass theming runs first so the colours below are applied last. This needs
        // mMustacheApplication, which is assigned at the start of onActivityCreated.
        super.applyTheme();
        try {
            //App Colour Scheme sets Background Colour and suggestion text Colours
            if (mMustacheApplication.mAppConfigRoot != null && mMustacheApplication.mAppConfigRoot.mColourScheme != null) {
                AppConfig_ColourScheme colourScheme = mMustacheApplication.mAppConfigRoot.mColourScheme.get("App");
                if (colourScheme != null) {
                    rootView.setBackgroundColor(colourScheme.mBackgroundColour);
                    if ( mSuggestionText instanceof TextView ) {
                        ((TextView)mSuggestionText).setTextColor(colourScheme.mForegroundColour);
                    }
                    // This variant also colours the publication suggestion; as an instanceof
                    // check, it skips the view when it is null.
                    if ( mPublicationSuggestion instanceof TextView ) {
                        ((TextView)mPublicationSuggestion).setTextColor(colourScheme.mForegroundColour);
                    }
                }
                //Header Colour Scheme is looked up but not applied
                colourScheme = mMustacheApplication.mAppConfigRoot.mColourScheme.get("Header");
            }
            mMustacheApplication.applyPlaceHolder(mBackgroundImage,"Main");

        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * - - - - - - - - - - - - - - - - - - - -
     * Recycler View Setup
     * - - - - - - - - - - - - - - - - - - - -
     */
    @Override
    protected void setGridViewSpacing(){
        try{
            // Horizontal spacing in dp is 32 when isXLargeTab is set and 16 otherwise.
            int hspacing = application.isXLargeTab ? 32 : 16;
            int vspacing = (int) (32 * getActivity().getResources().getDisplayMetrics().density);
            // Both spacings are multiplied by density and truncated. For example, at density 1.5
            // 16dp becomes 24 px horizontally and 32dp becomes 48 px vertically.
            hspacing = (int) (hspacing * getActivity().getResources().getDisplayMetrics().density);
            mRecyclerView.addItemDecoration(new ItemOffsetDecoration(hspacing,vspacing,false));
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    @Override
    protected Adapter_EditionContent_Basic getEditionAdapter(){
        // Created outside the try so an adapter is always returned, even if the colour lookup
        // throws.
        Adapter_EditionContent_ArchiveRecycled adapter = new Adapter_Mixed_Archive(application);
        try {
            if (mMustacheApplication.mAppConfigRoot != null && mMustacheApplication.mAppConfigRoot.mColourScheme != null) {
                AppConfig_ColourScheme colourScheme = mMustacheApplication.mAppConfigRoot.mColourScheme.get("App");
                if (colourScheme != null) {
                    // Only the tint is set here; the adapter's background colour keeps its
                    // default.
                    adapter.tintColour = colourScheme.mForegroundColour;
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return adapter;
    }

    @Override
    protected void onEditionClicked(final EditionStub editionStub, int position){
        try{
            mMustacheApplication.loadEdition(getActivity(), editionStub);
            // The tracking event is sent only after the edition is opened, and only when tracking
            // is enabled.
            if ( mMustacheApplication.mUsesTracking ) {
                mMustacheApplication.mTrackingHelper.trackEditionOpenClick(editionStub);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * - - - - - - - - - - - - - - - - - - - -
     * Listener: HeaderChanged
     * - - - - - - - - - - - - - - - - - - - -
     */
    @Override
    public void headerLoaded(int height){
        try{
            mHeaderHeight = height;
            //Adjust Suggestion to height of header
            if ( mSuggestionContainer != null ) {
                // The cast assumes the container's parent is a RelativeLayout; a
                // ClassCastException is caught and only printed.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mSuggestionContainer.getLayoutParams();
                layoutParams.topMargin = height;
                mSuggestionContainer.setLayoutParams(layoutParams);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

}
