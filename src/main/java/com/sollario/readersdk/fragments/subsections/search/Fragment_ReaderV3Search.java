/*
 * Runs a text search over one edition and hands the chosen hit back to the activity that opened
 * the search. It reads the edition from the fragment arguments. On each new query it stores the
 * text, tells an optional listener, and runs the inherited search for the checked tab. It then
 * reports the search to the static tracking listener. Each result adapter the base class builds is
 * also passed to the listener. Tapping a result puts its page number, edition id and name into a
 * result intent and finishes the activity.
 */
package com.sollario.readersdk.fragments.subsections.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;

import com.sollario.readersdk.R;
import com.sollario.readersdk.components.Listeners;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.statics.ReaderManager;
import com.sollario.readersdkv3.activities.sections.reader.search.V3_SearchAdapter;
import com.sollario.readersdkv3.activities.sections.reader.search.V3_Search_Fragment;
import com.sollario.readersdkv3.xml.searchresults.PS_SearchResult;
import com.sollario.readersdkv3.xml.searchresults.PS_SearchResults;

public class Fragment_ReaderV3Search extends V3_Search_Fragment {

    //Search Tabs
    protected RadioGroup mTabGroup;
    /**
     * Looked up from the inflated layout in onCreateView; stays null if the lookup throws.
     */
    public ProgressBar mProgressSpinner;
    /**
     * Filled from the "edition" argument in onActivityCreated and passed to the tracking listener
     * on every query.
     */
    public EditionStub mEdition;
    /**
     * Optional; receives each new query string and each new result list.
     */
    public Listeners.SearchUpdateListener mSearchUpdateListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the layout, so the tab group and spinner can only be found after
        // this call returns.
        View mRootView = super.onCreateView(inflater, container, savedInstanceState);
        try {
            mProgressSpinner = (ProgressBar) mRootView.findViewById(R.id.progress_spinner);
            mTabGroup = (RadioGroup) mRootView.findViewById(R.id.search_rg);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {

            // Switches the inherited view flipper to child index 2 before the arguments are read.
            setViewflipperChild(2);

            Bundle args = getArguments();
            if (args != null) {
                // Without the "edition" key, mEdition keeps its previous value, which is null on
                // first creation.
                if(args.containsKey("edition")){
                    mEdition = args.getParcelable("edition");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateQuery(String _search) {
        try {
            // Must be set before doSearch, which checks the inherited query field rather than the
            // argument.
            query = _search;
            if (mSearchUpdateListener != null) {
                mSearchUpdateListener.searchQueryChanged(_search);
            }
            // The checked radio button's id is the search type; RadioGroup gives -1 when no tab is
            // checked.
            doSearch(mTabGroup.getCheckedRadioButtonId());

            // The search box text is refreshed only for a non-empty query, so clearing the query
            // leaves the old text visible.
            if(!TextUtils.isEmpty(query)){
                setSearchText();
            }

            if(ReaderManager.mTrackingListener != null){
                ReaderManager.mTrackingListener.search(mEdition, _search,pubSearch);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void doSearch(int _type) {
        try {
            // Both the query and the inherited editionGuid must be non-empty, or no search runs
            // and no new adapter or listener callback follows.
            if ((!TextUtils.isEmpty(query)) && (!TextUtils.isEmpty(editionGuid))) {
                super.doSearch(_type);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onListItemClick(ListView parent, View v, int position, long id) {
        // The base handling runs first, and this fragment then ends the activity with the selected
        // result.
        super.onListItemClick(parent,v,position,id);
        try {
            V3_SearchAdapter _thisAdapter = (V3_SearchAdapter) parent.getAdapter();
            PS_SearchResult _selectedResult = _thisAdapter.getItem(position);

            Intent returnIntent = new Intent();
            // The caller reads these three extras under the keys "position", "eGuid" and
            // "EDITIONNAME".
            returnIntent.putExtra("position", _selectedResult.pnum);
            returnIntent.putExtra("eGuid", _selectedResult.eid);
            returnIntent.putExtra("EDITIONNAME", _selectedResult.name);
            // The result is set before finish so that the opening activity receives RESULT_OK with
            // these extras.
            getActivity().setResult(Activity.RESULT_OK, returnIntent);
            getActivity().finish();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Left empty, so the activity is closed only from onListItemClick when a result is chosen.
     */
    @Override
    protected void finishActivity() {
        //Do nothing
    }

    @Override
    protected V3_SearchAdapter getAdapter(PS_SearchResults _results) {
        // A null adapter from the base class skips the listener and is returned unchanged.
        V3_SearchAdapter _returnAdapter = super.getAdapter(_results);
        try{
            if(_returnAdapter != null){
                if(mSearchUpdateListener != null){
                    mSearchUpdateListener.searchResultsChanged(_returnAdapter.getResults(),pubSearch);
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return _returnAdapter;
    }
}
