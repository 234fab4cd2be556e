/*
 * Shows the edition's sections as a grid of thumbnails. Its arguments carry the edition's pages as
 * three nested lists and a double-page flag. When the section list arrives, onDownloadComplete
 * takes, for each section, the first page of the page group at the section's page number and gives
 * these to the thumbnail adapter. Only then does the superclass handle the download. getAdapter
 * fills the adapter with the edition and publication GUIDs, the local folder and the default image
 * URL. setupLayout sets the grid's column count by orientation and runs again after each
 * configuration change.
 */
package com.sollario.mustachetest.fragment.reader.subsection;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;

import com.sollario.infinitypro.adapter.reader.Adapter_ReaderSections;
import com.sollario.infinitypro.fragment.reader.subsections.Fragment_ReaderSections;
import com.sollario.infinitypro.object.EditionSection;
import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.R;
import com.sollario.mustachetest.adapter.reader.Adapter_ReaderSectionsThumbnails;
import com.sollario.mustachetest.object.config.AppConfig_ColourScheme;
import com.sollario.readersdk.components.objects.ReaderPage;

import java.util.ArrayList;

public class Fragment_ReaderSectionsThumbnails extends Fragment_ReaderSections {
    /**
     * Read from the "pagegroup_readerpages" argument. The outer index is the page group, and a
     * section's thumbnail is the first page of the group's first inner list.
     */
    protected ArrayList<ArrayList<ArrayList<ReaderPage>>> mPageGroups;
    /**
     * Read from "pagegroup_isdouble". When true, onDownloadComplete splits each group so every
     * inner list becomes a group of its own.
     */
    protected boolean mIsDoublePaged = false;
    protected MustacheApplication mMustacheApplication;

    public Fragment_ReaderSectionsThumbnails() {
        // Fetched in the constructor so it is ready before any lifecycle method below uses it.
        mMustacheApplication = MustacheApplication.getInstance();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            if (getArguments() != null) {
                // Each key is read only if present, so missing arguments leave the defaults: no
                // page groups and no double paging.
                if (getArguments().containsKey("pagegroup_readerpages")) {
                    mPageGroups = (ArrayList<ArrayList<ArrayList<ReaderPage>>>) getArguments().getSerializable("pagegroup_readerpages");
                }
                if (getArguments().containsKey("pagegroup_isdouble")) {
                    mIsDoublePaged = getArguments().getBoolean("pagegroup_isdouble");
                }
            }

            if (mNoSections != null) {
                if (mMustacheApplication.mAppConfigRoot != null && mMustacheApplication.mAppConfigRoot.mColourScheme != null) {
                    //Has a new colour scheme - can use this if exists
                    AppConfig_ColourScheme colScheme = mMustacheApplication.mAppConfigRoot.mColourScheme.get("App");
                    if (colScheme != null) {
                        mNoSections.setTextColor(colScheme.mForegroundColour);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDownloadComplete(ArrayList<EditionSection> arrEdition, boolean fromCache) {
        try {
            // Thumbnails are worked out only while the fragment is attached and has an adapter and
            // page groups. The superclass call at the end runs in every case.
            if (isAdded() && getActivity() != null) {
                if (mReaderSectionsAdapter != null) {
                    if (mPageGroups != null && mPageGroups.size() > 0) {
                        ArrayList<ReaderPage> sectionReaderPages = new ArrayList<ReaderPage>();
                        ArrayList<ArrayList<ArrayList<ReaderPage>>> tempList = mPageGroups;
                        if (mIsDoublePaged) {
                            // Splitting example: groups G1 = (L1, L2) and G2 = (L3) become (L1),
                            // (L2), (L3), so each inner list gets its own index.
                            tempList = new ArrayList<ArrayList<ArrayList<ReaderPage>>>();
                            for (ArrayList<ArrayList<ReaderPage>> innerList : mPageGroups) {
                                for (ArrayList<ReaderPage> glaList : innerList) {
                                    ArrayList<ArrayList<ReaderPage>> tempAList = new ArrayList<ArrayList<ReaderPage>>();
                                    tempAList.add(glaList);
                                    tempList.add(tempAList);
                                }
                            }
                        }
                        for (EditionSection section : arrEdition) {
                            // Section page numbers are 1-based strings, so "3" picks index 2. A
                            // non-numeric or out-of-range number throws, which drops all
                            // thumbnails for this download but still lets the superclass run.
                            int pageNo = Integer.parseInt(section.pageNumber) - 1;
                            ArrayList<ArrayList<ReaderPage>> pageGroup = tempList.get(pageNo);
                            // A null or empty group, or an empty first inner list, adds nothing
                            // for that section, so the list can end up shorter than arrEdition.
                            if (pageGroup != null && pageGroup.size() > 0) {
                                ArrayList<ReaderPage> colGroup = pageGroup.get(0);
                                if (colGroup != null && colGroup.size() > 0) {
                                    sectionReaderPages.add(colGroup.get(0));
                                }
                            }
                        }
                        ((Adapter_ReaderSectionsThumbnails) mReaderSectionsAdapter).mSectionReaderPages = sectionReaderPages;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Runs after the thumbnail list is assigned, and also when that work was skipped or
        // failed.
        super.onDownloadComplete(arrEdition, fromCache);
    }

    @Override
    protected Adapter_ReaderSections getAdapter() {
        Adapter_ReaderSections adapter = new Adapter_ReaderSectionsThumbnails(application);

        try {
            // Always succeeds, since the adapter was just created as this type. A null activity
            // below throws instead, and the adapter is returned with the remaining fields unset.
            Adapter_ReaderSectionsThumbnails rSPAdapter = (Adapter_ReaderSectionsThumbnails) adapter;
            rSPAdapter.mEditionGuid = mEditionGuid;
            rSPAdapter.mPublicationGuid = mPublicationGuid;
            // For publication P and edition E this gives <files dir>/pdfs/P/E/, with a trailing
            // slash.
            rSPAdapter.mFolderPath = getActivity().getFilesDir() + "/pdfs/" + mPublicationGuid + "/" + mEditionGuid + "/";
            rSPAdapter.mDefaultImageUrl = getActivity().getString(R.string.urls_editionPageImage);

            if (mMustacheApplication.mAppConfigRoot != null && mMustacheApplication.mAppConfigRoot.mColourScheme != null) {
                //Has a new colour scheme - can use this if exists
                AppConfig_ColourScheme colScheme = mMustacheApplication.mAppConfigRoot.mColourScheme.get("Header");
                if (colScheme != null) {
                    int col = colScheme.mForegroundColour;
                    if (col == -1) {
                        col = mMustacheApplication.mStyleHandler.mHeadlineFontColour;
                    }
                    rSPAdapter.normalCol = col;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return adapter;
    }

    @Override
    protected void setupLayout() {
        try {
            if (this.isAdded() && getActivity() != null && application != null) {
                // The application supplies the column count for the current orientation. Nothing
                // changes if the fragment is detached or the inherited application field is null.
                GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), mMustacheApplication.getEditionSectionsSpanCount(getActivity().getResources().getConfiguration().orientation));
                if (mReaderSectionRecyclerView != null) {
                    mReaderSectionRecyclerView.setLayoutManager(mLayoutManager);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // Rebuilds the layout manager so the column count follows the new orientation.
            setupLayout();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
}
