/*
 * After the base class binds an archive row, sets its title and subtitle to tintColour and, when
 * the adapter has a typeface, applies that typeface as well. Holders of other types are left
 * exactly as the base binding made them.
 */
package com.sollario.mustachetest.adapter;

import android.support.v7.widget.RecyclerView;

import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.adapter.edition.Adapter_EditionContent_ArchiveRecycled;

/**
 * Archive edition list of the mustache templates: titles and dates take the colour the fragment
 * sets in tintColour (the App foreground) and the app typeface.
 */
public class Adapter_Mixed_Archive extends Adapter_EditionContent_ArchiveRecycled {

    public Adapter_Mixed_Archive(InfinityProApplication application) {
        super(application);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The base binding runs first, so the colour and typeface set below win over whatever it
        // applied.
        super.onBindViewHolder(holder, position);
        try {
            if (holder instanceof ArchiveEditionViewHolder) {
                ArchiveEditionViewHolder editionHolder = (ArchiveEditionViewHolder) holder;
                // Each text view is styled only if the row layout has it, so a row without a
                // subtitle still gets its title styled.
                if (editionHolder.textView != null) {
                    editionHolder.textView.setTextColor(tintColour);
                    if (mTypeface != null) {
                        editionHolder.textView.setTypeface(mTypeface);
                    }
                }
                if (editionHolder.subtitle != null) {
                    editionHolder.subtitle.setTextColor(tintColour);
                    if (mTypeface != null) {
                        editionHolder.subtitle.setTypeface(mTypeface);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
