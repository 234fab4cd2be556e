/*
 * Plain holder with public fields that whoever tracks a download fills and reads directly; it has
 * no behaviour of its own.
 */
package com.sollario.infinitypro.object;

import android.support.v7.widget.RecyclerView;

import com.sollario.readersdk.components.Listeners;

/**
 * Ties a running edition download to the list row showing it: the row's position, the listener the
 * adapter was given and the view holder whose progress is updated.
 */
public class ListenerStub {
    public int mPosition;
    public Listeners.EditionDownloadListener mListener;
    public RecyclerView.ViewHolder mViewHolder;
}
