/*
 * Customises the reader search screen. It colours the edition and archive tabs and the no-results
 * text from the application's settings, and gives the mixed search adapter the same foreground
 * colour. It also decides what happens when a result is tapped. The mIsFromMain flag, set in
 * onViewCreated when the arguments carry "fromMenu", is the state that steers both onListItemClick
 * and goToSearchResults. When a load is needed, it goes through the application's loadEdition, and
 * goToSearchResults runs in its completion listener. Otherwise goToSearchResults either returns
 * the result to the calling activity or loads its edition.
 */
package com.sollario.mustachetest.fragment.reader.subsection;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.sollario.infinitypro.adapter.reader.Adapter_V3SearchPro;
import com.sollario.infinitypro.fragment.reader.subsections.Fragment_ReaderSearchPro;
import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.R;
import com.sollario.mustachetest.adapter.reader.Adapter_Mixed_V3SearchPro;
import com.sollario.mustachetest.component.Listeners;
import com.sollario.mustachetest.object.config.AppConfig_ColourScheme;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.statics.ReaderManager;
import com.sollario.readersdkv3.activities.sections.reader.search.V3_SearchAdapter;
import com.sollario.readersdkv3.xml.searchresults.PS_SearchResult;
import com.sollario.readersdkv3.xml.searchresults.PS_SearchResults;

public class Fragment_Mixed_ReaderSearchPro extends Fragment_ReaderSearchPro {
    /**
     * Becomes true only when onViewCreated finds a "fromMenu" argument, and nothing in the shown
     * code sets it back to false.
     */
    protected boolean mIsFromMain = false;
    protected MustacheApplication mMustacheApplication;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            mMustacheApplication = MustacheApplication.getInstance();

            RadioButton edition = (RadioButton) getView().findViewById(R.id.edition_rb);
            mMustacheApplication.getMixedStyleHandler().applyTabColoursForHeader(edition, "reader");

            RadioButton archive = (RadioButton) getView().findViewById(R.id.archive_rb);
            mMustacheApplication.getMixedStyleHandler().applyTabColoursForHeader(archive, "reader");

            // The "App" entry's foreground colour is used, and -1 means none was configured. For
            // example, a scheme with -1 falls back to the style handler's headline font colour.
            if (mMustacheApplication.mAppConfigRoot != null && mMustacheApplication.mAppConfigRoot.mColourScheme != null) {
                AppConfig_ColourScheme section = mMustacheApplication.mAppConfigRoot.mColourScheme.get("App");
                // mNoResults comes from the superclass, and the instanceof test also rules out
                // null, so the colour is set only on a real TextView.
                if (section != null && mNoResults instanceof TextView) {
                    int col = section.mForegroundColour;
                    if (col == -1) {
                        col = mMustacheApplication.mStyleHandler.mHeadlineFontColour;
                    }
                    ((TextView) mNoResults).setTextColor(col);
                }
            }
        } catch (Exception ex) {
            // Any failure here, such as a missing view or application field, is printed and
            // swallowed, so the views keep their default colours.
            ex.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // Only the presence of the key matters, not its value. If no arguments were set,
            // getArguments() returns null and the exception is caught below, leaving the fragment
            // in normal mode.
            if (getArguments().containsKey("fromMenu")) {
                mIsFromMain = true;

                // Find the RadioGroup
                RadioGroup radioGroup = (RadioGroup) getView().findViewById(R.id.search_rg);
                if (radioGroup != null) {
                    // In menu mode the edition/archive choice is hidden and the archive tab is
                    // selected in code instead.
                    radioGroup.setVisibility(View.GONE);
                }
                //Set the current selection
                mTabGroup.check(R.id.archive_rb);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected V3_SearchAdapter getAdapter(PS_SearchResults searchResults) {
        // The superclass builds the adapter and this method then recolours it, but only when it is
        // the mixed type. Any other adapter is returned unchanged.
        adapter = super.getAdapter(searchResults);
        try {
            if (adapter != null && adapter instanceof Adapter_Mixed_V3SearchPro) {
                MustacheApplication app = MustacheApplication.getInstance();

                if (app.mAppConfigRoot != null && app.mAppConfigRoot.mColourScheme != null) {
                    AppConfig_ColourScheme colourScheme = app.mAppConfigRoot.mColourScheme.get("App");
                    if (colourScheme != null) {
                        int col = colourScheme.mForegroundColour;
                        if (col == -1) {
                            col = app.mStyleHandler.mHeadlineFontColour;
                        }
                        ((Adapter_Mixed_V3SearchPro) adapter).normalCol = col;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return adapter;
    }

    @Override
    protected Adapter_V3SearchPro getSearchAdapter(PS_SearchResults mSearchResults) {
        Adapter_V3SearchPro adapter = new Adapter_Mixed_V3SearchPro(parseResults(mSearchResults.results), getActivity());
        return adapter;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        try {
            final V3_SearchAdapter thisAdapter = (V3_SearchAdapter) l.getAdapter();
            PS_SearchResult result = (PS_SearchResult) thisAdapter.getItem(position);
            // A load is needed in menu mode, or when the tapped result's edition GUID differs,
            // ignoring case, from the open mEdition. If mEdition is null outside menu mode, the
            // result is handed straight on.
            if (mIsFromMain || (mEdition != null && !mEdition.mEditionGuid.equalsIgnoreCase(result.eid))) {
                // A final copy of the result, captured by the anonymous completion listener below.
                final PS_SearchResult innerResult = result;
                EditionStub edition = ReaderManager.findEdition(result.eid);
                // result.pnum is passed with the edition, and goToSearchResults runs only when the
                // listener's complete() is called.
                mMustacheApplication.loadEdition(getActivity(), edition, new Listeners.Listener_SearchLoginComplete() {
                    @Override
                    public void complete() {
                        try {
                            goToSearchResults(innerResult);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, result.pnum);
            } else {
                goToSearchResults(result);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void goToSearchResults(PS_SearchResult result) {
        try {
            if (!mIsFromMain) {
                // Sends the page number, edition GUID and edition name back to the activity that
                // started this one under these extra keys, then finishes that activity.
                Intent returnIntent = new Intent();
                returnIntent.putExtra("position", result.pnum);
                returnIntent.putExtra("eGuid", result.eid);
                returnIntent.putExtra("EDITIONNAME", result.name);
                getActivity().setResult(Activity.RESULT_OK, returnIntent);
                getActivity().finish();
            } else {
                // In menu mode the result is not returned. Instead, its edition is loaded at pnum
                // with no completion listener.
                EditionStub edition = ReaderManager.findEdition(result.eid);
                mMustacheApplication.loadEdition(getActivity(), edition, null, result.pnum);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
