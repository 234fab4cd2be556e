/*
 * Shows the archive as a snapping grid whose first item spans the full width, with a background
 * taken from the "Main" placeholder or from a colour. loadContent reloads the edition list and
 * only rebinds the adapter when the list's first edition changes or downloads were marked as
 * modified. onResume rebinds the items around the first visible position, and a tap on the archive
 * bar scrolls to the first item after the header item.
 */
package com.sollario.mustachetest.fragment.content.editions;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;

import com.sollario.infinitypro.adapter.edition.Adapter_EditionContent_Basic;
import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.R;
import com.sollario.mustachetest.adapter.Adapter_Mixed_Saturn;
import com.sollario.mustachetest.adapter.SnappyGridLayoutManager;
import com.sollario.mustachetest.object.config.AppConfig_ColourScheme;
import com.sollario.mustachetest.object.config.AppConfig_Placeholder;
import com.sollario.readersdk.components.objects.EditionStub;

import java.util.HashMap;

public class Fragment_MixedEdition_Saturn extends Fragment_MixedEdition_Archive {

    protected MustacheApplication mApplication;
    protected SnappyGridLayoutManager mGridLayoutmanager;

    @Override
    protected void initializeFragment(){
        // Set before super.initializeFragment so the base class sees it during its own setup.
        mIsMultiRefreshOption = true;
        super.initializeFragment();
    }

    @Override
    protected void setupAdapter() {
        super.setupAdapter();

        try {
            // If a "Main" image placeholder exists it is shown. Otherwise the background image is
            // hidden and the adapter gets the "App" background colour, or the default colour
            // resource when there is no "App" scheme.
            HashMap<String, AppConfig_Placeholder> placeHolders = mMustacheApplication.mAppConfigRoot.mPlaceholders.mImages;
            if (placeHolders != null && !placeHolders.isEmpty() && placeHolders.containsKey("Main")) {
                mMustacheApplication.applyPlaceHolder(mBackgroundImage, "Main");
            } else{
                mBackgroundImage.setVisibility(View.GONE);
                HashMap<String, AppConfig_ColourScheme> colourSchemes = mMustacheApplication.mAppConfigRoot.mColourScheme;
                if(colourSchemes != null && !colourSchemes.isEmpty() && colourSchemes.containsKey("App")){
                    AppConfig_ColourScheme appColourScheme = colourSchemes.get("App");
                    mEditionsAdapter.mainBackgroundColor = appColourScheme.mBackgroundColour;
                }
                else{
                    mEditionsAdapter.mainBackgroundColor =  getResources().getColor(R.color.color_cosmo_bg_default);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void setupLayoutManager() {
        try {
            // The column count comes from an integer resource rather than from orientation.
            int columnCount = (application).getResources().getInteger(R.integer.cosmo_edition_columns);
            mGridLayoutmanager = new SnappyGridLayoutManager(getActivity(), columnCount);
            mGridLayoutmanager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    try {
                        // Position 0 takes every column and all other items take one; with 3
                        // columns, item 0 fills a row and items 1 to 3 share the next row.
                        return (position == 0) ? mGridLayoutmanager.getSpanCount() : 1;
                    }
                    catch(Exception ex){
                        ex.printStackTrace();
                    }
                    return 1;
                }
            });
            mRecyclerView.setLayoutManager(mGridLayoutmanager);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void setGridViewSpacing(){

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        try {
            mApplication = MustacheApplication.getInstance();
            // Set before super.onActivityCreated runs so the base class does not cap the number of
            // editions.
            shouldLimitEditionCount = false;
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void loadContent() {
        try {
            loadEditions();
            if(mEditionsAdapter != null && mEditionList != null){
                // The adapter takes the new list when it has none, when its list is empty, or when
                // its first edition guid differs, ignoring case, from the new first one. For
                // example, old first "X" and new first "Y" cause a swap; a matching first edition
                // only triggers a refresh when mDownloadedEditionsModified is set. Both branches
                // clear that flag.
                if(mEditionsAdapter.mEditionList == null || mEditionsAdapter.mEditionList.isEmpty() || (mEditionsAdapter.mEditionList != null && mEditionList != null && mEditionList.size() > 0 && mEditionsAdapter.mEditionList.size() > 0 && !mEditionsAdapter.mEditionList.get(0).mEditionGuid.equalsIgnoreCase(mEditionList.get(0).mEditionGuid))){
                    mEditionsAdapter.mEditionList = mEditionList;
                    mEditionsAdapter.notifyDataSetChanged();
                    application.mDownloadedEditionsModified = false;
                }
                else if (application.mDownloadedEditionsModified) {
                    mEditionsAdapter.notifyDataSetChanged();
                    application.mDownloadedEditionsModified = false;
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected Adapter_EditionContent_Basic getEditionAdapter(){
        // A label foreground colour of 0 counts as not set, and the adapter's own text colour is
        // kept.
        Adapter_Mixed_Saturn saturnAdapter = new Adapter_Mixed_Saturn(application);
        try {
            MustacheApplication mMustacheApplication = MustacheApplication.getInstance();
            if(mMustacheApplication.mAppConfigRoot != null && mMustacheApplication.mAppConfigRoot.mColourScheme != null){
                AppConfig_ColourScheme appColourScheme = mMustacheApplication.mAppConfigRoot.mColourScheme.get("App");
                if(appColourScheme != null){
                    if(appColourScheme.mLabelForeColour != 0){
                        saturnAdapter.mTextColour = appColourScheme.mLabelForeColour;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return saturnAdapter;
    }

    @Override
    public void onClick(View view) {
        try {
            if(isAdded() && getActivity() != null) {
                if (view != null) {
                    // The edition and its position are read from view tags; the archive bar
                    // scrolls to position 1, the first item after the full-width item at 0.
                    EditionStub edition = (EditionStub)view.getTag(R.id.tag_editionStub);
                    int position = (int)view.getTag(R.id.tag_recyclerPosition);
                    if (view != null && view.getId() == R.id.archive_bar) {
                        mRecyclerView.smoothScrollToPosition(1);
                    } else if (edition != null) {
                        onEditionClicked(edition, position);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_edition_saturn;
    }

    @Override
    public void checkPublication(){
    }

    @Override
    protected void trackPage(){
    }

    @Override
    public void onResume(){
        super.onResume();
        // While not refreshing, rebinds positions from five before to five after the first visible
        // one; with first visible at 2 that is -3 to 7, and the negative ones are skipped, leaving
        // 0 to 7.
        if(!this.mIsRefreshing) {
            SnappyGridLayoutManager gridLayoutManager = (SnappyGridLayoutManager) mRecyclerView.getLayoutManager();
            int start = gridLayoutManager.findFirstVisibleItemPosition();
            int end = start + 5;
            int clipStart = start - 5;
            for (int i = clipStart; i <= end; i++) {
                int pos = i;
                if (pos >= 0) {
                    mRecyclerView.getAdapter().notifyItemChanged(pos);
                }
            }
        }
    }
}
