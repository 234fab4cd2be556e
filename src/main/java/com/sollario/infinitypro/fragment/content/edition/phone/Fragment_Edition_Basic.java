/*
 * Reads and writes shared static state in ReaderManager. mEditionStubs maps a publication GUID to
 * its editions, and mEditionsDownloadlisteners holds one download listener per GUID. This fragment
 * puts its listener there only while its own download runs and removes it when the download
 * finishes or the fragment is destroyed. mIsRefreshing links refreshList, loadEditions and
 * refreshFinished, so an absent list starts at most one download at a time. Subclasses change the
 * screen by overriding getLayout, setGridViewSpacing, getEditionAdapter, onEditionClicked,
 * headerLoaded and trackPage.
 */
package com.sollario.infinitypro.fragment.content.edition.phone;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.R;
import com.sollario.infinitypro.activity.Activity_Reader;
import com.sollario.infinitypro.adapter.edition.Adapter_EditionContent_Basic;
import com.sollario.infinitypro.object.config.AppConfig_Publication;
import com.sollario.readersdk.components.Listeners;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.statics.ReaderManager;

import java.util.ArrayList;

/**
 * Base of the edition list screens: the editions of one publication (publicationGuid) from the
 * reader's edition lists, in a recycler with pull-to-refresh. Set-up runs in this order once the
 * activity exists: initializeFragment, checkPublication, setupLayoutManager, setGridViewSpacing,
 * setupAdapter, applyTheme, loadContent, trackPage. Tapping an edition opens it in the reader
 * after the payment check; its download button downloads it, or cancels a running download.
 */
public class Fragment_Edition_Basic extends Fragment implements View.OnClickListener {

    /**
     * Set in onCreateView, because this class does not extend Fragment_Basic.
     */
    public InfinityProApplication application;
    protected View rootView;

    protected RecyclerView mRecyclerView;
    protected RecyclerView.LayoutManager mLayoutManager;
    protected SwipeRefreshLayout mSwipeRefresh;
    protected ImageView mBackgroundImage;
    protected Adapter_EditionContent_Basic mEditionsAdapter;
    protected Typeface mTypeface;

    /**
     * Public, so a holder can set it before set-up. checkPublication overwrites it only when an
     * argument or an app selection exists. It is the key for both ReaderManager maps.
     */
    public String publicationGuid;
    protected String mPublicationName;
    /**
     * A copy of the reader's list for this publication, or null when the reader has none. Null
     * makes loadEditions start a download.
     */
    protected ArrayList<EditionStub> mEditionList;

    /**
     * Set by the holder when the whole content is being refreshed, so the screen is not tracked
     * again.
     */
    public boolean mIsCoreRefresh = false;
    /**
     * Set by screens refreshing several lists at once: their own list refresh then does not show
     * the pull-to-refresh spinner.
     */
    protected boolean mIsMultiRefreshOption = false;
    /**
     * True from the start of refreshList until refreshFinished clears it.
     */
    public boolean mIsRefreshing = false;

    /**
     * Created once in initializeFragment. Compared by identity before removal, so the same
     * instance must be reused for every download.
     */
    protected Listeners.EditionsDownloadListener mEditionsDownloadListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            application = InfinityProApplication.getInstance();
            rootView = inflater.inflate(getLayout(), container, false);
            // If inflation throws, assignViews is skipped, rootView stays null, and every later
            // step fails inside its own try.
            assignViews();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // The order matters. The download listener must exist before loadContent can start a
            // download, publicationGuid must be known before editions are read, and the adapter
            // must exist before loadContent hands it the list. All steps share one try, so an
            // exception skips every step after it.
            initializeFragment();
            checkPublication();
            setupLayoutManager();
            setGridViewSpacing();
            setupAdapter();
            applyTheme();
            loadContent();
            trackPage();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected int getLayout() {
        return R.layout.fragment_edition_archive;
    }

    protected void assignViews() {
        try {
            mRecyclerView = (RecyclerView) rootView.findViewById(R.id.editionContent_recyclerView);
            mSwipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.editionContent_swipeRefresh);
            mBackgroundImage = (ImageView) rootView.findViewById(R.id.editionContent_backgroundImage);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void initializeFragment() {
        try {
            if (application.mStyleHandler != null) {
                mTypeface = application.mStyleHandler.mAppTypeface;
            }

            if (mSwipeRefresh != null) {
                mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        try {
                            refreshList();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }

            mEditionsDownloadListener = new Listeners.EditionsDownloadListener() {
                @Override
                public void editionsDownloaded(ArrayList<EditionStub> editionStubs) {
                    // The edition list passed in is not used, because loadContent rereads
                    // ReaderManager.mEditionStubs.
                    refreshFinished(true);
                }

                @Override
                public void editionsFailed() {
                    refreshFinished(false);
                }
            };
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Works out which publication to list: the "PUBLICATIONGUID" argument, else the app's
     * selected publication, else the one already set. Its name comes from the config.
     */
    public void checkPublication() {
        try {
            Bundle arguments = getArguments();
            // An empty argument counts as absent and falls through to the app's selection.
            if (arguments != null && !TextUtils.isEmpty(arguments.getString("PUBLICATIONGUID"))) {
                publicationGuid = arguments.getString("PUBLICATIONGUID");
            } else if (!TextUtils.isEmpty(application.getPublicationGuid())) {
                publicationGuid = application.getPublicationGuid();
            }

            // Reset first, so a GUID missing from the config leaves the name null instead of a
            // previous one. GUIDs are compared ignoring case, and when several match, the last one
            // wins.
            mPublicationName = null;
            if (application.mAppConfig != null && application.mAppConfig.mContent != null && application.mAppConfig.mContent.mPublications != null) {
                for (AppConfig_Publication publication : application.mAppConfig.mContent.mPublications) {
                    if (publication.mPublicationGuid != null && publication.mPublicationGuid.equalsIgnoreCase(publicationGuid)) {
                        mPublicationName = publication.mPublicationName;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setupLayoutManager() {
        try {
            mLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLayoutManager);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Spacing between the editions; none here.
     */
    protected void setGridViewSpacing() {
    }

    protected Adapter_EditionContent_Basic getEditionAdapter() {
        return new Adapter_EditionContent_Basic(application);
    }

    protected void setupAdapter() {
        try {
            // The adapter is created only if none exists, so a subclass that assigns
            // mEditionsAdapter earlier keeps its own. Likewise, the typeface is set only when the
            // adapter has none.
            if (mEditionsAdapter == null) {
                mEditionsAdapter = getEditionAdapter();
            }
            if (mEditionsAdapter.mTypeface == null) {
                mEditionsAdapter.mTypeface = mTypeface;
            }
            // Card taps come back to this fragment's onClick. Download buttons go to
            // onSavedClicked with this recycler.
            mEditionsAdapter.mButtonClickListener = this;
            mEditionsAdapter.mSavedClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        onSavedClicked(v, mRecyclerView);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            if (mRecyclerView != null) {
                mRecyclerView.setAdapter(mEditionsAdapter);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void applyTheme() {
        try {
            // A background colour of 0 counts as unset and keeps the layout's own background.
            if (rootView != null && application.mStyleHandler != null && application.mStyleHandler.mStyles != null && application.mStyleHandler.mStyles.mAppBgColor != 0) {
                rootView.setBackgroundColor(application.mStyleHandler.mStyles.mAppBgColor);
            }
            if (mSwipeRefresh != null && application.mStyleHandler != null) {
                mSwipeRefresh.setColorSchemeColors(application.mStyleHandler.getTintColour());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the publication's editions, newest first, from the reader's lists; the download is
     * started when there are none yet.
     */
    protected void loadEditions() {
        try {
            ArrayList<EditionStub> editions = null;
            // This map lookup matches the GUID exactly, unlike the case-insensitive config match
            // in checkPublication.
            if (!TextUtils.isEmpty(publicationGuid) && ReaderManager.mEditionStubs != null) {
                editions = ReaderManager.mEditionStubs.get(publicationGuid);
            }
            // Copying means later changes to the reader's list do not reach the adapter until the
            // next loadContent. An empty list from the reader is kept as empty and does not start
            // a download.
            mEditionList = editions != null ? new ArrayList<EditionStub>(editions) : null;

            // Example: on first open with no lists loaded, null and not refreshing starts
            // refreshList. When it succeeds, refreshFinished calls loadContent, which finds the
            // list. If it fails, the list stays null and the next loadContent tries again.
            if (mEditionList == null && !mIsRefreshing) {
                refreshList();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the editions read by loadEditions.
     */
    public void loadContent() {
        try {
            loadEditions();
            // The adapter is null only if setupAdapter failed.
            if (mEditionsAdapter != null) {
                mEditionsAdapter.mEditionList = mEditionList;
                mEditionsAdapter.notifyDataSetChanged();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Downloads the publication's edition list again; the list is reloaded when it arrives.
     */
    public void refreshList() {
        try {
            // With no GUID there is nothing to download, but refreshFinished still stops a spinner
            // the user may have pulled.
            if (TextUtils.isEmpty(publicationGuid)) {
                refreshFinished(false);
                return;
            }
            mIsRefreshing = true;
            // Screens that refresh several lists at once set mIsMultiRefreshOption so that each
            // list does not start its own spinner.
            if (mSwipeRefresh != null && !mIsMultiRefreshOption) {
                mSwipeRefresh.setRefreshing(true);
            }
            // Each publication's screen keeps its own listener; pages side by side load at once
            ReaderManager.mEditionsDownloadlisteners.put(publicationGuid, mEditionsDownloadListener);
            // The listener is registered before the download starts, so a result that comes back
            // at once still finds it.
            ReaderManager.downloadEditions(publicationGuid);
        } catch (Exception ex) {
            ex.printStackTrace();
            // A failed start is handled like a failed download, so the spinner and mIsRefreshing
            // are reset.
            refreshFinished(false);
        }
    }

    protected void refreshFinished(final boolean isDownloaded) {
        try {
            // The listener is removed only while the slot still holds this fragment's listener.
            // Another screen for the same GUID may have replaced it, and that screen must still
            // get its result.
            if (ReaderManager.mEditionsDownloadlisteners.get(publicationGuid) == mEditionsDownloadListener) {
                ReaderManager.mEditionsDownloadlisteners.remove(publicationGuid);
            }
            Activity activity = getActivity();
            if (activity != null && isAdded()) {
                // The views and adapter are updated on the UI thread through runOnUiThread,
                // whatever thread the download listener is called on.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mIsRefreshing = false;
                            if (mSwipeRefresh != null) {
                                mSwipeRefresh.setRefreshing(false);
                            }
                            // A failed download keeps the list already shown.
                            if (isDownloaded) {
                                loadContent();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            } else {
                // A detached fragment has no views to update, but the flag is still cleared so a
                // later loadEditions can start another download.
                mIsRefreshing = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * An edition card was tapped (its tags carry the edition and the row).
     */
    @Override
    public void onClick(View view) {
        try {
            if (isAdded() && getActivity() != null && view != null) {
                Object edition = view.getTag(R.id.tag_editionStub);
                Object position = view.getTag(R.id.tag_recyclerPosition);
                if (edition instanceof EditionStub) {
                    // A missing or non-integer row tag becomes -1 and is passed on to the payment
                    // check.
                    onEditionClicked((EditionStub) edition, position instanceof Integer ? (Integer) position : -1);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void onEditionClicked(EditionStub edition, int adapterPosition) {
        openEdition(edition, adapterPosition);
    }

    /**
     * Opens the edition in the reader once the payment check lets it through.
     */
    protected void openEdition(EditionStub edition, int adapterPosition) {
        try {
            if (edition == null || getActivity() == null) {
                return;
            }
            // The reader starts only from onSuccess. The fragment may be detached while the check
            // runs, hence the checks inside the callback.
            application.checkPaymentsMethod(getActivity(), edition, adapterPosition, new com.sollario.subscriptionservice.subscription.component.Listeners.Listener_PaymentResponse() {
                @Override
                public void onSuccess(Object item, int position) {
                    try {
                        if (isAdded() && getActivity() != null && item instanceof EditionStub) {
                            Intent readerIntent = new Intent(getActivity(), Activity_Reader.class);
                            // The item is cast to Parcelable for the extra. An item that is not
                            // Parcelable throws into the catch, and the reader does not open.
                            readerIntent.putExtra("edition", (Parcelable) item);
                            startActivity(readerIntent);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onFailure() {
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * An edition's download button: cancels a running download, or downloads an edition not yet
     * downloaded.
     */
    protected void onSavedClicked(View view, RecyclerView recyclerView) {
        try {
            if (isAdded() && getActivity() != null) {
                Object tag = view.getTag(R.id.tag_editionStub);
                if (tag instanceof EditionStub) {
                    EditionStub stub = (EditionStub) tag;
                    // Tapping during a download cancels it. Tapping an edition that is already
                    // downloaded starts nothing, but the row is still redrawn.
                    if (ReaderManager.isDownloadingEdition(stub.mEditionGuid, stub.mPubGuid)) {
                        ReaderManager.cancelEditionDownload(stub.mEditionGuid, stub.mPubGuid);
                    } else if (!ReaderManager.isDownloadedEdition(stub.mEditionGuid)) {
                        application.downloadEdition(getActivity(), stub, null, false, false);
                    }
                    Object position = view.getTag(R.id.tag_recyclerPosition);
                    if (position instanceof Integer && recyclerView != null && recyclerView.getAdapter() != null) {
                        // Only the tapped row is redrawn, so its button shows the new download
                        // state.
                        recyclerView.getAdapter().notifyItemChanged((Integer) position);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A header over the list reported its height; screens that sit under a header move their
     * content down by it.
     */
    public void headerLoaded(int height) {
    }

    /**
     * The last set-up step. It does nothing here.
     */
    protected void trackPage() {
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // The flag is only read, not cleared, here, so every resume redraws the whole list for
            // as long as it stays set.
            if (mEditionsAdapter != null && application.mDownloadedEditionsModified) {
                mEditionsAdapter.notifyDataSetChanged();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        try {
            // The same ownership check as in refreshFinished. A download still running after this
            // fragment is gone must not call back into it.
            if (ReaderManager.mEditionsDownloadlisteners.get(publicationGuid) == mEditionsDownloadListener) {
                ReaderManager.mEditionsDownloadlisteners.remove(publicationGuid);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }
}
