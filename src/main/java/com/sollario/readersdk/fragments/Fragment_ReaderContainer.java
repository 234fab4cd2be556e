/*
 * Hosts the reader view: it picks an edition, builds a Fragment_Infinity_Reader off the main
 * thread and swaps it into the container layout. The edition comes from the "edition" or
 * "editionPage" arguments, from a stub set by loadEdition, or else from ReaderManager's default
 * edition. The public flags and listeners are copied onto each new reader in loadReader, so they
 * have to be set before a load starts. The loading overlay is shown and hidden through
 * showLoadingSpinner and hideLoadingSpinner, and calls made off the main thread are moved onto the
 * UI thread first. Menu actions open FragmentHolderActivity screens with request codes, and
 * onActivityResult reads back the chosen edition or page, then either reloads the reader or jumps
 * within it.
 */
package com.sollario.readersdk.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.sollario.httputils.DownloaderException;
import com.sollario.readersdk.R;
import com.sollario.readersdk.activity.FragmentHolderActivity;
import com.sollario.readersdk.components.Consts;
import com.sollario.readersdk.components.Listeners;
import com.sollario.readersdk.components.downloads.DownloadErrorHolder;
import com.sollario.readersdk.components.io.SavedReaderContentIO;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.objects.FauxMenuItem;
import com.sollario.readersdk.components.objects.ReaderPage;
import com.sollario.readersdk.components.objects.SavedReaderPage;
import com.sollario.readersdk.components.statics.ClickListeners;
import com.sollario.readersdk.components.statics.ReaderManager;
import com.sollario.readersdk.fragments.infinity.Fragment_Infinity_Reader;
import com.sollario.readersdk.fragments.subsections.Fragment_EditionArchive;
import com.sollario.readersdk.fragments.subsections.Fragment_EditionPages;
import com.sollario.readersdk.fragments.subsections.Fragment_SavedEditions;
import com.sollario.readersdk.fragments.subsections.search.Fragment_ReaderSearchContainer;
import com.sollario.readersdk.utils.StaticUtils;
import com.sollario.readersdk.widgets.ReaderActionView;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Subclasses can change the behaviour through getReaderFragment, getFragmentHolderClass,
 * getEditionDownloadListener and loadExtraContent. loadExtraContent is empty here and runs before
 * every loadContent.
 */
public class Fragment_ReaderContainer extends Fragment_Basic {

    /**
     * Keys accepted by trackOpening's switch; each one selects a single callback on
     * ReaderManager.mTrackingListener.
     */
    protected final static String OPEN_ARCHIVE = "openArchive";
    protected final static String OPEN_SAVED = "openSavedContent";
    protected final static String OPEN_SEARCH = "openSearch";
    protected final static String OPEN_PAGES = "openPagesBrowser";

    /**
     * Custom action view of the archive menu item; it is set only when ReaderManager.mIsPhone is
     * false.
     */
    protected ReaderActionView mReaderArchiveMI;

    /**
     * Null until the first loadReader runs on the load thread. After that it is replaced by a
     * fresh instance on every full load, and most menu and result handlers read it.
     */
    public Fragment_Infinity_Reader readerFragment;

    /**
     * Found inside mFadeOverlay in onActivityCreated; it stays null when no overlay exists.
     */
    protected ProgressBar mProgressBar;
    /**
     * Set in onCreateView only when the layout's readerView_loadOverlay view is a FrameLayout; the
     * spinner methods skip the overlay while it is null.
     */
    protected FrameLayout mFadeOverlay;

    /**
     * Edition to load. Menu actions use readerFragment.mEdition instead whenever that is non-null,
     * because the reader may have switched editions on its own.
     */
    protected EditionStub mSelectedEdition;
    /**
     * Saved page passed to the reader as "savedPage"; it is cleared whenever a result selects a
     * different edition or page.
     */
    protected SavedReaderPage mSavedPage;
    /**
     * Each loadContent call overwrites this field with a new thread; earlier threads are neither
     * joined nor stopped.
     */
    protected Thread mLoadThread;

    /**
     * These listener references are copied into the reader inside loadReader, so changing a field
     * afterwards does not reach the reader that is already loaded.
     */
    public Listeners.PageChangeListener mPageChangeListener;
    protected Listeners.ReaderAdvertInterface mAdvertInterface;
    public Listeners.ProgressiveDownloadListener mProgressDownloadListener;
    public Listeners.EditionLoadedListener mEditionLoadedListener;
    public Listeners.OverlayListener mOverlayListener;

    /**
     * useInternalMenu is read in onCreateView, in onCreateOptionsMenu and in loadReader, so it
     * must be set before the view is created to take effect.
     */
    public boolean useInternalMenu = false;
    public boolean useInternalNavigationBar = false;
    /**
     * Without this flag the fade overlay never becomes visible, but mOverlayListener is still told
     * to show and hide.
     */
    public boolean useInternalProgressSpinners = false;
    public boolean useProgressiveDownload = false;

    /**
     * Pending page jump; -1 means none. loadReader hands it to the next reader once and then
     * resets it.
     */
    protected int postLoadPageJump = -1;
    /**
     * Written only by loadNonStub, with the same value it puts in postLoadPageJump.
     */
    public int publicPageNumber = -1;

    @Override
    protected int getLayout() {
        return R.layout.fragment_reader_container;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        // Must come before the layout is built so that onCreateOptionsMenu is called for this
        // fragment at all.
        if(useInternalMenu){
            setHasOptionsMenu(true);
        }

        View layout = super.onCreateView(inflater,container,savedInstanceState);

        if(layout != null){
            try{
                // getResourceName throws Resources.NotFoundException for an id that does not
                // exist; the catch below then leaves mFadeOverlay null.
                String overlayExists = getResources().getResourceName(R.id.readerView_loadOverlay);
                if(overlayExists != null){
                    View overlay = layout.findViewById(R.id.readerView_loadOverlay);
                    if(overlay instanceof FrameLayout){
                        mFadeOverlay = (FrameLayout)overlay;
                    }
                }
            }
            catch(Exception ex){
                ex.printStackTrace();
            }
        }

        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try{

            if(mFadeOverlay != null){
                mProgressBar = (ProgressBar) mFadeOverlay.findViewById(R.id.readerView_progressBar);
                // With no internal navigation bar, the progress bar's bottom margin is set to 0 in
                // place on its existing FrameLayout params.
                if(!useInternalNavigationBar){
                    FrameLayout.LayoutParams params = ((FrameLayout.LayoutParams) mProgressBar.getLayoutParams());
                    params.bottomMargin = 0;
                }
            }

            //Determine which edition to load
            Bundle args = getArguments();
            if(args != null){
                if(args.containsKey("edition")){
                    Parcelable parcel = getArguments().getParcelable("edition");
                    if(parcel instanceof EditionStub){
                        mSelectedEdition = (EditionStub) parcel;
                    }
                }
                if(args.containsKey("editionPage")){
                    Serializable serial = getArguments().getSerializable("editionPage");
                    if(serial instanceof SavedReaderPage){
                        mSavedPage = (SavedReaderPage)serial;
                    }
                }
            }
            // Either source is enough: a saved page on its own still loads, and the reader
            // resolves the edition from it.
            if(mSelectedEdition != null || mSavedPage != null){
                loadExtraContent();
                loadContent();
            }
            else{
                //load default edition since no other was supplied & we're up to date enough to know what it is
                if(Consts.isDebug){
                    Log.w("Alex","Loading default edition");
                }
                // The default edition is only available once ReaderManager's stub list has
                // entries; otherwise the overlay is shown and nothing loads here. A later
                // loadEdition call is what loads it.
                if(ReaderManager.mEditionStubs != null && ReaderManager.mEditionStubs.size() > 0){
                    mSelectedEdition = ReaderManager.getDefaultEdition();
                    if(mSelectedEdition != null){
                        loadExtraContent();
                        loadContent();
                    }
                }
                else if(Looper.getMainLooper().equals(Looper.myLooper())){
                    showLoadingSpinner();
                }
                else{
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                showLoadingSpinner();
                            }
                            catch(Exception ex){
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Runs loadReader on a new background thread, and only while the fragment is still added and
     * has an activity. Callers run loadExtraContent first, so subclass content is ready before the
     * reader is built.
     */
    protected void loadContent(){
        try{
            mLoadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        if(isAdded() && getActivity() != null){
                            loadReader();
                        }
                    }
                    catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            });
            mLoadThread.start();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Empty hook called before every loadContent, including the in-place reloads that go through
     * readerFragment.loadContent.
     */
    protected void loadExtraContent(){

    }

    /**
     * Runs on the load thread. It builds a new reader from getReaderFragment, copies the pending
     * jump, flags and listeners onto it, and fills its argument bundle from the selected edition.
     * It then replaces the container's fragment. If getReaderFragment returns null, only the
     * connectivity check at the end runs.
     */
    protected void loadReader(){
        try{

            readerFragment = getReaderFragment();

            if(readerFragment != null){
                // Clearing the jump after handing it over stops a later reload from repeating the
                // same jump.
                if(postLoadPageJump != -1){
                    readerFragment.postLoadPageJump = postLoadPageJump;
                    postLoadPageJump = -1;
                }

                // A null advert interface is not copied, so the reader keeps whatever default it
                // has.
                if(mAdvertInterface != null){
                    readerFragment.mAdvertInterface = mAdvertInterface;
                }

                readerFragment.mEditionLoadedListener = mEditionLoadedListener;
                readerFragment.useInternalMenu = useInternalMenu;
                readerFragment.useInternalNavigationBar = useInternalNavigationBar;
                // A new download listener is built for each reader, so every load gets its own
                // toast callbacks.
                readerFragment.mEditionDownloadListener = getEditionDownloadListener();

                // Each callback checks that the fragment is still attached and runs the spinner
                // change on the UI thread. downloadError only hides the overlay, the same as
                // hideSpinner.
                readerFragment.contentLoadedSpinner = new Listeners.PhotoVideoSpinnerDisplayListener() {
                    @Override
                    public void showSpinner() {
                        try{
                            if(isAdded() && getActivity() != null){
                                if(Looper.getMainLooper().equals(Looper.myLooper())){
                                    showLoadingSpinner();
                                }
                                else{
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try{
                                                showLoadingSpinner();
                                            }
                                            catch(Exception ex){
                                                ex.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }
                        }
                        catch(Exception ex){
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void hideSpinner() {
                        try{
                            if(isAdded() && getActivity() != null){
                                if(Looper.getMainLooper().equals(Looper.myLooper())){
                                    hideLoadingSpinner(true);
                                }
                                else{
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try{
                                                hideLoadingSpinner(true);
                                            }
                                            catch(Exception ex){
                                                ex.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }
                        }
                        catch(Exception ex){
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void downloadError(DownloadErrorHolder.DownloadError error) {
                        try{
                            if(isAdded() && getActivity() != null){
                                if(Looper.getMainLooper().equals(Looper.myLooper())){
                                    hideLoadingSpinner(true);
                                }
                                else{
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try{
                                                hideLoadingSpinner(true);
                                            }
                                            catch(Exception ex){
                                                ex.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }
                        }
                        catch(Exception ex){
                            ex.printStackTrace();
                        }
                    }
                };
                readerFragment.mPageChangeListener = mPageChangeListener;
                readerFragment.mProgressiveListener = mProgressDownloadListener;
                readerFragment.useProgressiveDownload = useProgressiveDownload;

                Bundle args = new Bundle();

                // The edition keys are written only when an edition is set. "savedPage" is always
                // written and may be null.
                if(mSelectedEdition != null){
                    args.putString("eGuid", mSelectedEdition.mEditionGuid);
                    args.putString("EDITIONNAME", mSelectedEdition.mName);
                    args.putString("PUBLICATIONNAME", mSelectedEdition.mPubName);
                    args.putString("PUBLICATIONGUID", mSelectedEdition.mPubGuid);
                    args.putString("editionDate", mSelectedEdition.mDate);
                    args.putString("PAGENUMBER", mSelectedEdition.mPageCount);
                }
                args.putSerializable("savedPage", mSavedPage);
                // The same stub is also set on the field directly, so menu actions can read
                // readerFragment.mEdition before the reader parses its arguments.
                readerFragment.mEdition = mSelectedEdition;

                readerFragment.setArguments(args);

                FragmentManager fragMan = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = fragMan.beginTransaction();
                // replace removes any earlier reader in the container, and commit only schedules
                // the transaction on the main thread.
                transaction.replace(R.id.view_readerView_readerFragment, readerFragment);
                transaction.commit();

            }

            // When there is no connection, the overlay is hidden right after the reader is set up,
            // either directly or through the UI thread.
            if(!StaticUtils.isConnected(getActivity())){
                if(Looper.getMainLooper().equals(Looper.myLooper())){
                    hideLoadingSpinner(true);
                }
                else{
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                hideLoadingSpinner(true);
                            }
                            catch(Exception ex){
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * updateEditionProgress ignores the percentage. editionDownloadFinished posts its toast
     * through getView().post and checks attachment again when the post runs. editionDownloadFailed
     * shows its toast directly on the thread that called it.
     */
    protected Listeners.EditionDownloadListener getEditionDownloadListener(){
        return new Listeners.EditionDownloadListener() {
            @Override
            public void editionInQueue() {
                if(Consts.isDebug){
                    Log.w("Alex","ReaderContainer: edition queued");
                }
            }

            @Override
            public void updateEditionProgress(Integer percentage) {

            }

            @Override
            public void editionDownloadFinished() {
                try{
                    if(isAdded() && getActivity() != null){
                        getView().post(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    if(isAdded() && getActivity() != null){
                                        displayToast(getTranslatedString(R.string.reader_complete),false);
                                        getResources().getBoolean(R.bool.enableInfinityReader);
                                    }
                                }
                                catch(Exception ex){
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }
                }
                catch(Exception ex){
                    ex.printStackTrace();
                }
            }

            @Override
            public void editionDownloadFailed(DownloaderException exception) {
                try{
                    if(Consts.isDebug){
                        Log.e("Alex","Had failure notification from downloader: " + exception);
                    }
                    displayToast(getTranslatedString(R.string.error_downloadFailed),false);
                }
                catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        };
    }

    /**
     * Factory hook. Subclasses can return their own reader subclass; returning null makes
     * loadReader skip all reader setup.
     */
    protected Fragment_Infinity_Reader getReaderFragment(){
        return new Fragment_Infinity_Reader();
    }

    /**
     * Empties the six static listener collections held by ClickListeners. Because they are static,
     * this clears them for every reader in the process, not just this container's.
     */
    public void cleanupPaperData(){
        try{
            if(ClickListeners.clickListeners != null){
                ClickListeners.clickListeners.clear();
            }

            if(ClickListeners.downClickListeners != null){
                ClickListeners.downClickListeners.clear();
            }
            if(ClickListeners.rightClickListeners != null){
                ClickListeners.rightClickListeners.clear();
            }
            if(ClickListeners.upClickListeners != null){
                ClickListeners.upClickListeners.clear();
            }
            if(ClickListeners.leftClickListeners != null){
                ClickListeners.leftClickListeners.clear();
            }
            if(ClickListeners.scaleChangeListeners != null){
                ClickListeners.scaleChangeListeners.clear();
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Posts to the root view and checks attachment and connectivity again when the post runs. When
     * offline, neither the overlay nor mOverlayListener is shown. The overlay fades from alpha 0
     * to 1 over 1000 ms.
     */
    protected void showLoadingSpinner() {
        try{
            if(isAdded() && getView() != null){
                View view = getView();
                if(view != null){
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                if(isAdded() && getView() != null && StaticUtils.isConnected(getActivity())){
                                    if(mFadeOverlay != null && useInternalProgressSpinners){
                                        mFadeOverlay.setVisibility(View.VISIBLE);
                                        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(mFadeOverlay, "Alpha", 0, 1);
                                        fadeIn.setDuration(1000);
                                        fadeIn.start();
                                    }
                                    if(mOverlayListener != null){
                                        mOverlayListener.showOverlay();
                                    }
                                }
                            }
                            catch(Exception ex){
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Must run on the UI thread; every caller in this class routes it there. The overlay changes
     * only if it is currently visible, but mOverlayListener.hideOverlay runs whenever the root
     * view exists.
     */
    protected void hideLoadingSpinner(boolean animate){
        try{
            if(isAdded() && getActivity() != null){
                View layout = getView();
                if(layout != null){
                    if(mFadeOverlay != null && mFadeOverlay.getVisibility() == View.VISIBLE){
                        if(animate){
                            ObjectAnimator fadeOut = ObjectAnimator.ofFloat(mFadeOverlay, "Alpha", mFadeOverlay.getAlpha(), 0);
                            // Because alpha is between 0 and 1, alpha*1000 is at most 1000, so the
                            // duration is 1000 ms. For example, alpha 0.4 gives max(1000, 400) =
                            // 1000.
                            fadeOut.setDuration((long)Math.max(1000,(mFadeOverlay.getAlpha()*1000)));
                            fadeOut.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {}

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    try{
                                        removeLoadingSpinner(mFadeOverlay);
                                    }
                                    catch(Exception ex){
                                        ex.printStackTrace();
                                    }
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {}

                                @Override
                                public void onAnimationRepeat(Animator animation) {}
                            });
                            fadeOut.start();
                        }
                        else{
                            removeLoadingSpinner(mFadeOverlay);
                        }
                    }
                    if(mOverlayListener != null){
                        mOverlayListener.hideOverlay();
                    }
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Setting the visibility to GONE takes the overlay out of layout; the call does nothing once
     * the fragment is detached or when no overlay was found.
     */
    protected void removeLoadingSpinner(ViewGroup fadeOverlay){
        try{
            if(isAdded() && fadeOverlay != null){
                fadeOverlay.setVisibility(View.GONE);
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
            if(isAdded() && fadeOverlay != null){
                fadeOverlay.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try{
            // The internal menu is built before super, so super's handling sees the reader menu
            // already inflated.
            if(useInternalMenu){
                CreateInternalOptionsMenu(menu,inflater);
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        super.onCreateOptionsMenu(menu,inflater);
    }

    /**
     * Clears the menu first, removing items added earlier in the chain, then inflates reader_main.
     * On tablets, the archive item's custom action view gets its text, icon and click handler.
     * Taps on that view are sent to processMenuClick wrapped in a FauxMenuItem.
     */
    protected void CreateInternalOptionsMenu(Menu menu, MenuInflater inflater){

        try{

            menu.clear();
            inflater.inflate(R.menu.reader_main,menu);

            // getResourceName throws when the id is not in the resources, which skips the archive
            // setup through the catch below.
            String readerArchiveExists = getResources().getResourceName(R.id.action_readerarchive); //throw exception if it doesn't exist
            if(readerArchiveExists != null){
                final MenuItem archiveItem = menu.findItem(R.id.action_readerarchive);
                if(archiveItem != null){
                    if(!ReaderManager.mIsPhone){
                        mReaderArchiveMI = (ReaderActionView) archiveItem.getActionView();
                        if(mReaderArchiveMI != null){
                            mReaderArchiveMI.mMenuItemText.setText(getTranslatedString(R.string.reader_archive));
                            mReaderArchiveMI.mMenuItemIcon.setImageResource(R.drawable.ic_reader_archive);
                            mReaderArchiveMI.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try{
                                        if(isAdded() && getActivity() != null){
                                            processMenuClick(new FauxMenuItem(archiveItem));
                                        }
                                    }
                                    catch(Exception ex){
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }
        catch(NoSuchFieldError nsfe){
            nsfe.printStackTrace();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Resolves the string through mApplication, which comes from Fragment_Basic, not through the
     * activity.
     */
    protected String getTranslatedString(int input){
        return mApplication.getString(input);
    }

    /**
     * Handles the reader's menu ids and returns true for each one it consumes. Home returns true
     * only when canGoBack is false; otherwise it falls through to super. Today's paper and unknown
     * ids also fall through to super, as does any exception.
     */
    @Override
    public boolean processMenuClick(FauxMenuItem item) {

        try{
            // Prefers the edition the reader is showing over mSelectedEdition, because the reader
            // can change editions on its own.
            EditionStub stubber = mSelectedEdition;
            if(readerFragment != null && readerFragment.mEdition != null){
                stubber = readerFragment.mEdition;
            }

            //Determine which menu action to perform
            int id = item.getItemId();
            if(id == android.R.id.home){
                if(!canGoBack()){
                    return true;
                }
            }
            else{
                // getIdentifier returns 0 when no id with that name exists in the app package; in
                // that case the branch is skipped and the R field is never compared.
                final int ARCHIVE = getResources().getIdentifier("action_readerarchive", "id", getActivity().getPackageName());
                if(ARCHIVE != 0){
                    if(id == R.id.action_readerarchive){
                        openEditionArchive();
                        return true;
                    }
                }

                final int DL_FULL_EDITION = getResources().getIdentifier("action_dledition", "id", getActivity().getPackageName());
                if(DL_FULL_EDITION != 0){
                    if(id == R.id.action_dledition){
                        downloadEdition();
                        return true;
                    }
                }

                final int DL_PAGE= getResources().getIdentifier("action_dlpage", "id", getActivity().getPackageName());
                if(DL_PAGE != 0){
                    if(id == R.id.action_dlpage){
                        if(StaticUtils.isConnected(getActivity())){
                            downloadPage();
                        }
                        else{
                            displayToast(getTranslatedString(R.string.No_Internet_Connection),false);
                        }
                        return true;
                    }
                }

                final int SEARCH_EDITION = getResources().getIdentifier("action_search", "id", getActivity().getPackageName());
                if(SEARCH_EDITION != 0){
                    if(id == R.id.action_search){
                        openEditionSearch();
                        return true;
                    }
                }

                final int VIEW_PAGES = getResources().getIdentifier("action_pages", "id", getActivity().getPackageName());
                if(VIEW_PAGES != 0){
                    if(id == R.id.action_pages){
                        openPagesBrowser();
                        return true;
                    }
                }

                final int SAVED_EDITIONS = getResources().getIdentifier("action_mySavedEditions", "id", getActivity().getPackageName());
                if(SAVED_EDITIONS != 0){
                    if(id == R.id.action_mySavedEditions){
                        openSavedContent();
                        return true;
                    }
                }

                final int SHARE_FULL_EDITION = getResources().getIdentifier("action_shareEdtion", "id", getActivity().getPackageName());
                if(SHARE_FULL_EDITION != 0){
                    if(id == R.id.action_shareEdtion){
                        if(readerFragment != null){
                            // Keeps only the first space-separated token of the page label. For
                            // example, a label "4 5" gives "4", and an empty label gives "".
                            String pageName = getPageNumber(readerFragment.mHorizontalPageNumber).split(" ")[0];
                            ReaderManager.doShare(getActivity(),stubber,pageName,true);
                        }
                        return true;
                    }
                }

                final int SHARE_PAGE= getResources().getIdentifier("action_sharePage", "id", getActivity().getPackageName());
                if(SHARE_PAGE != 0){
                    if(id == R.id.action_sharePage){
                        if(readerFragment != null){
                            String pageName = getPageNumber(readerFragment.mHorizontalPageNumber).split(" ")[0];
                            ReaderManager.doShare(getActivity(),stubber,pageName,false);
                        }
                        return true;
                    }
                }

                final int LOAD_TODAY= getResources().getIdentifier("action_todayspaper", "id", getActivity().getPackageName());
                if(LOAD_TODAY != 0){
                    // This branch does not return, so super.processMenuClick also runs after
                    // loading today's paper.
                    if(id == R.id.action_todayspaper){
                        loadTodaysPaper();
                    }
                }
            }
        }
        catch(NoSuchFieldError nsfe){
            nsfe.printStackTrace();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }

        return super.processMenuClick(item);
    }

    /**
     * Compares the GUID of the edition on screen (the reader's, if set) with the default edition's
     * GUID. It reloads in place through the existing reader only when they differ. It expects
     * readerFragment and both editions to be non-null; otherwise the exception is caught and
     * nothing reloads.
     */
    public void loadTodaysPaper(){
        try{
            EditionStub defEdition = ReaderManager.getDefaultEdition();
            EditionStub checker = mSelectedEdition;
            if(readerFragment != null){
                if(readerFragment.mEdition != null){
                    checker = readerFragment.mEdition;
                }
            }
            if(!checker.mEditionGuid.equals(defEdition.mEditionGuid)){
                readerFragment.mEdition = defEdition;
                mSelectedEdition = defEdition;
                loadExtraContent();
                // Called with false before loadContent so the reader reloads for the new edition.
                readerFragment.setHorizontalPage(false);
                readerFragment.loadContent();
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Always uses FragmentHolderActivity, not getFragmentHolderClass. It is started from the
     * activity, so the 1987 result reaches onActivityResult here only if the host activity
     * forwards it.
     */
    public void openEditionArchive() {
        try{
            Intent launcher = new Intent(getActivity(), FragmentHolderActivity.class);
            launcher.putExtra("loadThisFragment", Fragment_EditionArchive.class.getName());
            launcher.putExtra("fragmentTitle","Archive");
            getActivity().startActivityForResult(launcher, 1987);
            trackOpening(OPEN_ARCHIVE);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Delegates to the current reader; does nothing before the first load.
     */
    public void downloadPage() {
        try{
            if(readerFragment != null){
                readerFragment.downloadPage();
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Shows a toast when offline, and the same "already downloading" string when the edition is
     * already downloaded or a download is in progress. Otherwise it asks the reader to download
     * the whole edition.
     */
    public void downloadEdition() {
        try{
            if(StaticUtils.isConnected(getActivity())){
                EditionStub stubber = mSelectedEdition;
                if(readerFragment != null && readerFragment.mEdition != null){
                    stubber = readerFragment.mEdition;
                }

                if(!ReaderManager.isDownloadedEdition(stubber.mEditionGuid)){
                    if(!ReaderManager.isDownloadingEdition(stubber.mEditionGuid,stubber.mPubGuid)){
                        readerFragment.downloadEdition();
                    }
                    else{
                        displayToast(getTranslatedString(R.string.error_alreadyDownloadingEdition),false);
                    }
                }
                else{
                    displayToast(getTranslatedString(R.string.error_alreadyDownloadingEdition),false);
                }
            }
            else{
                displayToast(getTranslatedString(R.string.No_Internet_Connection),false);
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Unlike downloadEdition, this checks mSelectedEdition rather than the reader's edition and
     * does nothing silently when any check fails.
     */
    public void downloadEditionProgressively(){
        try{
            if(StaticUtils.isConnected(getActivity())){
                if(!ReaderManager.isDownloadedEdition(mSelectedEdition.mEditionGuid)){
                    if(!ReaderManager.isDownloadingEdition(mSelectedEdition.mEditionGuid, mSelectedEdition.mPubGuid)){
                        if(readerFragment != null){
                            readerFragment.downloadProgressively();
                        }
                    }
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Opens search with an empty query for the edition on screen, using request code 1988. It is
     * started from the fragment, so the result comes back to onActivityResult here and is handled
     * by loadNonStub.
     */
    public void openEditionSearch(){
        try{

            EditionStub stubber = mSelectedEdition;
            if(readerFragment != null && readerFragment.mEdition != null){
                stubber = readerFragment.mEdition;
            }

            Intent launcher = new Intent(getActivity(), getFragmentHolderClass());
            launcher.putExtra("loadThisFragment", Fragment_ReaderSearchContainer.class.getName());
            launcher.putExtra("fragmentTitle",getTranslatedString(R.string.str_search));
            // The cast selects the Serializable overload of putExtra for the stub.
            launcher.putExtra("edition", (Serializable)stubber);
            launcher.putExtra("eGuid", stubber.mEditionGuid);
            launcher.putExtra("query", "");
            startActivityForResult(launcher, 1988);
            trackOpening(OPEN_SEARCH);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Opens the page browser for the edition on screen with request code 1989; its result is
     * handled by loadNonStub.
     */
    public void openPagesBrowser(){
        try{
            EditionStub stubber = mSelectedEdition;
            if(readerFragment != null && readerFragment.mEdition != null){
                stubber = readerFragment.mEdition;
            }

            Intent launchPages = new Intent(getActivity(), getFragmentHolderClass());
            launchPages.putExtra("loadThisFragment", Fragment_EditionPages.class.getName());
            launchPages.putExtra("fragmentTitle", stubber.mName);
            launchPages.putExtra("eGuid", stubber.mEditionGuid);
            launchPages.putExtra("pubGuid", stubber.mPubGuid);
            launchPages.putExtra("pageCount", stubber.mPageCount);
            startActivityForResult(launchPages,1989);
            trackOpening(OPEN_PAGES);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Request code 1985 shares its result handling with the archive's 1987. Like the archive, it
     * is started from the activity.
     */
    public void openSavedContent(){
        try{
            Intent launcher = new Intent(getActivity(), getFragmentHolderClass());
            launcher.putExtra("loadThisFragment", Fragment_SavedEditions.class.getName());
            launcher.putExtra("fragmentTitle", getTranslatedString(R.string.reader_editions));
            getActivity().startActivityForResult(launcher, 1985);
            trackOpening(OPEN_SAVED);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Hook for subclasses that host the search, pages and saved screens in a different activity.
     */
    protected Class getFragmentHolderClass(){
        return FragmentHolderActivity.class;
    }

    /**
     * Ignores results without extras. For 1987 and 1985, a saved page takes priority over an
     * edition stub. Code 785 jumps to a parent page inside the current reader. For the other
     * codes, the saved page is cleared, and codes 1988, 1990, 1989 and 2000 go to loadNonStub.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try{

            Bundle args = null;
            if(data != null){
                args = data.getExtras();
            }

            if(args != null){
                if(requestCode == 1987 || requestCode == 1985){
                    EditionStub stub = (EditionStub)args.getParcelable("edition");
                    Serializable serial = args.getSerializable("editionPage");
                    if(serial instanceof SavedReaderPage){
                        // mSavedPage is kept even when the edition lookup below returns null; in
                        // that case nothing is reloaded.
                        mSavedPage = (SavedReaderPage)serial;

                        EditionStub spareStub = SavedReaderContentIO.loadEdition(getActivity(),mSavedPage.editionGuid);

                        if(spareStub != null){
                            mSelectedEdition = spareStub;
                            // Saved-page numbers are 1-based; a single-page layout shifts to a
                            // 0-based position, while a double-paged landscape reader keeps the
                            // number unshifted. Example: pageNumber 5 gives jump 4 in portrait and
                            // 5 in double-paged landscape. With no reader fragment yet, the
                            // single-page rule applies.
                            postLoadPageJump = ((SavedReaderPage) serial).pageNumber - ((readerFragment != null && readerFragment.isDoublePaged && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? 0 : 1);
                            loadExtraContent();
                            loadContent();
                        }
                    }
                    else if(stub != null){
                        // Reloads only when there is no current edition, or when the current GUID
                        // is non-empty and either the edition or publication GUID differs. For
                        // example, current "A" and chosen "A" with the same publication means no
                        // reload; an empty current GUID also means no reload.
                        if(mSelectedEdition == null || (mSelectedEdition != null && !TextUtils.isEmpty(mSelectedEdition.mEditionGuid) && (!mSelectedEdition.mEditionGuid.equals(stub.mEditionGuid) || !mSelectedEdition.mPubGuid.equals(stub.mPubGuid)))){
                            mSavedPage = null;
                            mSelectedEdition = stub;
                            loadExtraContent();
                            // An existing reader is reused and reloaded in place; only before the
                            // first load is a full loadContent needed.
                            if(readerFragment != null){
                                readerFragment.mEdition = mSelectedEdition;
                                readerFragment.setHorizontalPage(false);
                                readerFragment.loadContent();
                            }
                            else{
                                loadContent();
                            }
                        }
                    }
                    else{
                        mSavedPage = null;
                        loadNonStub(requestCode, resultCode, data);
                    }
                }
                else if(requestCode == 785){
                    String parentPage = data.getStringExtra("parentPage");
                    if(parentPage != null){
                        if(Consts.isDebug){
                            Log.w("Alex","Requested internal uri: " + parentPage);
                        }
                        int parentPosition = 0;
                        // parseInt throws for a non-numeric value; the outer catch then skips the
                        // jump.
                        if(readerFragment.mAdverts == null || readerFragment.mAdverts.length <= 0){
                            parentPosition = Integer.parseInt(parentPage.toString()) - 1;
                        }
                        else{
                            parentSearch:
                            for(ArrayList<ArrayList<ReaderPage>> pages : readerFragment.pageAdapter.pageGroups){
                                for(ArrayList<ReaderPage> pagePartset : pages){
                                    for(ReaderPage page : pagePartset){
                                        if(parentPage.equals(page.pageNum)){
                                            break parentSearch;
                                        }
                                    }
                                }
                                // This runs only for groups without a match. If no group matches,
                                // the position ends up equal to the number of groups.
                                parentPosition += 1;
                            }
                        }
                        readerFragment.jumpToPage(0,parentPosition);
                    }
                }
                else{
                    mSavedPage = null;
                    if(requestCode == 1988 || requestCode == 1990 || requestCode == 1989 || requestCode == 2000){
                        loadNonStub(requestCode, resultCode,data);
                    }
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Reads "eGuid" (default "") and "position" (default -1). For the edition already on screen,
     * it jumps to the matching page group. For any other edition, it looks the edition up and
     * reloads with a pending jump. An unknown edition leaves everything unchanged.
     */
    protected void loadNonStub(int requestCode, int resultCode, Intent data){
        try{
            String selectedEdition = data.getExtras().getString("eGuid", "");
            int selectedPageNum = data.getExtras().getInt("position", -1);

            EditionStub stubber = mSelectedEdition;
            if(readerFragment != null && readerFragment.mEdition != null){
                stubber = readerFragment.mEdition;
            }

            // Compares against the edition on screen, preferring the reader's own edition when
            // set.
            if(selectedEdition.equals(stubber.mEditionGuid)){

                int selected = 0;
                String target = Integer.toString(selectedPageNum);

                // Finds the first group holding a page whose pageNum equals the position text. For
                // example, position 5 with groups [["1"]], [["2"],["3"]], [["4"],["5"]] selects 2.
                // With no match, the result is the number of groups.
                parentSearch:
                for(ArrayList<ArrayList<ReaderPage>> pages : readerFragment.pageAdapter.pageGroups){
                    for(ArrayList<ReaderPage> pagePartset : pages){
                        for(ReaderPage page : pagePartset){
                            if(target.equals(page.pageNum)){
                                break parentSearch;
                            }
                        }
                    }
                    selected += 1;
                }

                readerFragment.jumpToPage(0,selected);
            }
            else{
                EditionStub ghostStub = ReaderManager.findEdition(selectedEdition);
                if(ghostStub != null){
                    mSelectedEdition = ghostStub;
                    readerFragment.mEdition = mSelectedEdition;
                    // The position is shifted to 0-based except for a double-paged reader in
                    // landscape. For example, 8 becomes 7 in portrait and stays 8 in double-paged
                    // landscape.
                    if(!readerFragment.isDoublePaged || getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE){
                        selectedPageNum -= 1;
                    }
                    postLoadPageJump = selectedPageNum;
                    publicPageNumber = selectedPageNum;
                    loadExtraContent();
                    loadContent();
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Reloads the current reader's content in place; nothing happens before the first load.
     */
    @Override
    public void onHalfHour() {
        try{
            if(isAdded() && readerFragment != null){
                readerFragment.loadContent();
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        try{
            // The static click listeners are cleared before super tears down the view, so
            // listeners tied to this view are not left in the shared collections.
            cleanupPaperData();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        super.onDestroyView();
    }

    /**
     * Does nothing when no tracking listener is registered; unknown keys fall to the empty
     * default.
     */
    protected void trackOpening(String whatIsOpening){
        try{
            if(ReaderManager.mTrackingListener != null){
                switch(whatIsOpening){
                    case OPEN_ARCHIVE:
                        ReaderManager.mTrackingListener.openArchive();
                        break;
                    case OPEN_SAVED:
                        ReaderManager.mTrackingListener.openSavedContent();
                        break;
                    case OPEN_SEARCH:
                        ReaderManager.mTrackingListener.openSearch();
                        break;
                    case OPEN_PAGES:
                        ReaderManager.mTrackingListener.openPagesBrowser();
                        break;
                    default:

                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * The stub is stored even when the fragment is not yet added. onActivityCreated then loads it,
     * unless its arguments name another edition or saved page.
     */
    public void loadEdition(EditionStub stub){
        try{
            mSelectedEdition = stub;
            if(isAdded()){
                loadExtraContent();
                loadContent();
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Returns "" when there is no reader yet or the reader throws.
     */
    public String getPageNumber(int pagePosition){
        try{
            if(readerFragment != null){
                return readerFragment.getPageNumber(pagePosition);
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * A null argument is ignored, so the previous interface stays in place. The value reaches the
     * reader only at the next loadReader.
     */
    public void setAdvertInterface(Listeners.ReaderAdvertInterface advertInterface){
        if(advertInterface != null){
            try{
                mAdvertInterface = advertInterface;
            }
            catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }
}
