/*
 * RecyclerView adapter for the thumbnail strip, one row per page group. Each row holds two
 * ListViews. For each column shown, bindColumn builds a fresh InfinityThumbnailAdapter and copies
 * the shared settings into it. Empty or unused columns are hidden. Callers set the public fields
 * and selectedGroup, and rebind to move the highlight.
 */
package com.sollario.readersdk.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sollario.readersdk.R;
import com.sollario.readersdk.components.Listeners;
import com.sollario.readersdk.components.objects.ReaderPage;

import java.util.ArrayList;

/**
 * Strip of page groups under the reader, one item per pager position. A group shows its first
 * column, or both columns of a spread side by side; right-to-left editions (isReversePaged) show
 * the second column on the left. The thumbnails come from getThumbnailAdapter().
 */
public class InfinityThumbnailGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ArrayList<ArrayList<ArrayList<ReaderPage>>> pageGroups;
    public String rootDir;
    public Listeners.ThumbClickListener pageClickListener;
    public String highlightColour;
    public String mEditionGuid;
    /**
     * Height in pixels asked of the image server for the thumbnails.
     */
    public String mEditionCoverSize;
    public boolean isDoublePaged;
    public boolean isReversePaged;
    /**
     * -1 marks no group as selected.
     */
    public int selectedGroup = -1;

    public InfinityThumbnailGroupAdapter() {
    }

    @Override
    public int getItemCount() {
        return pageGroups != null ? pageGroups.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.readersdk_view_thumbnail_group, parent, false);
        return new ThumbnailGroupHolder(cell);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        try {
            ThumbnailGroupHolder holder = (ThumbnailGroupHolder) viewHolder;
            ArrayList<ArrayList<ReaderPage>> group = pageGroups.get(position);

            ArrayList<ReaderPage> first = group.size() > 0 ? group.get(0) : null;
            // The second column is used only in double-paged mode, so single-paged editions show
            // only column 0.
            ArrayList<ReaderPage> second = (isDoublePaged && group.size() > 1) ? group.get(1) : null;
            // Swapping needs a second column; a one-column group stays on the left even when
            // reverse-paged.
            if (isReversePaged && second != null) {
                ArrayList<ReaderPage> swap = first;
                first = second;
                second = swap;
            }

            bindColumn(holder.leftList, first, position);
            bindColumn(holder.rightList, second, position);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void bindColumn(ListView listView, ArrayList<ReaderPage> pages, int position) {
        try {
            // The adapter is cleared as well as the list hidden, so a recycled row keeps no
            // thumbnails from its previous group.
            if (pages == null || pages.size() == 0) {
                listView.setVisibility(View.GONE);
                listView.setAdapter(null);
                return;
            }
            // A new adapter is made for every column on every bind, so no state carries across
            // rows.
            InfinityThumbnailAdapter adapter = getThumbnailAdapter();
            adapter.thumbnails = pages;
            adapter.pageGroup = position;
            adapter.rootDir = rootDir;
            adapter.pageClickListener = pageClickListener;
            adapter.highlightColour = highlightColour;
            adapter.mEditionGuid = mEditionGuid;
            adapter.mImageHeight = mEditionCoverSize;
            // Row 0 of each shown column is highlighted in the selected group: with selectedGroup
            // 3, both columns of group 3 mark their first thumbnail.
            adapter.selectedItem = position == selectedGroup ? 0 : -1;
            listView.setAdapter(adapter);
            listView.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adapter for one column; subclasses may give their own.
     */
    protected InfinityThumbnailAdapter getThumbnailAdapter() {
        return new InfinityThumbnailAdapter();
    }

    public static class ThumbnailGroupHolder extends RecyclerView.ViewHolder {
        public ListView leftList;
        public ListView rightList;

        public ThumbnailGroupHolder(View itemView) {
            super(itemView);
            leftList = (ListView) itemView.findViewById(R.id.thumbnailGroup_left);
            rightList = (ListView) itemView.findViewById(R.id.thumbnailGroup_right);
        }
    }
}
