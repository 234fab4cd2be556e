/*
 * Tablet version of the edition archive that lays items out in a grid rather than the parent's
 * layout, with item spacing scaled by screen density and a column count that follows orientation.
 * assignViews runs the parent lookup first, then turns off pull-to-refresh and finds the
 * publications heading and close button. setupLayoutManager styles those two views only if they
 * were found, and makes the close button finish the host activity. mGridLayoutmanager is created
 * in setupLayoutManager and reused by onConfigurationChanged; if setup has not run, the null
 * manager's exception is caught and printed.
 */
package com.sollario.infinitypro.fragment.content.edition.tablet.archive;

import android.content.res.Configuration;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sollario.infinitypro.R;
import com.sollario.infinitypro.component.ItemOffsetDecoration;
import com.sollario.infinitypro.fragment.content.edition.phone.archive.Fragment_Edition_Archive;

public class Fragment_Edition_ArchiveGrid extends Fragment_Edition_Archive {

    /**
     * Kept as a field so a rotation can change the span count without building a new manager.
     */
    protected GridLayoutManager mGridLayoutmanager;

    protected TextView mPublicationSuggestion;
    protected Button mPublicationCloseBtn;

    @Override
    protected void assignViews(){
        // The parent must fill rootView and mSwipeRefresh before the lookups below can work.
        super.assignViews();
        try{
            if(mSwipeRefresh != null)
                mSwipeRefresh.setEnabled(false);

            mPublicationSuggestion = (TextView)rootView.findViewById(R.id.publications_title);
            mPublicationCloseBtn = (Button)rootView.findViewById(R.id.publications_closebtn);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void setupLayoutManager() {
        try {
            // The first column count comes from the application for the current orientation; later
            // rotations use the fixed values in onConfigurationChanged instead.
            int spanCount = application.getSpanCount(getResources().getConfiguration().orientation);

            mGridLayoutmanager = new GridLayoutManager(getActivity(), spanCount);
            mRecyclerView.setLayoutManager(mGridLayoutmanager);

            if(mPublicationSuggestion != null && application.mStyleHandler.mHeadlineTypeface != null)
                mPublicationSuggestion.setTypeface(application.mStyleHandler.mHeadlineTypeface);

            if(mPublicationCloseBtn != null) {
                mPublicationCloseBtn.setTypeface(application.mStyleHandler.mHeadlineTypeface);
                mPublicationCloseBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Checks that the fragment is still attached, so a late click never
                            // calls finish on a null activity.
                            if (Fragment_Edition_ArchiveGrid.this.isAdded() && Fragment_Edition_ArchiveGrid.this.getActivity() != null)
                                Fragment_Edition_ArchiveGrid.this.getActivity().finish();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void setGridViewSpacing() {
        try {
            // Converts dp to pixels and truncates; at density 2.0 this gives 64 px vertical and 96
            // px horizontal spacing.
            int vspacing = (int) (32 * (getActivity().getResources().getDisplayMetrics().density));
            int hspacing = (int) (48 * (getActivity().getResources().getDisplayMetrics().density));
            mRecyclerView.addItemDecoration(new ItemOffsetDecoration(hspacing, vspacing, false));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            int spanCount;

            // Any orientation other than portrait counts as landscape: extra-large tablets get 4
            // columns there and 3 in portrait, other tablets get 3 and 2.
            if(newConfig.orientation != Configuration.ORIENTATION_PORTRAIT) {
                if(application.isXLargeTab)
                    spanCount = 4;
                else
                    spanCount = 3;
            }
            else {
                if(application.isXLargeTab)
                    spanCount = 3;
                else
                    spanCount = 2;
            }

            // Updates the existing manager in place, so the adapter and scroll state are kept.
            mGridLayoutmanager.setSpanCount(spanCount);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
