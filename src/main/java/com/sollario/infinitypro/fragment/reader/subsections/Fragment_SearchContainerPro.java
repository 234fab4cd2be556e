/*
 * Hosts a search box above a child results fragment and passes each query on to that child.
 * onCreateView wires the keyboard's search and done actions and the go button to search().
 * onActivityCreated applies colours and font, then either reuses the child already registered
 * under TAG_RESULTS or creates one with a copy of this fragment's arguments. The starting query
 * from the arguments is searched only when the child is new, so recreating the screen does not
 * repeat it. search() trims the text, hides the keyboard and calls updateQuery on the child.
 */
package com.sollario.infinitypro.fragment.reader.subsections;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.R;
import com.sollario.infinitypro.fragment.Fragment_Basic;
import com.sollario.readersdk.fragments.subsections.search.Fragment_ReaderV3Search;
import com.sollario.infinitypro.fragment.reader.subsections.Fragment_ReaderSearchPro;

/**
 * The reader's search screen in the app's colours: a query box over the results, which a child
 * search fragment lists (it gets this fragment's arguments: "edition", "eGuid", "query"). A query
 * given as argument is searched straight away; picking a result is handled by the child.
 */
public class Fragment_SearchContainerPro extends Fragment_Basic {

    /**
     * The tag under which the child fragment manager keeps the results fragment, so it can be
     * found again after the screen is recreated.
     */
    protected static final String TAG_RESULTS = "searchResults";

    protected View mHeader;
    protected EditText mQueryText;
    protected ImageView mSearchButton;
    protected Fragment_ReaderV3Search mSearchFragment;

    /**
     * These three fields are filled by applyColours and read by applyTheme and
     * getReaderSearchFragment.
     */
    protected int mTextColour;
    protected int mNavTint;
    protected Typeface mTypeface;

    @Override
    protected int getLayout() {
        return R.layout.fragment_reader_searchcontainer;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        try {
            mHeader = rootView.findViewById(R.id.searchContainer_header);
            mQueryText = (EditText) rootView.findViewById(R.id.searchContainer_query);
            mSearchButton = (ImageView) rootView.findViewById(R.id.searchContainer_go);

            // Only the search and done actions run a search and consume the event. Any other
            // action id returns false and is left to the default handling.
            mQueryText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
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
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // applyColours must come first: applyTheme reads its fields, and so does
            // getReaderSearchFragment, which copies mTypeface into the child.
            applyColours(application);
            applyTheme();

            Fragment existing = getChildFragmentManager().findFragmentByTag(TAG_RESULTS);
            // After a configuration change the child manager brings back the old child under the
            // tag. Reusing it avoids a second results fragment and a second run of the starting
            // query.
            if (existing instanceof Fragment_ReaderV3Search) {
                mSearchFragment = (Fragment_ReaderV3Search) existing;
            } else {
                mSearchFragment = getReaderSearchFragment();
                // The child gets a copy of the arguments, so changes to its bundle do not reach
                // this fragment's bundle.
                mSearchFragment.setArguments(getArguments() != null ? new Bundle(getArguments()) : new Bundle());
                // commitNow attaches the child at once, so it is in place before search() below
                // calls updateQuery on it.
                getChildFragmentManager().beginTransaction().replace(R.id.searchContainer_results, mSearchFragment, TAG_RESULTS).commitNow();

                String query = getArguments() != null ? getArguments().getString("query") : null;
                if (!TextUtils.isEmpty(query)) {
                    mQueryText.setText(query);
                    search();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Picks the colours and font: the header's colours for the box, the tint for the button.
     */
    protected void applyColours(InfinityProApplication app) {
        try {
            mTypeface = app.mStyleHandler.mAppTypeface;
            mNavTint = app.mStyleHandler.getTintColour();
            // Example: when the config has styles, the query text takes the header background
            // colour; without styles it uses the app font colour.
            mTextColour = app.mStyleHandler.mStyles != null ? app.mStyleHandler.mStyles.mHeaderBg : app.mStyleHandler.mAppFontColour;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void applyTheme() {
        try {
            mQueryText.setHint(getTranslatedString(R.string.str_search));
            mQueryText.setTextColor(mTextColour);
            if (mTypeface != null) {
                mQueryText.setTypeface(mTypeface);
            }
            if (mSearchButton.getDrawable() != null) {
                // mutate() keeps the colour filter on this button's drawable from changing other
                // drawables that share its state.
                mSearchButton.getDrawable().mutate().setColorFilter(mNavTint, PorterDuff.Mode.SRC_ATOP);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The child fragment listing the results.
     */
    protected Fragment_ReaderV3Search getReaderSearchFragment() {
        Fragment_ReaderSearchPro fragment = new Fragment_ReaderSearchPro();
        // The typeface is given to the child before it is attached, and is passed on even when
        // null.
        fragment.mTypeface = mTypeface;
        return fragment;
    }

    protected String getTranslatedString(int resourceId) {
        try {
            if (application != null) {
                return application.getTranslatedString(resourceId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Falls back to the app's own resources when there is no application or its lookup throws.
        return getString(resourceId);
    }

    protected void search() {
        try {
            // Trimmed first, so a query of only spaces becomes empty: nothing is searched and the
            // keyboard stays open.
            String query = mQueryText.getText().toString().trim();
            if (!TextUtils.isEmpty(query) && mSearchFragment != null) {
                // getActivity() is not null-checked here; a null would throw and only be logged.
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
