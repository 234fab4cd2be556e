/*
 * onCreateView looks up the recycler, and onActivityCreated configures it and builds the adapter.
 * The adapter gets two lists filled side by side from the app config and from
 * ReaderManager.mEditionStubs. Each publication view carries its AppConfig_Publication in its tag.
 * The shared click listener reads that tag and passes it to publicationSelected, which stores the
 * choice on the application before finishing the host activity.
 */
package com.sollario.infinitypro.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sollario.infinitypro.R;
import com.sollario.infinitypro.adapter.Adapter_PublicationSelector;
import com.sollario.infinitypro.object.config.AppConfig_Publication;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.statics.ReaderManager;

import java.util.ArrayList;

/**
 * Lists the config's publications, each with the cover of its newest edition. Choosing one makes
 * it the app's selected publication and closes the screen with RESULT_OK.
 */
public class Fragment_PubliationSelector extends Fragment_Basic {

    protected RecyclerView mRecyclerView;
    protected Adapter_PublicationSelector mAdapter;

    @Override
    protected int getLayout() {
        return R.layout.fragment_publicationselector;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        try {
            // The recycler is only found here. It is configured in onActivityCreated, which runs
            // after this.
            mRecyclerView = (RecyclerView) rootView.findViewById(R.id.publicationSelector_recyclerView);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

            mAdapter = new Adapter_PublicationSelector(application);
            mAdapter.mIsPhone = application.isPhone;
            mAdapter.mTypeface = application.mStyleHandler.mAppTypeface;
            // Clicks on views whose tag is not an AppConfig_Publication, or that arrive after the
            // fragment is detached, are ignored.
            mAdapter.mPublicationClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (isAdded() && v.getTag() instanceof AppConfig_Publication) {
                            publicationSelected((AppConfig_Publication) v.getTag());
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };

            // Index i of editions always belongs to publication i. A publication with no editions
            // gets a null slot rather than being skipped, because skipping would pair every later
            // publication with the wrong cover.
            ArrayList<AppConfig_Publication> publications = new ArrayList<AppConfig_Publication>();
            ArrayList<EditionStub> editions = new ArrayList<EditionStub>();
            // With no config, or no publications in it, both lists stay empty and the adapter
            // shows nothing.
            if (application.mAppConfig != null && application.mAppConfig.mContent != null && application.mAppConfig.mContent.mPublications != null) {
                for (AppConfig_Publication publication : application.mAppConfig.mContent.mPublications) {
                    publications.add(publication);
                    // The newest edition gives the cover; the list stays in step by position.
                    ArrayList<EditionStub> publicationEditions = ReaderManager.mEditionStubs.get(publication.mPublicationGuid);
                    // The lookup uses the publication GUID as the key. A missing key and an empty
                    // list both give null.
                    editions.add(publicationEditions != null && publicationEditions.size() > 0 ? publicationEditions.get(0) : null);
                }
            }
            mAdapter.mPublicationList = publications;
            mAdapter.mEditionlist = editions;
            mRecyclerView.setAdapter(mAdapter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void publicationSelected(AppConfig_Publication publication) {
        try {
            // The selection is stored before the result is set, so whatever receives RESULT_OK can
            // already read the new publication from the application.
            application.setSelectedPublication(publication.mPublicationGuid);
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
