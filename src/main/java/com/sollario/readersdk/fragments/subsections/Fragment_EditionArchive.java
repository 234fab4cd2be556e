/*
 * Shows a publication's editions in a grid and hands the tapped one back to the calling activity.
 * onCreateView builds the grid and its adapter and routes taps to editionSelected.
 * onActivityCreated then finds the publication. It either fills the adapter from ReaderManager's
 * cached lists, or registers a one-shot download listener and asks ReaderManager to fetch them.
 * showEditions depends on onCreateView having set the adapter, because it casts recyclerView's
 * adapter back to ArchiveAdapter.
 */
package com.sollario.readersdk.fragments.subsections;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sollario.readersdk.R;
import com.sollario.readersdk.adapters.ArchiveAdapter;
import com.sollario.readersdk.components.Listeners;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.statics.ReaderManager;
import com.sollario.readersdk.fragments.Fragment_Basic;
import com.sollario.readersdk.utils.StaticUtils;

import java.util.ArrayList;

/**
 * Editions of a publication as a grid of covers. Choosing one finishes the activity with the
 * edition as result extra "edition". The publication comes from the "pubGuid" argument, else
 * from the default edition; its list is downloaded when ReaderManager does not have it yet.
 */
public class Fragment_EditionArchive extends Fragment_Basic {

    /**
     * Argument key; a missing or empty value falls back to the default edition's publication.
     */
    public static final String ARGS_PUB_GUID = "pubGuid";

    /**
     * Set in onActivityCreated. It stays null when neither the argument nor a default edition
     * supplies one, and then nothing is loaded and the grid stays empty.
     */
    protected String publicationGuid;
    protected RecyclerView recyclerView;

    @Override
    protected int getLayout() {
        return R.layout.readersdk_fragment_edition_archive;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        try {
            recyclerView = (RecyclerView) view.findViewById(R.id.archive_recyclerView);
            recyclerView.setLayoutManager(new GridLayoutManager(view.getContext(), getColumnCount()));
            ArchiveAdapter adapter = getArchiveAdapter();
            // Only a view whose tag is an EditionStub counts as a choice. isAdded skips a tap that
            // arrives after the fragment is detached, when getActivity in editionSelected would be
            // null.
            adapter.itemClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Object tag = v.getTag();
                        if (tag instanceof EditionStub && isAdded()) {
                            editionSelected((EditionStub) tag);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            recyclerView.setAdapter(adapter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return view;
    }

    /**
     * Hook for subclasses to supply their own ArchiveAdapter. It must still expose
     * itemClickListener and editionStubs, because onCreateView and showEditions assign both
     * directly.
     */
    protected ArchiveAdapter getArchiveAdapter() {
        return new ArchiveAdapter();
    }

    /**
     * Two covers a row on phones, four on tablets.
     */
    protected int getColumnCount() {
        return StaticUtils.isPhone(getActivity()) ? 2 : 4;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            Bundle args = getArguments();
            // Both checks matter: getArguments may return null, and TextUtils.isEmpty treats null
            // and "" alike, so either case falls through to the default edition.
            if (args != null && !TextUtils.isEmpty(args.getString(ARGS_PUB_GUID))) {
                publicationGuid = args.getString(ARGS_PUB_GUID);
            } else {
                EditionStub defaultEdition = ReaderManager.getDefaultEdition();
                if (defaultEdition != null) {
                    publicationGuid = defaultEdition.mPubGuid;
                }
            }

            if (publicationGuid != null) {
                // mEditionStubs is keyed by publication guid. Any non-null list, even an empty
                // one, is shown as it is without a new download.
                ArrayList<EditionStub> stubs = ReaderManager.mEditionStubs.get(publicationGuid);
                if (stubs != null) {
                    showEditions(stubs);
                } else {
                    loadEditions();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void loadEditions() {
        try {
            // ReaderManager keeps a single static listener slot, so a later call here replaces any
            // listener registered earlier.
            ReaderManager.mEditionsDownloadlistener = new Listeners.EditionsDownloadListener() {
                @Override
                public void editionsDownloaded(ArrayList<EditionStub> editionStubs) {
                    try {
                        // Cleared in both callbacks so the static field stops referring to this
                        // fragment once the download ends.
                        ReaderManager.mEditionsDownloadlistener = null;
                        // The download may finish after the user has left; isAdded skips the
                        // update then. On editionsFailed nothing is shown and the grid stays
                        // empty.
                        if (isAdded()) {
                            showEditions(editionStubs);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void editionsFailed() {
                    ReaderManager.mEditionsDownloadlistener = null;
                }
            };
            ReaderManager.downloadEditions(publicationGuid);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void showEditions(ArrayList<EditionStub> stubs) {
        try {
            ((ArchiveAdapter) recyclerView.getAdapter()).editionStubs = stubs;
            recyclerView.getAdapter().notifyDataSetChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void editionSelected(EditionStub edition) {
        try {
            Intent result = new Intent();
            // The cast requires EditionStub to be Parcelable. "eGuid" repeats the guid so a caller
            // can read it without unparceling the stub.
            result.putExtra("edition", (Parcelable) edition);
            result.putExtra("eGuid", edition.mEditionGuid);
            // setResult must come before finish so the calling activity receives RESULT_OK with
            // these extras.
            getActivity().setResult(Activity.RESULT_OK, result);
            getActivity().finish();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
