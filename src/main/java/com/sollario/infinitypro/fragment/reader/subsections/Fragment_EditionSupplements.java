/*
 * Lists one edition per supplementary publication in a grid, reusing the edition screen with a
 * multi-publication adapter. loadEditions walks the config's publications and skips those with no
 * GUID and the app's main one, compared ignoring case. From each remaining publication it takes
 * the first cached stub in ReaderManager.mEditionStubs. refreshList asks ReaderManager to download
 * the edition list of each such publication through this fragment's listener. It ends the refresh
 * at once when no publication qualifies.
 */
package com.sollario.infinitypro.fragment.reader.subsections;

import android.support.v7.widget.GridLayoutManager;

import com.sollario.infinitypro.R;
import com.sollario.infinitypro.adapter.edition.Adapter_EditionContent_Basic;
import com.sollario.infinitypro.adapter.edition.Adapter_EditionContent_MultiPublication;
import com.sollario.infinitypro.fragment.content.edition.phone.Fragment_Edition_Basic;
import com.sollario.infinitypro.object.config.AppConfig_Publication;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.statics.ReaderManager;

import java.util.ArrayList;

/**
 * The supplements: the newest edition of every publication of the config other than the main one,
 * as a grid. Refreshing downloads their edition lists again.
 */
public class Fragment_EditionSupplements extends Fragment_Edition_Basic {

    @Override
    protected Adapter_EditionContent_Basic getEditionAdapter() {
        return new Adapter_EditionContent_MultiPublication(application);
    }

    @Override
    public void setupLayoutManager() {
        try {
            // The column count comes from the application for the orientation current at the
            // moment this runs.
            mLayoutManager = new GridLayoutManager(getActivity(), application.getMultiEditionSpanCount(getResources().getConfiguration().orientation));
            mRecyclerView.setLayoutManager(mLayoutManager);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void loadEditions() {
        try {
            ArrayList<EditionStub> supplements = new ArrayList<EditionStub>();
            String mainGuid = application.getPublicationGuid();
            for (AppConfig_Publication publication : getSupplementPublications()) {
                // Example: with main GUID "ABC", a config entry "abc" counts as the main
                // publication and is skipped.
                if (publication.mPublicationGuid == null || publication.mPublicationGuid.equalsIgnoreCase(mainGuid)) {
                    continue;
                }
                ArrayList<EditionStub> editions = ReaderManager.mEditionStubs.get(publication.mPublicationGuid);
                // Only the first stub of each list is taken. A publication whose list is not
                // cached yet, or is empty, adds nothing, so the grid can have fewer entries than
                // there are supplements.
                if (editions != null && editions.size() > 0) {
                    supplements.add(editions.get(0));
                }
            }
            // Assigned only once the loop completes, so an exception leaves the previous list in
            // place.
            mEditionList = supplements;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected ArrayList<AppConfig_Publication> getSupplementPublications() {
        if (application.mAppConfig != null && application.mAppConfig.mContent != null && application.mAppConfig.mContent.mPublications != null) {
            return application.mAppConfig.mContent.mPublications;
        }
        // Returns an empty list when any part of the config chain is null, so callers can loop
        // without a null check.
        return new ArrayList<AppConfig_Publication>();
    }

    @Override
    public void refreshList() {
        try {
            mIsRefreshing = true;
            String mainGuid = application.getPublicationGuid();
            for (AppConfig_Publication publication : getSupplementPublications()) {
                if (publication.mPublicationGuid != null && !publication.mPublicationGuid.equalsIgnoreCase(mainGuid)) {
                    // The static ReaderManager listener is pointed at this fragment only when at
                    // least one download starts.
                    ReaderManager.mEditionsDownloadlistener = mEditionsDownloadListener;
                    ReaderManager.downloadEditions(publication.mPublicationGuid);
                }
            }
            // If no publication qualified, the static listener is not this fragment's, and the
            // refresh is ended with false straight away.
            if (ReaderManager.mEditionsDownloadlistener != mEditionsDownloadListener) {
                refreshFinished(false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // An exception also ends the refresh, so it does not stay open.
            refreshFinished(false);
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_edition_archive;
    }
}
