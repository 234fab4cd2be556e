/*
 * Shows the tablet edition screen with a grid of primary editions and a second grid of supplement
 * covers, coloured from the configured "App" colour scheme. loadSupplements works out which
 * supplement publications apply, from the selected zone or from every configured publication after
 * the first. It then fetches edition lists one publication at a time through a single listener
 * stored in ReaderManager; each callback starts the next fetch. When none are left,
 * createSupplementCovers builds the supplement grid or hides it. A header height reported through
 * headerLoaded is kept and reapplied as a top margin on the swipe-refresh view once the activity
 * is created.
 */
package com.sollario.mustachetest.fragment.content.editions;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.adapter.edition.Adapter_EditionContent_Basic;
import com.sollario.infinitypro.fragment.content.edition.tablet.multipublication.Fragment_Edition_MultiPublicationTablet;
import com.sollario.infinitypro.object.config.AppConfig_Advert;
import com.sollario.infinitypro.object.config.AppConfig_Publication;
import com.sollario.infinitypro.widget.HorizontalDivider;
import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.adapter.Adapter_Mixed_MultiPublication;
import com.sollario.mustachetest.component.Listeners;
import com.sollario.mustachetest.object.config.AppConfig_ColourScheme;
import com.sollario.mustachetest.object.config.AppConfig_Zone;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.statics.ReaderManager;
import com.sollario.readersdk.utils.StaticUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

public class Fragment_MixedEdition_MultiPublicationTablet extends Fragment_Edition_MultiPublicationTablet implements Listeners.Listener_HeaderChanged {

    /**
     * Taken from the application singleton when the fragment object is constructed, and used here
     * alongside the inherited application field.
     */
    protected MustacheApplication mMustacheApplication = MustacheApplication.getInstance();
    /**
     * Supplements that have no key in ReaderManager.mEditionStubs; downloadMissingSupplement pops
     * one per fetch until it is empty.
     */
    protected Stack<AppConfig_Publication> mMissingSupplements;
    /**
     * Supplement publications for this screen: the selected zone's list, or every reader
     * publication except index 0.
     */
    protected ArrayList<AppConfig_Publication> mPublicationSupplements;
    /**
     * Kept so onDestroy can tell whether the static ReaderManager listener is still this
     * fragment's own one.
     */
    private com.sollario.readersdk.components.Listeners.EditionsDownloadListener mSupplementsDownloadListener;
    /**
     * Last header height passed to headerLoaded; 0 means none has been reported yet.
     */
    protected int mHeaderHeight = 0;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            applyTheme();
            // Reapplies a height that arrived before this point, so the swipe-refresh margin is
            // still set after the base class finishes its setup.
            if(mHeaderHeight != 0){
                headerLoaded(mHeaderHeight);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
        try {
            // Each view below is checked with instanceof, which also works as a null check because
            // instanceof is false for null, so views missing from a layout are simply skipped.
            if(mMustacheApplication.mAppConfigRoot != null && mMustacheApplication.mAppConfigRoot.mColourScheme != null){
                AppConfig_ColourScheme appColourScheme = mMustacheApplication.mAppConfigRoot.mColourScheme.get("App");
                if(appColourScheme != null){
                    rootView.setBackgroundColor(appColourScheme.mBackgroundColour);

                    if(mSupplementKeylineTop instanceof View){
                        mSupplementKeylineTop.setBackgroundColor(appColourScheme.mForegroundColour);
                    }
                    if(mSupplementsDivider instanceof HorizontalDivider){
                        if(mSupplementsDivider.mTitle instanceof TextView){
                            mSupplementsDivider.mTitle.setTextColor(appColourScheme.mForegroundColour);
                        }
                    }
                    if(mPrimaryArchiveKeylineTop instanceof View){
                        mPrimaryArchiveKeylineTop.setBackgroundColor(appColourScheme.mForegroundColour);
                    }
                    if(mHorizontalDivider instanceof HorizontalDivider){
                        if(mHorizontalDivider.mTitle instanceof TextView){
                            mHorizontalDivider.mTitle.setTextColor(appColourScheme.mForegroundColour);
                        }
                    }
                    // The buttons get a text colour selector built from both the foreground and
                    // the background colour, not a single colour.
                    if(mSupplementArchiveButton instanceof TextView){
                        ((TextView)mSupplementArchiveButton).setTextColor(application.mStyleHandler.selectorText(appColourScheme.mForegroundColour, appColourScheme.mBackgroundColour));
                    }
                    if(mMoreButton instanceof TextView){
                        ((TextView)mMoreButton).setTextColor(application.mStyleHandler.selectorText(appColourScheme.mForegroundColour, appColourScheme.mBackgroundColour));
                    }
                    if(mPrimaryEditionTitle instanceof TextView){
                        mPrimaryEditionTitle.setTextColor(appColourScheme.mForegroundColour);
                    }
                    // Only adapters of the mixed type expose mTitleColour; notifyDataSetChanged
                    // makes rows that are already bound pick up the new colour.
                    if(mSupplementsAdapter instanceof Adapter_Mixed_MultiPublication){
                        Adapter_Mixed_MultiPublication supplementsAdapter = (Adapter_Mixed_MultiPublication) mSupplementsAdapter;
                        supplementsAdapter.mTitleColour = appColourScheme.mForegroundColour;
                        supplementsAdapter.notifyDataSetChanged();
                    }
                    if(mEditionsAdapter instanceof Adapter_Mixed_MultiPublication){
                        Adapter_Mixed_MultiPublication editionsAdapter = (Adapter_Mixed_MultiPublication) mEditionsAdapter;
                        editionsAdapter.mTitleColour = appColourScheme.mForegroundColour;
                        editionsAdapter.notifyDataSetChanged();
                    }
                }

                AppConfig_ColourScheme headerColourScheme = mMustacheApplication.mAppConfigRoot.mColourScheme.get("Header");
            }

            // Runs even when there is no colour scheme config, so the "Main" placeholder image is
            // applied in either case.
            mMustacheApplication.applyPlaceHolder(mBackgroundImage,"Main");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected Adapter_EditionContent_Basic getEditionAdapter(){
        // Both adapter factories here return the mixed adapter, which is what lets applyTheme's
        // instanceof checks match adapters created through them.
        return new Adapter_Mixed_MultiPublication(application);
    }

    @Override
    protected void loadSupplements() {
        try {
            // This local hides the inherited application field for the rest of this method.
            MustacheApplication application = MustacheApplication.getInstance();
            // Without a reader config there is no list of publications to choose from, so the
            // supplement section is hidden.
            if(application != null && application.mAppConfigRoot != null && application.mAppConfigRoot.mReader != null){
                // With zones configured but none selected, this empty list stays in place, so no
                // supplements are fetched and createSupplementCovers hides the section.
                mPublicationSupplements = new ArrayList<>();
                //Reader configured for zones
                if(application.mZoneHelper.hasZones()){
                    AppConfig_Zone configuredZone = application.mZoneHelper.getSelectedZone();
                    if(configuredZone != null){
                        // Uses the zone's own list object; the code below only reads it.
                        mPublicationSupplements = configuredZone.mSupplements;
                    }
                }
                else{
                    // A new list is filled so that removing the primary does not change the
                    // config's list; for example, publications [A, B, C] give supplements [B, C].
                    mPublicationSupplements = new ArrayList<>();
                    mPublicationSupplements.addAll(application.mAppConfigRoot.mReader.mPublications);
                    mPublicationSupplements.remove(0); //remove the primary
                }
                // Only publications with no cached edition stubs are queued; if B is cached and C
                // is not, the stack holds just [C].
                mMissingSupplements = new Stack<>();
                for(AppConfig_Publication publication : mPublicationSupplements){
                    if(!ReaderManager.mEditionStubs.containsKey(publication.mPublicationGuid)){
                        mMissingSupplements.add(publication);
                    }
                }

                if(!mMissingSupplements.empty()){
                    // Success and failure both move on to the next publication, so one failed
                    // fetch does not stop the chain; that publication just gets no cover later.
                    mSupplementsDownloadListener = new com.sollario.readersdk.components.Listeners.EditionsDownloadListener() {
                        @Override
                        public void editionsDownloaded(ArrayList<EditionStub> editionStubs) {
                            try {
                                downloadMissingSupplement();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void editionsFailed() {
                            try {
                                downloadMissingSupplement();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    };
                    // ReaderManager holds one listener in a static field, so this replaces any
                    // listener set before it until onDestroy clears it.
                    ReaderManager.mEditionsDownloadlistener = mSupplementsDownloadListener;
                    downloadMissingSupplement();
                }
                else{
                    // Every supplement already has stubs, so covers are built at once without
                    // fetching anything.
                    createSupplementCovers();
                }
            }
            else{
                setSupplementsGone();
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Each call starts at most one fetch, and the listener calls back into this method when that
     * fetch ends. With a stack of [B, C], C is popped and fetched first, then B, and the next
     * callback finds the stack empty and builds the covers.
     */
    protected void downloadMissingSupplement(){
        try {
            if (!mMissingSupplements.empty()) {
                //Download supplement
                AppConfig_Publication publication = mMissingSupplements.pop();
                ReaderManager.downloadEditions(publication.mPublicationGuid);
            } else {
                createSupplementCovers();
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected Adapter_EditionContent_Basic getSupplementsAdapter(){
        return new Adapter_Mixed_MultiPublication(application);
    }

    /**
     * Takes the first cached edition stub of each supplement publication as its cover, preloads
     * those cover images when on Wi-Fi, then shows the grid, or hides the section if no
     * publication has a stub.
     */
    protected void createSupplementCovers(){
        try {
            HashMap<String, ArrayList<EditionStub>> publications = ReaderManager.mEditionStubs;
            String mainPubGuid = application.getPublicationGuid();

            mSupplements = new ArrayList<>();
            for (AppConfig_Publication publication : mPublicationSupplements) {
                //If supplement, not main
                if (!publication.mPublicationGuid.equalsIgnoreCase(mainPubGuid)) {
                    ArrayList<EditionStub> pubEditions = publications.get(publication.mPublicationGuid);
                    // Publications whose fetch failed or returned nothing have no entry or an
                    // empty list here, so they add no cover.
                    if (pubEditions != null && pubEditions.size() > 0) {
                        mSupplements.add(pubEditions.get(0));
                    }
                }
            }

            mSupplements.trimToSize();
            int supplementCount = mSupplements.size();

            if (supplementCount > 0) {
                // Cover images are only preloaded over Wi-Fi; updateSupplements runs either way.
                if (StaticUtils.isConnectedWifi(getActivity())) {
                    for (EditionStub eddie : mSupplements) {
                        // The image request is built from ReaderManager.mEditionCoverSize, the
                        // edition guid, page 1 and the publication guid.
                        String imageserver = "http://edition.publisher.example/get_image.aspx?h=" + ReaderManager.mEditionCoverSize
                                + "&eid=" + eddie.mEditionGuid + "&pnum=" + Integer.toString(1) + "&pguid=" + eddie.mPubGuid;

                        // Called with no target view, once for each supplement edition.
                        InfinityProApplication.mImageHandler.loadImage(null, imageserver, false);
                    }
                }
                updateSupplements();
            } else {
                setSupplementsGone();
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @SuppressWarnings("ConstantConditions")
    protected void setSupplementsGone(){
        try {
            if(mSupplementArchive != null){
                mSupplementArchive.setVisibility(View.GONE);
            }
            // The layout params object is changed in place; no setLayoutParams call follows.
            ViewGroup.LayoutParams archivecontent = mArchiveContent.getLayoutParams();
            // In landscape the archive content height is left as it is.
            if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                archivecontent.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }
    @Override
    protected void onEditionClicked(EditionStub edition, int position) {
       try{
           MustacheApplication mustacheApplication = MustacheApplication.getInstance();
           // Opening an edition is handed to the application instead of the base class behaviour.
           mustacheApplication.loadEdition(getActivity(), edition);
       }
       catch(Exception ex){
           ex.printStackTrace();
       }
    }

    @Override
    protected void showSupplements() {
       try{
           MustacheApplication mustacheApplication = MustacheApplication.getInstance();
           // Supplements are opened through the application instead of the base class behaviour.
           mustacheApplication.showSupplementsVulcan(getActivity(), true);
       }
       catch(Exception ex){
           ex.printStackTrace();
       }
    }

    @Override
    public void setupLayoutManager(){
        try {
            if(mRecyclerView != null) {
                // Both grids get the same span count for the orientation at the time this runs,
                // and they scroll vertically.
                mLayoutManager = new GridLayoutManager(getActivity(), application.getMultiEditionSpanCount(getResources().getConfiguration().orientation));
                ((GridLayoutManager) mLayoutManager).setOrientation(GridLayoutManager.VERTICAL);
                mRecyclerView.setLayoutManager(mLayoutManager);
            }
            // Each recycler view is checked separately, so a layout that has only one of them
            // still gets its layout manager.
            if(mSupplementsRecyclerView != null) {
                mSupplementsLayoutManager = new GridLayoutManager(getActivity(), application.getMultiEditionSpanCount(getResources().getConfiguration().orientation));
                ((GridLayoutManager) mSupplementsLayoutManager).setOrientation(GridLayoutManager.VERTICAL);
                mSupplementsRecyclerView.setLayoutManager(mSupplementsLayoutManager);
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected void openArchive(String publicationGuid) {
        try{
            // The archive for the given publication guid is opened through the application.
            mMustacheApplication.showArchive(getActivity(), false, publicationGuid);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void headerLoaded(int height) {
        try{
            mHeaderHeight = height;
            if (mSwipeRefresh != null) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mSwipeRefresh.getLayoutParams();
                layoutParams.topMargin = height;
                mSwipeRefresh.setLayoutParams(layoutParams);
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected AppConfig_Advert getAdUnitId(){
        // Only delegates to the base class.
        return super.getAdUnitId();
    }

    @Override
    public void onDestroy() {
        // Clears the static listener only if it is still this fragment's own, so a listener that
        // another screen set later is left alone.
        if (mSupplementsDownloadListener != null && ReaderManager.mEditionsDownloadlistener == mSupplementsDownloadListener) {
            ReaderManager.mEditionsDownloadlistener = null;
        }
        mSupplementsDownloadListener = null;
        super.onDestroy();
    }
}
