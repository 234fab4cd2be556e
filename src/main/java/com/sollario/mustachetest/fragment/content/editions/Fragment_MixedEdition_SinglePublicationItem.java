/*
 * Customises one edition page in the single-publication pager. The base next and previous button
 * setup is disabled, and the title colour and button styles come from the app config. Edition taps
 * open through the application, and the download button either cancels a running download or
 * starts a new one, after which downloadStatus dims the button while the status is 2.
 */
package com.sollario.mustachetest.fragment.content.editions;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sollario.infinitypro.fragment.content.edition.phone.singlepublication.Fragment_Edition_SinglePublicationItem;
import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.object.config.AppConfig_ColourScheme;
import com.sollario.readersdk.components.statics.ReaderManager;

public class Fragment_MixedEdition_SinglePublicationItem extends Fragment_Edition_SinglePublicationItem{

    //Backing variables
    MustacheApplication mMustacheApplication;
    protected int mForeColour;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            mMustacheApplication = MustacheApplication.getInstance();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Left empty so the base class does not set up this button; styleViews still styles it if it
     * exists.
     */
    @Override
    protected void setupNextButton(){
        //Do nothing
    }

    @Override
    protected void setupPreviousButton(){
        //Do nothing
    }

    @Override
    protected void downloadStatus() {
        super.downloadStatus();
        try {
            // Status 1 leaves the background as the base set it; 2 dims it to alpha 130 of 255,
            // about half opacity; any other value restores full opacity.
            if (mEditionStatus != 1) {

                if(mEditionStatus == 2){
                    mDownloadBtn.getBackground().setAlpha(130);
                }
                else{
                    //reset
                    mDownloadBtn.getBackground().setAlpha(255);
                }

            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected void styleViews() {
        try {
            // Colour priority: black, replaced by a non-zero "App" label colour, replaced in turn
            // by the "Header" foreground whenever a "Header" scheme exists, even if that colour is
            // 0.
            mForeColour = Color.BLACK;

            if(mMustacheApplication.mAppConfigRoot != null &&
                    mMustacheApplication.mAppConfigRoot.mColourScheme != null){
                //App colour scheme
                AppConfig_ColourScheme appScheme = mMustacheApplication.mAppConfigRoot.mColourScheme.get("App");
                if (appScheme != null && appScheme.mLabelForeColour != 0) {
                    mForeColour = appScheme.mLabelForeColour;
                }

                //Now try and get the header colours
                AppConfig_ColourScheme headerScheme = mMustacheApplication.mAppConfigRoot.mColourScheme.get("Header");

                // If we found the header go ahead and set header colours
                if (headerScheme != null) {
                    //Set date foreground
                    mForeColour = headerScheme.mForegroundColour;
                }
            }

            //Apply colours
            if (mTitleTxtView != null) mTitleTxtView.setTextColor(mForeColour);

            if(mDownloadBtn != null) {
                mMustacheApplication.getMixedStyleHandler().modifyButtonStyleToDownload(mDownloadBtn);
            }

            if(mNextBtn != null) {
                mMustacheApplication.getMixedStyleHandler().modifyArchieveBtnStyle(mNextBtn);
            }

            if(mPrevBtn != null){
                mMustacheApplication.getMixedStyleHandler().modifyArchieveBtnStyle(mPrevBtn);
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected void onEditionClicked() {
        try {
            mMustacheApplication.loadEdition(getActivity(), mStub);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDownloadClicked() {
        try {
            // Skipped when the fragment is detached, since the download calls need getActivity().
            if (isAdded() && getActivity() != null) {
                // A running download is cancelled and the view refreshed. Otherwise a download
                // starts only if the edition is not already downloaded, and a downloaded edition
                // is left untouched.
                if (ReaderManager.isDownloadingEdition(mStub.mEditionGuid, mStub.mPubGuid)) {
                    ReaderManager.cancelEditionDownload(mStub.mEditionGuid, mStub.mPubGuid);
                    blankDownloads();
                    checkEdition();
                    downloadStatus();
                } else if (!ReaderManager.isDownloadedEdition(mStub.mEditionGuid)) {
                    application.downloadEdition(getActivity(),mStub,null,false,false);
                    checkEdition();
                    downloadStatus();
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
