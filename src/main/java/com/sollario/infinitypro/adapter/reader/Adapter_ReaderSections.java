/*
 * Lists the sections of an edition as tappable title cards. onCreateViewHolder inflates one card
 * layout per row, and SectionContentHolder styles it once through the application's style handler.
 * onBindViewHolder sets the title and, when mButtonClickListener is set, tags the row with its
 * page number before attaching the listener. mReaderEditionSections and mButtonClickListener are
 * public fields the caller sets, and the listener must be set before rows are bound.
 */
package com.sollario.infinitypro.adapter.reader;

import android.content.res.ColorStateList;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.R;
import com.sollario.infinitypro.adapter.Adapter_Basic;
import com.sollario.infinitypro.object.EditionSection;

import java.util.ArrayList;

public class Adapter_ReaderSections extends Adapter_Basic {

    public ArrayList<EditionSection> mReaderEditionSections;
    /**
     * Read once when the adapter is constructed, after the superclass constructor has run, so
     * later style changes do not reach it.
     */
    public int normalCol = application.mStyleHandler.getInvertedTintColour();
    public View.OnClickListener mButtonClickListener;

    public Adapter_ReaderSections(InfinityProApplication _application) {
        super(_application);
    }

    @Override
    public int getItemCount() {
        try{
            // A null or empty section list gives zero rows.
            if(mReaderEditionSections!=null&&mReaderEditionSections.size()>0){
                return mReaderEditionSections.size();
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh=null;
        try{
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_reader_section, parent, false);
            vh = new SectionContentHolder(v);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            // A null list or a bad position throws here, and the exception is printed, leaving the
            // row unbound.
            EditionSection readerEditionSection = mReaderEditionSections.get(position);
            if (holder instanceof SectionContentHolder) {
                SectionContentHolder sectionContentHolder = (SectionContentHolder) holder;
                if (readerEditionSection != null) {
                    // Thumbnail cards (card_reader_section_thumbnail) have no title
                    if (sectionContentHolder.titleTextView != null) {
                        sectionContentHolder.titleTextView.setText(readerEditionSection.title);
                    }
                    if(mButtonClickListener!=null){
                        // The listener reads the page number back from this tag. Integer.decode
                        // throws NumberFormatException on a non-numeric string; that exception is
                        // caught below, and the row then has no tag or listener.
                        sectionContentHolder.itemView.setTag(Integer.decode(readerEditionSection.pageNumber));
                        sectionContentHolder.itemView.setOnClickListener(mButtonClickListener);
                    }
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    public class SectionContentHolder extends RecyclerView.ViewHolder
    {
        public TextView titleTextView;
        public View divider;

        public SectionContentHolder(View itemView) {
            super(itemView);
            try {
                titleTextView = (TextView) itemView.findViewById(R.id.card_reader_section_title);
                divider = itemView.findViewById(R.id.card_reader_section_divider);
                // In a content edition the title uses a colour selector, with normalCol in the
                // default state and the header background colour in the other states, and the
                // divider background uses that header colour too. Otherwise the title has the
                // fixed normalCol.
                if (application.mIsContentEdition) {
                    application.mStyleHandler.applyBackgroundSelected(itemView, false);
                    int alteredCol = application.mStyleHandler.mStyles.mHeaderBg;
                    application.mStyleHandler.applyBackgroundSelected(divider, alteredCol, true);
                    ColorStateList colourList = application.mStyleHandler.selectorText(normalCol, alteredCol, alteredCol, alteredCol);
                    if (titleTextView != null) {
                        titleTextView.setTextColor(colourList);
                    }
                } else {
                    application.mStyleHandler.applyBackgroundSelected(itemView, false);
                    if (titleTextView != null) {
                        titleTextView.setTextColor(normalCol);
                    }
                }
                // The typeface is applied in both branches; thumbnail cards have no title.
                if (titleTextView != null) {
                    titleTextView.setTypeface(mTypeface);
                }
            }
            catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }
}
