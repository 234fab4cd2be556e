/*
 * After the base class binds a row, an edition title gets mTitleColour when set and the typeface
 * when present. A button row's download control gets mDownloadVisibility when that value is not
 * VISIBLE. Other holders keep the base binding unchanged.
 */
package com.sollario.mustachetest.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.adapter.edition.Adapter_EditionContent_MultiPublication;

/**
 * Edition list of the multi-publication templates with the config's colours: titles in
 * mTitleColour (when set) and the app typeface, and the download control shown or hidden as
 * mDownloadVisibility says (the Pluto templates hide it).
 */
public class Adapter_Mixed_MultiPublication extends Adapter_EditionContent_MultiPublication {

    /**
     * 0 means no override, so the title keeps the base colour; this also means fully transparent
     * black can never be chosen.
     */
    public int mTitleColour = 0;
    /**
     * Only INVISIBLE or GONE changes anything; VISIBLE leaves the button and icon as the base
     * binding set them.
     */
    public int mDownloadVisibility = View.VISIBLE;

    public Adapter_Mixed_MultiPublication(InfinityProApplication application) {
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

            // Both the button and its icon get the same visibility, so neither shows on its own.
            if (holder instanceof ButtonViewHolder && mDownloadVisibility != View.VISIBLE) {
                ButtonViewHolder buttonViewHolder = (ButtonViewHolder) holder;
                if (buttonViewHolder.downloadButton != null) {
                    buttonViewHolder.downloadButton.setVisibility(mDownloadVisibility);
                }
                if (buttonViewHolder.downloadIcon != null) {
                    buttonViewHolder.downloadIcon.setVisibility(mDownloadVisibility);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
