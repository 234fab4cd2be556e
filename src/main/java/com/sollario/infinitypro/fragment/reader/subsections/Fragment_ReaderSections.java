/*
 * Lists an edition's sections and returns the chosen one to the activity that started this screen.
 * onCreateView finds the list and the no-sections text. onActivityCreated then reads the GUIDs
 * from the arguments, styles the empty text, sets up the list and adapter, and asks the
 * application to download the sections. The result, or null on failure, goes to
 * onDownloadComplete, which swaps the adapter's data and switches which of the two views is shown.
 * A tap on a section button tagged with an Integer page number calls sectionSelected, which sets
 * the result and finishes the activity.
 */
package com.sollario.infinitypro.fragment.reader.subsections;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollario.infinitypro.R;
import com.sollario.infinitypro.adapter.reader.Adapter_ReaderSections;
import com.sollario.infinitypro.component.Listeners;
import com.sollario.infinitypro.fragment.Fragment_Basic;
import com.sollario.infinitypro.object.EditionSection;

import java.util.ArrayList;

/**
 * The sections (table of contents) of the edition given by the "eGuid" and "PUBLICATIONGUID"
 * arguments. Choosing one closes the screen with RESULT_OK and the edition ("eGuid") and the
 * section's first page ("position") for the reader to go to.
 */
public class Fragment_ReaderSections extends Fragment_Basic {

    /**
     * Read from the arguments; null when the argument is missing, and passed as is to the
     * download.
     */
    protected String mEditionGuid;
    protected String mPublicationGuid;

    protected RecyclerView mReaderSectionRecyclerView;
    protected TextView mNoSections;
    protected Adapter_ReaderSections mReaderSectionsAdapter;

    @Override
    protected int getLayout() {
        return R.layout.fragment_reader_sections;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        try {
            // Either view may be missing from the layout. The text view is null-checked before
            // every use.
            mReaderSectionRecyclerView = (RecyclerView) rootView.findViewById(R.id.readerSections_recyclerView);
            mNoSections = (TextView) rootView.findViewById(R.id.readerSections_noSections);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            Bundle args = getArguments();
            if (args != null) {
                mEditionGuid = args.getString("eGuid");
                mPublicationGuid = args.getString("PUBLICATIONGUID");
            }

            if (mNoSections != null) {
                // Styled up front; onDownloadComplete later decides whether it is shown.
                mNoSections.setText(application.getTranslatedString(R.string.reader_sections_noneavailable));
                mNoSections.setTextColor(application.mStyleHandler.mAppFontColour);
                if (application.mStyleHandler.mAppTypeface != null) {
                    mNoSections.setTypeface(application.mStyleHandler.mAppTypeface);
                }
            }

            // The layout manager is set before the adapter, as a RecyclerView lays out nothing
            // without one.
            setupLayout();

            mReaderSectionsAdapter = getAdapter();
            // The application typeface may be null; the adapter receives it as is.
            mReaderSectionsAdapter.mTypeface = application.mStyleHandler.mAppTypeface;
            mReaderSectionsAdapter.mButtonClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Only an Integer tag is taken as a page number; any other tag is ignored.
                        // The isAdded check keeps a late tap from finishing a detached fragment's
                        // activity.
                        if (isAdded() && v.getTag() instanceof Integer) {
                            sectionSelected((Integer) v.getTag());
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            // If the recycler view was not found, this line throws. The download below is then
            // never requested, and the exception is only logged.
            mReaderSectionRecyclerView.setAdapter(mReaderSectionsAdapter);

            // Both outcomes end in onDownloadComplete; a failed download is passed on as null,
            // which shows the no-sections text.
            application.downloadEditionSections(new Listeners.Listener_EditionSections() {
                @Override
                public void downloadComplete(ArrayList<EditionSection> sections, boolean fromCache) {
                    onDownloadComplete(sections, fromCache);
                }

                @Override
                public void downloadFailed() {
                    onDownloadComplete(null, false);
                }
            }, mEditionGuid, mPublicationGuid);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected Adapter_ReaderSections getAdapter() {
        return new Adapter_ReaderSections(application);
    }

    protected void setupLayout() {
        try {
            if (mReaderSectionRecyclerView != null) {
                mReaderSectionRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the sections, or the no-sections text when there are none.
     */
    protected void onDownloadComplete(ArrayList<EditionSection> sections, boolean fromCache) {
        try {
            if (isAdded() && getActivity() != null) {
                // Example: a null or empty list shows the text and hides the list, while three
                // sections hide the text and show the list.
                boolean hasSections = sections != null && sections.size() > 0;
                if (mReaderSectionsAdapter != null) {
                    // The list is assigned directly, even when it is null.
                    mReaderSectionsAdapter.mReaderEditionSections = sections;
                    mReaderSectionsAdapter.notifyDataSetChanged();
                }
                if (mNoSections != null) {
                    mNoSections.setVisibility(hasSections ? View.GONE : View.VISIBLE);
                }
                if (mReaderSectionRecyclerView != null) {
                    mReaderSectionRecyclerView.setVisibility(hasSections ? View.VISIBLE : View.GONE);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void sectionSelected(int pageNumber) {
        try {
            Intent result = new Intent();
            result.putExtra("eGuid", mEditionGuid);
            // Only the edition GUID goes back with the page; the publication GUID is not returned.
            result.putExtra("position", pageNumber);
            // getActivity() is not null-checked here; a null would throw and only be logged. The
            // click path checks isAdded before calling this method.
            getActivity().setResult(Activity.RESULT_OK, result);
            getActivity().finish();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
