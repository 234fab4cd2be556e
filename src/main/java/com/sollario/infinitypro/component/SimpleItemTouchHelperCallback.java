/*
 * Lets a RecyclerView's ItemTouchHelper reorder and remove rows by forwarding moves and swipes to
 * an ItemTouchHelperAdapter, and tells a row's holder when it is picked up and let go if it
 * implements ItemTouchHelperViewHolder. The two flags only decide whether a long press or a touch
 * starts the gesture; the allowed directions are the same for every row. Exceptions are printed
 * and swallowed, and onMove then reports that nothing moved.
 */
package com.sollario.infinitypro.component;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Passes drags and swipes of a list to its ItemTouchHelperAdapter. Rows can always be dragged up
 * and down (started by the adapter through OnStartDragListener); a long press starts a drag only
 * with longPressDragEnabled, and rows can be swiped sideways only with swipeEnabled.
 */
public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    protected final Listeners.ItemTouchHelperAdapter mAdapter;
    protected boolean mLongPressDragEnabled;
    protected boolean mSwipeEnabled;

    public SimpleItemTouchHelperCallback(Listeners.ItemTouchHelperAdapter adapter, boolean longPressDragEnabled, boolean swipeEnabled) {
        mAdapter = adapter;
        mLongPressDragEnabled = longPressDragEnabled;
        mSwipeEnabled = swipeEnabled;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return mLongPressDragEnabled;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return mSwipeEnabled;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        // Swipe directions are declared for every row; whether a touch begins a swipe is still
        // decided by isItemViewSwipeEnabled.
        int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        try {
            // Rows of another view type (headers) are not swapped with.
            if (source.getItemViewType() != target.getItemViewType()) {
                return false;
            }
            // The adapter's answer is returned, so ItemTouchHelper only treats the rows as swapped
            // when the adapter actually moved the item.
            return mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        try {
            // Both swipe directions dismiss the row; getAdapterPosition can be
            // RecyclerView.NO_POSITION if the row's data changed before layout, and the adapter
            // gets that value as it is.
            mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        try {
            // Lets the row show it is being dragged.
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof Listeners.ItemTouchHelperViewHolder) {
                ((Listeners.ItemTouchHelperViewHolder) viewHolder).onItemSelected();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The holder is told before super runs; when the state goes back to idle nothing is called
        // here and clearView does the reset.
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        try {
            if (viewHolder instanceof Listeners.ItemTouchHelperViewHolder) {
                ((Listeners.ItemTouchHelperViewHolder) viewHolder).onItemClear();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
