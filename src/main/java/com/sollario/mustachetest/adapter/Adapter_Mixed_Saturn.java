/*
 * Binds a list of edition stubs to RecyclerView cards in the mixed style. getItemViewType sorts
 * each row into first row, downloading, blank marker, ordinary or no editions. getLayout maps that
 * type to a layout, onCreateViewHolder inflates it into a matching holder and wires the shared
 * click listeners, and onBindViewHolder fills in cover, title, tags, button state and progress.
 * Download callbacks from the base class arrive through the notify overrides, which find the
 * holder registered for a listener and post progress changes to its views. The holders read
 * mApplication, so the constructor must have set it before any holder is built.
 */
package com.sollario.mustachetest.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollario.httputils.DownloaderException;
import com.sollario.infinity.widgets.CircularProgressBar;
import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.adapter.edition.Adapter_EditionContent_Basic;
import com.sollario.infinitypro.object.ListenerStub;
import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.R;
import com.sollario.readersdk.components.Listeners;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.statics.ReaderManager;
import com.sollario.readersdk.utils.StaticUtils;

public class Adapter_Mixed_Saturn extends Adapter_EditionContent_Basic {

    // The types here need to reference the type in getItemViewType
    protected static final int POSITION_NORMAL = 0;
    /**
     * Used only for row 0 while its edition is downloading; later downloading rows use
     * EDITION_DOWNLOADING instead.
     */
    protected static final int POSITION_ZERO_DOWNLOADING = 1;
    protected static final int POSITION_ZERO = 2;
    protected static final int NO_EDITIONS = 3;
    protected static final int EDITION_GUID_BLANK = 4;
    protected static final int EDITION_DOWNLOADING = 5;

    protected MustacheApplication mApplication;
    protected String mDownloadingText;
    protected int mTopMargin;
    /**
     * Public so the owner can change it; onBindViewHolder applies it to each card title, so a
     * change shows only on rows bound afterwards.
     */
    public int mTextColour = Color.BLACK;

    /**
     * Holds the card views that every edition card type shares, and styles the read, download and
     * archive controls as soon as they are found. A view missing from a layout stays null. An
     * exception midway, such as mApplication not yet set, is printed and leaves the later fields
     * null.
     */
    public class HighlightViewHolder extends RecyclerView.ViewHolder {
        public Button mReadButton;
        public Button mDownloadButton;
        public ImageView mEditionImage;
        public TextView mTitle;
        public View mArchiveBar;
        public HighlightViewHolder(View itemView) {
            super(itemView);
            try {
                mReadButton = itemView.findViewById(R.id.editionContent_readEditionButton);
                mDownloadButton = itemView.findViewById(R.id.editionContent_downloadEditionButton);
                mEditionImage = itemView.findViewById(R.id.editionContent_editionImage);

                if (mReadButton != null) {
                    mApplication.getMixedStyleHandler().modifyButtonStyleToRead(mReadButton);
                }
                if (mDownloadButton != null) {
                    mApplication.getMixedStyleHandler().modifyButtonStyleToDownload(mDownloadButton);
                }

                mTitle = itemView.findViewById(R.id.edition_title);
                mArchiveBar = itemView.findViewById(R.id.archive_bar);

                // The archive bar is only restyled when the layout uses a LinearLayout for it.
                if(mArchiveBar instanceof LinearLayout){
                    mApplication.getMixedStyleHandler().modifyArchieveBtnStyle((LinearLayout)mArchiveBar);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Adds the circular progress bar and percent text for cards whose edition is downloading. The
     * bar's maximum is 100, so progress values are percentages.
     */
    public class DownloadingHighlightViewHolder extends HighlightViewHolder {
        public CircularProgressBar progressBar;
        public ProgressBar indeterminateProgressBar;
        public TextView progressText;
        public DownloadingHighlightViewHolder(View itemView) {
            super(itemView);
            try {
                progressBar = itemView.findViewById(R.id.editionContent_progressBar);

                int holoBlue = Color.parseColor("#eeffffff");


                // Starts the bar in the style handler's colour for progress 0;
                // notifyEditionDownloadProgress recolours it as progress rises.
                application.mStyleHandler.setProgressColor(progressBar, 0);


                // Converts 8 dp to pixels for the stroke width, e.g. density 2.0 gives 16 px.
                float density = itemView.getContext().getResources().getDisplayMetrics().density;
                progressBar.setStrokeWidth((int)(8.0f * density));
                progressBar.setShowRemaining(false);
                int size = (int)itemView.getContext().getResources().getDimension(R.dimen.section_archive_circularProgress_radius);
                // Makes the bar a square of the dimension resource's size, centred; these
                // RelativeLayout params only take effect when the bar's parent is a
                // RelativeLayout.
                RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(size, size);
                progressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
                progressBar.setLayoutParams(progressBarParams);
                progressBar.setMax(100);
                progressBar.setProgress(0);
                progressText = itemView.findViewById(R.id.editionContent_progressText);
                if(progressText != null){

                progressText.setTextColor(  tintColour);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    /**
     * A separate type for ordinary rows lets onBindViewHolder tell them apart from the row-0 card:
     * only this type gets an enabled Read button once its edition is downloaded.
     */
    public class EditionViewHolder extends HighlightViewHolder {
        public EditionViewHolder(View view) {
            super(view);
        }
    }
    /**
     * A distinct type for downloading rows after row 0; it shares all behaviour with
     * DownloadingHighlightViewHolder.
     */
    public class DownloadingEditionViewHolder extends DownloadingHighlightViewHolder {
        public DownloadingEditionViewHolder(View view) {
            super(view);


        }
    }
    /**
     * Used for rows whose edition guid is the blank marker. Title, subtitle and image are made
     * invisible, so they keep their space, and onBindViewHolder binds nothing into this holder.
     */
    public class BlankEditionViewHolder extends RecyclerView.ViewHolder {
        public TextView mText1;
        public TextView mText2;
        public ImageView mImageView;
        public BlankEditionViewHolder(View view) {
            super(view);
            try {
                mText1 = itemView.findViewById(R.id.edition_title);
                if(mText1 != null) {
                    mText1.setVisibility(View.INVISIBLE);
                }
                mText2 = itemView.findViewById(R.id.edition_subtitle);
                if(mText2 != null) {
                    mText2.setVisibility(View.INVISIBLE);
                }
                mImageView = itemView.findViewById(R.id.edition_imageView);
                if(mImageView != null) {
                    mImageView.setVisibility(View.INVISIBLE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    /**
     * Used when there are no editions. It only tints the message text with tintColour and leaves
     * binding to the base class.
     */
    public class NoEditionsViewHolder extends RecyclerView.ViewHolder {
        public TextView mNoEditionsText;
        public NoEditionsViewHolder(View view) {
            super(view);
            try {
                mNoEditionsText = itemView.findViewById(R.id.editionContent_nocontent_text);
                if(mNoEditionsText instanceof TextView) {
                    mNoEditionsText.setTextColor(tintColour);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    protected float mScreenDensity;

    /**
     * Reads application-wide values once. If any lookup throws, the exception is printed and the
     * later fields keep their defaults of null or 0.
     */
    public Adapter_Mixed_Saturn(InfinityProApplication application) {
        super((application));
        try {
            // Taken from the application singleton rather than from the argument; every holder
            // constructor calls its mixed style handler.
            this.mApplication = MustacheApplication.getInstance();
            this.mDownloadingText = this.mApplication.mTranslationsHelper.getTranslation(R.string.str_downloading);
            mScreenDensity = StaticUtils.getScreenDensityScale(application);
            mTopMargin = (int)application.getResources().getDimensionPixelSize(R.dimen.item_offset);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    @Override
    protected int getLayout(int viewType) {
        // Blank rows reuse the ordinary card layout, and BlankEditionViewHolder hides its
        // contents. Any type not listed falls through to the base class.
        if (viewType == POSITION_NORMAL || viewType == EDITION_GUID_BLANK) {
            return R.layout.card_edition_nocontrols;
        } else if (viewType == POSITION_ZERO) {
             return R.layout.card_edition_saturn;
        } else if (viewType == POSITION_ZERO_DOWNLOADING) {
            return R.layout.card_edition_saturn_downloading;
        } else if (viewType == NO_EDITIONS) {
            return R.layout.card_edition_noeditions;
        } else if (viewType == EDITION_DOWNLOADING) {
            return R.layout.card_edition_nocontrols_downloading;
        } else {
            return super.getLayout(viewType);
        }
    }
    /**
     * Only row 0 can get a highlight type. Later rows are checked for downloading before the blank
     * marker, so a downloading blank row shows as downloading. Example: three editions where only
     * row 1 is downloading give types 2, 5 and 0. A null or empty list, or any exception such as a
     * position past the end, gives NO_EDITIONS.
     */
    @Override
    public int getItemViewType(int position) {
        try {
            if (mEditionList != null && mEditionList.size() > 0) {
                if(position == 0){
                    EditionStub editionStub = mEditionList.get(position);

                    // A null stub at row 0 still gets the plain highlight type.
                    if(editionStub != null && ReaderManager.isDownloadingEdition(editionStub.mEditionGuid, editionStub.mPubGuid)){
                        return POSITION_ZERO_DOWNLOADING;
                    }

                        return POSITION_ZERO;

                } else {

                    EditionStub editionStub = mEditionList.get(position);
                    // A null stub at a later row falls through to POSITION_NORMAL.
                    if(editionStub != null){
                        if(ReaderManager.isDownloadingEdition(editionStub.mEditionGuid, editionStub.mPubGuid)){
                            return EDITION_DOWNLOADING;
                        }
                        // Compares against the literal marker that identifies placeholder rows.
                        if(editionStub.mEditionGuid.equals("isBlank")){
                            return EDITION_GUID_BLANK;
                        }
                    }
                    return POSITION_NORMAL;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return NO_EDITIONS;
    }

    /*
    * RecyclerView Functions
    * */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each branch assigns the holder before wiring its listeners. If a listener call throws,
        // the caught exception still returns that holder, but without the rest of its listeners or
        // the background colour.
        RecyclerView.ViewHolder viewHolder = null;
        try {
            // The row-0 card wires the whole item, archive bar and read button to
            // mButtonClickListener and the download button to mSavedClickListener. These calls
            // need the layout to contain all of those views.
            if (viewType == POSITION_ZERO) {
                // Inflated with attachToRoot false because the RecyclerView attaches the item view
                // itself.
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(getLayout(viewType), parent, false);
                /* Setup holder */
                viewHolder = new HighlightViewHolder(view);
                HighlightViewHolder viewHolderCasted = ((HighlightViewHolder) viewHolder);
                viewHolder.itemView.setOnClickListener(mButtonClickListener);
                viewHolderCasted.mArchiveBar.setOnClickListener(mButtonClickListener);
                viewHolderCasted.mReadButton.setOnClickListener(mButtonClickListener);
                viewHolderCasted.mDownloadButton.setOnClickListener(mSavedClickListener);
            } else if (viewType == POSITION_NORMAL) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(getLayout(viewType), parent, false);
                /* Setup holder */
                viewHolder = new EditionViewHolder(view);
                EditionViewHolder viewHolderCasted = ((EditionViewHolder) viewHolder);
                viewHolder.itemView.setOnClickListener(mButtonClickListener);
                // Ordinary rows start with the download listener; onBindViewHolder swaps it to
                // mButtonClickListener once the edition is downloaded.
                viewHolderCasted.mDownloadButton.setOnClickListener(mSavedClickListener);
            } else if (viewType == POSITION_ZERO_DOWNLOADING) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(getLayout(viewType), parent, false);
                /* Setup holder */
                viewHolder = new DownloadingHighlightViewHolder(view);
                viewHolder.itemView.setOnClickListener(mButtonClickListener);
                DownloadingHighlightViewHolder mediumViewHolder = (DownloadingHighlightViewHolder)viewHolder;
                // The downloading row-0 card wires no download listener, because binding keeps
                // that button disabled.
                mediumViewHolder.mReadButton.setOnClickListener(mButtonClickListener);
            }
            else if (viewType == EDITION_DOWNLOADING) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(getLayout(viewType), parent, false);
                /* Setup holder */
                viewHolder = new DownloadingEditionViewHolder(view);
                // Downloading rows after row 0 only react to clicks on the whole item.
                viewHolder.itemView.setOnClickListener(mButtonClickListener);
                DownloadingEditionViewHolder mediumViewHolder = (DownloadingEditionViewHolder)viewHolder;
            }
            else if (viewType == NO_EDITIONS) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(getLayout(viewType), parent, false);
                /* Setup holder */
                viewHolder = new NoEditionsViewHolder(view);
            }
            else if (viewType == EDITION_GUID_BLANK) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(getLayout(viewType), parent, false);
                /* Setup holder */
                viewHolder = new BlankEditionViewHolder(view);
            }
            else {
                viewHolder = super.onCreateViewHolder(parent, viewType);
            }
            // A value of -1 means no background colour is configured, so the layout's own
            // background stays.
            if(viewHolder != null && mainBackgroundColor != -1){
                viewHolder.itemView.setBackgroundColor(mainBackgroundColor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return viewHolder;
    }
    /**
     * Only the highlight family is filled here: highlight, ordinary and both downloading holders.
     * Blank holders bind nothing, and every other holder, including NoEditionsViewHolder, goes to
     * the base class. An exception is printed and leaves the card partly bound.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        try {
            if (holder instanceof HighlightViewHolder) {


                if (mEditionList != null && mEditionList.size() > 0) {
                    EditionStub edition = mEditionList.get(position);

                    int page = 1;

                    // The cover address is built from the configured cover size, the edition guid,
                    // page 1 and the publication guid. It is stored as the image's tag before the
                    // image handler loads it.
                    String serviceURL = "http://covers.example/get_image.aspx?h=" + ReaderManager.mEditionCoverSize
                            + "&eid=" + edition.mEditionGuid + "&pnum=" + Integer.toString(page)
                            + "&pguid=" + edition.mPubGuid;
                    final String thumbUri = serviceURL;
                    HighlightViewHolder HighlightViewHolder =  (HighlightViewHolder) holder;
                    HighlightViewHolder.mEditionImage.setTag(thumbUri);
                    application.mImageHandler.loadImage(HighlightViewHolder.mEditionImage, thumbUri, false);


                    HighlightViewHolder.mTitle.setText(edition.mName);
                    HighlightViewHolder.mTitle.setTextColor(mTextColour);

                    ((HighlightViewHolder) holder).itemView.setTag(R.id.tag_editionStub, edition);
                    ((HighlightViewHolder) holder).itemView.setTag(R.id.tag_recyclerPosition, position);
                    // The item view and the buttons carry the row position and the edition stub as
                    // tags keyed by resource ids; the archive bar carries only the position. The
                    // click listeners are shared across rows.
                    if (((HighlightViewHolder) holder).mReadButton != null) {
                        ((HighlightViewHolder) holder).mReadButton.setTag(R.id.tag_editionStub, edition);
                        ((HighlightViewHolder) holder).mReadButton.setTag(R.id.tag_recyclerPosition, position);
                    }
                    ((HighlightViewHolder) holder).mDownloadButton.setTag(R.id.tag_recyclerPosition, position);
                    ((HighlightViewHolder) holder).mDownloadButton.setTag(R.id.tag_editionStub, edition);
                    if(((HighlightViewHolder) holder).mArchiveBar != null){
                        ((HighlightViewHolder) holder).mArchiveBar.setTag(R.id.tag_recyclerPosition, position);}
                /* Set correct button display */
                    if (ReaderManager.isDownloadedEdition(edition.mEditionGuid)) {
                        // For a downloaded edition, ordinary rows turn the download button into an
                        // enabled Read button that uses mButtonClickListener. Highlight and
                        // downloading cards show a disabled Downloaded label instead.
                        if (holder instanceof EditionViewHolder) {
                            HighlightViewHolder.mDownloadButton.setEnabled(true);
                            HighlightViewHolder.mDownloadButton.setText(mApplication.getTranslatedString(R.string.Read));
                            ((HighlightViewHolder) holder).mDownloadButton.setOnClickListener(mButtonClickListener);
                        } else {
                            HighlightViewHolder.mDownloadButton.setEnabled(false);
                            HighlightViewHolder.mDownloadButton.setText(mApplication.getTranslatedString(R.string.Downloaded));
                        }
                    } else {
                        // For an edition not yet downloaded, downloading holders show a disabled
                        // queued label. Other holders get an enabled Download button with
                        // mSavedClickListener again, which undoes any Read swap a recycled holder
                        // carries from an earlier row.
                        if (holder instanceof DownloadingEditionViewHolder ||
                                holder instanceof DownloadingHighlightViewHolder) {
                            HighlightViewHolder.mDownloadButton.setEnabled(false);
                            HighlightViewHolder.mDownloadButton.setText(mApplication.getTranslatedString(
                                    R.string.translations_editionDownloadQueued));
                        } else {
                            HighlightViewHolder.mDownloadButton.setEnabled(true);
                            HighlightViewHolder.mDownloadButton.setText(mApplication.getTranslatedString(R.string.Download));
                            ((HighlightViewHolder) holder).mDownloadButton.setOnClickListener(mSavedClickListener);
                        }
                    }

                    // Progress comes from mDownloadProgress, keyed by edition guid. With a
                    // recorded value such as 42, the text reads 42% and stays visible until the
                    // value reaches the integer resource threshold, at which point the text is
                    // hidden; the bar gets the same value. With no value, the card shows 0% and
                    // the queued label.
                    if (holder instanceof DownloadingHighlightViewHolder) {
                        DownloadingHighlightViewHolder casted = (DownloadingHighlightViewHolder) holder;
                        if (mDownloadProgress != null && mDownloadProgress.containsKey(edition.mEditionGuid)) {
                            Integer progress = mDownloadProgress.get(edition.mEditionGuid);
                            if (casted.progressText != null) {

                                casted.progressText.setTextColor(Color.WHITE);
                                casted.progressText.setText(progress.intValue() + "%");
                                if(progress >= casted.progressText.getResources().getInteger(R.integer.edition_saturn_progresscheck)){
                                    casted.progressText.setVisibility(View.GONE);
                                }else {
                                    casted.progressText.setVisibility(View.VISIBLE);
                                    if (casted.progressBar != null) {
                                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) casted.progressText.getLayoutParams();
                                        int size = casted.progressBar.getMeasuredHeight();
                                        int top = Math.round((((float) progress) / 100.0f) * size);
                                    }
                                }
                            }
                            if (casted.progressBar != null) {
                                casted.progressBar.setProgress(progress);
                            }
                        } else {
                            if (casted.progressText != null) {

                                casted.progressText.setTextColor(Color.WHITE);
                                casted.progressText.setText("0%");
                                casted.mDownloadButton.setEnabled(false);
                                casted.mDownloadButton.setText(mApplication.getTranslatedString(
                                        R.string.translations_editionDownloadQueued));

                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) casted.progressText.getLayoutParams();
                            }
                            casted.progressBar.setProgress(0);
                            casted.progressText.setVisibility(View.VISIBLE);

                        }
                        // Downloading cards always end with the download button disabled, whatever
                        // the branches above set.
                        if (HighlightViewHolder != null && HighlightViewHolder.mDownloadButton != null) {
                            HighlightViewHolder.mDownloadButton.setEnabled(false);
                        }
                        // Hands the edition, holder and position to the base class's
                        // assignListener. The notify methods below read a ListenerStub with a
                        // holder and a position from mDownloadListenersMap.
                        assignListener(edition, casted, position);
                    }
                }
            } else if (holder instanceof BlankEditionViewHolder) {

            } else {
                super.onBindViewHolder(holder, position);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /*
     * Adapter_EditionContent_Basic overrides
     */
    @Override
    protected void notifyEditionDownloadQueued(Listeners.EditionDownloadListener listener) {
        // Runs the base handling first, then sets the queued label from the string resource on the
        // card registered for this listener.
        super.notifyEditionDownloadQueued(listener);
        try {
            if (mDownloadListenersMap != null) {
                ListenerStub packet = mDownloadListenersMap.get(listener);
                if (packet != null) {
                    if (packet.mViewHolder instanceof HighlightViewHolder) {
                        DownloadingHighlightViewHolder viewHolder = (DownloadingHighlightViewHolder)packet.mViewHolder;
                        if (viewHolder.mDownloadButton != null) {
                            viewHolder.mDownloadButton.setText(R.string.translations_editionDownloadQueued);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    @Override
    protected void notifyEditionDownloadFailed(Listeners.EditionDownloadListener listener, DownloaderException exception) {
        try {
            if (mDownloadListenersMap != null) {
                ListenerStub packet = mDownloadListenersMap.get(listener);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.notifyEditionDownloadFailed(listener, exception);
    }
    @Override
    protected void notifyEditionDownloadFinished(Listeners.EditionDownloadListener listener) {
        super.notifyEditionDownloadFinished(listener);
        try {
            if (mDownloadListenersMap != null) {
                ListenerStub packet = mDownloadListenersMap.get(listener);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    @Override
    protected void notifyEditionDownloadProgress(Listeners.EditionDownloadListener listener, final int progress) {
        super.notifyEditionDownloadProgress(listener, progress);
        try {
            if (mDownloadListenersMap != null) {
                ListenerStub packet = mDownloadListenersMap.get(listener);
                if (packet != null) {



                    // Skips the update when the holder now shows a different row from the one it
                    // was registered at, e.g. registered at 3 but recycled to 7. This keeps
                    // progress off another edition's card.
                    if (packet.mViewHolder instanceof HighlightViewHolder && packet.mViewHolder.getAdapterPosition() == packet.mPosition) {


                        final DownloadingHighlightViewHolder viewHolder = (DownloadingHighlightViewHolder)packet.mViewHolder;
                        if (viewHolder.progressBar != null) {
                            // View.post queues each change on the UI thread, so these view updates
                            // run there whichever thread delivers the callback.
                            viewHolder.progressBar.post(new Runnable() {

                                @Override
                                public void run() {
                                    try {

                                        if (viewHolder.progressBar instanceof CircularProgressBar) {
                                            CircularProgressBar casted = (CircularProgressBar) viewHolder.progressBar;

                                            // Recolours the bar for the current progress before
                                            // animating it to that value.
                                            application.mStyleHandler.setProgressColor(casted, progress);

                                            animateProgressBar(casted, progress);
                                            viewHolder.progressBar.setVisibility(View.VISIBLE);
                                        }

                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }

                                }

                            });
                        }

                        if (viewHolder.progressText != null) {
                            viewHolder.progressText.post(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        if (viewHolder.progressText instanceof TextView) {
                                            TextView casted = (TextView) viewHolder.progressText;
                                            casted.setText(progress + "%");
                                            viewHolder.progressText.setVisibility(View.VISIBLE);
                                        }

                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }

                            });
                        }

                        // At progress 0 the queued label stays; from the first positive value the
                        // button reads Downloading.
                        if (progress > 0 && viewHolder.mDownloadButton != null) {
                            viewHolder.mDownloadButton.post(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        viewHolder.mDownloadButton.setText(R.string.Downloading);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }

                            });
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clears the cover so a reused holder shows no old image while its next cover loads.
     * Downloading cards are reset to a 0 bar and visible 0% text, which matches the state
     * onBindViewHolder sets when no progress is recorded.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        try {
            if (holder instanceof HighlightViewHolder) {
                HighlightViewHolder viewHolder = (HighlightViewHolder)holder;
                if (viewHolder.mEditionImage instanceof View) {
                    ImageView imageView = (ImageView)viewHolder.mEditionImage;
                    imageView.setImageDrawable(null);
                    imageView.setImageBitmap(null);
                }
                if (holder instanceof DownloadingHighlightViewHolder){
                    DownloadingHighlightViewHolder view = (DownloadingHighlightViewHolder)holder;
                    view.progressBar.setProgress(0);
                    view.progressText.setText("0%");
                    view.progressText.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
