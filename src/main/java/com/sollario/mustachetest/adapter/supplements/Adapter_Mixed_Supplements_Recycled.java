/*
 * Binds the tablet supplements list as two levels. The outer adapter makes one row per entry of
 * mSupplements, with a title tile and a horizontal RecyclerView. Each bind gives that RecyclerView
 * a new EditionsAdapter over ReaderManager.mEditionStubs for the publication's guid. The inner
 * adapter binds each tile: the cover image, the edition name and a download label from
 * ReaderManager's state. The four listener and three colour fields are shared by both levels and
 * must be set before binding; the listeners find their item through view tags.
 */
package com.sollario.mustachetest.adapter.supplements;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollario.infinitypro.adapter.Adapter_Basic;
import com.sollario.infinitypro.object.config.AppConfig_Publication;
import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.R;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.statics.ReaderManager;

import java.util.ArrayList;

/**
 * Tablet supplements list: one row per supplement publication, its name (the leader tile, tagged
 * with the AppConfig_Publication) above a horizontal strip of its editions as ReaderManager knows
 * them. Each edition tile (cover and date) is tagged with its EditionStub and position and opens
 * through mTileClickListener; its download button also carries the strip's RecyclerView
 * (R.id.tag_recyclerView) so the listener can refresh that tile.
 */
public class Adapter_Mixed_Supplements_Recycled extends Adapter_Basic<Adapter_Mixed_Supplements_Recycled.SupplementViewHolder> {

    /**
     * Read on every bind; null gives an empty list.
     */
    public ArrayList<AppConfig_Publication> mSupplements;
    public View.OnClickListener mTileClickListener;
    public View.OnClickListener mLeaderTileClickListener;
    public View.OnClickListener mButtonClickListener;
    /**
     * Row background colour; mForegroundColour styles the tile dates and download labels, and
     * mTitleColour styles the supplement names.
     */
    public int mBackgroundColour;
    public int mForegroundColour;
    public int mTitleColour;

    protected MustacheApplication mApplication;

    public Adapter_Mixed_Supplements_Recycled(MustacheApplication application) {
        super(application);
        mApplication = application;
    }

    /**
     * Holds one supplement row; its edition strip gets a horizontal LinearLayoutManager once, when
     * the holder is created, and recycled rows reuse it.
     */
    public class SupplementViewHolder extends RecyclerView.ViewHolder {
        public TextView mTitle;
        public RecyclerView mEditions;

        public SupplementViewHolder(View itemView) {
            super(itemView);
            try {
                mTitle = (TextView) itemView.findViewById(R.id.supplementRow_title);
                mEditions = (RecyclerView) itemView.findViewById(R.id.supplementRow_editions);
                if (mEditions != null) {
                    mEditions.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Holds one edition tile; each view may be missing from the layout and is then skipped at bind
     * time.
     */
    public class EditionTileViewHolder extends RecyclerView.ViewHolder {
        public ImageView mCover;
        public TextView mDate;
        public TextView mDownloadButton;

        public EditionTileViewHolder(View itemView) {
            super(itemView);
            try {
                mCover = (ImageView) itemView.findViewById(R.id.supplementEdition_cover);
                mDate = (TextView) itemView.findViewById(R.id.supplementEdition_title);
                mDownloadButton = (TextView) itemView.findViewById(R.id.supplementEdition_downloadButton);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The editions of one supplement.
     */
    public class EditionsAdapter extends RecyclerView.Adapter<EditionTileViewHolder> {
        protected ArrayList<EditionStub> mEditions;
        /**
         * The strip this adapter feeds; it is passed to mButtonClickListener through the download
         * button's R.id.tag_recyclerView tag.
         */
        protected RecyclerView mRecyclerView;

        public EditionsAdapter(ArrayList<EditionStub> editions, RecyclerView recyclerView) {
            mEditions = editions;
            mRecyclerView = recyclerView;
        }

        @Override
        public EditionTileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with the parent but not attached, so RecyclerView can add it itself with
            // the parent's layout params.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_supplement_edition, parent, false);
            return new EditionTileViewHolder(view);
        }

        @Override
        public void onBindViewHolder(EditionTileViewHolder holder, int position) {
            try {
                EditionStub edition = mEditions.get(position);

                // The edition and its position ride on the tile, so the shared mTileClickListener
                // can tell which tile was tapped.
                holder.itemView.setTag(R.id.tag_editionStub, edition);
                holder.itemView.setTag(R.id.tag_recyclerPosition, position);
                holder.itemView.setOnClickListener(mTileClickListener);

                // Asks for the cover of page one of this edition at
                // ReaderManager.mEditionCoverSize, built from the edition and publication guids;
                // loading goes through the base adapter's loadImage.
                String url = "http://images.example/get_image.aspx?h=" + ReaderManager.mEditionCoverSize + "&eid=" + edition.mEditionGuid + "&pnum=1&pguid=" + edition.mPubGuid;
                loadImage(holder.mCover, url);

                if (holder.mDate != null) {
                    holder.mDate.setText(edition.mName);
                    holder.mDate.setTextColor(mForegroundColour);
                    if (mTypeface != null)
                        holder.mDate.setTypeface(mTypeface);
                }

                if (holder.mDownloadButton != null) {
                    int label;
                    // Downloaded is checked first, so an edition that ReaderManager reports as
                    // both downloaded and downloading shows Downloaded.
                    if (ReaderManager.isDownloadedEdition(edition.mEditionGuid)) {
                        label = R.string.Downloaded;
                    } else if (ReaderManager.isDownloadingEdition(edition.mEditionGuid, edition.mPubGuid)) {
                        label = R.string.Downloading;
                    } else {
                        label = R.string.Download;
                    }
                    holder.mDownloadButton.setText(mApplication.getTranslatedString(label));
                    holder.mDownloadButton.setTextColor(mForegroundColour);
                    holder.mDownloadButton.setTag(R.id.tag_editionStub, edition);
                    holder.mDownloadButton.setTag(R.id.tag_recyclerPosition, position);
                    // Rebinding sets all three tags again, so a recycled button never keeps
                    // another edition's stub, position or strip.
                    holder.mDownloadButton.setTag(R.id.tag_recyclerView, mRecyclerView);
                    holder.mDownloadButton.setOnClickListener(mButtonClickListener);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return mEditions != null ? mEditions.size() : 0;
        }
    }

    @Override
    public SupplementViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_supplement_row, parent, false);
        return new SupplementViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SupplementViewHolder holder, int position) {
        try {
            AppConfig_Publication supplement = mSupplements.get(position);

            holder.itemView.setBackgroundColor(mBackgroundColour);

            if (holder.mTitle != null) {
                holder.mTitle.setText(supplement.mPublicationName);
                holder.mTitle.setTextColor(mTitleColour);
                if (mTypeface != null)
                    holder.mTitle.setTypeface(mTypeface);
                // The same tag key holds an AppConfig_Publication here rather than an EditionStub,
                // so mLeaderTileClickListener must read it as that type.
                holder.mTitle.setTag(R.id.tag_editionStub, supplement);
                holder.mTitle.setOnClickListener(mLeaderTileClickListener);
            }

            // A new EditionsAdapter on every bind, so a recycled row never shows the previous
            // supplement's editions; a publication with no stubs gets null and an empty strip.
            if (holder.mEditions != null) {
                ArrayList<EditionStub> editions = null;
                // mEditionStubs is keyed by publication guid; when the map itself is null, every
                // strip is empty.
                if (ReaderManager.mEditionStubs != null) {
                    editions = ReaderManager.mEditionStubs.get(supplement.mPublicationGuid);
                }
                holder.mEditions.setAdapter(new EditionsAdapter(editions, holder.mEditions));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return mSupplements != null ? mSupplements.size() : 0;
    }
}
