/*
 * Phone variant of the mixed multi-publication edition screen that uses the pluto layout, binds an
 * extra archive title view and colours it with the "App" foreground and the app typeface. It also
 * hides the download control on the editions adapter, gives that adapter the app typeface, and
 * turns off the button border.
 */
package com.sollario.mustachetest.fragment.content.editions;

import android.view.View;
import android.widget.TextView;

import com.sollario.mustachetest.R;
import com.sollario.mustachetest.adapter.Adapter_Mixed_MultiPublication;
import com.sollario.mustachetest.object.config.AppConfig_ColourScheme;

public class Fragment_MixedEdition_Pluto_Phone extends Fragment_MixedEdition_MultiPublication {

    protected TextView mArchiveTitle;

    @Override
    protected void assignViews() {
        // The base views are bound first, then the archive title is looked up in the same
        // rootView.
        super.assignViews();
        try {
            mArchiveTitle = (TextView) rootView.findViewById(R.id.editionContent_archiveTitle);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void setupAdapter() {
        // The base adapter is set up first; the mixed adapter then has its download control hidden
        // and gets the app typeface, and is refreshed so rows already on screen change too.
        super.setupAdapter();
        try{
            if(mEditionsAdapter instanceof Adapter_Mixed_MultiPublication) {
                Adapter_Mixed_MultiPublication pluto_editionsAdapter = (Adapter_Mixed_MultiPublication) mEditionsAdapter;
                pluto_editionsAdapter.mDownloadVisibility = View.GONE;
                pluto_editionsAdapter.mTypeface = mMustacheApplication.mStyleHandler.mAppTypeface;
                pluto_editionsAdapter.notifyDataSetChanged();
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected boolean getShouldApplyButtonBorder() {return false; }

    @Override
    public void applyTheme() {
        // The base theme runs first; only the archive title is coloured here, and its typeface is
        // set even when there is no colour scheme config.
        super.applyTheme();
        try {
            if(mMustacheApplication.mAppConfigRoot != null && mMustacheApplication.mAppConfigRoot.mColourScheme != null){
                AppConfig_ColourScheme appColourScheme = mMustacheApplication.mAppConfigRoot.mColourScheme.get("App");
                if(appColourScheme != null){
                    if(mArchiveTitle instanceof TextView){
                        mArchiveTitle.setTextColor(appColourScheme.mForegroundColour);
                    }
                }
            }
            mArchiveTitle.setTypeface(mMustacheApplication.mStyleHandler.mAppTypeface);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected int getLayout(){
        return R.layout.fragment_edition_pluto;
    }
}
