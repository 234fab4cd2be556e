/*
 * Ties a query box and a search button to a results fragment kept as a child under TAG_RESULTS.
 * Views are looked up in onCreateView and the child is found or created in onActivityCreated. Only
 * once both have run does search() pass the trimmed text to the child's updateQuery. A non-empty
 * "query" argument is searched once, when the child is first created.
 */
package com.sollario.readersdk.fragments.subsections.search;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.sollario.readersdk.R;
import com.sollario.readersdk.fragments.Fragment_Basic;

/**
 * Search screen of the reader: a query box above the results, which are listed by a child
 * Fragment_ReaderV3Search. The child gets this fragment's arguments ("edition", "eGuid",
 * "query"); a non-empty "query" is searched straight away. Picking a result is handled by the
 * child, which returns it to the reader.
 */
public class Fragment_ReaderSearchContainer extends Fragment_Basic {

    /**
     * Tag of the child results fragment, used to find it again after the child manager restores
     * it.
     */
    protected static final String TAG_RESULTS = "searchResults";

    protected EditText mQueryText;
    protected View mSearchButton;
    protected Fragment_ReaderV3Search mSearchFragment;

    @Override
    protected int getLayout() {
        return R.layout.readersdk_fragment_search_container;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        try {
            // The layout must hold readerSearch_query and readerSearch_go here, and
            // readerSearch_results for the child.
            mQueryText = (EditText) view.findViewById(R.id.readerSearch_query);
            mSearchButton = view.findViewById(R.id.readerSearch_go);
            mQueryText.setHint(getString(R.string.str_search));
            mQueryText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Keyboards label the action key either search or done, so both start a
                    // search. Returning true consumes the key; other actions return false and keep
                    // their default handling.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                        search();
                        return true;
                    }
                    return false;
                }
            });
            mSearchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    search();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // After recreation the child manager already holds the restored results fragment.
            // Reusing it keeps a single child and leaves its results as they were, without
            // searching again.
            Fragment existing = getChildFragmentManager().findFragmentByTag(TAG_RESULTS);
            if (existing instanceof Fragment_ReaderV3Search) {
                mSearchFragment = (Fragment_ReaderV3Search) existing;
            } else {
                mSearchFragment = getSearchFragment();
                // The child gets a copy of the arguments, so changes to its Bundle do not reach
                // this fragment's own.
                mSearchFragment.setArguments(getArguments() != null ? new Bundle(getArguments()) : new Bundle());
                // commitNow adds the child at once, so the search just below already reaches a
                // child that is in place.
                getChildFragmentManager().beginTransaction().replace(R.id.readerSearch_results, mSearchFragment, TAG_RESULTS).commitNow();

                Bundle args = getArguments();
                String query = args != null ? args.getString("query") : null;
                if (!TextUtils.isEmpty(query)) {
                    // search() reads the box, not the argument, so the query is written there
                    // first.
                    mQueryText.setText(query);
                    search();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Subclasses can return another Fragment_ReaderV3Search to list the results.
     */
    protected Fragment_ReaderV3Search getSearchFragment() {
        return new Fragment_ReaderV3Search();
    }

    protected void search() {
        try {
            String query = mQueryText.getText().toString().trim();
            // Whitespace-only text trims to empty and is ignored, as is any search before
            // onActivityCreated has set the child.
            if (!TextUtils.isEmpty(query) && mSearchFragment != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(mQueryText.getWindowToken(), 0);
                }
                mSearchFragment.updateQuery(query);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
