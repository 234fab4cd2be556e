/*
 * Extends the v3 reader search with app styling and its own result handling. onActivityCreated
 * either hides the edition/archive radio group for archive editions or colours the two tabs.
 * doSearch builds the query url, downloads it through the shared request queue and parses the XML
 * reply. The view flipper shows child 0 while searching, 1 for no results or failures and 2 for
 * the list. getAdapter creates the adapter once and reuses it, and later searches only swap its
 * data.
 */
package com.sollario.infinitypro.fragment.reader.subsections;

import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Cache;
import com.android.volley.toolbox.HttpHeaderParser;
import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.R;
import com.sollario.infinitypro.adapter.reader.Adapter_V3SearchPro;
import com.sollario.readersdk.components.downloads.DownloadErrorHolder;
import com.sollario.readersdk.components.downloads.RequestQueueSingleton;
import com.sollario.readersdk.fragments.subsections.search.Fragment_ReaderV3Search;
import com.sollario.readersdkv3.activities.sections.reader.search.V3_SearchAdapter;
import com.sollario.readersdkv3.xml.PS_XmlParser;
import com.sollario.readersdkv3.xml.searchresults.PS_SearchResults;

public class Fragment_ReaderSearchPro extends Fragment_ReaderV3Search {

    protected TextView mNoResults;
    /**
     * Assigned in onActivityCreated; getAdapter copies it into the adapter, so an adapter built
     * before that point gets null.
     */
    protected InfinityProApplication proApplication;
    public Typeface mTypeface;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        try {
            // Null if the layout lacks R.id.noresults; onActivityCreated checks for that before
            // styling it.
            mNoResults = (TextView) v.findViewById(R.id.noresults);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            proApplication = InfinityProApplication.getInstance();

            // Archive editions hide the whole radio group so no tab can be chosen; every other
            // edition gets styled tabs.
            if (proApplication.mIsArchiveEdition) {
                //Hide buttons
                RadioGroup rg = (RadioGroup)getView().findViewById(R.id.search_rg);
                if (rg != null) {
                    rg.setVisibility(View.GONE);
                }
            } else {
                //RadioButtons
                RadioButton edition_rb = (RadioButton)getView().findViewById(R.id.edition_rb);
                RadioButton archive_rb = (RadioButton)getView().findViewById(R.id.archive_rb);

                if (mTypeface != null) {
                    edition_rb.setTypeface(mTypeface);
                    archive_rb.setTypeface(mTypeface);
                }

                //Apply Colours to them
                int selectedBackColour = proApplication.mStyleHandler.getTintColour();
                int selectedForeColour = proApplication.mStyleHandler.getInvertedTintColour();

                int unSelectedBackColour = proApplication.mStyleHandler.bleach(selectedBackColour, 4f);
                int unSelectedForeColour = proApplication.mStyleHandler.getDarkerColour(selectedForeColour);

                // When styles are loaded, header colours replace the defaults: the selected tab
                // uses mHeaderBg and mHeaderFore, and the unselected tab uses darker versions of
                // each.
                if (proApplication.mStyleHandler.mStyles != null) {
                    unSelectedBackColour = proApplication.mStyleHandler.getDarkerColour(proApplication.mStyleHandler.mStyles.mHeaderBg);
                    selectedBackColour = proApplication.mStyleHandler.mStyles.mHeaderBg;

                    unSelectedForeColour = proApplication.mStyleHandler.getDarkerColour(proApplication.mStyleHandler.mStyles.mHeaderFore);
                    selectedForeColour  = proApplication.mStyleHandler.mStyles.mHeaderFore;
                }

                proApplication.mStyleHandler.applyTabColour(edition_rb, unSelectedBackColour, selectedBackColour, unSelectedForeColour, selectedForeColour);
                proApplication.mStyleHandler.applyTabColour(archive_rb, unSelectedBackColour, selectedBackColour, unSelectedForeColour, selectedForeColour);


            }
            if (mNoResults != null) {
                mNoResults.setTextColor(proApplication.mStyleHandler.getTintColour());
                mNoResults.setTypeface(mTypeface);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    @Override
    protected V3_SearchAdapter getAdapter(PS_SearchResults searchResults) {
        try {
            // The adapter is built only once, and application, colour and typeface are copied in
            // at that moment, so a later change to mTypeface does not reach an existing adapter.
            if (adapter == null) {
                adapter = getSearchAdapter(searchResults);
                ((Adapter_V3SearchPro) adapter).application = proApplication;

                ((Adapter_V3SearchPro) adapter).normalCol = proApplication.mStyleHandler.getTintColour();
                ((Adapter_V3SearchPro) adapter).mTypeface = mTypeface;
            }

            if (adapter != null) {
                //Update the listener if not null
                if (mSearchUpdateListener != null) {
                    // The listener hears the current results on every call, even when the adapter
                    // already existed; pubSearch tells it whether this was an archive search.
                    mSearchUpdateListener.searchResultsChanged(adapter.getResults(), pubSearch);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return adapter;
    }

    protected Adapter_V3SearchPro getSearchAdapter(PS_SearchResults searchResults) {
        // Overridable hook for the adapter; raw results pass through parseResults first.
        return new Adapter_V3SearchPro(parseResults(searchResults.results), getActivity());
    }

    @Override
    protected void doSearch(int checkedId) {
        try {
            // Clears the error latch so one failure can be reported for this search, then shows
            // child 0 before the request starts.
            alreadyErrored = false;

            setViewflipperChild(0);
            pubSearch = false;
            // checkedId 0 means no selection and keeps the edition search; archive_rb sets
            // pubSearch to true, and any other id sets it to false.
            if (checkedId != 0) {
                if (checkedId == com.sollario.readersdkv3.R.id.archive_rb) {
                    pubSearch = true;
                } else {
                    pubSearch = false;
                }
            }

            String searchUrl = buildSearchUrl(query, editionGuid, pubSearch);
            // An empty url skips the network call and shows the no-results child 1.
            if (!TextUtils.isEmpty(searchUrl)) {
                RequestQueueSingleton.DownloadListener downloadListener = new RequestQueueSingleton.DownloadListener() {
                    @Override
                    public void onSuccess(String url, boolean cacheHit, Cache.Entry cacheEntry) {
                        try {
                            // The response arrives asynchronously, so the fragment must still be
                            // attached; a null cache entry is ignored.
                            if (isAdded() && getActivity() != null && cacheEntry != null) {

                                // Body bytes are decoded with the charset named in the response
                                // headers, or Volley's default charset when none is given.
                                String responseString = new String(cacheEntry.data, HttpHeaderParser.parseCharset(cacheEntry.responseHeaders));
                                if (!TextUtils.isEmpty(responseString)) {
                                    PS_XmlParser mXmlParser = new PS_XmlParser();
                                    final PS_SearchResults searchResults = mXmlParser.parseSearchResultsResponse(responseString);

                                    // A count of 0 shows child 1; any other count shows the list
                                    // in child 2.
                                    if (searchResults.count == 0) {
                                        setViewflipperChild(1);
                                    } else {
                                        //Show results flipper view
                                        setViewflipperChild(2);

                                        // The first results create the adapter and attach it to
                                        // the list; later results replace its data, and getAdapter
                                        // still runs so the listener hears of them.
                                        if (adapter == null) {
                                            getAdapter(searchResults);
                                            getListView().setAdapter(adapter);
                                        } else {
                                            adapter.updateData(parseResults(searchResults.results));
                                            getAdapter(searchResults);
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(String url, DownloadErrorHolder.DownloadError error) {
                        try {
                            // The latch reports only the first failure of a search; UNKNOWN errors
                            // set the latch but show nothing, leaving the flipper as it was.
                            if (isAdded() && !alreadyErrored) {
                                alreadyErrored = true;
                                if (error != DownloadErrorHolder.DownloadError.UNKNOWN) {
                                    // The toast and the flipper change are posted to the UI
                                    // thread, since this callback may not run on it.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Toast.makeText(getActivity(), getString(com.sollario.readersdkv3.R.string.reader_search_failed), Toast.LENGTH_SHORT).show();
                                                setViewflipperChild(1);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onAddedToDownloadQueue() {}
                };
                RequestQueueSingleton.getInstance().download(searchUrl, true, downloadListener);
            } else {
                setViewflipperChild(1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
