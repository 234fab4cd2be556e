/*
 * Shows the archive rows and keeps each row's card in step with its edition's download state.
 * getItemViewType asks ReaderManager whether the edition is downloading and picks the row type.
 * onCreateViewHolder inflates and styles the matching card, and onBindViewHolder fills it after
 * the base class's binding. A downloading row subscribes through followDownload; its listener
 * posts refreshRow to the main thread on every progress step, and drops itself from
 * mDownloadListeners when the download finishes or fails. Each refresh rebinds the row, which
 * turns back into the button card once ReaderManager stops reporting the download.
 */
package com.sollario.infinitypro.adapter.reader;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sollario.httputils.DownloaderException;
import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.R;
import com.sollario.readersdk.adapters.ArchiveAdapter;
import com.sollario.readersdk.components.Listeners;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.statics.ReaderManager;

import java.util.HashMap;

/**
 * The reader's edition archive with a read/download button on every cover (view type 0), and a
 * progress bar instead while the edition downloads (view type 1). The button carries its edition
 * and row as tags (tag_editionStub, tag_recyclerPosition) for mButtonClickListener.
 */
public class Adapter_EditionArchivePro extends ArchiveAdapter {

    /**
     * These are the row types from getItemViewType; onCreateViewHolder builds any type other than
     * TYPE_DOWNLOADING as an edition row.
     */
    public static final int TYPE_EDITION = 0;
    public static final int TYPE_DOWNLOADING = 1;

    public InfinityProApplication mApplication;
    public View.OnClickListener mButtonClickListener;
    public Typeface mTypeface;
    /**
     * The tint from the style handler, used for the progress drawable and the button text. It
     * stays 0 when no application or style handler is available at construction.
     */
    public int mTintColour;
    /**
     * When set, the buttons get the app's default button background.
     */
    public boolean applyDefaultBackgrounds = true;

    /**
     * Progress listeners of the downloads shown, by edition guid, so a row is followed once.
     */
    protected HashMap<String, Listeners.EditionDownloadListener> mDownloadListeners = new HashMap<String, Listeners.EditionDownloadListener>();

    public Adapter_EditionArchivePro() {
        super();
        try {
            // Style values are read once here, so a later style change reaches no rows of this
            // adapter.
            mApplication = InfinityProApplication.getInstance();
            if (mApplication != null && mApplication.mStyleHandler != null) {
                mTintColour = mApplication.mStyleHandler.getTintColour();
                mTypeface = mApplication.mStyleHandler.mAppTypeface;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Any failure, such as a position past editionStubs, falls back to the edition row.
        try {
            EditionStub stub = editionStubs.get(position);
            // The type is decided afresh on every call. When refreshRow calls notifyItemChanged,
            // the row is rebound with whichever type ReaderManager now implies.
            if (ReaderManager.isDownloadingEdition(stub.mEditionGuid, stub.mPubGuid)) {
                return TYPE_DOWNLOADING;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return TYPE_EDITION;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        try {
            if (viewType == TYPE_DOWNLOADING) {
                View cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_reader_archiveedition_downloading, parent, false);
                EditionDownloadingViewHolder downloadingHolder = new EditionDownloadingViewHolder(cell);
                if (mApplication != null && mApplication.mStyleHandler != null && downloadingHolder.mProgress != null) {
                    // The progress drawable is built in the tint colour; without a style handler
                    // the bar keeps the layout's drawable.
                    downloadingHolder.mProgress.setProgressDrawable(mApplication.mStyleHandler.createDrawable(parent.getContext(), mTintColour));
                }
                holder = downloadingHolder;
            } else {
                View cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_reader_archiveedition, parent, false);
                EditionProViewHolder editionHolder = new EditionProViewHolder(cell);
                if (editionHolder.mDownloadButton != null) {
                    if (mTypeface != null) {
                        editionHolder.mDownloadButton.setTypeface(mTypeface);
                    }
                    if (applyDefaultBackgrounds && mApplication != null && mApplication.mStyleHandler != null) {
                        mApplication.mStyleHandler.applyBackground(editionHolder.mDownloadButton, true, false);
                        // The text colour is set only together with the default background, so a
                        // row with applyDefaultBackgrounds off keeps the layout's text colour.
                        editionHolder.mDownloadButton.setTextColor(mApplication.mStyleHandler.selectorText(mApplication.mStyleHandler.getInvertedTintColour(), mTintColour));
                    }
                }
                holder = editionHolder;
            }

            // Both card types extend EditionViewHolder, so the inherited text view gets the app
            // typeface whichever card was made.
            if (holder instanceof EditionViewHolder && mTypeface != null && ((EditionViewHolder) holder).textView != null) {
                ((EditionViewHolder) holder).textView.setTypeface(mTypeface);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The base class binds first; the code below adds only the parts that belong to the two
        // card types.
        super.onBindViewHolder(viewHolder, position);
        try {
            EditionStub stub = editionStubs.get(position);

            if (viewHolder instanceof EditionProViewHolder) {
                TextView button = ((EditionProViewHolder) viewHolder).mDownloadButton;
                if (button != null) {
                    button.setTag(R.id.tag_editionStub, stub);
                    // The position tag is the adapter position at this bind. It is rewritten on
                    // every bind, so it stays current only until the row moves.
                    button.setTag(R.id.tag_recyclerPosition, position);
                    button.setOnClickListener(mButtonClickListener);
                    // The button says Read when ReaderManager already has the edition and Download
                    // otherwise. The text is translated through the application when there is one,
                    // else taken from resources.
                    int textId = ReaderManager.isDownloadedEdition(stub.mEditionGuid) ? R.string.Read : R.string.Download;
                    button.setText(mApplication != null ? mApplication.getTranslatedString(textId) : button.getContext().getString(textId));
                }
            } else if (viewHolder instanceof EditionDownloadingViewHolder) {
                EditionDownloadingViewHolder downloadingHolder = (EditionDownloadingViewHolder) viewHolder;
                // Shows the last progress value ReaderManager holds for the edition, or 0 when
                // none has been reported yet.
                Integer progress = ReaderManager.mEditionProgress != null ? ReaderManager.mEditionProgress.get(stub.mEditionGuid) : null;
                if (downloadingHolder.mProgress != null) {
                    downloadingHolder.mProgress.setProgress(progress != null ? progress : 0);
                }
                // Binding a downloading row is what subscribes it to progress; the map check in
                // followDownload cuts short any later binds of the same edition.
                followDownload(stub);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Follows a running download of the edition, redrawing its row as it progresses and when it
     * ends.
     */
    protected void followDownload(final EditionStub stub) {
        try {
            // One listener per edition guid: rebinding the row, or showing the same edition twice,
            // does not subscribe again.
            if (mDownloadListeners.containsKey(stub.mEditionGuid)) {
                return;
            }
            Listeners.EditionDownloadListener listener = new Listeners.EditionDownloadListener() {
                @Override
                public void editionDownloadFailed(DownloaderException downloaderException) {
                    downloadEnded(stub);
                }

                @Override
                public void editionDownloadFinished() {
                    downloadEnded(stub);
                }

                @Override
                public void editionInQueue() {
                }

                @Override
                public void updateEditionProgress(Integer progress) {
                    // Each progress step only redraws the row. The bind then reads the value from
                    // ReaderManager.mEditionProgress and ignores this argument.
                    refreshRow(stub);
                }
            };
            mDownloadListeners.put(stub.mEditionGuid, listener);
            // The listener goes to ReaderManager through downloadEdition, and the row's updates
            // arrive only through it.
            ReaderManager.downloadEdition(stub, listener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void downloadEnded(EditionStub stub) {
        // The entry is removed before the refresh, so a later bind as a downloading row can
        // subscribe again.
        mDownloadListeners.remove(stub.mEditionGuid);
        refreshRow(stub);
    }

    protected void refreshRow(final EditionStub stub) {
        try {
            // The redraw is posted to the main looper so that notifyItemChanged always runs on the
            // main thread, whichever thread the listener call came from.
            new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The row is looked up by its stub when the post runs, not by an old
                        // position, so a moved edition is still found. A result of -1 means the
                        // edition has left the list, and nothing is redrawn.
                        int position = editionStubs != null ? editionStubs.indexOf(stub) : -1;
                        if (position >= 0) {
                            notifyItemChanged(position);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * An edition cover with its read or download button.
     */
    public static class EditionProViewHolder extends ArchiveAdapter.EditionViewHolder {
        public TextView mDownloadButton;

        public EditionProViewHolder(View itemView) {
            super(itemView);
            try {
                // Stays null when the layout has no archiveEdition_download view; every use checks
                // for that.
                mDownloadButton = (TextView) itemView.findViewById(R.id.archiveEdition_download);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * An edition cover with its download's progress.
     */
    public static class EditionDownloadingViewHolder extends ArchiveAdapter.EditionViewHolder {
        public ProgressBar mProgress;

        public EditionDownloadingViewHolder(View itemView) {
            super(itemView);
            try {
                // Stays null when the layout has no archiveEdition_progress view; bind and create
                // both check for that.
                mProgress = (ProgressBar) itemView.findViewById(R.id.archiveEdition_progress);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
