/*
 * Shows archived editions in a RecyclerView with two kinds of card: a plain archive card with a
 * download button, and a downloading card with a circular progress bar. getItemViewType asks
 * ReaderManager whether each edition is downloading, and onCreateViewHolder and getLayout turn
 * that type into a layout and a holder. onBindViewHolder fills the card from the shared
 * mEditionList and the mDownloadProgress map, after the base class has bound the common fields.
 * onViewRecycled resets per-card state so that a reused holder does not show the previous
 * edition's button, image or progress.
 */
package com.sollario.infinitypro.adapter.edition;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollario.infinity.widgets.CircularProgressBar;
import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.R;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.statics.ReaderManager;

public class Adapter_EditionContent_ArchiveRecycled extends Adapter_EditionContent_Basic {

    public Adapter_EditionContent_ArchiveRecycled(InfinityProApplication _application) {
        super(_application);
    }


    /**
     * Type 1 marks an edition that ReaderManager reports as downloading. Every other case gives
     * type 0, the archive card, including a null or empty list and any exception such as an
     * out-of-range position.
     */
    @Override
    public int getItemViewType(int position) {
        int cardType = 0;
        try{
            if(mEditionList!=null && mEditionList.size()>0){
                EditionStub item = mEditionList.get(position);
                if(ReaderManager.isDownloadingEdition(item.mEditionGuid,item.mPubGuid)) {
                    cardType = 1;
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return cardType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        RecyclerView.ViewHolder vh = null;
        try{
            // Only type 1 gets the downloading holder, and any other value falls through to the
            // archive-button holder, which matches the default branch of getLayout. If inflation
            // throws, null is returned.
            if(viewType==1) {
                View v = LayoutInflater.from(parent.getContext()).inflate(getLayout(viewType), parent, false);
                ArchiveDownloadingViewHolder pvh = new ArchiveDownloadingViewHolder(v);
                vh = pvh;
            }
            else {
                View v = LayoutInflater.from(parent.getContext()).inflate(getLayout(viewType), parent, false);
                ArchiveButtonViewHolder pvh = new ArchiveButtonViewHolder(v);
                vh = pvh;
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return vh;
    }

    /**
     * Make sure to override this in lower view types
     */
    @Override
    protected int getLayout(int viewType){
        int layout;
        try{
            // Type 1 picks the downloading card layout and every other type picks the archive
            // card; the super fallback is reached only if this block throws.
            switch(viewType) {
                case 1:
                    layout = R.layout.card_edition_archivedownloading;
                    break;
                default:
                    layout = R.layout.card_edition_archive;
                    break;
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
            layout = super.getLayout(viewType);
        }
        return layout;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                 final int position) {
        // The base class binds first, so the steps below add to or override what it set on the
        // same holder.
        super.onBindViewHolder(holder,position);
        try {
            if (mEditionList != null && mEditionList.size() > 0) {
                EditionStub readerEdition = mEditionList.get(position);
                // Both holder subclasses extend ArchiveEditionViewHolder, so every card this
                // adapter creates gets its subtitle set here before the type-specific steps below.
                if (holder instanceof ArchiveEditionViewHolder) {
                    ArchiveEditionViewHolder genericPieceHolder = (ArchiveEditionViewHolder) holder;
                    if (readerEdition != null) {
                        genericPieceHolder.subtitle.setText(getSubtitleText(readerEdition));
                    }
                }
                if (holder instanceof ArchiveButtonViewHolder) {
                    ArchiveButtonViewHolder genericPieceHolder = (ArchiveButtonViewHolder) holder;
                    if (readerEdition != null) {
                        View icon = genericPieceHolder.imageViewCover;
                        RelativeLayout saved = genericPieceHolder.downloadButton;
                        // The edition stub and the adapter position are stored on the button so
                        // the shared click listener attached in ArchiveButtonViewHolder can tell
                        // which row was tapped.
                        saved.setTag(R.id.tag_editionStub, readerEdition);
                        saved.setTag(R.id.tag_recyclerPosition, Integer.valueOf(position));
                        // An edition already on the device hides both the download button and the
                        // cover overlay. Otherwise both are shown again, which undoes the GONE set
                        // in onViewRecycled.
                        if (ReaderManager.isDownloadedEdition(readerEdition.mEditionGuid)) {
                            saved.setVisibility(View.GONE);
                            icon.setVisibility(View.GONE);
                        } else {
                            saved.setVisibility(View.VISIBLE);
                            icon.setVisibility(View.VISIBLE);
                        }
                    }
                }
                if (holder instanceof ArchiveDownloadingViewHolder) {
                    ArchiveDownloadingViewHolder genericPieceHolder = (ArchiveDownloadingViewHolder) holder;
                    if (readerEdition != null) {
                        if(mDownloadProgress!=null) {
                            // With no entry for this edition, the bar keeps its current value,
                            // which is 0 on a fresh or recycled holder. For example, an entry of
                            // 42 shows "42%" and fills 42 of the bar's 100 steps.
                            if(mDownloadProgress.containsKey(readerEdition.mEditionGuid)) {
                                Integer progress = mDownloadProgress.get(readerEdition.mEditionGuid);
                                genericPieceHolder.progressText.setText(progress + "%");
                                application.mStyleHandler.setProgressColor(genericPieceHolder.progressBar, progress);
                                genericPieceHolder.progressBar.setProgress(progress.intValue());
                            }
                        }
                        assignListener(readerEdition, genericPieceHolder, position);
                    }
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Subtitle and title both come from the edition name through sortDate and differ only in the
     * flag: false here, true in setTitleText, which returns an empty title if sortDate throws.
     */
    protected String getSubtitleText(EditionStub readerEdition){
        return sortDate(readerEdition.mName,false);
    }

    @Override
    protected String setTitleText(EditionStub readerEdition){
        String title = "";
        try {
            title = sortDate(readerEdition.mName, true);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return title;
    }


    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder){
        super.onViewRecycled(holder);
        try {
            // Clears everything the bind step sets on an archive card. The image is emptied and
            // made INVISIBLE, so it keeps its space until it is loaded again.
            if (holder instanceof ArchiveButtonViewHolder) {
                ArchiveButtonViewHolder genericPieceHolder = (ArchiveButtonViewHolder) holder;
                genericPieceHolder.downloadButton.setVisibility(View.GONE);
                genericPieceHolder.textView.setText("");
                genericPieceHolder.subtitle.setText("");
                genericPieceHolder.imageView.setImageDrawable(null);
                genericPieceHolder.imageView.setImageBitmap(null);
                genericPieceHolder.imageView.setVisibility(View.INVISIBLE);
            }

            if (holder instanceof ArchiveDownloadingViewHolder) {
                ArchiveDownloadingViewHolder genericPieceHolder = (ArchiveDownloadingViewHolder) holder;
                // Puts the downloading card back to 0% in bar value, colour and label, so stale
                // progress is not shown when the holder is reused for another edition.
                genericPieceHolder.progressBar.setProgress(0.0F);
                application.mStyleHandler.setProgressColor(genericPieceHolder.progressBar, 0);
                genericPieceHolder.progressText.setText("0%");
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Adds the subtitle view shared by both card types, styled once at creation with the adapter
     * tint and typeface.
     */
    public class ArchiveEditionViewHolder extends Adapter_EditionContent_Basic.EditionViewHolder
    {
        public TextView subtitle;

        public ArchiveEditionViewHolder(View itemView) {
            super(itemView);
            try {
                subtitle = (TextView) itemView.findViewById(R.id.edition_subtitle);
                // The instanceof test is false when the layout has no subtitle view, so styling is
                // skipped instead of throwing.
                if(subtitle instanceof TextView){
                    subtitle.setTextColor(tintColour);
                    if(mTypeface!=null){
                        subtitle.setTypeface(mTypeface);
                    }
                }
            }
            catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    public class ArchiveButtonViewHolder extends ArchiveEditionViewHolder
    {
        public View downloadIcon;
        public RelativeLayout downloadButton;
        public View imageViewCover;


        /**
         * The fields are looked up before the click listener is attached, so if the button is
         * missing they are still set and the exception is only printed. The download icon is cast
         * to ImageView and tinted with the scroller background colour only when styles are loaded.
         */
        public ArchiveButtonViewHolder(View itemView) {
            super(itemView);
            try {
                downloadIcon = itemView.findViewById(R.id.edition_downloadicon);
                downloadButton = (RelativeLayout) itemView.findViewById(R.id.edition_downloadbutton);
                imageViewCover = itemView.findViewById(R.id.edition_imageViewCover);
                downloadButton.setOnClickListener(mSavedClickListener);
                if (application.mStyleHandler.mStyles != null) {
                    application.mStyleHandler.applyTint(((ImageView) downloadIcon).getDrawable(), application.mStyleHandler.mStyles.mScrollerBgColor);
                }
            }
            catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    public class ArchiveDownloadingViewHolder extends ArchiveEditionViewHolder
    {
        public CircularProgressBar progressBar;
        public ProgressBar indeterminateProgressBar;
        public RelativeLayout progressContainer;
        public TextView progressText;

        public ArchiveDownloadingViewHolder(View itemView) {
            super(itemView);
            try {
                progressText = (TextView) itemView.findViewById(R.id.edition_downloadingtext);
                if (progressText instanceof TextView&&mTypeface!=null) {
                    progressText.setTypeface(mTypeface);
                }
                progressContainer = (RelativeLayout) itemView.findViewById(R.id.edition_downloading);
                // The circular bar is built in code and added to the container from the layout.
                // The stroke width is 8 dp converted to pixels, for example 16 px at density 2.0.
                // The max of 100 lets a percentage go straight to setProgress.
                progressBar = new CircularProgressBar(itemView.getContext(), null);
                application.mStyleHandler.setProgressColor(progressBar, 0);
                float density=itemView.getContext().getResources().getDisplayMetrics().density;
                progressBar.setStrokeWidth((int)(8*density));
                progressBar.setShowRemaining(false);

                // The same dimension sets both width and height, and the params centre the view in
                // the container. These params are also reused for the indeterminate bar.
                int radius=(int)itemView.getContext().getResources().getDimension(R.dimen.section_archive_circularProgress_radius);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(radius,radius);
                params.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
                progressBar.setLayoutParams(params);
                progressBar.setMax(100);
                progressContainer.addView(progressBar);
                progressBar.setVisibility(View.VISIBLE);

                // The indeterminate bar shares the centred params and starts hidden, so only the
                // circular bar shows at first.
                indeterminateProgressBar = new ProgressBar(itemView.getContext());
                indeterminateProgressBar.setIndeterminate(true);
                Drawable indeterminateProgress = itemView.getContext().getResources().getDrawable(R.drawable.circularprogressbar_indeterminate);
                indeterminateProgressBar.setIndeterminateDrawable(indeterminateProgress);
                indeterminateProgressBar.setLayoutParams(params);
                progressContainer.addView(indeterminateProgressBar);
                indeterminateProgressBar.setVisibility(View.GONE);
            }
            catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }
}
