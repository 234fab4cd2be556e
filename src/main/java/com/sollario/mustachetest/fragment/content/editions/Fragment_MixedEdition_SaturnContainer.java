/*
 * Hosts a tabbed pager of publications with a banner advert and a themed tab strip. The pages come
 * from the selected zone's publication list, or from the reader's list when the zone has none.
 * Views are found in onCreateView; onActivityCreated then wires the tabs and pager, sets up the
 * advert, applies colours and tracks page 0. Tabs and pager drive each other through two
 * listeners, and the shared isFromSwipe flag stops a swipe-driven tab selection from pushing the
 * pager again. trackPage chooses its list by the same rule as the adapter, so a page index names
 * the same publication in both.
 */
package com.sollario.mustachetest.fragment.content.editions;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdSize;
import com.sollario.infinitypro.object.config.AppConfig_Advert;
import com.sollario.infinitypro.object.config.AppConfig_Publication;
import com.sollario.infinitypro.widget.AdvertView;
import com.sollario.infinitypro.widget.TypefaceTabLayout;
import com.sollario.mustachetest.R;
import com.sollario.mustachetest.adapter.Adapter_Mixed_SaturnPager;
import com.sollario.mustachetest.component.Listeners;
import com.sollario.mustachetest.fragment.Fragment_MustacheBasic;
import com.sollario.mustachetest.object.config.AppConfig_ColourScheme;
import com.sollario.mustachetest.object.config.AppConfig_Scroller;
import com.sollario.mustachetest.object.config.AppConfig_Zone;
import com.sollario.readersdk.components.statics.ReaderManager;
import com.sollario.readersdk.utils.StaticUtils;
import com.sollario.readersdkv3.core.IndexedHashMap;

import java.util.ArrayList;

public class Fragment_MixedEdition_SaturnContainer extends Fragment_MustacheBasic implements Listeners.Listener_HeaderChanged {

    //GUI
    protected TypefaceTabLayout mSupplementsTabLayout;
    protected ViewPager mViewPager;
    protected Adapter_Mixed_SaturnPager mAdapter;

    /**
     * Kept in a field as well as set on the tab strip; tapping a tab moves the pager unless the
     * selection came from a swipe.
     */
    protected TabLayout.OnTabSelectedListener mTabSelectedListener;

    //backing data
    protected int mHeaderHeight = 0;
    /**
     * While true, trackPage records nothing; it is public so other code can set it, and nothing in
     * this class sets it.
     */
    public boolean mIsCoreRefresh = false;
    /**
     * Raised only inside updateTabs while it selects a tab, so onTabSelected can tell a swipe from
     * a tap and skip setCurrentItem.
     */
    protected boolean isFromSwipe;
    protected AdvertView mAdvertContainer;
    protected AppConfig_Advert mBannerAdConfig;
    /**
     * Read in onActivityCreated and again in trackPage; its publication list takes priority over
     * the reader's.
     */
    protected AppConfig_Zone mSelectedZone;
    protected AppConfig_Publication mSelectedPublication;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The base class builds the view; the lookups below search the view it returns.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // A failed cast here leaves the later fields null; the tab strip and advert container are
        // null-checked before use.
        try {
            //Required info
            mSupplementsTabLayout = (TypefaceTabLayout) rootView.findViewById(R.id.editionContent_supplementsTabLayout);
            mViewPager = (ViewPager) rootView.findViewById(R.id.editionContent_viewPager);

            mAdvertContainer = (AdvertView)rootView.findViewById(R.id.banner_ad);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {

            // A new empty map replaces any existing edition download listeners each time the
            // activity is created.
            ReaderManager.mEditionsDownloadlisteners = new IndexedHashMap<>();

            // Without the tab strip or the config root the pager is never given an adapter, but
            // the advert, theme and first-page tracking below still run.
            if(mSupplementsTabLayout != null && mMustacheApplication.mAppConfigRoot != null)
            {
                mTabSelectedListener = new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        try {
                            // A selection made by updateTabs after a swipe is ignored here,
                            // because the pager is already on that page.
                            if (!isFromSwipe) {
                                int index = tab.getPosition();
                                mViewPager.setCurrentItem(index);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {
                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {

                    }
                };
                mSupplementsTabLayout.setOnTabSelectedListener(mTabSelectedListener);

                mAdapter = new Adapter_Mixed_SaturnPager(getChildFragmentManager());
                mSelectedZone = mMustacheApplication.mZoneHelper.getSelectedZone();

                // The zone's list wins; the reader's list is used only when the zone or its list
                // is null, and only in that case is the strip hidden for a single publication.
                if(mSelectedZone != null && mSelectedZone.mAllPublcations != null){
                    mAdapter.mItems = mSelectedZone.mAllPublcations;
                }
                else if(mMustacheApplication.mAppConfigRoot.mReader != null &&
                        mMustacheApplication.mAppConfigRoot.mReader.mPublications != null){
                    mAdapter.mItems = mMustacheApplication.mAppConfigRoot.mReader.mPublications;

                    if(mAdapter.getCount() == 1){
                        mSupplementsTabLayout.setVisibility(View.GONE);
                    }
                }

                // A swipe moves the tab selection to match and records the new page.
                mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        try {
                            updateTabs(position);
                            trackPage(position);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
                // The adapter is set before setupWithViewPager because the tab strip builds its
                // tabs from the pager's adapter.
                mViewPager.setAdapter(mAdapter);
                mSupplementsTabLayout.setupWithViewPager(mViewPager);
            }

            //Setup advert
            mBannerAdConfig = mMustacheApplication.getAdvertObject("Banner", "Home");
            setupBannerAd();

            //Apply colours
            applyContentTheme();

            if(mHeaderHeight != 0){
                headerLoaded(mHeaderHeight);
            }

            //Track first page
            trackPage(0);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    //region Helpers
    protected void setupBannerAd(){
        try{
            if(mBannerAdConfig != null && StaticUtils.isConnected(getActivity())){
                if(mAdvertContainer != null){
                    mAdvertContainer.setVisibility(View.VISIBLE);
                    mAdvertContainer.onResume();
                    mAdvertContainer.setApplication(mMustacheApplication);
                    mAdvertContainer.setAdConfig(mBannerAdConfig);

                    //Set size for device size
                    if(mMustacheApplication.isXLargeTab){
                        mAdvertContainer.mAdSize = AdSize.LEADERBOARD;
                    }
                    else{
                        mAdvertContainer.mAdSize = AdSize.BANNER;
                    }

                    mAdvertContainer.makeAdvert();
                }
            }
            else{
                if(mAdvertContainer != null){
                    mAdvertContainer.setVisibility(View.GONE);
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Selects the tab matching a swiped page. isFromSwipe is raised around select() so
     * onTabSelected does not call setCurrentItem back into the pager.
     */
    protected void updateTabs(int position){
        try{
            isFromSwipe = true;
            if(mSupplementsTabLayout != null && mSupplementsTabLayout.mTabs != null) mSupplementsTabLayout.mTabs.get(position).select();
            isFromSwipe = false;
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    //endregion

    public void applyContentTheme(){
        // Picks tab strip colours in priority order: the scroller config first, then the "App"
        // scheme, then the "Header" scheme. The "App" scheme is used only when both its nav
        // scroller background and fore colour are non-zero. For example, an "App" scheme with a
        // background of 0 is skipped and the "Header" colours are used, so a colour value of 0
        // counts as unset.
        try {
            if(mSupplementsTabLayout != null && mMustacheApplication.mAppConfigRoot != null){
                if(mMustacheApplication.mAppConfigRoot.mScroller != null){
                    //Apply created scroller style
                    AppConfig_Scroller scrollerConfig = mMustacheApplication.mAppConfigRoot.mScroller;
                    mSupplementsTabLayout.setBackgroundColor(scrollerConfig.mBackgroundColour);
                    mSupplementsTabLayout.setTabTextColors(
                            scrollerConfig.mForegroundColour,
                            scrollerConfig.mSelectedForegroundColour);
                    mSupplementsTabLayout.setSelectedTabIndicatorColor(scrollerConfig.mSelectedForegroundColour);
                }
                else if(mMustacheApplication.mAppConfigRoot.mColourScheme != null){
                    boolean coloursSet = false;
                    if(mMustacheApplication.mAppConfigRoot.mColourScheme.containsKey("App")) {
                        AppConfig_ColourScheme headerColours = mMustacheApplication.mAppConfigRoot.mColourScheme.get("App");

                        if (headerColours != null &&
                                headerColours.mNavScrollerbackgroundColor != 0 &&
                                headerColours.mNavScrollerForeColour != 0) {
                            mSupplementsTabLayout.setBackgroundColor(headerColours.mNavScrollerbackgroundColor);
                            // Normal and selected text share one colour here, so the selected tab
                            // is marked only by the indicator.
                            mSupplementsTabLayout.setTabTextColors(headerColours.mNavScrollerForeColour, headerColours.mNavScrollerForeColour);
                            mSupplementsTabLayout.setSelectedTabIndicatorColor(headerColours.mNavScrollerForeColour);
                            coloursSet = true;
                        }
                    }

                    if(!coloursSet){
                        if(mMustacheApplication.mAppConfigRoot.mColourScheme.containsKey("Header")) {
                            AppConfig_ColourScheme headerColours = mMustacheApplication.mAppConfigRoot.mColourScheme.get("Header");

                            if (headerColours != null) {
                                mSupplementsTabLayout.setBackgroundColor(headerColours.mBackgroundColour);
                                mSupplementsTabLayout.setTabTextColors(headerColours.mForegroundColour, headerColours.mForegroundColour);
                                mSupplementsTabLayout.setSelectedTabIndicatorColor(headerColours.mForegroundColour);
                            }
                        }
                    }
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_edition_saturn_container;
    }

    @Override
    public void headerLoaded(int height) {
        try {
            mHeaderHeight = height;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try{
            setupBannerAd();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    //region Analytics
    protected void trackPage(int position){
        try{
            if(mMustacheApplication.mTrackingHelper != null && !mIsCoreRefresh){
                ArrayList<AppConfig_Publication> pubList = null;

                if(mSelectedZone != null &&
                        mSelectedZone.mAllPublcations != null){
                    pubList = mSelectedZone.mAllPublcations;
                }
                else if(mMustacheApplication.mAppConfigRoot.mReader != null &&
                        mMustacheApplication.mAppConfigRoot.mReader.mPublications != null){
                    pubList = mMustacheApplication.mAppConfigRoot.mReader.mPublications;
                }

                if(pubList != null && pubList.size() > 0){
                    AppConfig_Publication pubToNotify = pubList.get(position);
                    //Track home page
                    mMustacheApplication.mTrackingHelper.trackViewHomePage(pubToNotify.mPublicationName);
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }
    //endregion
}
