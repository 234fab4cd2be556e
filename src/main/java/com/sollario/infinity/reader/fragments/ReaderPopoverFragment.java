/*
 * Shows an edition's popovers as a swipeable pager with a position counter, previous/next buttons
 * and tracking of each page shown. onActivityCreated reads the arguments, fills the edition GUID
 * into the list URL, wires the buttons and callbacks, then starts the list download. The
 * downloader's callback parses the list into stubs, and loadStubs hands them to a PopoverAdapter
 * and picks the starting page. Pages report their loaded Popover through loadedListener, which
 * stores it by position. Both that callback and page selection call trackPopoverLoaded, and
 * hasTrackedCurrent limits each selected page to one event. On back, the current stub's parent
 * page number is returned to the activity as a result.
 */
package com.sollario.infinity.reader.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.infinity.R;
import com.sollario.infinity.activities.BasicActivity;
import com.sollario.infinity.fragments.BasicFragment;
import com.sollario.infinity.reader.Listeners;
import com.sollario.infinity.reader.adapters.PopoverAdapter;
import com.sollario.infinity.reader.objectified.Popover;
import com.sollario.infinity.reader.objectified.PopoverStub;
import com.sollario.infinity.reader.parser.PopoverListParser;
import com.sollario.infinity.utils.StaticUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ReaderPopoverFragment extends BasicFragment{

    public static final String TAG = ReaderPopoverFragment.class.getSimpleName();

    /**
     * Bundle keys read in onActivityCreated; the download, buttons and callbacks are set up only
     * when ARGS_EDITIONGUID holds a non-empty value.
     */
    public static final String ARGS_CACHE_PATH = "cachePath";
    public static final String ARGS_EDITIONGUID = "editionGuid";
	public static final String ARGS_STARTING_ID = "startingId";
	public static final String ARGS_OMNITURE = "omnitureParams";
	public static final String ARGS_PARENT_PAGE = "parentPage";
    public static final String ARGS_SECTIONS = "editionSections";

    /**
     * mDownloadUrl is the list URL with the edition GUID filled in; it is also the cache key, both
     * for the downloader and for the MD5 file name in tryLoadFromEditionDir, where mCacheFolder is
     * joined to that name with no separator added.
     */
    protected String mCacheFolder, mDownloadUrl, mEditionGuid;
    /**
     * Popovers keyed by pager position, filled by loadedListener as pages finish loading, so
     * updatePage can still track a page that loaded before it was selected.
     */
    protected SparseArray<Popover> mPopovers;
    protected String mStartingId;
    protected HashMap<String, Object> mOmnitureParams;

    protected ViewPager mPager;
    protected PopoverAdapter mPagerAdapter;
    /**
     * Stays null until a non-empty list is parsed; the buttons and canGoBack check it before use.
     */
    protected ArrayList<PopoverStub> mPopoverStubs;
    protected ProgressBar mLoadingSpinner;
    protected TextView mPopoverCount;
    /**
     * onStartingPage marks the first tracking event; mPreviousPage holds the position of the last
     * tracked page so the next event can tell forward from backward moves.
     */
    protected boolean onStartingPage = true;
    protected int mPreviousPage = -1;
    protected ArrayList<String> sections;
    protected Button mButtonNext, mButtonPrevious;

    protected ViewPager.OnPageChangeListener mPageChangeListener;

	protected Listeners.PopoverLoadedListener loadedListener;
    protected PS_HttpRetrieverV25 mDownloader;
    protected PS_HttpRetrieverV25.HttpRetrieverListenerV25 mPopoverListListener;

    /**
     * Cleared on every page selection and set by the first trackPopoverLoaded call for the current
     * position, so the load callback and updatePage do not both report the same page.
     */
    protected boolean hasTrackedCurrent = false;
    

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = null;
        try{
            v = super.onCreateView(inflater, container, savedInstanceState);

            mPager = (ViewPager) v.findViewById(R.id.reader_popover_viewPager);
            mLoadingSpinner = (ProgressBar) v.findViewById(R.id.reader_webview_loadingSpinner);
            mPopoverCount = (TextView) v.findViewById(R.id.reader_popover_countText);
            mButtonNext = (Button) v.findViewById(R.id.reader_popover_buttonNext);
            // Labels join two string resources with a space, the arrow sign after "next" and
            // before "previous".
            String forward = getResources().getString(R.string.reader_popover_next)+ " " + getResources().getString(R.string.sign_greaterthan);
            mButtonNext.setText(forward);
            mButtonPrevious = (Button) v.findViewById(R.id.reader_popover_buttonPrevious);
            String backward = getResources().getString(R.string.sign_lessthan) + " " + getResources().getString(R.string.reader_popover_previous);
            mButtonPrevious.setText(backward);
        }
        catch (Exception ex){
            ex.printStackTrace();
            v = null;
        }
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        try{
            super.onActivityCreated(savedInstanceState);
            // Created before any callback is wired, since loadedListener and updatePage read it
            // without a null check.
            mPopovers = new SparseArray<Popover>();
            Bundle args = getArguments();
            if (args != null){
                Serializable serializedOmniture = args.getSerializable(ARGS_OMNITURE);
                // Tracking parameters are kept only when the argument is a HashMap, tracking is on
                // and a config exists; otherwise mOmnitureParams stays null and events carry only
                // popover fields.
                if (serializedOmniture instanceof HashMap<?,?> && application.enableOmnitureTracking) {
                    if (application.mOmnitureHandler != null && application.mOmnitureHandler.mOmnitureConfig != null) {
                        mOmnitureParams = (HashMap<String, Object>) serializedOmniture;
                        HashMap<String,String> customTypes = application.mOmnitureHandler.mOmnitureConfig.mCustomTypes;
                        if (customTypes != null && customTypes.size() > 0){
                            Object pageContentType = customTypes.get("editionPopOverPageType");
                            if (pageContentType instanceof String){
                                mOmnitureParams.put("pageContentType",pageContentType);
                            }
                            // The page name goes onto the activity as well, because
                            // trackPopoverLoaded later reads it from activity.omniture_pageName
                            // rather than from this map.
                            Object pageName = customTypes.get("editionPopOverPageName");
                            if (pageName instanceof String){
                                BasicActivity activity = (BasicActivity) getActivity();
                                activity.omniture_pageName = (String)pageName;
                                mOmnitureParams.put("pageName", pageName);
                            }
                        }
                    }
                }

                Serializable sections = args.getStringArrayList(ARGS_SECTIONS);
                if (sections instanceof ArrayList<?>){
                    this.sections = (ArrayList<String>) sections;
                }

                // The URL comes from two string resources; its {EDITION_GUID} placeholder is
                // replaced only in the branch below.
                mDownloadUrl = getString(R.string.dns_root) + getString(R.string.urls_readerPopovers);

    		    String cachePath = args.getString(ARGS_CACHE_PATH);
                if (!TextUtils.isEmpty(cachePath)){
                    mCacheFolder = cachePath;
                }

                String editionId = args.getString(ARGS_EDITIONGUID);
                if (!TextUtils.isEmpty(editionId)){
                    mEditionGuid = editionId;
                    mDownloadUrl = mDownloadUrl.replace("{EDITION_GUID}", mEditionGuid);

                    String startingID = args.getString(ARGS_STARTING_ID);
                    if (!TextUtils.isEmpty(startingID)){
                        mStartingId = startingID;
                    }

                    mButtonPrevious.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View view) {
                            try {
                                // Moves back only from position 1 or later, so page 0 stays put.
                                if (mPopoverStubs != null && mPager != null && mPager.getCurrentItem() > 0) {
                                    mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);
                                }
                            }
                            catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }
                    });
                    mButtonNext.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View view) {
                            try {
                                if (mPopoverStubs != null && mPager != null && mPager.getCurrentItem() < mPopoverStubs.size()) {
                                    mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
                                }
                            }
                            catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }
                    });
                    // The adapter calls this as each page's popover loads; the popover is stored
                    // first, then tracked, which fires only if that position is the current one.
                    loadedListener = new Listeners.PopoverLoadedListener(){
                        @Override
                        public void loaded(Popover popover, int position){
                            try{
                                mPopovers.put(position, popover);
                                trackPopoverLoaded(popover, position);
                            }
                            catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void textSizeChanged(int position){
                            // Forwards a text size change on one page to the adapter for that
                            // position.
                            mPagerAdapter.notifyTextChanged(position);
                        }
                    };
                    mPopoverListListener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25(){
                        @Override
                        public void finished(String result, boolean parsedAndCached) {
                            parsePopoverList(result, parsedAndCached);
                        }

                        @Override
                        public void cancelled() {
                            hideLoadingSpinner();
                        }

                        @Override
                        public void failed(DownloaderException ex) {
                            try {
                                // With no cached copy, the list is read from the edition folder
                                // instead; other errors report the URL as unparsed to the
                                // downloader and drop the reference to it.
                                if (ex.error().equals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE)) {
                                    tryLoadFromEditionDir();
                                } else {
                                    if (mDownloader != null) {
                                        mDownloader.fileDidNotParse(getActivity(), mDownloadUrl, "feeds", false, true, false);
                                        mDownloader = null;
                                    }
                                }
                            } catch (Exception ex2) {
                                ex2.printStackTrace();
                            }
                        }
                    };

                    downloadPopoversList();
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
	}
	
	protected void downloadPopoversList(){
        try {
            // The spinner is shown only while the network is available and is hidden when offline.
            if (mLoadingSpinner != null) {
                if (application.isNetworkAvailable()) {
                    if (mLoadingSpinner.getVisibility() != View.VISIBLE) {
                        mLoadingSpinner.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (mLoadingSpinner.getVisibility() != View.GONE) {
                        mLoadingSpinner.setVisibility(View.GONE);
                    }
                }
            }

            // When this build flag is set and a file for the URL exists, a retriever is built
            // directly; otherwise the application supplies one, and if it returns null nothing is
            // fetched.
            boolean isDebugForceCache = getResources().getBoolean(R.bool.buildFlag_reader_forceCache);
            if (isDebugForceCache && application.fileExists(mDownloadUrl)) {
                mDownloader = new PS_HttpRetrieverV25(getActivity(), mDownloadUrl, "feeds", true, true, true, mPopoverListListener);
            } else {
                mDownloader = application.getHttpRetriever(getActivity(), mDownloadUrl, mPopoverListListener);
            }
            if (mDownloader != null) {
                mDownloader.execute();
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
	}

    protected void parsePopoverList(String result, boolean fromCache){
        try{
            // A null result means the text did not parse. An empty list still counts as parsed for
            // the downloader but sets up no pager. The spinner is hidden in both cases.
            ArrayList<PopoverStub> objs = PopoverListParser.parsePopoverList(result);
            if (objs != null){
                // The parse is confirmed only for fresh network results, and only while the
                // fragment is attached, since getActivity is passed along.
                if (mDownloader != null && !fromCache && isAdded()) {
                    mDownloader.fileParsedCorrectly(getActivity(), mDownloadUrl, "feeds", fromCache);
                    mDownloader = null;
                }
                if (objs.size() > 0) {
                    mPopoverStubs = objs;
                    loadStubs();
                }
            }
            hideLoadingSpinner();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

	protected void loadStubs(){
        try{
            // Uses the child fragment manager so the pages are nested inside this fragment; the
            // adapter gets the stubs, the cache path, the tracking map and the load callback.
            mPagerAdapter = new PopoverAdapter(getChildFragmentManager());
            mPagerAdapter.mStubs = mPopoverStubs;
			mPagerAdapter.mCachePath = mCacheFolder;
			mPagerAdapter.mOmnitureParams = mOmnitureParams;
            mPagerAdapter.loadedListener = loadedListener;

            if (!TextUtils.isEmpty(mCacheFolder)) {
                File cacheFolderAsFile = new File(mCacheFolder);
                if (cacheFolderAsFile.isDirectory()) {
                    // The adapter receives the names of the files in the cache folder, not their
                    // paths.
                    String[] cacheFolderContent = cacheFolderAsFile.list();
                    ArrayList<String> fileList = new ArrayList<String>();
                    Collections.addAll(fileList, cacheFolderContent);
                    fileList.trimToSize();
                    mPagerAdapter.mCacheFolder = fileList;
                }
            }
            mPager.setAdapter(mPagerAdapter);

            mPageChangeListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i2) {}

                @Override
                public void onPageSelected(int position) {
                    // The flag is reset before updatePage so the newly selected page can be
                    // tracked.
                    hasTrackedCurrent = false;
                    updatePage(position);
                }

                @Override
                public void onPageScrollStateChanged(int i) {}

            };
            mPager.setOnPageChangeListener(mPageChangeListener);

            // The first stub whose URL contains the starting id as a substring wins; with no match
            // the pager stays at position 0 and no counter update is made here.
            if (!TextUtils.isEmpty(mStartingId)){
                int startingPosition = -1;
                int placeInLoop = 0;
                int totalStubs = mPopoverStubs.size();
                for (placeInLoop = 0; placeInLoop < totalStubs; placeInLoop++){
                    PopoverStub stub = mPopoverStubs.get(placeInLoop);
                    if (stub.url.contains(mStartingId)){
                        startingPosition = placeInLoop;
                        break;
                    }
                }
                if (startingPosition != -1){
                    mPager.setCurrentItem(startingPosition);
                    // when the starting position is already 0, as the default, the onPageSelected won't trigger
                    if (startingPosition == 0) {
                        updatePage(startingPosition);
                    }
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
	}

    /**
     * Updates the page counter and tracks the popover shown at the new position
     * @param position Position of the new page
     */
    protected void updatePage(int position){
        try {
            if (mPopoverCount != null) {
                // The counter uses the pager's current item, not the position argument; the third
                // of five stubs reads "3 of 5".
                mPopoverCount.setText(Integer.toString((mPager.getCurrentItem() + 1)) + " of " + mPopoverStubs.size());
            }
            // If the popover at this position has not loaded yet, tracking waits for
            // loadedListener.
            Popover newPopover = mPopovers.get(position);
            if (newPopover != null){
                trackPopoverLoaded(newPopover, position);
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

	protected void hideLoadingSpinner(){
        try {
            if (mLoadingSpinner != null && mLoadingSpinner.getVisibility() != View.GONE) {
                // Can be reached from downloader callbacks, so off the main thread the view change
                // is posted to the spinner's own queue.
                if (Looper.getMainLooper().equals(Looper.myLooper())) {
                    mLoadingSpinner.setVisibility(View.GONE);
                } else {
                    mLoadingSpinner.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mLoadingSpinner.setVisibility(View.GONE);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
	}

	@Override
	protected int getLayout() {
		return R.layout.fragment_reader_popoverlist;
	}

	@Override
	public boolean canGoBack() {
        try {
            if (mPopoverStubs != null && mPopoverStubs.size() > 0) {
                // Stores the current stub's parent page number as a string extra with result code
                // 785, then leaves the back decision to the base class.
                PopoverStub currentPopover = mPopoverStubs.get(mPager.getCurrentItem());
                if (currentPopover != null) {
                    String parentId = Integer.toString(currentPopover.parentPageNumber);
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("parentPage", parentId);
                    getActivity().setResult(785, returnIntent);
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
		return super.canGoBack();
	}

    protected void tryLoadFromEditionDir(){
        try{
            // The fallback file is named by the MD5 of the download URL and placed directly after
            // mCacheFolder; when it is missing only the spinner is hidden.
            String cacheFileName = StaticUtils.makeMd5(mDownloadUrl);
            File cachedFeedsFile = new File(mCacheFolder + cacheFileName);
            if (cachedFeedsFile.exists()){
                String cachedFeeds = StaticUtils.loadFileAsString(getActivity(), cachedFeedsFile.getAbsolutePath());
                if (!TextUtils.isEmpty(cachedFeeds)){
                    parsePopoverList(cachedFeeds, true);
                }
            }
            else{
                hideLoadingSpinner();
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    protected void trackPopoverLoaded(Popover popover, int position){
        try{
            // Only the page at the pager's current position is tracked, and only once per
            // selection.
            if (!hasTrackedCurrent && position == mPager.getCurrentItem()) {
                hasTrackedCurrent = true;
                // The flag is set before this check, so with tracking off the page is still
                // counted as handled.
                if (!application.enableOmnitureTracking || application.mOmnitureHandler == null || application.mOmnitureHandler.mOmnitureConfig == null) {
                    return;
                }
                HashMap<String, Object> finalParameters = new HashMap<String, Object>();
                if (mOmnitureParams != null && mOmnitureParams.size() > 0) {
                    finalParameters.putAll(mOmnitureParams);
                }
                if (popover != null) {
                    finalParameters.put("author", popover.author);
                    finalParameters.put("headline", popover.headline);
                }

                // The first event is "firstPopover". Later events compare the current page with
                // the last tracked one: moving from 2 to 3 gives "nextPopover", and moving from 3
                // to 1, or staying on the same page, gives "previousPopover".
                if (onStartingPage) {
                    onStartingPage = false;
                    finalParameters.put("popoverNavigationMethod", "firstPopover");
                } else {
                    if (mPager.getCurrentItem() > mPreviousPage) {
                        finalParameters.put("popoverNavigationMethod", "nextPopover");
                    } else {
                        finalParameters.put("popoverNavigationMethod", "previousPopover");
                    }
                }
                mPreviousPage = mPager.getCurrentItem();

                if (isAdded()) {
                    BasicActivity activity = (BasicActivity) getActivity();
                    if (activity != null){
                        // Overwrites any pageName from the argument map with the activity's
                        // current value.
                        finalParameters.put("pageName", activity.omniture_pageName);
                        boolean usingSections = getResources().getBoolean(R.bool.buildFlag_reader_useSectionPageNumber);
                        if (popover != null && usingSections && sections != null && sections.size() > 0) {
                            // A channel is added only when the build flag is set, sections were
                            // passed and a section name is found for the popover's parent page.
                            String section = getMySection(popover.parentPage);
                            if (!TextUtils.isEmpty(section)) {
                                finalParameters.put("channel", section);
                            }
                        }
                        application.mOmnitureHandler.triggerEvent(getActivity(), "editionPopover", finalParameters);
                    }
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Maps a page number to a section using entries of the form "name:startPage", walked in list
     * order. For ["News:1","Sport:10","Arts:20"], page 12 returns Sport, page 25 reaches the last
     * entry and returns Arts, and page 0 returns News because nothing precedes it. Empty entries
     * are skipped; with no sections the page number itself is returned as text.
     */
    protected String getMySection(int pageNumber){
        try {
            if (sections != null && sections.size() > 0) {
                String previousSection = "";
                // get the last item for a quick compare later
                String lastSection = sections.get(sections.size() - 1);
                String[] parts;
                for (String section : sections) {
                    if (!TextUtils.isEmpty(section)) {
                        parts = section.split(":");
                        String k = parts[0];
                        // An entry without a colon or with a non-numeric page throws here, and the
                        // method then returns "".
                        int v = Integer.parseInt(parts[1]);
                        // The first entry starting after the page closes the search, and the name
                        // carried from the entry before it is returned.
                        if (pageNumber < v) {
                            if (previousSection.equals("")) {
                                return k;
                            }
                            return previousSection;
                        } else if (section.equals(lastSection)) {
                            return k;
                        } else {
                            previousSection = k;
                        }
                    }
                }
            }
            return Integer.toString(pageNumber);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return "";
    }

}
