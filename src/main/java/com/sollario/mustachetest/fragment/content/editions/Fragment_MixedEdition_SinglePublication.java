/*
 * Extends the base single-publication edition screen with previous and next arrow buttons outside
 * the pager, a mixed adapter that receives the same two click listeners, themed backgrounds and a
 * swipe-refresh offset below the header. Arrows are found in assignViews and given listeners and
 * styles in initializeFragment, which skips any arrow that was not found. Their visibility is
 * recomputed by updatePageArrows whenever a page is selected or content loads. Edition taps go to
 * the application's loadEdition instead of the base behaviour.
 */
package com.sollario.mustachetest.fragment.content.editions;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sollario.infinitypro.fragment.content.edition.phone.singlepublication.Fragment_Edition_SinglePublication;
import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.R;
import com.sollario.mustachetest.adapter.Adapter_Mixed_SinglePublication;
import com.sollario.mustachetest.component.Listeners;
import com.sollario.mustachetest.object.config.AppConfig_ColourScheme;
import com.sollario.mustachetest.object.config.AppConfig_Placeholder;
import com.sollario.readersdk.components.objects.EditionStub;

import java.util.HashMap;

public class Fragment_MixedEdition_SinglePublication extends Fragment_Edition_SinglePublication implements Listeners.Listener_HeaderChanged {

    //GUI
    protected LinearLayout mPrevBtn;
    protected LinearLayout mNextBtn;

    //backing data
    protected MustacheApplication mMustacheApplication = MustacheApplication.getInstance();
    /**
     * Last height passed to headerLoaded; onActivityCreated applies it again when it is non-zero.
     */
    protected int mHeaderHeight = 0;

    @Override
    protected void assignViews(){
        super.assignViews();

        try {
            // Looked up in rootView after the base class has assigned its own views.
            mPrevBtn = (LinearLayout) rootView.findViewById(R.id.edition_prevarrow);
            mNextBtn = (LinearLayout) rootView.findViewById(R.id.edition_nextarrow);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected void initializeFragment(){
        super.initializeFragment();
        try {
            if(mPrevBtn != null){
                // The same listeners are handed to the adapter in setupAdapter, so the arrows and
                // the pages share one handler per direction.
                mPrevBtn.setOnClickListener(mPreviousClickListener);
                mMustacheApplication.getMixedStyleHandler().modifyArchieveBtnStyle(mPrevBtn);
            }

            if(mNextBtn != null) {
                mNextBtn.setOnClickListener(mNextClickListener);
                mMustacheApplication.getMixedStyleHandler().modifyArchieveBtnStyle(mNextBtn);
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected void setupAdapter(){
        try {
            // Replaces the base adapter entirely; super is not called, so this mixed adapter is
            // the one the pager uses.
            mSinglePubAdapter = new Adapter_Mixed_SinglePublication(getChildFragmentManager());
            mSinglePubAdapter.mPrevClickListener = mPreviousClickListener;
            mSinglePubAdapter.mNextClickListener = mNextClickListener;
            mViewPager.setAdapter(mSinglePubAdapter);
        }
        catch(Exception ex){
           ex.printStackTrace();
        }
    }

    @Override
    protected void pageSelected(int position) {
        super.pageSelected(position);
        try {
            updatePageArrows(position);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void loadContent() {
        super.loadContent();
        try{
            // Loading content can change the page count, so the arrows are recomputed for the
            // current item.
            updatePageArrows(mViewPager.getCurrentItem());
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    //region Helpers
    protected void updatePageArrows(int position){
        try{
            if(mPrevBtn != null){
                if(position == 0){
                    mPrevBtn.setVisibility(View.GONE);
                }
                else{
                    mPrevBtn.setVisibility(View.VISIBLE);
                }
            }

            if(mNextBtn != null){
                int count = mSinglePubAdapter.getCount();
                if(count == 1){
                    mNextBtn.setVisibility(View.GONE);
                }
                else {
                    if (position == (count - 1)) {
                        mNextBtn.setVisibility(View.GONE);
                    } else {
                        mNextBtn.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }
    //endregion

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            //Apply theme to screen
            applyTheme();

            //Adjust the top margin to account for the header overlapping
            if(mHeaderHeight != 0){
                //Fix margins
                headerLoaded(mHeaderHeight);
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void applyTheme(){
        // Uses the "Main" image placeholder when the config has one. Otherwise it hides the
        // background image and, when no "App" colour scheme exists, falls back to the default
        // background colour. The final applyPlaceHolder call runs whichever branch was taken.
        super.applyTheme();
        try {

            // Deal with background theme
            HashMap<String, AppConfig_Placeholder> backupImagePlaceHolder = mMustacheApplication.mAppConfigRoot.mPlaceholders.mImages;
            if(backupImagePlaceHolder != null &&
                    !backupImagePlaceHolder.isEmpty() &&
                    backupImagePlaceHolder.containsKey("Main")) {
                mMustacheApplication.applyPlaceHolder(mBackgroundImage,"Main");
            }
            else{
                //Hide background image if the placeholder is missing
                if(mBackgroundImage != null){
                    mBackgroundImage.setVisibility(View.GONE);
                }

                HashMap<String, AppConfig_ColourScheme> appsColourScheme = mMustacheApplication.mAppConfigRoot.mColourScheme;
                if(appsColourScheme != null &&
                        !appsColourScheme.isEmpty() &&
                        appsColourScheme.containsKey("App")){
                    AppConfig_ColourScheme appColours = appsColourScheme.get("App");
                }
                else{
                    //Set default backgroud if no theme present
                    getView().setBackgroundColor(getResources().getColor(R.color.color_cosmo_bg_default));
                }
            }

            if(mMustacheApplication.mAppConfigRoot != null
                    && mMustacheApplication.mAppConfigRoot.mColourScheme != null){
                AppConfig_ColourScheme appColours = mMustacheApplication.mAppConfigRoot.mColourScheme.get("App");
            }

            mMustacheApplication.applyPlaceHolder(mBackgroundImage,"Main");
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected void onEditionClicked(EditionStub stub, int pageOpenAt) {
        try{
            mMustacheApplication.loadEdition(getActivity(), stub);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void headerLoaded(int height) {
        try {
            //Move swiperefresh to account for nav bar.
            mHeaderHeight = height;
            if(mSwipeRefresh != null){
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSwipeRefresh.getLayoutParams();
                params.topMargin = height;
                mSwipeRefresh.setLayoutParams(params);
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }
}
