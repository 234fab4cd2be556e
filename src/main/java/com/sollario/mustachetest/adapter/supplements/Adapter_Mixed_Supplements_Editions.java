/*
 * After the base class binds a cell, an edition title takes mTitleColour when it is non-zero and
 * the adapter's typeface when there is one; all other holders keep the base binding.
 */
package com.sollario.mustachetest.adapter.supplements;

import android.support.v7.widget.RecyclerView;

import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.adapter.edition.Adapter_EditionContent_Basic;

/**
 * Edition grid of one supplement; edition titles take mTitleColour (when set) and the app typeface.
 */
public class Adapter_Mixed_Supplements_Editions extends Adapter_EditionContent_Basic {

    /**
     * 0 means no override and keeps the base colour, so fully transparent black cannot be chosen.
     */
    public int mTitleColour = 0;

    public Adapter_Mixed_Supplements_Editions(InfinityProApplication application) {
        super(application);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        try {
            if (holder instanceof EditionViewHolder) {
                EditionViewHolder editionViewHolder = (EditionViewHolder) holder;
                if (editionViewHolder.textView != null) {
                    if (mTitleColour != 0) {
                        editionViewHolder.textView.setTextColor(mTitleColour);
                    }
                    if (mTypeface != null) {
                        editionViewHolder.textView.setTypeface(mTypeface);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
