/*
 * Adapts the reader SDK's Infinity reader fragment to this app. It restyles the inherited
 * page-navigation bar from the app's style config, supplies app-specific pager, thumbnail and
 * page-parser objects, and builds the edition pages URL. It asks the user about downloading the
 * edition and forwards page downloads, prints and page changes to the tracking handler when one
 * exists. Zoom state is shared through ReaderManager.mEditionZooms, keyed by formatted page
 * number. scaleUpdated adds and removes entries, checkSelectedZoomState reads them to show or hide
 * the action bar and navigation bar, and page-fragment destruction and updateAdapter remove or
 * clear them.
 */
package com.sollario.infinitypro.fragment.reader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.R;
import com.sollario.infinitypro.activity.Activity_Basic;
import com.sollario.infinitypro.adapter.reader.Adapter_HorizontalPro;
import com.sollario.infinitypro.adapter.reader.Adapter_ThumbnailGroup;
import com.sollario.infinitypro.adapter.reader.Adapter_VerticalPro;
import com.sollario.infinitypro.component.Listeners;
import com.sollario.infinitypro.component.feed.parser.Parser_EditionPageGroup;
import com.sollario.infinitypro.fragment.reader.infinity.Fragment_DPSPro;
import com.sollario.infinitypro.fragment.reader.infinity.Fragment_HorizontalPagePro;
import com.sollario.infinitypro.fragment.reader.infinity.Fragment_VerticalPagePro;
import com.sollario.infinitypro.object.config.AppConfig_Styles;
import com.sollario.readersdk.adapters.InfinityHorizontalAdapter;
import com.sollario.readersdk.adapters.InfinityThumbnailGroupAdapter;
import com.sollario.readersdk.components.downloads.parsers.EditionPageGroupParser;
import com.sollario.readersdk.components.objects.ZipDownloadStub;
import com.sollario.readersdk.components.statics.ReaderManager;
import com.sollario.readersdk.fragments.infinity.Fragment_Infinity_Reader;

import java.util.ArrayList;

public class Fragment_Pro_Reader extends Fragment_Infinity_Reader {

    // App settings
    protected InfinityProApplication mProApplication;
    /**
     * Set from outside this class; checkIsDownloading passes true while the edition zip is
     * downloading and false otherwise, so a progress view can follow it. When null, no
     * notification is sent.
     */
    public Listeners.Listener_DisplayProgress mDisplayProgressListener;

    /**
     * Called when the user confirms the download dialog; the dialog itself starts no download, so
     * with this null, confirming only dismisses the dialog.
     */
    public Listeners.Listener_EditionDownloadPrompt mEditionDownloadPromptListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigned before delegating to the superclass because every override below dereferences
        // mProApplication, and the base class may call those overrides while it builds the view.
        mProApplication = InfinityProApplication.getInstance();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /** Give the views app styles **/
    @Override
    protected void setupViews(View v){
        // The superclass runs first so the navigation and thumbnail views it prepares exist before
        // they are restyled here.
        super.setupViews(v);
        try{
            // Header styling needs both the navigation bar and a loaded app config; if either is
            // missing, or the styles object is null, that part is skipped but the thumbnail close
            // button font below is still applied.
            if(mPageNavigation != null && mProApplication.mAppConfig != null){
                AppConfig_Styles sd = mProApplication.mAppConfig.mStyles;
                if(sd != null){
                    //Header
                    View navigationContainer = mPageNavigation.findViewById(R.id.pageNavigation_container);
                    // Clearing the background resource first removes any drawable set by the
                    // layout, so the plain header colour set next is what shows.
                    navigationContainer.setBackgroundResource(0);
                    navigationContainer.setBackgroundColor(sd.mHeaderBg);
                    // One tint colour is shared by the four navigation icons and the page number
                    // text so the bar matches the app theme.
                    int mainTintColor = mProApplication.mStyleHandler.getTintColour();
                    Drawable startButtonIcon = mPageNavigation.startButton.getDrawable();
                    if(startButtonIcon != null){
                        // SRC_ATOP paints the tint only over the icon's existing pixels, keeping
                        // its transparent areas and shape.
                        startButtonIcon.setColorFilter(mainTintColor, PorterDuff.Mode.SRC_ATOP);
                    }
                    mProApplication.mStyleHandler.applyBackground(mPageNavigation.startButton, false, false);
                    Drawable leftButtonIcon = mPageNavigation.leftButton.getDrawable();
                    if(leftButtonIcon != null){
                        leftButtonIcon.setColorFilter(mainTintColor, PorterDuff.Mode.SRC_ATOP);
                    }
                    mProApplication.mStyleHandler.applyBackground(mPageNavigation.leftButton, false, false);
                    Drawable rightButtonIcon = mPageNavigation.rightButton.getDrawable();
                    if(rightButtonIcon != null){
                        rightButtonIcon.setColorFilter(mainTintColor, PorterDuff.Mode.SRC_ATOP);
                    }
                    mProApplication.mStyleHandler.applyBackground(mPageNavigation.rightButton, false, false);
                    Drawable endButtonIcon = mPageNavigation.endButton.getDrawable();
                    if(endButtonIcon != null){
                        endButtonIcon.setColorFilter(mainTintColor, PorterDuff.Mode.SRC_ATOP);
                    }
                    mProApplication.mStyleHandler.applyBackground(mPageNavigation.endButton, false, false);
                    mPageNavigation.pageNumber.setTextColor(mainTintColor);
                    mPageNavigation.pageNumber.setTypeface(mProApplication.mStyleHandler.mAppTypeface);
                    mProApplication.mStyleHandler.applyBackground(mPageNavigation.pageNumber, false, false);
                }
            }
            // This runs even when no style config is available; any exception in this method is
            // printed and leaves the views partly styled.
            if(mThumbnailCloseBtn != null){
                mThumbnailCloseBtn.setTypeface(mProApplication.mStyleHandler.mAppTypeface);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /** Setup the navigation bar **/
    @Override
    protected void setupReaderNavigation(View v){
        // The superclass lays out the navigation bar first; this override then only adjusts it for
        // archive editions.
        super.setupReaderNavigation(v);
        try{
            // For an archive edition on a non-phone device with a visible bar, all four paging
            // buttons are hidden and the page number's parent container is set to full width, so
            // the page number alone fills the bar.
            if(mProApplication.mIsArchiveEdition){
                if(mPageNavigation.getVisibility() == View.VISIBLE && (!mProApplication.isPhone)) {
                    if (mPageNavigation.startButton != null) {
                        mPageNavigation.startButton.setVisibility(View.GONE);
                    }

                    if(mPageNavigation.endButton != null){
                        mPageNavigation.endButton.setVisibility(View.GONE);
                    }

                    if(mPageNavigation.leftButton != null){
                        mPageNavigation.leftButton.setVisibility(View.GONE);
                    }

                    if(mPageNavigation.rightButton != null){
                        mPageNavigation.rightButton.setVisibility(View.GONE);
                    }

                    if(mPageNavigation.pageNumber != null){
                        RelativeLayout main = (RelativeLayout)mPageNavigation.pageNumber.getParent();
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)main.getLayoutParams();
                        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    }
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /** Make the thumbnail grid highlight selected page **/
    @Override
    protected InfinityThumbnailGroupAdapter getThumbnailGroupAdapter(){
        Adapter_ThumbnailGroup adapter = null;
        try{
            adapter = new Adapter_ThumbnailGroup();
            // Masking with 0xFFFFFF drops the alpha byte and %06X pads to six hex digits: a tint
            // of 0xFF3366CC gives "#3366CC", and 0xFF0000FF gives "#0000FF". If anything here
            // throws, null is returned.
            adapter.highlightColour = String.format("#%06X", (0xFFFFFF & mProApplication.mStyleHandler.getTintColour()));
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return adapter;
    }

    /** Retrieves the edition page HTML URL to parse **/
    @Override
    protected void getEditionPagesUrl(){
       try{
            // The URL is the dns_root string followed by the urls_editionPages template, with its
            // {EGUID} placeholder replaced by the edition GUID. With no edition or an empty GUID,
            // mEditionUrl keeps its previous value.
            if(mEdition != null && !TextUtils.isEmpty(mEdition.mEditionGuid)){
                mEditionUrl = getString(com.sollario.infinitypro.R.string.dns_root) + getString(com.sollario.infinitypro.R.string.urls_editionPages);;
                mEditionUrl = mEditionUrl.replace("{EGUID}", mEdition.mEditionGuid);
            }
       }catch(Exception ex){
           ex.printStackTrace();
       }
    }

    /** Gets parser which reads our edition pages **/
    @Override
    protected EditionPageGroupParser getPageParser(){
        // The parser gets the single-page URL template and the edition GUID. If reading the
        // edition throws, the parser is still returned with whatever fields were set before the
        // failure.
        Parser_EditionPageGroup parser = new Parser_EditionPageGroup();
        try{
            parser = new Parser_EditionPageGroup();
            parser.mBaseUrl = getString(com.sollario.infinitypro.R.string.urls_editionPage);
            parser.mEditionGuid = mEdition.mEditionGuid;
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return parser;
    }

    /** Override if you don't want user to be allowed to zoom within zoom container **/
    @Override
    protected boolean HasDoubleTapZooming(){
        // Double-tap zooming is turned off for archive editions and on for all others.
        return !mProApplication.mIsArchiveEdition;
    }

    /** Adapter for paging bettwen pages/dps stub **/
    @Override
    protected InfinityHorizontalAdapter getPagerAdapter(){
        // Returns null when any part of the setup throws, so callers receive either a fully wired
        // adapter or none.
        Adapter_HorizontalPro mAdapter = null;
        try{
            mAdapter = new Adapter_HorizontalPro(getChildFragmentManager());
            // On selection the thumbnails are refreshed for mHorizontalPageNumber rather than for
            // the position argument the callback receives.
            mAdapter.verticalPageChangeListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

                @Override
                public void onPageSelected(int position) {
                    try{
                        // Pager callbacks can arrive after the fragment has been detached, so work
                        // is done only while it is added and has an activity.
                        if(isAdded() && getActivity() != null) {
                            updateThumbnails(mHorizontalPageNumber);
                        }
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
                @Override
                public void onPageScrollStateChanged(int arg0) {}
            };
            // When the adapter destroys a page fragment, that page's saved zoom is dropped, so
            // returning to the page later counts as unzoomed and checkSelectedZoomState shows the
            // bars again.
            mAdapter.mFragmentDestroyedListener = new Listeners.Listener_FragmentDestroyed() {
                @Override
                public void fragmentDestroyed(int position) {
                    try{
                        if(isAdded() && getActivity() != null) {
                            ReaderManager.mEditionZooms.remove(getPageNumber(position));
                        }
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            };
            // A tap on any page calls toggleThumbnails with false, as long as the fragment is
            // still attached.
            mAdapter.pageClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        if(isAdded() && getActivity() != null) {
                            toggleThumbnails(false);
                        }
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            };
            // The adapter receives the inherited scale listener so zoom changes inside its pages
            // are reported through it.
            mAdapter.scaleChangeListener = scaleChangeListener;
        }catch(Exception ex){
            ex.printStackTrace();
            mAdapter = null;
        }
        return mAdapter;
    }

    /** Handle zoom levels and hide nav bars **/
    @Override
    protected void checkSelectedZoomState(int selectedPage){
        // After the superclass handles the selection, the bars follow the saved zoom. If page "5"
        // was left zoomed at 1.4, its key is in mEditionZooms, so on returning to it the action
        // bar and navigation bar are hidden. A page without an entry shows both. A host activity
        // that is not an Activity_Basic makes the cast throw, and the exception is printed.
        super.checkSelectedZoomState(selectedPage);
        try{
            Activity_Basic activity = (Activity_Basic)getActivity();
            ActionBar mActionBar = activity.getSupportActionBar();
            if(mActionBar != null){
                String pageNumber = getPageNumber(selectedPage);
                if(!ReaderManager.mEditionZooms.containsKey(pageNumber)){
                    mActionBar.show();
                    if(mPageNavigation != null){
                        mPageNavigation.setVisibility(View.VISIBLE);
                    }
                }else{
                    //Hide
                    mActionBar.hide();
                    if(mPageNavigation != null){
                        mPageNavigation.setVisibility(View.GONE);
                    }
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /** Is the current edition being downloaded **/
    @Override
    protected void checkIsDownloading(boolean promptDLEdition){
        try{
            // The zip URL built from the edition and publication GUIDs is the key the download
            // manager uses to find a running download.
            String zipUrl = ReaderManager.getEditionZipUrl(mEdition.mEditionGuid, mEdition.mPubGuid);
            if(ReaderManager.mDownloadManager.isDownloading(zipUrl)) {
                // While that zip is already downloading, a ZipDownloadStub for this edition is
                // registered on it and downloadEdition is called again with this fragment's
                // listener, so progress reaches this screen, and the progress view is told to
                // show.
                ZipDownloadStub downloadContainer = new ZipDownloadStub();
                downloadContainer.mEditionStub = mEdition;
                ReaderManager.mDownloadManager.addDownloadListener(zipUrl, downloadContainer);
                ReaderManager.downloadEdition(mEdition, mEditionDownloadListener);;
                if(mDisplayProgressListener != null){
                    mDisplayProgressListener.onVisiblityChanged(true);
                }
            }else{
                // When no download is running, the progress view is hidden; only when
                // promptDLEdition is true does the method go on to download progressively or offer
                // a full download.
                if(mDisplayProgressListener != null){
                    mDisplayProgressListener.onVisiblityChanged(false);
                }
                if(promptDLEdition){
                    if (useProgressiveDownload) {
                        downloadProgressively();
                    }else{
                        //Offer the download if the edition is not stored yet
                        if(!ReaderManager.isDownloadedEdition(mEdition.mEditionGuid)){
                            promptUserToDownload();
                        }
                    }
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /** Asks user if they would like to download the edition now **/
    protected void promptUserToDownload() {
        try {
            // The dialog is built in a runnable posted to the fragment's view, so it runs later on
            // the UI thread; a null view makes this throw, and the exception is printed. The
            // attachment check inside is repeated because the fragment may have been detached by
            // the time the runnable runs.
            getView().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (isAdded() && getActivity() != null) {
                            String downloadEditionTitle = mProApplication.getTranslatedString(R.string.reader_downloadedition);
                            String downloadEditionDescription = mProApplication.getTranslatedString(R.string.reader_downloadedition_text);
                            String negativeButtonText = getReaderCancelText();
                            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                            alert.setTitle(downloadEditionTitle);
                            // The description passes through Html.fromHtml so the translated text
                            // can carry simple markup.
                            alert.setMessage(Html.fromHtml(downloadEditionDescription));
                            alert.setPositiveButton(mProApplication.getTranslatedString(R.string.Download), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        if (isAdded() && getActivity() != null) {
                                            if(mEditionDownloadPromptListener != null){
                                                // Confirming only notifies the prompt listener,
                                                // which is expected to start the download; the
                                                // dialog is dismissed only while the fragment is
                                                // attached.
                                                mEditionDownloadPromptListener.downloadEditionPrompt();
                                            }
                                            dialog.dismiss();
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                            alert.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        if (isAdded() && getActivity() != null) {
                                            dialog.dismiss();
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                            alert.show();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** Dialog cancel button text **/
    protected String getReaderCancelText() {
        // Protected so a subclass can supply a different cancel label for the download dialog.
        return mProApplication.getTranslatedString(R.string.Cancel);
    }

    /** Download this edition (not Page) **/
    @Override
    public void downloadEdition(){
        try{
            // Only one edition download is started at a time: if any is in progress, a warning
            // toast is shown and nothing else happens.
            if(ReaderManager.isDownloadingEdition()){
                displayToast(mProApplication.getTranslatedString(com.sollario.infinitypro.R.string.reader_downloadingwarning), false);
            }else {
                //Download the first page thumbnail
                ReaderManager.downloadPageThumbnail(1, mEdition.mPubGuid, mEdition.mEditionGuid);

                // Otherwise the first page's thumbnail is requested first, then the application
                // starts the full edition download with this fragment's listener, and a toast
                // confirms it.
                mProApplication.downloadEdition(getActivity(), mEdition, mEditionDownloadListener, true, false);
                displayToast(mProApplication.getTranslatedString(R.string.reader_downloadingEdition), false);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /** Download the page currently being viewed **/
    @Override
    public void downloadPage(){
        // The superclass performs the page download; the tracking handler then records it with
        // both the formatted page label and the raw pager index.
        super.downloadPage();
        try{
            if(mProApplication.mTrackingHandler != null){
                mProApplication.mTrackingHandler.trackEditionDownloadPage(getPageNumber(mHorizontalPageNumber), mHorizontalPageNumber, mEdition, mPageSections);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /** Tracks horizontal page changed "virtually" **/
    @Override
    protected void trackPageChange(int pageNumber){
        // After the superclass tracking, the tracking handler, when present, gets the raw index,
        // the formatted page label, titles built from the edition and publication names, and the
        // page sections.
        super.trackPageChange(pageNumber);
        try{
            if(mProApplication.mTrackingHandler != null){
                String formattedPageNumber = getPageNumber(pageNumber);
                String pageTitle = mEdition.mName + " - page - " + formattedPageNumber + " - " + mEdition.mName;
                String publicationTitle = mEdition.mPubName + " " + mEdition.mName;
                mProApplication.mTrackingHandler.trackEditionPageChange(mEdition, pageNumber, pageTitle, formattedPageNumber, publicationTitle, mPageSections);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected void openPageNumberSpinner(){
        try{
            // The dialog is shown immediately, and its spinner and button are wired afterwards on
            // the inflated layout.
            LayoutInflater li = LayoutInflater.from(getActivity());
            View promptsView = li.inflate(com.sollario.infinitypro.R.layout.view_reader_pagenumber, null);
            final AlertDialog alertDialogBuilder = new AlertDialog.Builder(getActivity()).setView(promptsView).show();
            final Spinner mSpinner = (Spinner)promptsView.findViewById(com.sollario.infinitypro.R.id.spinnerView);
            final Button mButton = (Button)promptsView.findViewById(com.sollario.infinitypro.R.id.spinnerButton);
            // Pager position of each entry; advert groups get no entry.
            final ArrayList<Integer> positions = new ArrayList<Integer>();
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        if(isAdded() && getActivity() != null) {
                            // Each entry maps to the pager position of its page group.
                            jumpToPage(0, positions.get(mSpinner.getSelectedItemPosition()));
                            alertDialogBuilder.dismiss();
                        }
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            });
            mProApplication.mStyleHandler.applyBackground(mButton, true, false);
            mProApplication.mStyleHandler.applyAppFont(mButton);
            // The button text uses a colour selector built from the inverted tint and the tint, so
            // its colour changes with the button state.
            mButton.setTextColor(mProApplication.mStyleHandler.selectorText(mProApplication.mStyleHandler.getInvertedTintColour(), mProApplication.mStyleHandler.getTintColour()));
            final ArrayList<String> pages = new ArrayList<String>();
            int selection = 0;
            // The group count comes from the live pager adapter when it has page groups, and
            // otherwise from mPageGroups.
            int totalPages = pageAdapter != null && pageAdapter.pageGroups != null ? pageAdapter.pageGroups.size() : mPageGroups.size();
            // With groups 0 to 4, group 2 an advert and the current page 3, positions becomes [0,
            // 1, 3, 4] and selection becomes 2, the entry for group 3. If the current group is an
            // advert, the selection lands on the nearest earlier non-advert group, and it stays 0
            // when none comes before it.
            for(int i = 0; i < totalPages; i++){
                if(getAdvert(i) == null){
                    if(i <= mHorizontalPageNumber){
                        selection = positions.size();
                    }
                    positions.add(i);
                    pages.add(getPageNumber(i));
                }
            }
            pages.trimToSize();

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_item, pages){
                // Both getView and getDropDownView inflate a fresh row on every call, ignoring
                // convertView, and apply the app typeface; if inflation fails, null is returned
                // for that row.
                @Override
                public View getView(int position, View convertView, ViewGroup parent){
                    View row = null;
                    try{
                        row = getActivity().getLayoutInflater().inflate(android.R.layout.simple_spinner_item, parent, false);
                        TextView tv = (TextView) row.findViewById(android.R.id.text1);
                        tv.setTypeface(mProApplication.mStyleHandler.mAppTypeface);
                        tv.setText(pages.get(position));
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                    return row;
                }
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent){
                    View row = null;
                    try{
                        row = getActivity().getLayoutInflater().inflate(android.R.layout.simple_spinner_item, parent, false);
                        TextView tv = (TextView) row.findViewById(android.R.id.text1);
                        tv.setTypeface(mProApplication.mStyleHandler.mAppTypeface);
                        tv.setText(pages.get(position));
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                    return row;
                }
            };

            mSpinner.setAdapter(adapter);
            mSpinner.setSelection(selection);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /** Clear the saved page zooms when the adapter is recreated **/
    @Override
    protected void updateAdapter(){
        // Once the rebuilt adapter is in place, no page has a saved zoom, so
        // checkSelectedZoomState will show the bars on every page until the user zooms again.
        super.updateAdapter();
        try{
            ReaderManager.mEditionZooms.clear();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /** Edition/page has been scaled **/
    @Override
    protected void scaleUpdated(double currentScale, Boolean direction, boolean isDoubleTap){
        super.scaleUpdated(currentScale, direction, isDoubleTap);
        try{
            if(isAdded()) {
                Activity_Basic activity = (Activity_Basic) getActivity();
                ActionBar mActionBar = activity.getSupportActionBar();
                // The threshold depends on orientation: 1.1 in portrait, and 0.75 for any other
                // orientation value. A scale of 0.9 hides the bars and saves 0.9 for the page in
                // landscape, while in portrait it shows the bars and removes the entry.
                double triggerZoomLevel = 0;
                if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                    triggerZoomLevel = 1.1;
                }else{
                    triggerZoomLevel = 0.75;
                }
                // The key is the formatted label of the current horizontal page, the same key that
                // checkSelectedZoomState and the fragment-destroyed listener use.
                String pageNumber = getPageNumber(mHorizontalPageNumber);
                if(currentScale > triggerZoomLevel){
                    if(mActionBar != null) {
                        mActionBar.hide();
                    }
                    if(mPageNavigation != null){
                        mPageNavigation.setVisibility(View.GONE);
                    }
                    ReaderManager.mEditionZooms.put(pageNumber, currentScale);
                }else{
                    if(mActionBar != null) {
                        mActionBar.show();
                    }
                    // The navigation bar comes back only when useInternalNavigationBar is set,
                    // while the zoomed-in branch hides it regardless of that flag.
                    if(useInternalNavigationBar){
                        if(mPageNavigation != null){
                            mPageNavigation.setVisibility(View.VISIBLE);
                        }
                    }
                    ReaderManager.mEditionZooms.remove(pageNumber);
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /** Prints the current page **/
    protected void printPage(){
        try{
            // Printing walks from the current pager fragment to its vertical adapter, then to the
            // vertical page at mVerticalPageNumber. Only the two listed pager fragment types and
            // Fragment_VerticalPagePro are handled; any other type is skipped without printing. A
            // pageAdapter of another class makes the cast throw, and the exception is printed.
            Adapter_HorizontalPro pagerAdapter = (Adapter_HorizontalPro)pageAdapter;
            Fragment pagerFragment = (Fragment) pagerAdapter.mFragments.get(mHorizontalPageNumber);
            Adapter_VerticalPro zoomAdapter = null;
            if(pagerFragment instanceof Fragment_HorizontalPagePro){
                Fragment_HorizontalPagePro page = (Fragment_HorizontalPagePro)pagerFragment;
                zoomAdapter = (Adapter_VerticalPro)page.verticalAdapter;
            }else if(pagerFragment instanceof Fragment_DPSPro){
                Fragment_DPSPro page = (Fragment_DPSPro)pagerFragment;
                zoomAdapter = (Adapter_VerticalPro)page.verticalAdapter;
            }
            if(zoomAdapter != null){
                Fragment pageFragment = (Fragment) zoomAdapter.mFragments.get(mVerticalPageNumber);
                if(pageFragment instanceof Fragment_VerticalPagePro){
                    Fragment_VerticalPagePro page = (Fragment_VerticalPagePro)pageFragment;
                    page.printPage();
                }
            }
            // Tracking runs whenever the lookups above complete without throwing, whether or not a
            // printable page was found.
            if(mProApplication.mTrackingHandler != null){
                mProApplication.mTrackingHandler.trackEditionPrintPage(getPageNumber(mHorizontalPageNumber), mHorizontalPageNumber, mEdition, mPageSections);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /** Device orientation has changed **/
    @Override
    protected void toggleUi(int orientation){
        try{
            if(isAdded()) {
                // Only phones change their bars on rotation. In landscape, or whenever
                // mHideToolbars is false, the action bar is shown, and the navigation bar too if
                // useInternalNavigationBar is set. In portrait with mHideToolbars true, both are
                // hidden.
                if (ReaderManager.mIsPhone) {
                    Activity_Basic activity = (Activity_Basic) getActivity();
                    ActionBar mActionBar = activity.getSupportActionBar();
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE || !mHideToolbars) {
                        if (mActionBar != null) {
                            mActionBar.show();
                        }
                        if (useInternalNavigationBar) {
                            if (mPageNavigation != null) {
                                mPageNavigation.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        if (mActionBar != null) {
                            mActionBar.hide();
                        }
                        if (mPageNavigation != null) {
                            mPageNavigation.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
}
