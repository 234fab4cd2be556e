/*
 * Lists the downloaded editions, then the saved single pages, and hands the tapped item back to
 * the caller. mItems and the adapter's label list are filled in the same order, so one list
 * position indexes both. The click listener set in onCreateView maps a position back to its object
 * through mItems. loadItems runs on every onResume, so items saved or removed while another screen
 * was open show up when the user returns.
 */
package com.sollario.readersdk.fragments.subsections;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sollario.readersdk.R;
import com.sollario.readersdk.components.io.SavedReaderContentIO;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.objects.SavedReaderPage;
import com.sollario.readersdk.components.statics.ReaderManager;
import com.sollario.readersdk.fragments.Fragment_Basic;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The downloaded editions, then the single saved pages. Choosing an edition finishes the
 * activity with "edition"; choosing a page finishes it with "editionPage".
 */
public class Fragment_SavedEditions extends Fragment_Basic {

    protected ListView mListView;
    protected TextView mEmptyText;
    /**
     * Holds EditionStub and SavedReaderPage objects side by side; itemSelected tells them apart
     * with instanceof.
     */
    protected ArrayList<Object> mItems = new ArrayList<Object>();

    @Override
    protected int getLayout() {
        return R.layout.readersdk_fragment_saved_editions;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        try {
            mListView = (ListView) view.findViewById(R.id.savedEditions_list);
            mEmptyText = (TextView) view.findViewById(R.id.savedEditions_empty);
            // The list hides itself and shows this text whenever its adapter has no items.
            mListView.setEmptyView(mEmptyText);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    try {
                        if (isAdded()) {
                            itemSelected(mItems.get(position));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadItems();
    }

    protected void loadItems() {
        try {
            // Cleared before rebuilding so repeated resumes do not add the same items again.
            mItems.clear();
            ArrayList<String> labels = new ArrayList<String>();

            for (EditionStub edition : ReaderManager.getDownloadedEditions()) {
                mItems.add(edition);
                // Publication name and edition name joined by one space, for example "Daily" and
                // "Monday" give "Daily Monday".
                labels.add(edition.mPubName + " " + edition.mName);
            }

            HashMap<String, SavedReaderPage> pages = SavedReaderContentIO.loadSavedPages(getActivity());
            // The saved pages come from a HashMap, so their order in the list follows the map's
            // iteration order, not the order in which they were saved.
            for (SavedReaderPage page : pages.values()) {
                mItems.add(page);
                labels.add(page.name);
            }

            // A fresh adapter every time, built from labels that line up index for index with
            // mItems.
            mListView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, labels));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void itemSelected(Object item) {
        try {
            Intent result = new Intent();
            if (item instanceof SavedReaderPage) {
                // Both branches also put "eGuid", so a caller can read the edition guid whichever
                // kind of item was chosen.
                result.putExtra("editionPage", (SavedReaderPage) item);
                result.putExtra("eGuid", ((SavedReaderPage) item).editionGuid);
            } else if (item instanceof EditionStub) {
                result.putExtra("edition", (Parcelable) item);
                result.putExtra("eGuid", ((EditionStub) item).mEditionGuid);
            }
            getActivity().setResult(Activity.RESULT_OK, result);
            getActivity().finish();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
