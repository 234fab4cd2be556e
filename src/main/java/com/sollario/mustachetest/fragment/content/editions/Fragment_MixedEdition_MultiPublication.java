/*
 * Shows editions from several publications, themed from the MustacheApplication singleton's App
 * colour scheme. The singleton is captured when the fragment is constructed, so it is already set
 * before any lifecycle call reaches applyTheme. After super.onActivityCreated, the theme is
 * applied and any stored header height is reapplied; headerLoaded pushes mSwipeRefresh down by
 * that height. initializeFragment hides the divider's bars, tapping an edition opens it, and the
 * more button opens the archive for one publication.
 */
package com.sollario.mustachetest.fragment.content.editions;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollario.infinitypro.adapter.edition.Adapter_EditionContent_Basic;
import com.sollario.infinitypro.fragment.content.edition.phone.multipublication.Fragment_Edition_MultiPublication;
import com.sollario.infinitypro.object.config.AppConfig_Advert;
import com.sollario.infinitypro.widget.HorizontalDivider;
import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.adapter.Adapter_Mixed_MultiPublication;
import com.sollario.mustachetest.component.Listeners;
import com.sollario.mustachetest.object.config.AppConfig_ColourScheme;
import com.sollario.readersdk.components.objects.EditionStub;

public class Fragment_MixedEdition_MultiPublication extends Fragment_Edition_MultiPublication implements Listeners.Listener_HeaderChanged {

    /**
     * - - - - - - - - - - - - - - - - - - - -
     * Instance Variables
     * - - - - - - - - - - - - - - - - - - - -
     */
    protected MustacheApplication mMustacheApplication = MustacheApplication.getInstance();
    /**
     * Last header height in pixels; 0 means none has been received, and onActivityCreated then
     * skips reapplying it.
     */
    protected int mHeaderHeight = 0;


    /**
     * - - - - - - - - - - - - - - - - - - - -
     * Created
     * - - - - - - - - - - - - - - - - - - - -
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Unlike the archive screens, no reader config is read here before the superclass runs.
        super.onActivityCreated(savedInstanceState);
        try {
            //Ensure Colours are applied
            applyTheme();

            // A height passed to headerLoaded while mSwipeRefresh was still null was only stored,
            // so it is applied here.
            if ( mHeaderHeight != 0 ){
                headerLoaded(mHeaderHeight);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected void initializeFragment(){
        super.initializeFragment();
        try {
            // Runs after the superclass initialisation so the divider exists when it is checked; a
            // null divider is skipped.
            if ( mHorizontalDivider != null ) {
                mHorizontalDivider.hideBars();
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
        // Superclass theming runs first, so the colours set below are applied last.
        super.applyTheme();
        try {
            //App Colour Scheme sets Background Colour, keyline, divider, button and title Colours
            if (mMustacheApplication.mAppConfigRoot != null && mMustacheApplication.mAppConfigRoot.mColourScheme != null) {
                AppConfig_ColourScheme colourScheme = mMustacheApplication.mAppConfigRoot.mColourScheme.get("App");
                if (colourScheme != null) {
                    rootView.setBackgroundColor(colourScheme.mBackgroundColour);
                    // Each instanceof check also works as a null check, so views absent from the
                    // layout are skipped.
                    if ( mPrimaryArchiveKeylineTop instanceof View ) {
                        mPrimaryArchiveKeylineTop.setBackgroundColor(colourScheme.mForegroundColour);
                    }
                    if ( mHorizontalDivider instanceof HorizontalDivider ) {
                        if ( ((HorizontalDivider) mHorizontalDivider).mTitle instanceof TextView ) {
                            ((HorizontalDivider) mHorizontalDivider).mTitle.setTextColor(colourScheme.mForegroundColour);
                        }
                    }
                    // The more button gets a text colour that the style handler builds from both
                    // the foreground and the background colour, not a single colour.
                    if ( mMoreButton instanceof TextView ) {
                        ((TextView) mMoreButton).setTextColor(application.mStyleHandler.selectorText(colourScheme.mForegroundColour, colourScheme.mBackgroundColour));
                    }
                    if ( mPrimaryEditionTitle instanceof TextView ) {
                        mPrimaryEditionTitle.setTextColor(colourScheme.mForegroundColour);
                    }

                    // Only an adapter of the mixed type takes the title colour;
                    // notifyDataSetChanged rebinds rows already on screen so they pick it up.
                    if ( mEditionsAdapter instanceof Adapter_Mixed_MultiPublication ) {
                        ((Adapter_Mixed_MultiPublication) mEditionsAdapter).mTitleColour = colourScheme.mForegroundColour;
                        ((Adapter_Mixed_MultiPublication) mEditionsAdapter).notifyDataSetChanged();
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
     * Recycler on Clicked
     * - - - - - - - - - - - - - - - - - - - -
     */
    @Override
    protected void onEditionClicked(final EditionStub editionStub, int position){
        try{
            // The edition is opened through the singleton; no tracking event is sent here.
            MustacheApplication.getInstance().loadEdition(getActivity(), editionStub);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected Adapter_EditionContent_Basic getEditionAdapter(){
        // Returned without colours; applyTheme sets the title colour on it later.
        return new Adapter_Mixed_MultiPublication(application);
    }


    /**
     * - - - - - - - - - - - - - - - - - - - -
     * More Button Click
     * - - - - - - - - - - - - - - - - - - - -
     */
    @Override
    protected void openArchive(String pubGuid){
        try{
            // Passes the publication's guid to the application's showArchive, with false as the
            // second argument.
            mMustacheApplication.showArchive(getActivity(), false, pubGuid);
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

            // Here mSwipeRefresh is moved below the header, not a suggestion container. When it is
            // null, only the height is stored. The cast assumes a RelativeLayout parent.
            if ( mSwipeRefresh != null ) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mSwipeRefresh.getLayoutParams();

                layoutParams.topMargin = height;
                mSwipeRefresh.setLayoutParams(layoutParams);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected AppConfig_Advert getAdUnitId(){
        // Delegates unchanged to the superclass.
        return super.getAdUnitId();
    }
}
