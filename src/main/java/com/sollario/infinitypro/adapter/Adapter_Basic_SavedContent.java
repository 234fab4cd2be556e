/*
 * Abstract adapter for a list of saved items, each shown as a card with a title, an image and a
 * divider, with tap, long-press and selection highlighting. Subclasses supply how to read a title
 * and an image URL from each untyped entry of mSavedContent, and they may replace the layout, the
 * holder or the highlight colour. onCreateViewHolder inflates the card, finds its views and
 * applies tint-based selected backgrounds and a text colour selector once per holder.
 * onBindViewHolder then fills the text and image and sets the selected state from mSelected. Both
 * methods swallow exceptions, and creation returns null if any step throws.
 */
package com.sollario.infinitypro.adapter;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.R;
import com.sollario.infinitypro.component.Listeners;

import java.util.ArrayList;

public abstract class Adapter_Basic_SavedContent extends Adapter_Basic {
    /**
     * Keys are adapter positions; a row counts as selected when its position is present, whatever
     * value is stored with it.
     */
    public SparseIntArray mSelected;
    public View.OnLongClickListener mArticleLongClickListener;
    public Listeners.Listener_SavedClickListener mArticleClickListener;
    /**
     * Read by position; each element is passed to getContentTitle and getContentImage, so its type
     * must be one that the subclass recognises.
     */
    public ArrayList<?> mSavedContent;
    /**
     * Read from the style handler once in the constructor; a value of -1 makes item backgrounds
     * fall back to the headline font colour.
     */
    public int mTintColour;

    public Adapter_Basic_SavedContent(InfinityProApplication _application) {
        super(_application);
        try{
            mSelected = new SparseIntArray();
            mTintColour = application.mStyleHandler.getTintColour();
        }catch(Exception ex){ex.printStackTrace();}
    }

    @Override
    public int getItemViewType(final int position) {
        // Every row uses view type 0 unless a subclass overrides this, so getLayout and
        // getViewHolder receive 0.
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent,
                                                      final int viewType) {
        try{
            View view = LayoutInflater.from(parent.getContext()).inflate(getLayout(viewType), parent, false);
            // One long-click listener is shared by all cards and is attached only at creation, so
            // it must be set before the first holders are made.
            view.setOnLongClickListener(mArticleLongClickListener);
            SavedContentHolder viewHolder = getViewHolder(view, viewType);
            viewHolder.titleTextView = (TextView) view.findViewById(R.id.savedContent_title);
            viewHolder.imageView = (ImageView) view.findViewById(R.id.savedContent_imageView);
            viewHolder.divider = view.findViewById(R.id.savedContent_divider);

            int tintColor = mTintColour == -1 ? application.mStyleHandler.mHeadlineFontColour : mTintColour;
            application.mStyleHandler.applyBackgroundSelected(viewHolder.itemView, tintColor, false);

            int alteredCol;
            // In content editions, the divider and the selected text colours come from
            // getHighlightColour; otherwise they use the inverse of the tint colour.
            if (application.mIsContentEdition) alteredCol = getHighlightColour();
            else alteredCol = application.mStyleHandler.getInvertedColour(mTintColour);

            application.mStyleHandler.applyBackgroundSelected(viewHolder.divider, alteredCol, true);

            //TextView selector colour
            ColorStateList colourList = application.mStyleHandler.selectorText(mTintColour, alteredCol, alteredCol, alteredCol);
            viewHolder.titleTextView.setTextColor(colourList);
            viewHolder.titleTextView.setTypeface(mTypeface);

            return viewHolder;
        }catch(Exception ex){ex.printStackTrace();}
        return null;
    }

    protected SavedContentHolder getViewHolder(final View view, int viewType){
        return new SavedContentHolder(view, mArticleClickListener);
    }

    protected int getLayout(final int viewType){
        return R.layout.card_article_saved;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder vh,
                                 final int position) {
        try{
            final SavedContentHolder viewHolder = (SavedContentHolder) vh;
            final Object savedContent = mSavedContent.get(position);

            // The bound item and its position are stored on the view, so handlers that receive
            // only the view can recover them.
            vh.itemView.setTag(R.id.savedContent_object, savedContent);
            vh.itemView.setTag(R.id.savedContent_position, position);

            viewHolder.titleTextView.setText(Html.fromHtml(getContentTitle(savedContent)));

            String imageUrl = getContentImage(savedContent);
            viewHolder.imageView.setTag(imageUrl);
            loadImage(viewHolder.imageView, imageUrl);

            // Selection is reapplied on every bind because recycled views keep their previous
            // selected state.
            if (mSelected.indexOfKey(position) >= 0) {
                vh.itemView.setSelected(true);
                viewHolder.titleTextView.setSelected(true);
            } else {
                viewHolder.titleTextView.setSelected(false);
                vh.itemView.setSelected(false);
            }
        }catch(Exception ex){ex.printStackTrace();}
    }

    @Override
    public int getItemCount() {
        int count =0;
        try{
            if(mSavedContent != null) count = mSavedContent.size();
        }catch(Exception ex){ex.printStackTrace();}
        return count;
    }

    protected abstract String getContentImage(Object savedContent);
    protected abstract String getContentTitle(Object savedContent);

    protected int getHighlightColour(){
        try{
            if(application.mStyleHandler.mStyles != null)
                return application.mStyleHandler.mStyles.mHeaderBg;
        }catch(Exception ex){ex.printStackTrace();
        }
        // White is returned when no styles are loaded or when reading them throws.
        return Color.WHITE;
    }

    public static class SavedContentHolder extends RecyclerView.ViewHolder {

        public TextView titleTextView;
        public ImageView imageView;
        public View divider;

        protected Listeners.Listener_SavedClickListener mClickListener;
        protected View.OnClickListener mHolderClickListener;

        public SavedContentHolder(View itemView, Listeners.Listener_SavedClickListener clickListener) {
            super(itemView);
            try {
                mClickListener = clickListener;
                mHolderClickListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            // The position is read at click time, so it reflects moves since
                            // binding; it may be RecyclerView.NO_POSITION while layout changes are
                            // pending.
                            if (mClickListener != null)
                                mClickListener.clicked(getAdapterPosition());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                };
                itemView.setOnClickListener(mHolderClickListener);
            }catch(Exception ex){ex.printStackTrace();}
        }
    }
}
