/*
 * Shows numbered page thumbnails for one edition and hands the tapped page back to the caller.
 * onCreateView sets up a grid of 3 columns on phones and 5 otherwise. onActivityCreated reads the
 * guids and page count from the arguments and only then attaches PagesAdapter, whose item count is
 * mPageCount. Each cell builds its image URL from ReaderManager using the page number and both
 * guids, and loads it through the shared Volley image loader.
 */
package com.sollario.readersdk.fragments.subsections;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollario.readersdk.R;
import com.sollario.readersdk.components.downloads.RequestQueueSingleton;
import com.sollario.readersdk.components.statics.ReaderManager;
import com.sollario.readersdk.fragments.Fragment_Basic;
import com.sollario.readersdk.utils.StaticUtils;
import com.sollario.readersdk.widgets.VolleyImageView;

/**
 * Every page of an edition as a grid of thumbnails. Choosing one finishes the activity with
 * "eGuid" and "position" (the page number, from 1). Arguments: "eGuid", "pubGuid", "pageCount".
 */
public class Fragment_EditionPages extends Fragment_Basic {

    protected RecyclerView mRecyclerView;
    protected String mEditionGuid, mPublicationGuid;
    /**
     * Number of grid cells. It is 0 when the argument is missing or not a number, which leaves the
     * grid empty.
     */
    protected int mPageCount;

    @Override
    protected int getLayout() {
        return R.layout.readersdk_fragment_edition_pages;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        try {
            mRecyclerView = (RecyclerView) view.findViewById(R.id.editionPages_recyclerView);
            mRecyclerView.setLayoutManager(new GridLayoutManager(view.getContext(), StaticUtils.isPhone(view.getContext()) ? 3 : 5));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            Bundle args = getArguments();
            if (args != null) {
                mEditionGuid = args.getString("eGuid");
                mPublicationGuid = args.getString("pubGuid");
                try {
                    // The count arrives as a string. trim lets " 12 " parse to 12, while "12a"
                    // throws and the count falls back to 0.
                    mPageCount = Integer.parseInt(args.getString("pageCount", "0").trim());
                } catch (NumberFormatException nfe) {
                    mPageCount = 0;
                }
            }
            // Attached after the arguments are read, so the adapter's first layout already sees
            // the parsed page count.
            mRecyclerView.setAdapter(new PagesAdapter());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void pageSelected(int pageNumber) {
        try {
            Intent result = new Intent();
            result.putExtra("eGuid", mEditionGuid);
            result.putExtra("position", pageNumber);
            getActivity().setResult(Activity.RESULT_OK, result);
            getActivity().finish();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected class PagesAdapter extends RecyclerView.Adapter<PageHolder> {
        @Override
        public PageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.readersdk_view_edition_page, parent, false);
            return new PageHolder(cell);
        }

        @Override
        public void onBindViewHolder(PageHolder holder, int position) {
            try {
                // Adapter positions start at 0 and pages at 1. Position 0 is page 1 for the label,
                // the image URL and the result alike.
                final int pageNumber = position + 1;
                holder.pageNumber.setText(Integer.toString(pageNumber));
                // A recycled holder still holds the previous page's image; clearing it first keeps
                // that image from showing while the new URL loads.
                holder.image.setImageDrawable(null);
                holder.image.setImageUrl(ReaderManager.getPageImageUrl(pageNumber, mPublicationGuid, mEditionGuid), RequestQueueSingleton.getInstance().getImageLoader());
                // A new listener on every bind captures this cell's pageNumber, replacing the one
                // left from the holder's previous page.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Skips a tap after detach, when getActivity in pageSelected would be
                        // null.
                        if (isAdded()) {
                            pageSelected(pageNumber);
                        }
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return mPageCount;
        }
    }

    /**
     * Looks up both child views once per cell, so binding does not search the layout again.
     */
    protected static class PageHolder extends RecyclerView.ViewHolder {
        public VolleyImageView image;
        public TextView pageNumber;

        public PageHolder(View itemView) {
            super(itemView);
            image = (VolleyImageView) itemView.findViewById(R.id.editionPage_image);
            pageNumber = (TextView) itemView.findViewById(R.id.editionPage_number);
        }
    }
}
