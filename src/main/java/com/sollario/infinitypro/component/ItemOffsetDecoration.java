/*
 * Gives every item of a RecyclerView the same offsets on all four sides, halved unless includeEdge
 * is set; the values are fixed at construction and nothing depends on the item's position.
 */
package com.sollario.infinitypro.component;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spaces the items of a list or grid. Each item gets half of the horizontal and vertical offset on
 * each side, so neighbours end up a full offset apart; with includeEdge every side gets the full
 * offset, so the outer edges match the gaps between items.
 */
public class ItemOffsetDecoration extends RecyclerView.ItemDecoration {

    protected int mHorizontalOffset;
    protected int mVerticalOffset;
    protected boolean mIncludeEdge;

    public ItemOffsetDecoration(int horizontalOffset, int verticalOffset, boolean includeEdge) {
        mHorizontalOffset = horizontalOffset;
        mVerticalOffset = verticalOffset;
        mIncludeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        try {
            // Integer division drops an odd pixel: an offset of 5 gives 2 on each side, so two
            // neighbours end up 4 apart.
            int horizontal = mIncludeEdge ? mHorizontalOffset : mHorizontalOffset / 2;
            int vertical = mIncludeEdge ? mVerticalOffset : mVerticalOffset / 2;
            outRect.set(horizontal, vertical, horizontal, vertical);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
