/*
 * A reader fragment that extends the pro reader. It remembers the single or double page (dps)
 * choice per screen orientation in SharedPreferences and slides the thumbnail strip in and out,
 * using a view tag so the same slide is not restarted. Once zoom passes a threshold that depends
 * on orientation, it hides the thumbnails and stores the scale in ReaderManager.mEditionZooms. It
 * builds a mixed horizontal pager adapter whose listeners refresh thumbnails, drop stored zooms
 * and jump to pages, and it limits download prompts by a configured frequency. Almost every method
 * catches and prints its own exceptions instead of passing them on.
 */
package com.sollario.mustachetest.fragment.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.sollario.infinitypro.activity.Activity_Basic;
import com.sollario.infinitypro.fragment.reader.Fragment_Pro_Reader;
import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.R;
import com.sollario.mustachetest.adapter.reader.Adapter_Mixed_HorizontalPro;
import com.sollario.mustachetest.component.Listeners;
import com.sollario.mustachetest.object.config.AppConfig_Header;
import com.sollario.readersdk.adapters.InfinityHorizontalAdapter;
import com.sollario.readersdk.adapters.InfinityThumbnailGroupAdapter;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.objects.ReaderPage;
import com.sollario.readersdk.components.statics.ReaderManager;
import com.sollario.readersdkv3.activities.sections.reader.V3_PDFViewCtrl;

import java.util.ArrayList;

public class Fragment_Mixed_Reader extends Fragment_Pro_Reader {

    protected EditionStub mPreviousEdition;

    /**
     * Name of a separate preferences file whose keys are edition GUIDs, one per edition that has
     * already been shown the download prompt.
     */
    public static final String FILE_SETTINGS_READER_PROMPTS = "readerSettingsFile_Prompts";
    /**
     * Preference key for the orientation in effect when the dps choice was last saved; it reads as
     * -1 until something has been saved.
     */
    protected static final String FLAG_DPS_ORIENTATION = "dpsOrientation";
    /**
     * Preference key for the saved double-paged flag, read together with the saved orientation.
     */
    protected static final String FLAG_SET_DPS = "shouldSetDps";
    /**
     * Marker key, written once, after the default dps rule has been applied, so the default is
     * never applied again.
     */
    protected static final String FLAG_ALREADY_SET_FROM_DEFAULT = "alreadySetFromDefault";
    /**
     * Preferences file that holds the saved orientation, the dps flag and the default marker.
     */
    protected static final String FILE_SETTINGS_READER = "readerSettingsFile";

    /**
     * Read from a build flag in onActivityCreated; while true, toggleThumbnails acts only on calls
     * from the menu.
     */
    protected boolean mDisablePageClick;
    /**
     * Target double-page state worked out by loadDpsSetting; verifyIsDoublePaged runs the base
     * check only when it is true.
     */
    protected boolean shouldSetDps = false;

    /**
     * Found only when the blockPageForThumbnails flag is set, and null otherwise, so every use
     * checks for null first.
     */
    protected View mThumbnailShadow;

    /**
     * Given the header height on show (the action bar height) or on hide (0) by
     * showHideActionNaviBar; this class never assigns it.
     */
    protected Listeners.Listener_HeaderChanged mUpdateUiListener;
    /**
     * Created in getPagerAdapter and handed to the adapter; pageJump moves the pager to the
     * horizontal group that holds a given page label.
     */
    protected Listeners.Listener_ReaderTools mReaderToolsListener;

    protected MustacheApplication mApplication;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Assigned before super.onCreate, so any override reached from the base onCreate already
        // sees the application set.
        mApplication = MustacheApplication.getInstance();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setupViews(View view) {
        super.setupViews(view);
        try {
            // The shadow view is looked up under the same flag that makes getLayout return the
            // blocked layout.
            if (getResources().getBoolean(R.bool.buildFlag_reader_blockPageForThumbnails)) {
                mThumbnailShadow = view.findViewById(R.id.readerFragment_thumbnailsshadow);
            }
            // Sets isDoublePaged from the saved preferences once the base views exist.
            loadDpsSetting();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Restores the dps choice. If an orientation was saved, the saved flag is used as is when the
     * orientation matches and inverted when it differs. Otherwise, if the app defaults to dps, a
     * one-time default applies. The result is written back at once, so the next load compares
     * against the current orientation.
     */
    protected void loadDpsSetting() {
        try {
            SharedPreferences prefs = mApplication.getSharedPreferences(FILE_SETTINGS_READER, Context.MODE_PRIVATE);
            final int _CONFIG_ORIENTATION = prefs.getInt(FLAG_DPS_ORIENTATION, -1);
            final int _CURRENT_ORIENTATION = getResources().getConfiguration().orientation;
            if (_CONFIG_ORIENTATION != -1) {
                shouldSetDps = prefs.getBoolean(FLAG_SET_DPS, false);
                // Example: saved portrait with dps true, now landscape: shouldSetDps becomes
                // false, and false is saved with landscape, so rotating back restores true.
                if (_CONFIG_ORIENTATION != _CURRENT_ORIENTATION) {
                    shouldSetDps = !shouldSetDps;
                }
                isDoublePaged = shouldSetDps;
                saveDpsSetting();
            } else if (mApplication.mReaderDpsByDefault) {
                if (!prefs.contains(FLAG_ALREADY_SET_FROM_DEFAULT)) {
                    // First-run default: portrait gives double pages, landscape gives single
                    // pages.
                    shouldSetDps = (_CURRENT_ORIENTATION == Configuration.ORIENTATION_PORTRAIT);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(FLAG_ALREADY_SET_FROM_DEFAULT, true);
                    // commit writes synchronously, so the marker is stored before dps is saved.
                    editor.commit();
                    isDoublePaged = shouldSetDps;
                    saveDpsSetting();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores the current isDoublePaged together with the orientation at save time; loadDpsSetting
     * compares against this pair. commit writes synchronously.
     */
    protected void saveDpsSetting() {
        try {
            SharedPreferences prefs = mApplication.getSharedPreferences(FILE_SETTINGS_READER, Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(FLAG_SET_DPS, isDoublePaged);
            editor.putInt(FLAG_DPS_ORIENTATION, getResources().getConfiguration().orientation);
            editor.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void verifyIsDoublePaged() {
        try {
            if (shouldSetDps) {
                super.verifyIsDoublePaged();
            } else {
                updateAdapter();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void updateDps(int verifyCounter) {
        try {
            setDoublePaged(!isDoublePaged, verifyCounter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void setDoublePaged(boolean makeDoubled, int verifyCounter) {
        super.setDoublePaged(makeDoubled, verifyCounter);
        try {
            saveDpsSetting();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected String getTranslatedString(int stringID) {
        String translatedString;
        try {
            translatedString = mApplication.getTranslatedString(stringID);
        } catch (Exception ex) {
            ex.printStackTrace();
            translatedString = super.getTranslatedString(stringID);
        }
        return translatedString;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            mDisablePageClick = getResources().getBoolean(R.bool.buildFlag_disablePDFPageClick);
            // instanceof is also false for null, so a missing container gets no listener.
            if (mThumbnailContainer instanceof View) {
                // Tapping the strip always hides the action bar. If the strip is visible it slides
                // out; otherwise it and the shadow are forced to GONE. Both branches need the
                // adapter and the thumbnails to exist.
                mThumbnailContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            if (isAdded() && getActivity() != null) {
                                showHideActionNaviBar(false);
                                if (thumbnailGroupAdapter != null && mThumbnails != null) {
                                    if (mThumbnailContainer.getVisibility() == View.VISIBLE) {
                                        showHideThumnails(false);
                                    } else {
                                        mThumbnailContainer.setVisibility(View.GONE);
                                        if (getResources().getBoolean(R.bool.buildFlag_reader_blockPageForThumbnails)) {
                                            if (mThumbnailShadow != null) {
                                                mThumbnailShadow.setVisibility(View.GONE);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void setupReaderNavigation(View view) {
        try {
            if (mApplication.mAppConfigRoot != null && mApplication.mAppConfigRoot.mHeaders != null && mApplication.mAppConfigRoot.mHeaders.size() > 0) {
                AppConfig_Header mHeader = mApplication.mAppConfigRoot.mHeaders.get("reader");
                if (!(mHeader instanceof AppConfig_Header)) {
                    addLongPressEvents();
                    super.setupReaderNavigation(view);
                }
            } else {
                addLongPressEvents();
                super.setupReaderNavigation(view);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Phones only: a long press on the left button runs startClickListener and one on the right
     * runs endClickListener, each when set. Returning false leaves the long press unconsumed, so
     * the view can still deliver its normal click.
     */
    protected void addLongPressEvents() {
        try {
            if (mApplication.isPhone) {
                if (mPageNavigation != null) {
                    if (mPageNavigation.leftButton != null) {
                        mPageNavigation.leftButton.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                try {
                                    if (startClickListener != null) {
                                        startClickListener.onClick(view);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                return false;
                            }
                        });
                    }
                    if (mPageNavigation.rightButton != null) {
                        mPageNavigation.rightButton.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                try {
                                    if (endClickListener != null) {
                                        endClickListener.onClick(view);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                return false;
                            }
                        });
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void trackPageChange(int position) {
        super.trackPageChange(position);
        try {
            String page = getPageNumber(position);
            if (ReaderManager.mTrackingListener != null) {
                ReaderManager.mTrackingListener.trackPageChange(mEdition, page);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected InfinityThumbnailGroupAdapter getThumbnailGroupAdapter() {
        InfinityThumbnailGroupAdapter adapter = super.getThumbnailGroupAdapter();
        try {
            adapter.highlightColour = "#ffffff";
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return adapter;
    }

    @Override
    public void toggleThumbnails(boolean isFromMenu) {
        try {
            // With page clicks disabled, only calls from the menu toggle the strip.
            if (!mDisablePageClick || isFromMenu) {
                if (mThumbnailContainer.getVisibility() == View.VISIBLE) {
                    showHideThumnails(false);
                } else {
                    showHideThumnails(true);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected InfinityHorizontalAdapter getPagerAdapter() {
        Adapter_Mixed_HorizontalPro pro = null;
        try {
            pro = new Adapter_Mixed_HorizontalPro(getChildFragmentManager());

            pro.verticalPageChangeListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {

                }

                @Override
                public void onPageSelected(int i) {
                    try {
                        // Refreshes thumbnails for the current horizontal page number, not for the
                        // vertical index that was selected.
                        updateThumbnails(mHorizontalPageNumber);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            };
            pro.mFragmentDestroyedListener = new com.sollario.infinitypro.component.Listeners.Listener_FragmentDestroyed() {
                @Override
                public void fragmentDestroyed(int verticalPosition) {
                    try {
                        // Drops the stored zoom for the destroyed page, keyed by page label just
                        // as scaleUpdated stores it.
                        ReaderManager.mEditionZooms.remove(getPageNumber(verticalPosition));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };

            pro.pageClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (isAdded() && getActivity() != null) {
                            if (!(view instanceof V3_PDFViewCtrl)) {
                            } else {
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            pro.scaleChangeListener = scaleChangeListener;

            mReaderToolsListener = new Listeners.Listener_ReaderTools() {
                @Override
                public void pageJump(String page) {
                    try {
                        if (isAdded() && getActivity() != null) {
                            int horizontalCount = 0;
                            foundPage:
                            for (ArrayList<ArrayList<ReaderPage>> verticalGroups : pageAdapter.pageGroups) {
                                for (ArrayList<ReaderPage> horizontalGroup : verticalGroups) {
                                    for (ReaderPage horizontalPage : horizontalGroup) {
                                        if (page.equalsIgnoreCase(horizontalPage.pageNum)) {
                                            break foundPage;
                                        }
                                    }
                                }
                                horizontalCount++;
                            }
                            // Jumps, to vertical index 0, only when the target differs from the
                            // current horizontal page.
                            if (mHorizontalPageNumber != horizontalCount) {
                                jumpToPage(0, horizontalCount);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            pro.mReaderToolsListener = mReaderToolsListener;
        } catch (Exception ex) {
            ex.printStackTrace();
            pro = null;
        }
        return pro;
    }

    @Override
    protected void checkSelectedZoomState(int page) {
        // Intentionally empty: skips the base zoom state check
    }

    @Override
    public void loadContent() {
        try {
            // The remember-page build flag is applied before super loads content; if reading it
            // fails, content still loads.
            setHorizontalPage(getResources().getBoolean(R.bool.buildFlag_reader_enableRememberPage));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.loadContent();
    }

    @Override
    protected void promptUserToDownload() {
        try {
            if (isAdded() && getActivity() != null) {
                if (mApplication.isNetworkAvailable()) {
                    if (mApplication.mAppConfigRoot != null && mApplication.mAppConfigRoot.mReader != null && mApplication.mAppConfigRoot.mReader.mDownloadPromptFrequency != null) {
                        switch (mApplication.mAppConfigRoot.mReader.mDownloadPromptFrequency) {
                            case NEVER:
                                break;
                            case ALWAYS:
                                super.promptUserToDownload();
                                break;
                            default:
                                SharedPreferences prefs = mApplication.getSharedPreferences(FILE_SETTINGS_READER_PROMPTS, Context.MODE_PRIVATE);
                                if (!prefs.contains(mEdition.mEditionGuid)) {
                                    super.promptUserToDownload();
                                    // The GUID is recorded after the prompt call; apply writes in
                                    // the background.
                                    prefs.edit().putBoolean(mEdition.mEditionGuid, true).apply();
                                }
                                break;
                        }
                    } else if (mApplication.mAppConfigRoot != null && mApplication.mAppConfigRoot.mSettings.mShowEditionDownloadPrompt) {
                        super.promptUserToDownload();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected String getReaderCancelText() {
        try {
            // With custom cancel on, the text is the translated "Read" string; otherwise, or on an
            // error, the base text is used.
            if (mApplication.mReaderUsesCustomCancel) {
                return mProApplication.getTranslatedString(R.string.Read);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return super.getReaderCancelText();
    }

    @Override
    protected void scaleUpdated(double scaleValue, Boolean isZoomingIn, boolean isCustomZoomButton) {
        try {
            if (isAdded()) {
                double scaleCheck;
                switch (getResources().getConfiguration().orientation) {
                    case Configuration.ORIENTATION_PORTRAIT:
                        scaleCheck = 1.1;
                        break;
                    default:
                        scaleCheck = 0.75;
                        break;
                }

                // The zoom key is the label of the current horizontal page, the same key the
                // fragment-destroyed listener removes.
                String page = getPageNumber(mHorizontalPageNumber);
                if (scaleValue > scaleCheck) {
                    if (thumbnailGroupAdapter != null && mThumbnails != null && mThumbnailContainer != null) {
                        if (mThumbnailContainer.getVisibility() == View.VISIBLE) {
                            showHideThumnails(false);
                        } else {
                            mThumbnailContainer.setVisibility(View.GONE);
                            if (getResources().getBoolean(R.bool.buildFlag_reader_blockPageForThumbnails)) {
                                if (mThumbnailShadow != null) {
                                    mThumbnailShadow.setVisibility(View.GONE);
                                }
                            }
                        }
                    }

                    ReaderManager.mEditionZooms.put(page, scaleValue);
                } else {
                    if (isZoomingIn != null) {
                        if (isZoomingIn) {
                            if (thumbnailGroupAdapter != null && mThumbnails != null && mThumbnailContainer != null) {
                                if (mThumbnailContainer.getVisibility() == View.VISIBLE) {
                                    showHideThumnails(false);
                                } else {
                                    mThumbnailContainer.setVisibility(View.GONE);
                                    if (getResources().getBoolean(R.bool.buildFlag_reader_blockPageForThumbnails)) {
                                        if (mThumbnailShadow != null) {
                                            mThumbnailShadow.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            }
                            ReaderManager.mEditionZooms.put(page, scaleValue);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Showing makes the action bar and the toolbar container visible and reports the bar height.
     * Hiding hides only the action bar, leaves the container's visibility alone and reports 0. A
     * host that is not Activity_Basic makes the cast throw, which is caught.
     */
    protected void showHideActionNaviBar(boolean shouldShow) {
        try {
            if (isAdded() && getActivity() != null) {
                ActionBar bar = ((Activity_Basic) getActivity()).getSupportActionBar();
                View toolbarContainerView = ((Activity_Basic) getActivity()).mToolbarContainer;
                if (shouldShow) {
                    if (bar != null) {
                        bar.show();
                    }
                    if (toolbarContainerView != null) {
                        toolbarContainerView.setVisibility(View.VISIBLE);
                    }
                    if (((Activity_Basic) getActivity()).mToolbarContainer != null) {
                        ((Activity_Basic) getActivity()).mToolbarContainer.setVisibility(View.VISIBLE);
                    }
                    if (mUpdateUiListener != null) {
                        mUpdateUiListener.headerLoaded(getActionBarHeight());
                    }
                } else {
                    if (bar != null) {
                        bar.hide();
                    }
                    if (mUpdateUiListener != null) {
                        mUpdateUiListener.headerLoaded(0);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the larger of the action bar height and the container's measured height. Example:
     * bar 0, container 168 gives 168. Returns 0 when detached or on an error.
     */
    public int getActionBarHeight() {
        try {
            if (isAdded() && getActivity() != null) {
                ActionBar bar = ((Activity_Basic) getActivity()).getSupportActionBar();
                View toolbarContainerView = ((Activity_Basic) getActivity()).mToolbarContainer;
                return Math.max(bar != null ? bar.getHeight() : 0, toolbarContainerView != null ? toolbarContainerView.getMeasuredHeight() : 0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * Null and empty page groups both come back as null, so callers have only null to check.
     */
    public ArrayList<ArrayList<ArrayList<ReaderPage>>> getPageGroups() {
        try {
            if (mPageGroups != null && mPageGroups.size() > 0) {
                return mPageGroups;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    protected int getLayout() {
        try {
            if (getResources().getBoolean(R.bool.buildFlag_reader_blockPageForThumbnails)) {
                return R.layout.fragment_reader_internals_blocked;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return super.getLayout();
    }

    @Override
    protected boolean HasDoubleTapZooming() {
        return true;
    }

    /**
     * The view tag keyed by readeranimation holds the animation resource of the slide in progress.
     * A request in the same direction while that slide runs returns early instead of restarting
     * it. A request in the other direction clears the old slide and starts the new one.
     * onAnimationEnd clears the tag and sets the final visibility.
     */
    protected void showHideThumnails(boolean show) {
        try {
            if (isAdded() && getActivity() != null) {
                int animtaionRes = R.anim.out_to_bottom;
                if (show) {
                    animtaionRes = R.anim.in_from_bottom;
                }
                Animation slideup = AnimationUtils.loadAnimation(getActivity(), animtaionRes);
                slideup.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        try {
                            if (isAdded() && getActivity() != null && mThumbnailContainer != null) {
                                mThumbnailContainer.clearAnimation();
                                mThumbnailContainer.setTag(R.id.readeranimation, null);
                                if (show) {
                                    // Showing also happens before the slide starts; hiding
                                    // waits for the slide to end, so the container stays on
                                    // screen while it slides out.
                                    mThumbnailContainer.setVisibility(View.VISIBLE);
                                } else {
                                    mThumbnailContainer.setVisibility(View.GONE);
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                if (mThumbnailContainer.getTag(R.id.readeranimation) != null) {
                    int currentAnimtion = (int) mThumbnailContainer.getTag(R.id.readeranimation);
                    if (currentAnimtion == animtaionRes) {

                        return;
                    }
                }

                mThumbnailContainer.clearAnimation();
                if (show) {
                    // The container is made visible before a slide-in starts so that a GONE
                    // container can be seen sliding in.
                    mThumbnailContainer.setVisibility(View.VISIBLE);
                }
                mThumbnailContainer.startAnimation(slideup);
                // The tag is set after the slide starts and stays until onAnimationEnd clears it.
                mThumbnailContainer.setTag(R.id.readeranimation, animtaionRes);

                // The shadow switches at once, without waiting for the slide to finish.
                if (getResources().getBoolean(R.bool.buildFlag_reader_blockPageForThumbnails)) {
                    if (mThumbnailShadow != null) {
                        if (show) {
                            mThumbnailShadow.setVisibility(View.VISIBLE);
                        } else {
                            mThumbnailShadow.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void clickedThumbnail(int verticalPosition, int horizontalPosition) {
        super.clickedThumbnail(verticalPosition, horizontalPosition);

        try {
            if (mApplication.mUsesTracking) {
                // Normalises the label for tracking: spaces are removed and the text before the
                // first hyphen is kept. Example: "12 - 13" becomes "12-13", then "12". The label
                // is taken from horizontalPosition.
                String pageNumber = getPageNumber(horizontalPosition).replace(" ", "").split("-")[0];
                mApplication.mTrackingHelper.trackReaderThumbnailClicked(mEdition, pageNumber);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void downloadEdition() {
        try {
            // Request the first page thumbnail before the edition download starts
            ReaderManager.downloadPageThumbnail(1, mEdition.mPubGuid, mEdition.mEditionGuid);
            mProApplication.downloadEdition(getActivity(), mEdition, mEditionDownloadListener, true, false);
            // Checked after the request is made, to choose between the queued toast and the
            // downloading toast.
            if (ReaderManager.isDownloadingEdition()) {
                displayToast(mProApplication.getTranslatedString(R.string.reader_downloadingEditionQueued), false);
            } else {
                displayToast(mProApplication.getTranslatedString(R.string.reader_downloadingEdition), false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
