/*
 * Shows an archive of editions in a RecyclerView, configured and coloured from the
 * MustacheApplication singleton's app config. onActivityCreated reads the auto-download and
 * archive-limit settings before handing over to the superclass, then applies the App colour scheme
 * and any header height already received. headerLoaded stores the header height in mHeaderHeight
 * and uses it as the suggestion container's top margin, so a height that arrives before the views
 * exist can be reapplied later. Tapping an edition opens it and, when tracking is enabled, records
 * the open. Tapping the saved control either cancels an active download or schedules a new one.
 */
package com.sollario.mustachetest.fragment.content.editions;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollario.infinitypro.adapter.edition.Adapter_EditionContent_ArchiveRecycled;
import com.sollario.infinitypro.adapter.edition.Adapter_EditionContent_Basic;
import com.sollario.infinitypro.component.ItemOffsetDecoration;
import com.sollario.infinitypro.fragment.content.edition.phone.archive.Fragment_Edition_Archive;
import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.R;
import com.sollario.mustachetest.adapter.Adapter_Mixed_Archive;
import com.sollario.mustachetest.component.Listeners;
import com.sollario.mustachetest.object.config.AppConfig_ColourScheme;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.statics.ReaderManager;

public class Fragment_MixedEdition_Archive extends Fragment_Edition_Archive implements Listeners.Listener_HeaderChanged {

    /**
     * - - - - - - - - - - - - - - - - - - - -
     * Instance Variables
     * - - - - - - - - - - - - - - - - - - - -
     */
    protected MustacheApplication mMustacheApplication;
    /**
     * Last header height in pixels passed to headerLoaded; 0 means none has been received yet, and
     * onActivityCreated then skips reapplying it.
     */
    protected int mHeaderHeight = 0;

    /**
     * - - - - - - - - - - - - - - - - - - - -
     * Created
     * - - - - - - - - - - - - - - - - - - - -
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try {
            mMustacheApplication = MustacheApplication.getInstance();
            //set the downloadFirstEdition and mArchiveLimit from the mAppConfigRoot
            downloadFirstEdition = false; //default to FALSE
            // If the config root or its reader section is missing, downloadFirstEdition stays
            // false and mArchiveLimit keeps the value it already had.
            if (mMustacheApplication.mAppConfigRoot != null && mMustacheApplication.mAppConfigRoot.mReader != null) {
                downloadFirstEdition = mMustacheApplication.mAppConfigRoot.mReader.mAutoDownload;
                mArchiveLimit = mMustacheApplication.mAppConfigRoot.mReader.mArchiveLimit;
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        // Called after the config values are assigned, so they already hold the configured values
        // while the superclass runs. It is also called when reading the config threw, because that
        // exception is caught above.
        super.onActivityCreated(savedInstanceState);
        try {
            //Ensure Colours are applied
            applyTheme();
            // A height passed to headerLoaded while mSuggestionContainer was still null was only
            // stored, so it is applied here now that the views are set up.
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
        // The superclass theming runs first, so the colours set below are applied last. This
        // relies on mMustacheApplication, which onActivityCreated assigns before calling here.
        super.applyTheme();
        try {
            //App Colour Scheme sets Background Colour and suggestion text Colour
            if (mMustacheApplication.mAppConfigRoot != null && mMustacheApplication.mAppConfigRoot.mColourScheme != null) {
                AppConfig_ColourScheme colourScheme = mMustacheApplication.mAppConfigRoot.mColourScheme.get("App");
                if (colourScheme != null) {
                    rootView.setBackgroundColor(colourScheme.mBackgroundColour);
                    // instanceof is also false for null, so a missing suggestion view is skipped
                    // instead of throwing.
                    if ( mSuggestionText instanceof TextView ) {
                        ((TextView)mSuggestionText).setTextColor(colourScheme.mForegroundColour);
                    }
                }
                //Header Colour Scheme is looked up but not applied
                colourScheme = mMustacheApplication.mAppConfigRoot.mColourScheme.get("Header");
            }
            // The placeholder is applied whether or not a colour scheme was found.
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
            // The application's full margin is passed for both offsets of the decoration.
            mRecyclerView.addItemDecoration(new ItemOffsetDecoration(mMustacheApplication.fullMargin,
                    mMustacheApplication.fullMargin,false));
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    @Override
    protected Adapter_EditionContent_Basic getEditionAdapter(){
        // The adapter is created outside the try, so one is always returned; if the App scheme is
        // missing or the lookup throws, the adapter keeps its default colours.
        Adapter_EditionContent_ArchiveRecycled adapter = new Adapter_Mixed_Archive(application);
        try {
            if (mMustacheApplication.mAppConfigRoot != null && mMustacheApplication.mAppConfigRoot.mColourScheme != null) {
                AppConfig_ColourScheme colourScheme = mMustacheApplication.mAppConfigRoot.mColourScheme.get("App");
                if (colourScheme != null) {
                    adapter.tintColour = colourScheme.mForegroundColour;
                    adapter.backgroundColour = colourScheme.mBackgroundColour;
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
            // The edition is opened first; the tracking event is sent only when the application
            // has tracking enabled.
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
                // The cast assumes the container sits in a RelativeLayout. A ClassCastException is
                // caught and only printed, leaving the margin unchanged.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mSuggestionContainer.getLayoutParams();

                layoutParams.topMargin = height;
                // Setting the params back lays the view out again with the new top margin.
                mSuggestionContainer.setLayoutParams(layoutParams);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * - - - - - - - - - - - - - - - - - - - -
     * Archive Listener
     * - - - - - - - - - - - - - - - - - - - -
     */
    @Override
    protected void onSavedClicked(View view, RecyclerView recyclerView) {
        try{
            // Downloads are started with the Activity, so clicks that arrive while the fragment is
            // detached do nothing.
            if( this.isAdded() && getActivity() != null) {
                Object tag = view.getTag(R.id.tag_editionStub);
                // Rows whose view has no EditionStub tag are ignored.
                if ( tag instanceof EditionStub ) {
                    EditionStub stub = (EditionStub) tag;
                    // There are three cases: a download in progress is cancelled, an edition not
                    // yet downloaded is scheduled, and an edition that is already downloaded is
                    // left alone.
                    if (ReaderManager.isDownloadingEdition(stub.mEditionGuid,stub.mPubGuid)) {
                        // cancel download of edition
                        ReaderManager.cancelEditionDownload(stub.mEditionGuid,stub.mPubGuid);
                        int recyclerPosition = (int) view.getTag(R.id.tag_recyclerPosition);
                        // Rebinding the row at the position stored in the view's tag lets it
                        // redraw in its new download state.
                        recyclerView.getAdapter().notifyItemChanged(recyclerPosition);
                    } else if (!ReaderManager.isDownloadedEdition(stub.mEditionGuid)) {
                        int recyclerPosition = (int) view.getTag(R.id.tag_recyclerPosition);
                        // Schedule download of edition
                        application.downloadEdition(getActivity(), stub, null, false,false);
                        recyclerView.getAdapter().notifyItemChanged(recyclerPosition);
                    }
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

}
