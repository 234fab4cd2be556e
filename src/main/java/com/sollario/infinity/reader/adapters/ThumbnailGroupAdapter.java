/*
 * Lays out the thumbnail strip as a RecyclerView with one row per page group, each row holding
 * ListViews driven by ThumbnailAdapter. In single-page mode a row shows the group's first page
 * list. In double-paged mode a row shows the first list on the left and, when the group has a
 * second list, that list on the right. For a right-to-left reader, getItem reverses the group
 * order and numbering counts down from the end. Settings are copied into the child adapters on
 * bind, so they must be set before rows are bound.
 */
package com.sollario.infinity.reader.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.volley.toolbox.ImageLoader;
import com.sollario.infinity.R;
import com.sollario.infinity.reader.Listeners;
import com.sollario.infinity.reader.objectified.ReaderPage;

import java.util.ArrayList;

public class ThumbnailGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public ArrayList<ArrayList<ArrayList<ReaderPage>>> pageGroups;
    public ImageLoader mLocalImageLoader;
    public String rootDir;
    public Listeners.ThumbClickListener pageClickListener;
    public String highlightColour;
    public boolean isDoublePaged;
    public String[] sections;
    public boolean rightToLeftReader;
    /**
     * Adapter position whose row is highlighted; -1 highlights none. Within that row only the
     * first thumbnail of each list is highlighted.
     */
    public int selectedGroup=-1;
    public boolean usePageNumsFromPageGroups = false;

    public ThumbnailGroupAdapter() {

    }

    @Override
    public int getItemCount() {
        int result = 0;

        if(pageGroups!=null)
            result = pageGroups.size();

        return result;
    }

    @Override
    public int getItemViewType(int position) {
        // The type follows the adapter-wide flag, so at any one time every row uses the same
        // layout and holder class.
        return isDoublePaged?1:0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        try {
            if (!isDoublePaged) {
                View cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_thumbnailgroup, parent, false);
                holder = new ThumbnailGroupHolder(cell);
            } else {
                View cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_doublethumbnailgroup, parent, false);
                holder = new DoubleThumbHolder(cell);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            holder = null;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try{
            if(holder instanceof ThumbnailGroupHolder){
                ThumbnailGroupHolder thumbnailGroupHolder = (ThumbnailGroupHolder)holder;
                // Single mode builds a new child adapter on every bind, so nothing from the row's
                // previous group carries over.
                ThumbnailAdapter adapter = new ThumbnailAdapter();
                adapter.highlightColour = highlightColour;
                adapter.sections = sections;
                adapter.usePageNumsFromPageGroups = usePageNumsFromPageGroups;

                if(rightToLeftReader){
                    // Right to left: with 10 groups, position 0 shows displayNumber 10. It is
                    // 1-based here, as it is left to right.
                    adapter.displayNumber = getItemCount()-position;
                }else {
                    adapter.displayNumber = position+1;
                }

                adapter.pageGroup = position;
                adapter.pageClickListener = pageClickListener;
                // Only the group's first page list is shown in single mode, even if the group
                // holds more.
                adapter.thumbnails = getItem(position).get(0);
                adapter.rootDir = rootDir;
                adapter.mLocalImageLoader = mLocalImageLoader;

                // Index 0 of the child list is the group's first page, so selectedGroup 3
                // highlights the first thumbnail of row 3 only.
                if(selectedGroup==position) {
                    adapter.selectedItem = 0;
                } else {
                    adapter.selectedItem = -1;
                }

                thumbnailGroupHolder.listView.setAdapter(adapter);
            }else if(holder instanceof DoubleThumbHolder){
                DoubleThumbHolder doubleThumbHolder = (DoubleThumbHolder)holder;
                // Double mode creates each side's adapter once per holder and keeps it. The
                // settings copied here are not refreshed if the outer fields change later.
                // thumbnails, displayNumber, pageGroup and selectedItem are reset on every bind.
                if(doubleThumbHolder.leftAdapter==null){
                    doubleThumbHolder.leftAdapter = new ThumbnailAdapter();
                    doubleThumbHolder.leftAdapter.highlightColour = highlightColour;
                    doubleThumbHolder.leftAdapter.pageClickListener = pageClickListener;
                    doubleThumbHolder.leftAdapter.rootDir = rootDir;
                    doubleThumbHolder.leftAdapter.mLocalImageLoader = mLocalImageLoader;
                    doubleThumbHolder.leftAdapter.usePageNumsFromPageGroups = usePageNumsFromPageGroups;
                    doubleThumbHolder.leftAdapter.sections = sections;
                }

                if(doubleThumbHolder.rightAdapter==null){
                    doubleThumbHolder.rightAdapter = new ThumbnailAdapter();
                    doubleThumbHolder.rightAdapter.highlightColour = highlightColour;
                    doubleThumbHolder.rightAdapter.pageClickListener = pageClickListener;
                    doubleThumbHolder.rightAdapter.rootDir = rootDir;
                    doubleThumbHolder.rightAdapter.mLocalImageLoader = mLocalImageLoader;
                    doubleThumbHolder.rightAdapter.usePageNumsFromPageGroups = usePageNumsFromPageGroups;
                    doubleThumbHolder.rightAdapter.sections = sections;
                }

                ArrayList<ArrayList<ReaderPage>>localGroups = getItem(position);

                if(doubleThumbHolder.leftAdapter!=null) {
                    doubleThumbHolder.leftAdapter.thumbnails = localGroups.get(0);

                    // Left to right, row 0 shows 1 and row n shows 2n, so row 3 shows 6. Right to
                    // left with 5 rows, row 0 maps to group 4 and shows 8. The last row maps to
                    // group 0 and shows 0 when it has two lists, or 1 when it has one.
                    if(rightToLeftReader){
                        if(localGroups.size()>1) {
                            doubleThumbHolder.leftAdapter.displayNumber = (getItemCount() - position - 1) * 2;
                        }else {
                            doubleThumbHolder.leftAdapter.displayNumber = (getItemCount() - position - 1)==0 ? 1 : (getItemCount() - position - 1) * 2;
                        }
                    }else {
                        if(position==0) {
                            doubleThumbHolder.leftAdapter.displayNumber = 1;
                        } else {
                            doubleThumbHolder.leftAdapter.displayNumber = (position) * 2;
                        }
                    }

                    doubleThumbHolder.leftAdapter.pageGroup = position;

                    if(selectedGroup==position) {
                        doubleThumbHolder.leftAdapter.selectedItem = 0;
                    } else {
                        doubleThumbHolder.leftAdapter.selectedItem = -1;
                    }

                    doubleThumbHolder.leftAdapter.notifyDataSetChanged();
                    doubleThumbHolder.leftList.setAdapter(doubleThumbHolder.leftAdapter);

                    // A group whose first list is empty hides the left column instead of leaving a
                    // blank one.
                    if(doubleThumbHolder.leftAdapter.thumbnails.size()>0) {
                        if(doubleThumbHolder.leftList.getVisibility()!=View.VISIBLE){
                            doubleThumbHolder.leftList.setVisibility(View.VISIBLE);
                        }
                    }else {
                        if(doubleThumbHolder.leftList.getVisibility()!=View.GONE){
                            doubleThumbHolder.leftList.setVisibility(View.GONE);
                        }
                    }
                }

                if(doubleThumbHolder.rightAdapter!=null) {
                    if(localGroups.size()>1) {
                        doubleThumbHolder.rightAdapter.thumbnails = localGroups.get(1);

                        // Right numbers are one above the left. Left to right, row 2 shows 5.
                        // Right to left with 5 rows, row 0 shows 9.
                        if(rightToLeftReader){
                            doubleThumbHolder.rightAdapter.displayNumber = (getItemCount()-position-1)*2+1;
                        }else {
                            doubleThumbHolder.rightAdapter.displayNumber = position *2+1 ;
                        }

                        doubleThumbHolder.rightAdapter.pageGroup = position;
                    } else {
                        // A null list makes the right adapter report zero items and hides its
                        // column, so a reused holder drops the previous group's right page.
                        doubleThumbHolder.rightAdapter.thumbnails=null;
                    }

                    if(selectedGroup==position) {
                        doubleThumbHolder.rightAdapter.selectedItem = 0;
                    } else {
                        doubleThumbHolder.rightAdapter.selectedItem = -1;
                    }

                    doubleThumbHolder.rightAdapter.notifyDataSetChanged();
                    doubleThumbHolder.rightList.setAdapter(doubleThumbHolder.rightAdapter);

                    if(doubleThumbHolder.rightAdapter.thumbnails!=null&&doubleThumbHolder.rightAdapter.thumbnails.size()>0) {
                        if(doubleThumbHolder.rightList.getVisibility()!=View.VISIBLE){
                            doubleThumbHolder.rightList.setVisibility(View.VISIBLE);
                        }
                    }else {
                        if(doubleThumbHolder.rightList.getVisibility()!=View.GONE){
                            doubleThumbHolder.rightList.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }catch(Exception ex){
            // A failure such as a null pageGroups or an empty group is logged and leaves the row
            // partly bound.
            ex.printStackTrace();
        }
    }

    public ArrayList<ArrayList<ReaderPage>> getItem(int position){
        // Maps an adapter position to a group. Right to left with 10 groups, position p reads
        // group 9 - p, so position 0 shows the last group.
        return rightToLeftReader?pageGroups.get(getItemCount()-position-1):pageGroups.get(position);
    }

    public static class ThumbnailGroupHolder extends RecyclerView.ViewHolder {
        public ThumbnailAdapter adapter;
        public ListView listView;

        public ThumbnailGroupHolder(View view) {
            super(view);
            listView = (ListView) view.findViewById(R.id.thumbnails_listView);
        }
    }

    /**
     * Keeps both column lists and their adapters, so rebinding a recycled row reuses the adapters
     * created on its first bind.
     */
    public static class DoubleThumbHolder extends RecyclerView.ViewHolder {
        public ListView leftList;
        public ListView rightList;
        public ThumbnailAdapter leftAdapter;
        public ThumbnailAdapter rightAdapter;

        public DoubleThumbHolder(View itemView) {
            super(itemView);
            leftList = (ListView) itemView.findViewById(R.id.thumbnails_listView_left);
            rightList = (ListView) itemView.findViewById(R.id.thumbnails_listView_right);
        }
    }
}
