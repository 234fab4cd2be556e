/*
 * Lists supplements vertically in a RecyclerView and fetches edition lists for every supplement
 * not yet in ReaderManager.mEditionStubs. setupSupplements collects those publications onto a
 * stack, builds Adapter_Mixed_Supplements_Recycled with click listeners for leader tiles, edition
 * tiles and the save button, then installs a listener in the static
 * ReaderManager.mEditionsDownloadlistener slot and starts the first request. Each callback pops
 * the next publication, so requests run one after another until the stack is empty. onDestroy
 * clears the static slot only if it still holds this fragment's listener. applyTheme, run after
 * setupSupplements, pushes the "App" and then "Header" colours into the adapter.
 */
package com.sollario.mustachetest.fragment.supplements;

import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.sollario.infinitypro.object.config.AppConfig_Publication;
import com.sollario.mustachetest.R;
import com.sollario.mustachetest.adapter.supplements.Adapter_Mixed_Supplements_Recycled;
import com.sollario.mustachetest.object.config.AppConfig_ColourScheme;
import com.sollario.readersdk.components.Listeners;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.statics.ReaderManager;

import java.util.ArrayList;
import java.util.Stack;

public class Fragment_SupplementsContainer_Tablet extends Fragment_SupplementsContainer {

    protected RecyclerView mRecyclerView;
    protected Adapter_Mixed_Supplements_Recycled mAdapter;
    /**
     * Popped one per request, so requests go in reverse list order: with missing A, B, C, C is
     * asked for first, then B, then A.
     */
    protected Stack<AppConfig_Publication> mMissingSupplements;
    /**
     * Kept so onDestroy can compare it with the static slot.
     */
    private Listeners.EditionsDownloadListener mEditionsDownloadListener;

    @Override
    public void onDestroy() {
        // Identity check: if another screen has since replaced the static listener, it is left in
        // place.
        if (mEditionsDownloadListener != null && ReaderManager.mEditionsDownloadlistener == mEditionsDownloadListener) {
            ReaderManager.mEditionsDownloadlistener = null;
        }
        mEditionsDownloadListener = null;
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        try {
            mRecyclerView = (RecyclerView) rootView.findViewById(R.id.supplements_recyclerView);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rootView;
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();

        try {
            // mAdapter is null when there were no supplements, so the list theming is skipped.
            if (mAdapter != null && mMustacheApplication.mAppConfigRoot != null && mMustacheApplication.mAppConfigRoot.mColourScheme != null) {
                AppConfig_ColourScheme mColourSchemeList = mMustacheApplication.mAppConfigRoot.mColourScheme.get("App");
                if (mColourSchemeList != null) {
                    ((Adapter_Mixed_Supplements_Recycled)mAdapter).mForegroundColour = mColourSchemeList.mForegroundColour;
                    ((Adapter_Mixed_Supplements_Recycled)mAdapter).mBackgroundColour = mColourSchemeList.mBackgroundColour;
                    ((Adapter_Mixed_Supplements_Recycled)mAdapter).mTitleColour = mColourSchemeList.mForegroundColour;
                }

                // "Header" values overwrite the foreground and background set from "App", while
                // mTitleColour keeps the App foreground.
                mColourSchemeList = mMustacheApplication.mAppConfigRoot.mColourScheme.get("Header");
                if (mColourSchemeList != null) {
                    ((Adapter_Mixed_Supplements_Recycled) mAdapter).mForegroundColour = mColourSchemeList.mForegroundColour;
                    ((Adapter_Mixed_Supplements_Recycled) mAdapter).mBackgroundColour = mColourSchemeList.mBackgroundColour;
                }
                // Redraws every row with the new colours.
                this.mAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void setupSupplements() {
        super.setupSupplements();

        try {
            // With a null or empty list nothing below runs, so no adapter is built and no request
            // is made.
            if (mSupplements != null && mSupplements.size() > 0) {
                //Find missing supplements to download
                mMissingSupplements = new Stack<>();
                for (AppConfig_Publication mPub : mSupplements) {
                    // Only whether the publication GUID has an entry is checked, not its contents.
                    if (!ReaderManager.mEditionStubs.containsKey(mPub.mPublicationGuid)) {
                        mMissingSupplements.add(mPub);
                    }
                }

                mAdapter = new Adapter_Mixed_Supplements_Recycled(mMustacheApplication);
                ((Adapter_Mixed_Supplements_Recycled)mAdapter).mLeaderTileClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Clicks that arrive after the fragment is detached are ignored, since
                            // getActivity would be null.
                            if (isAdded() && getActivity() != null && v != null) {
                                Object oEditionStub = v.getTag(R.id.tag_editionStub);
                                // Leader tiles carry an AppConfig_Publication under
                                // tag_editionStub and open the whole publication by GUID; any
                                // other tag is ignored.
                                if (oEditionStub instanceof AppConfig_Publication) {
                                    AppConfig_Publication pub = (AppConfig_Publication) oEditionStub;
                                    mMustacheApplication.loadPublication(getActivity(), pub.mPublicationGuid);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                ((Adapter_Mixed_Supplements_Recycled)mAdapter).mTileClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (isAdded() && getActivity() != null && v != null) {
                                // Edition tiles carry an EditionStub under the same key; a tag of
                                // another type makes the cast throw, which is caught.
                                EditionStub clickedStub = (EditionStub) v.getTag(R.id.tag_editionStub);
                                int recyclerPos = (int) v.getTag(R.id.tag_recyclerPosition);

                                if (clickedStub != null) {
                                    mMustacheApplication.loadEdition(getActivity(), clickedStub);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                ((Adapter_Mixed_Supplements_Recycled)mAdapter).mButtonClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The save button's logic lives in onSavedClicked.
                        onSavedClicked(v);
                    }
                };
                mAdapter.mTypeface = mMustacheApplication.mStyleHandler.mAppTypeface;
                ((Adapter_Mixed_Supplements_Recycled)mAdapter).mSupplements = mSupplements;

                if (mRecyclerView != null) {
                    // Layout manager and adapter are set only when the view exists; the adapter is
                    // built either way.
                    mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
                    mRecyclerView.setAdapter(mAdapter);
                }

                //Download missing supplements
                if (!mMissingSupplements.empty()) {
                    mEditionsDownloadListener = new Listeners.EditionsDownloadListener() {
                        @Override
                        public void editionsDownloaded(ArrayList<EditionStub> stubs) {
                            try {
                                //Cycle through downloading supplement from stack
                                mAdapter.notifyDataSetChanged();
                                downloadMissingSupplement();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void editionsFailed() {
                            // A failure skips that publication without retry, so one failure does
                            // not stop the rest.
                            downloadMissingSupplement();
                        }
                    };
                    // Installed before the first request so its callback is not missed; the slot
                    // is static and shared, so a later assignment elsewhere replaces this
                    // listener.
                    ReaderManager.mEditionsDownloadlistener = mEditionsDownloadListener;

                    downloadMissingSupplement();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs the EditionStub, the RecyclerView and the row position in the view's tags. It cancels
     * this edition's running download, warns when another edition is downloading, or starts a
     * download when nothing is running and the edition is not yet downloaded.
     */
    protected void onSavedClicked(View v) {
        try {
            if (isAdded() && getActivity() != null) {

                Object oEditionStub = v.getTag(R.id.tag_editionStub);
                if (oEditionStub instanceof EditionStub) {
                    EditionStub pubSavedStub = (EditionStub) oEditionStub;

                    Object obj = v.getTag(R.id.tag_recyclerView);
                    if (obj instanceof RecyclerView) {
                        RecyclerView rLView = (RecyclerView) obj;

                        // While any edition download runs, a click never starts a second one.
                        if (ReaderManager.isDownloadingEdition()) {
                            if (ReaderManager.isDownloadingEdition(pubSavedStub.mEditionGuid, pubSavedStub.mPubGuid)) {
                                ReaderManager.cancelEditionDownload(pubSavedStub.mEditionGuid, pubSavedStub.mPubGuid);
                                int recyclerPos = (int) v.getTag(R.id.tag_recyclerPosition);
                                // Redraws only that row so its button reflects the cancel.
                                rLView.getAdapter().notifyItemChanged(recyclerPos);
                            } else {
                                // A Toast must be shown on the main thread; off it, the toast is
                                // posted with runOnUiThread, and the fragment is checked again for
                                // being attached when it runs.
                                if (Looper.myLooper() == Looper.getMainLooper()) {
                                    Toast.makeText(getActivity(), mMustacheApplication.getTranslatedString(R.string.reader_downloadingwarning), Toast.LENGTH_SHORT).show();
                                } else {
                                    this.getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                if (isAdded() && getActivity() != null) {
                                                    Toast.makeText(getActivity(), mMustacheApplication.getTranslatedString(R.string.reader_downloadingwarning), Toast.LENGTH_SHORT).show();
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }
                        } else {
                            // Already downloaded editions do nothing on click.
                            if (pubSavedStub != null && !ReaderManager.isDownloadedEdition(pubSavedStub.mEditionGuid)) {
                                //Download
                                int recyclerPos = (int) v.getTag(R.id.tag_recyclerPosition);
                                mMustacheApplication.downloadEdition(getActivity(), pubSavedStub, null, false, false);
                                // The row is redrawn after the download starts so it shows the new
                                // state.
                                rLView.getAdapter().notifyItemChanged(recyclerPos);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call requests one publication's editions; the result reaches the listener, which calls
     * back here, so the chain ends when the stack is empty.
     */
    protected void downloadMissingSupplement() {
        try {
            if (!mMissingSupplements.empty()) {
                AppConfig_Publication supplement = mMissingSupplements.pop();
                ReaderManager.downloadEditions(supplement.mPublicationGuid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
