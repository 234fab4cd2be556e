/*
 * Grid layout manager whose smooth scrolls use a LinearSmoothScroller set to SNAP_TO_START on both
 * axes. The scroll therefore stops with the target's leading edge at the list's start, not as soon
 * as the target comes into view. Plain scrollToPosition calls keep GridLayoutManager's behaviour.
 */
package com.sollario.mustachetest.adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;

/**
 * Grid layout manager whose smooth scrolls end with the target item snapped to the start of the
 * list, so a scroll to an edition always shows it at the top.
 */
public class SnappyGridLayoutManager extends GridLayoutManager {

    public SnappyGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        try {
            LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
                @Override
                protected int getVerticalSnapPreference() {
                    return SNAP_TO_START;
                }

                @Override
                protected int getHorizontalSnapPreference() {
                    return SNAP_TO_START;
                }
            };
            // Near the end of the list the target cannot reach the start, and the scroll stops
            // where the content runs out.
            scroller.setTargetPosition(position);
            startSmoothScroll(scroller);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
