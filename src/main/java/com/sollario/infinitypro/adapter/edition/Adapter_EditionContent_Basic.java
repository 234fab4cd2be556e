/*
 * Drives a RecyclerView list of editions, where each row is either a plain card with a read or
 * download button or a downloading card with progress views, chosen per row from ReaderManager's
 * download state. Binding a downloading card registers one download listener per edition guid and
 * calls ReaderManager.downloadEdition with it. mDownloadListenersMap maps each listener to a
 * ListenerStub that holds the row position and holder it last drew. The listener's callbacks go to
 * the notify methods, which use that stub to update the bar, restore state or refresh the row.
 * mDownloadProgress keeps the last percentage per edition so a rebound card shows it again.
 */
package com.sollario.infinitypro.adapter.edition;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sollario.httputils.DownloaderException;
import com.sollario.infinity.widgets.CircularProgressBar;
import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.R;
import com.sollario.infinitypro.adapter.Adapter_Basic;
import com.sollario.infinitypro.object.ListenerStub;
import com.sollario.readersdk.components.Consts;
import com.sollario.readersdk.components.Listeners;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.statics.ReaderManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class Adapter_EditionContent_Basic extends Adapter_Basic {

    /**
     * Downloading card. Its progress views are built in code inside the edition_downloading
     * container, so progressBar and indeterminateProgressBar stay null when the layout has no such
     * container. notifyEditionDownloadProgress switches between the two bars.
     */
    public class DownloadingViewHolder extends ButtonViewHolder {
        public RelativeLayout progressContainer;
        public TextView progressText;
        public CircularProgressBar progressBar;
        public ProgressBar indeterminateProgressBar;
        public DownloadingViewHolder(View itemView) {
            super(itemView);
            try {
                progressText = (TextView) itemView.findViewById(R.id.edition_downloadingtext);
                progressContainer = (RelativeLayout) itemView.findViewById(R.id.edition_downloading);
                if(progressContainer != null) {
                    progressBar = new CircularProgressBar(itemView.getContext(), null);
                    application.mStyleHandler.setProgressColor(progressBar, 0);
                    // Stroke width is 8dp converted to pixels, e.g. density 2.0 gives a 16px
                    // stroke.
                    final float density = itemView.getContext().getResources().getDisplayMetrics().density;
                    progressBar.setStrokeWidth((int) (8.0f * density));
                    progressBar.setShowRemaining(false);
                    int size = (int)itemView.getContext().getResources().getDimension(R.dimen.section_archive_circularProgress_radius);
                    RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(size, size);
                    // The circular bar and the indeterminate spinner share these params, so both
                    // sit stacked at the centre of the container and only their visibility decides
                    // which one shows.
                    progressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
                    progressBar.setLayoutParams(progressBarParams);
                    // A maximum of 100 matches the percentage values passed to setProgress by
                    // onBindViewHolder and notifyEditionDownloadProgress.
                    progressBar.setMax(100);

                    progressContainer.addView(progressBar);
                    progressBar.setVisibility(View.VISIBLE);

                    indeterminateProgressBar = new ProgressBar(itemView.getContext());
                    indeterminateProgressBar.setIndeterminate(true);
                    indeterminateProgressBar.setIndeterminateDrawable(itemView.getContext().getResources().getDrawable(R.drawable.circularprogressbar_indeterminate));
                    indeterminateProgressBar.setLayoutParams(progressBarParams);
                    progressContainer.addView(indeterminateProgressBar);

                    // The spinner stays hidden until a negative progress value arrives in
                    // notifyEditionDownloadProgress.
                    indeterminateProgressBar.setVisibility(View.GONE);
                }
                // The percentage text gets the regular typeface, while the title in
                // EditionViewHolder gets the bold style.
                if (mTypeface != null) {
                    progressText.setTypeface(mTypeface);
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * onCreateViewHolder only creates this type or its DownloadingViewHolder subclass, so every
     * holder the adapter makes passes the ButtonViewHolder checks in binding and recycling.
     */
    public class ButtonViewHolder extends EditionViewHolder {
        public View downloadIcon;
        public View imageViewCover;
        public View downloadButton;

        public ButtonViewHolder(View itemView) {
            super(itemView);

            try {
                downloadIcon = itemView.findViewById(R.id.edition_downloadicon);
                imageViewCover = itemView.findViewById(R.id.edition_imageViewCover);

                downloadButton = itemView.findViewById(R.id.edition_downloadbutton);
                // The instanceof test is false for null, so this works as a null check when the
                // layout has no download button. mSavedClickListener is read now, but
                // onBindViewHolder sets the click listener again on every bind.
                if (downloadButton instanceof View)
                    downloadButton.setOnClickListener(mSavedClickListener);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Base holder with the cover image and the title. It runs inside the subclass constructors,
     * before onCreateViewHolder applies its own typeface and button styling.
     */
    public class EditionViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public TextView textView;

        public EditionViewHolder(View itemView) {
            super(itemView);
            try {
                imageView = (ImageView) itemView.findViewById(R.id.edition_imageView);
                textView = (TextView) itemView.findViewById(R.id.edition_title);
                if (textView instanceof TextView) {
                    textView.setTextColor(tintColour);
                    if (mTypeface != null) {
                        textView.setTypeface(mTypeface, Typeface.BOLD);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Keyed by the listener object itself. Each notify method receives the listener as this and
     * uses it to find the stub with the position and holder to update.
     */
    protected HashMap<Object, ListenerStub> mDownloadListenersMap;
    /**
     * One listener per edition guid, so rebinding a downloading edition reuses the listener
     * already passed to ReaderManager instead of making a new one. Values are stored as Object and
     * cast back in assignListener.
     */
    protected HashMap<String, Object> mDownloadListeners;
    /**
     * Last reported percentage per edition guid. It is filled by notifyEditionDownloadProgress,
     * read when a downloading card is bound, and cleared when the download finishes or fails.
     */
    protected HashMap<String, Integer> mDownloadProgress;

    /**
     * When this is null or empty, getItemCount still reports one row, and onBindViewHolder binds
     * nothing into it.
     */
    public ArrayList<EditionStub> mEditionList;
    /**
     * mButtonClickListener handles taps on the whole row and on the Read button of downloaded
     * editions. mSavedClickListener handles the Download or Cancel button. Both can read the
     * edition and position from the view tags set in onBindViewHolder.
     */
    public View.OnClickListener mButtonClickListener, mSavedClickListener;

    public int mainBackgroundColor = -1;

    /**
     * Stays 0 when no styles are loaded. It is combined with tintColour to build the button
     * background and text selectors.
     */
    public int backgroundColour;
    public int tintColour;

    //setup hashmaps that assist with keeping control over listeners and progress
    public Adapter_EditionContent_Basic(InfinityProApplication _application) {
        super(_application);

        try {
            freshHashMaps();

            // If mStyles is null the header colour is skipped, but the tint is still read from the
            // style handler.
            if(application.mStyleHandler.mStyles != null)
                backgroundColour = application.mStyleHandler.mStyles.mHeaderBg;
            tintColour = application.mStyleHandler.getTintColour();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces all three maps with new empty ones. Listeners registered before the call have no
     * stub afterwards, so their callbacks find nothing and are ignored by the notify methods.
     */
    public void freshHashMaps() {
        try {
            mDownloadListeners = new HashMap<String, Object>();
            mDownloadListenersMap = new HashMap<Object, ListenerStub>();
            mDownloadProgress = new HashMap<String, Integer>();
            // Seeds progress from ReaderManager so downloads started before this adapter existed
            // show their last percentage. putAll copies the current entries, so later changes in
            // either map do not reach the other.
            if (ReaderManager.mEditionProgress != null && ReaderManager.mEditionProgress.size() > 0)
                mDownloadProgress.putAll(ReaderManager.mEditionProgress);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // An empty or missing list still yields one row. getItemViewType gives it type 0 and
        // onBindViewHolder leaves it unbound, which acts as a placeholder.
        try {
            if (mEditionList != null && mEditionList.size() > 0)
                return mEditionList.size();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 1; //default when there is no list
    }

    @Override
    public int getItemViewType(int position) {
        // Type 2 means a null entry, type 1 means ReaderManager reports the edition as
        // downloading, and anything else is type 0. For example, a downloading edition at position
        // 3 gives type 1 and gets the downloading layout. notifyItemChanged makes RecyclerView ask
        // for the type again, which is how a row moves between card types.
        try {
            if (mEditionList != null && mEditionList.size() > 0) {
                final EditionStub editionStub = mEditionList.get(position);
                if (editionStub == null)
                    return 2; //dummy holder
                if (ReaderManager.isDownloadingEdition(editionStub.mEditionGuid, editionStub.mPubGuid))
                    return 1; //downloading
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0; //listing
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // mainHolder is the only holder made here. subHolder just reassigns it before each styling
        // step, which is then guarded by an instanceof test.
        RecyclerView.ViewHolder mainHolder = null;
        RecyclerView.ViewHolder subHolder = null;
        try {
            //downloading layout
            if (viewType == 1) {
                // Type 1 inflates the downloading layout through getLayout, and the parent is not
                // attached here because RecyclerView adds the view itself.
                View v = LayoutInflater.from(parent.getContext()).inflate(getLayout(viewType), parent, false);
                mainHolder = new DownloadingViewHolder(v);

            //normal layout
            } else {
                // Types 0 and 2 both get the plain card, since getLayout only gives the
                // downloading layout for type 1.
                View v = LayoutInflater.from(parent.getContext()).inflate(getLayout(viewType), parent, false);
                mainHolder = new ButtonViewHolder(v);
            }

            //style textview if it exists in this holder
            subHolder = mainHolder;
            // This applies mTypeface again without a style, after the EditionViewHolder
            // constructor set it with the bold style.
            if (subHolder instanceof EditionViewHolder) {
                EditionViewHolder editionViewHolder = (EditionViewHolder) subHolder;
                if (editionViewHolder != null) {
                    if (editionViewHolder.textView instanceof TextView) {
                        TextView textView = editionViewHolder.textView;
                        if(mTypeface != null)
                            textView.setTypeface(mTypeface);
                    }
                }
            }

            //style edition buttons
            subHolder = mainHolder;
            if (subHolder instanceof ButtonViewHolder) {
                ButtonViewHolder buttonViewHolder = (ButtonViewHolder) subHolder;
                if (buttonViewHolder != null) {
                    if (buttonViewHolder.downloadButton instanceof View) {
                        // setBackground exists from API 16 (JELLY_BEAN) on; older devices need the
                        // deprecated setBackgroundDrawable. If no selector comes back, the
                        // layout's own background is kept.
                        final Drawable pxBack = getBackgroundSelector();
                        if(pxBack != null) {
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                buttonViewHolder.downloadButton.setBackground(pxBack);
                            else
                                buttonViewHolder.downloadButton.setBackgroundDrawable(pxBack);
                        }

                        View downloadButton = buttonViewHolder.downloadButton;
                        if (downloadButton instanceof TextView) {
                            TextView downloadTextView = (TextView) downloadButton;

                            // The text colour selector takes the same two colours as the
                            // background selector, so the text and background states stay paired.
                            downloadTextView.setTextColor(application.mStyleHandler.selectorText(tintColour, backgroundColour));
                            downloadTextView.setTypeface(mTypeface);
                        }
                    }
                }
            }

            //allow extra styling/settings to be done
            subHolder = mainHolder;
            // Runs after all default styling, so a subclass sees, and can override, the finished
            // holder.
            modifyNewlyCreatedViewHolder(subHolder);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return mainHolder;
    }

    /**
     * Returns null when the style handler throws, and onCreateViewHolder then leaves the button's
     * layout background unchanged.
     */
    protected Drawable getBackgroundSelector() {
        Drawable pxBack = null;
        try {
            pxBack = application.mStyleHandler.selectorBackgroundColor(backgroundColour, tintColour, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return pxBack;
    }

    /**
     * Empty by default. It is called once per holder at creation, not on each bind.
     */
    protected void modifyNewlyCreatedViewHolder(RecyclerView.ViewHolder mainHolder) {

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Binding runs three passes over the same holder, for the EditionViewHolder,
        // ButtonViewHolder and DownloadingViewHolder parts, each guarded by instanceof. A
        // DownloadingViewHolder goes through all three. A null edition or an empty list leaves the
        // holder as it is.
        try {
            if (mEditionList != null && mEditionList.size() > 0) {
                final EditionStub editionStub = mEditionList.get(position);

                //set up basic view holder (top level)
                RecyclerView.ViewHolder subHolder = holder;
                if (subHolder instanceof EditionViewHolder) {
                    EditionViewHolder editionViewHolder = (EditionViewHolder) subHolder;
                    if (editionViewHolder != null) {
                        if (editionStub != null) {
                            if (editionViewHolder.textView instanceof TextView) {
                                String text = getTitleText(editionStub);
                                editionViewHolder.textView.setText(text);
                            }

                            String pubGuid = editionStub.mPubGuid;
                            String editionGuid = editionStub.mEditionGuid;
                            // The cover URL passes the configured cover height, the edition guid,
                            // page number 1 and the publication guid as query parameters.
                            String url = "http://images.example/get_image.aspx?h=" + ReaderManager.mEditionCoverSize + "&eid=" + editionGuid + "&pnum=" + Integer.toString(1) + "&pguid=" + pubGuid;
                            loadImages(editionViewHolder.imageView, url);

                            //handle on click event
                            if (mButtonClickListener != null) {
                                // Tags are only set, and the row only made clickable, when a row
                                // listener exists. The tags let that listener find the edition and
                                // position from the tapped view.
                                editionViewHolder.itemView.setTag(R.id.tag_editionStub, editionStub);
                                editionViewHolder.itemView.setTag(R.id.tag_recyclerPosition, position);
                                editionViewHolder.itemView.setOnClickListener(mButtonClickListener);
                            }
                        }
                    }
                }

                //set up buttons
                subHolder = holder;
                if (subHolder instanceof ButtonViewHolder) {
                    ButtonViewHolder buttonViewHolder = (ButtonViewHolder) subHolder;
                    if (buttonViewHolder != null) {
                        if (editionStub != null) {
                            //cover and button
                            final View imageViewCover = buttonViewHolder.imageViewCover;
                            final View downloadButton = buttonViewHolder.downloadButton;

                            //change behaviour depending on is downloaded or not
                            if (downloadButton != null) {
                                // The button is made visible again and tagged on every bind,
                                // because the same view is reused across editions.
                                downloadButton.setVisibility(View.VISIBLE);
                                downloadButton.setTag(R.id.tag_editionStub, editionStub);
                                downloadButton.setTag(R.id.tag_recyclerPosition, position);

                                //alter for isDownloaded edition
                                if (ReaderManager.isDownloadedEdition(editionStub.mEditionGuid) == true) {
                                    if (downloadButton instanceof Button)
                                        ((TextView) downloadButton).setText(application.getTranslatedString(R.string.Read));
                                    downloadButton.setOnClickListener(mButtonClickListener);
                                    if (imageViewCover != null)
                                        imageViewCover.setVisibility(View.GONE);

                                //alter for not isDownloaded edition
                                } else {
                                    // A not-downloaded edition shows Cancel on a downloading card
                                    // and Download on a plain card. Either way the tap goes to
                                    // mSavedClickListener.
                                    if (downloadButton instanceof Button) {
                                        if(holder instanceof DownloadingViewHolder)
                                            ((TextView) downloadButton).setText(application.getTranslatedString(R.string.Cancel));
                                        else
                                            ((TextView) downloadButton).setText(application.getTranslatedString(R.string.Download));
                                    }
                                    downloadButton.setOnClickListener(mSavedClickListener);
                                }
                            }
                        }
                    }
                }

                //set up downloading view
                subHolder = holder;
                if (subHolder instanceof DownloadingViewHolder) {
                    DownloadingViewHolder downloadingViewHolder = (DownloadingViewHolder) subHolder;
                    if(downloadingViewHolder != null) {
                        if (editionStub != null) {
                            //set progress if any previous state exists
                            if(mDownloadProgress != null && mDownloadProgress.containsKey(editionStub.mEditionGuid) == true) {
                                final Integer progress = mDownloadProgress.get(editionStub.mEditionGuid);
                                downloadingViewHolder.progressText.setText(progress + "%");
                                application.mStyleHandler.setProgressColor(downloadingViewHolder.progressBar, progress);
                                downloadingViewHolder.progressBar.setProgress(progress);
                            }

                            //common assignment of listener
                            assignListener(editionStub, holder, position);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Title hook: it delegates to setTitleText, so a subclass can override either method to change
     * the text.
     */
    protected String getTitleText(EditionStub us) {
        String text = "";
        text = setTitleText(us);
        return text;
    }

    /**
     * Returns the edition name. A null stub makes the access throw, the exception is printed, and
     * the empty default is returned.
     */
    protected String setTitleText(EditionStub us) {
        String text = "";
        try {
            text = us.mName;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return text;
    }

    /**
     * The argument is the view type from onCreateViewHolder, not a row position. Only 1 selects
     * the downloading layout, while 0 and 2 get the single card.
     */
    protected int getLayout(int position) {
        return position == 1 ? R.layout.card_edition_singledownloading : R.layout.card_edition_single;
    }

    /**
     * Both the complete and failed callbacks make the image visible, undoing the INVISIBLE state
     * set in onViewRecycled. An empty URL shows mBlankImage at once instead of loading.
     */
    protected void loadImages(final ImageView imageView, String url) {
        try {
            if (imageView != null) {
                if(TextUtils.isEmpty(url) == false) {
                    imageView.setTag(url);
                    application.mImageHandler.loadImage(imageView, url, true, new Listeners.CompleteFailedListener() {
                        @Override
                        public void complete() {
                            try {
                                if (imageView != null)
                                    imageView.setVisibility(View.VISIBLE);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void failed() {
                            try {
                                if (imageView != null)
                                    imageView.setVisibility(View.VISIBLE);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                    });
                } else {
                    imageView.setImageDrawable(mBlankImage);
                    imageView.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Clears a holder before reuse so a recycled row never flashes the previous edition. The
        // image is made INVISIBLE rather than GONE, so it keeps its space until loadImages shows
        // it again.
        super.onViewRecycled(holder);
        try {
            if (holder instanceof ButtonViewHolder) {
                ButtonViewHolder buttonViewHolder = (ButtonViewHolder) holder;
                if(buttonViewHolder.imageViewCover != null) {
                    ((View) buttonViewHolder.imageViewCover).setVisibility(View.GONE);
                }
                if (buttonViewHolder.textView instanceof TextView)
                    buttonViewHolder.textView.setText("");
                if (buttonViewHolder.imageView instanceof View) {
                    buttonViewHolder.imageView.setImageDrawable(null);
                    buttonViewHolder.imageView.setImageBitmap(null);
                    buttonViewHolder.imageView.setVisibility(View.INVISIBLE);
                }
            } if (holder instanceof DownloadingViewHolder) {
                DownloadingViewHolder downloadingViewHolder = (DownloadingViewHolder) holder;
                if (downloadingViewHolder.progressBar != null) {
                    // The progress and its colour go back to 0 and the text to 0%, so a new
                    // binding with no stored progress starts from zero.
                    downloadingViewHolder.progressBar.setProgress(0.0f);
                    application.mStyleHandler.setProgressColor(downloadingViewHolder.progressBar, 0);
                }
                if(downloadingViewHolder.progressText instanceof TextView)
                    downloadingViewHolder.progressText.setText("0%");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Parses a day/month/year string and returns either the abbreviated month, two-digit day and
     * year, or the full weekday name. Both formats use the default locale. A string that fails to
     * parse is printed and gives an empty string.
     */
    protected String sortDate(String publicationDateUTC, boolean monthDay) {
        String Editiondate = "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            Date finalDate = sdf.parse(publicationDateUTC);

            if (monthDay == true) {
                SimpleDateFormat sdf2 = new SimpleDateFormat("MMM dd, yyyy");
                Editiondate = sdf2.format(finalDate);
            } else {
                SimpleDateFormat sdf2 = new SimpleDateFormat("EEEE");
                Editiondate = sdf2.format(finalDate);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return Editiondate;
    }

    /**
     * calling this will attempt to download a specified edition
     * assign a listener to edition, which will receive events
     */
    protected void assignListener(final EditionStub editionStub, RecyclerView.ViewHolder holder, final int position) {
        // Builds the listener whose four callbacks forward to the notify methods. Each passes
        // this, the listener itself, because that object is the key in mDownloadListenersMap. Each
        // callback catches its own exceptions so a failing UI update does not escape into the
        // download code.
        try {
            assignListener(editionStub, position, holder, new Listeners.EditionDownloadListener() {
                @Override
                public void editionInQueue() {
                    try {
                        notifyEditionDownloadQueued(this);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void updateEditionProgress(Integer progress) {
                    try {
                        notifyEditionDownloadProgress(this, progress);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void editionDownloadFinished() {
                    try {
                        notifyEditionDownloadFinished(this);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void editionDownloadFailed(DownloaderException ex) {
                    try {
                        notifyEditionDownloadFailed(this, ex);
                    } catch (Exception ex2) {
                        ex2.printStackTrace();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * assigns the edition listener and starts the download,
     * reusing the listener already registered for the edition if there is one
     */
    protected void assignListener(EditionStub editionStub, final int position, RecyclerView.ViewHolder holder, Listeners.EditionDownloadListener editionDownloadListener) {
        // Looks up the listener already stored for this edition guid. The new one is stored only
        // when there is none, so repeated binds keep one listener object per edition.
        try {
            //point new edition listener downloading
            Listeners.EditionDownloadListener mEditionDownloadListenerNew = (Listeners.EditionDownloadListener) mDownloadListeners.get(editionStub.mEditionGuid);
            if(mEditionDownloadListenerNew == null) {
                mEditionDownloadListenerNew = editionDownloadListener;
                mDownloadListeners.put(editionStub.mEditionGuid, mEditionDownloadListenerNew);
            }

            //setup listener object mapping
            ListenerStub listenerStub = mDownloadListenersMap.get(mEditionDownloadListenerNew);
            if(listenerStub == null)
                listenerStub = new ListenerStub();
            listenerStub.mPosition = position;
            listenerStub.mListener = editionDownloadListener;
            listenerStub.mViewHolder = holder;
            mDownloadListenersMap.put(mEditionDownloadListenerNew, listenerStub);

            //actual call to download the edition, attaches listener for UI updates
            ReaderManager.downloadEdition(editionStub, mEditionDownloadListenerNew);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * this animates a circular progress bar below 50%, otherwise sets the progress directly
     */
    protected void animateProgressBar(final CircularProgressBar circularProgressBar, final int progress) {
        // Below 50 the progress property animates from its current value to the target over one
        // second with deceleration, e.g. 30 is animated. At 50 or above, e.g. 75, the value is set
        // at once.
        try {
            if (progress < 50) {
                ObjectAnimator animation = ObjectAnimator.ofFloat(circularProgressBar, "progress", progress);
                animation.setDuration(1000);
                animation.setInterpolator(new DecelerateInterpolator());
                animation.start();
            } else {
                circularProgressBar.setProgress(progress);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * edition queued, refresh the item bound to this listener
     */
    protected void notifyEditionDownloadQueued(Listeners.EditionDownloadListener editionDownloadListener) {
        // Refreshes the row where the stub's holder currently sits, so RecyclerView asks for its
        // view type again and rebinds it.
        try {
            if(mDownloadListenersMap != null) {
                final ListenerStub listenerStub = mDownloadListenersMap.get(editionDownloadListener);
                if (listenerStub != null) {
                    final int position = listenerStub.mViewHolder.getAdapterPosition();
                    notifyItemChanged(position);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * notify edition download progress, a negative progress shows the indeterminate bar
     */
    protected void notifyEditionDownloadProgress(Listeners.EditionDownloadListener editionDownloadListener, final int progress) {
        // Stores the percentage under the guid of the list entry at the stub's position. Views are
        // only touched if the holder is a downloading card still at that position, so a holder
        // recycled to another row is left alone. Each change is posted so it runs on the UI
        // thread.
        try {
            if(mDownloadListenersMap != null) {
                final ListenerStub listenerStub = mDownloadListenersMap.get(editionDownloadListener);
                if (listenerStub != null) {
                    final EditionStub savedItem = mEditionList.get(listenerStub.mPosition);
                    //store progress for this edition
                    if(mDownloadProgress != null && savedItem != null)
                        mDownloadProgress.put(savedItem.mEditionGuid, progress);

                    if (listenerStub.mViewHolder instanceof DownloadingViewHolder && listenerStub.mViewHolder.getAdapterPosition() == listenerStub.mPosition) {
                        DownloadingViewHolder downloadingViewHolder = (DownloadingViewHolder)listenerStub.mViewHolder;
                        final View progressBar = downloadingViewHolder.progressBar;
                        final View progressText = downloadingViewHolder.progressText;
                        final View indeterminateProgressBar = downloadingViewHolder.indeterminateProgressBar;
                        // A negative value, e.g. -1, shows the indeterminate spinner and hides the
                        // circular bar and the percentage text.
                        if(progress < 0) {
                            if (indeterminateProgressBar != null) {
                                indeterminateProgressBar.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (indeterminateProgressBar != null)
                                                indeterminateProgressBar.setVisibility(View.VISIBLE);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                            }

                            if(progressBar != null)
                                progressBar.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (progressBar != null)
                                                progressBar.setVisibility(View.GONE);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                            });

                            if(progressText != null) {
                                progressText.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (progressText != null)
                                                progressText.setVisibility(View.GONE);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                            }
                        } else {
                            // A value of zero or more hides the spinner and shows the bar and
                            // text. For example, 65 colours the bar for 65, sets it to 65 of 100
                            // and shows 65%.
                            if (indeterminateProgressBar != null) {
                                indeterminateProgressBar.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (indeterminateProgressBar != null)
                                                indeterminateProgressBar.setVisibility(View.GONE);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                            }
                            if (progressBar != null) {
                                progressBar.post(new Runnable() {
                                    public void run() {
                                        try {
                                            if (progressBar instanceof CircularProgressBar) {
                                                final CircularProgressBar circularProgressBar = (CircularProgressBar) progressBar;
                                                application.mStyleHandler.setProgressColor(circularProgressBar, progress);
                                                circularProgressBar.setProgress(progress);
                                                progressBar.setVisibility(View.VISIBLE);
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                            }
                            if(progressText != null) {
                                progressText.post(new Runnable() {
                                    public void run() {
                                        try {
                                            if (progressText instanceof TextView) {
                                                final TextView textView = (TextView) progressText;
                                                textView.setText(progress + "%");
                                                progressText.setVisibility(View.VISIBLE);
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * edition downloaded
     * redraw this and update saved state
     */
    protected void notifyEditionDownloadFinished(Listeners.EditionDownloadListener editionDownloadListener) {
        // Removes the listener from both maps and clears the stored progress, so a later bind of
        // this edition creates a new listener. A posted refresh then rebinds the row, which now
        // reports its new type. The shared-preferences marker is updated last.
        try {
            if(mDownloadListenersMap != null) {
                ListenerStub listenerStub = mDownloadListenersMap.get(editionDownloadListener);
                if (listenerStub != null) {
                    EditionStub savedItem = mEditionList.get(listenerStub.mPosition);
                    mDownloadListenersMap.remove(editionDownloadListener);
                    mDownloadListeners.remove(savedItem.mEditionGuid);
                    if(mDownloadProgress != null && savedItem != null)
                        mDownloadProgress.remove(savedItem.mEditionGuid);

                    // The refresh is only posted when the stub's holder is a downloading card with
                    // a progress text view to post through.
                    if (listenerStub.mViewHolder instanceof DownloadingViewHolder) {
                        DownloadingViewHolder downloadingViewHolder = (DownloadingViewHolder)listenerStub.mViewHolder;
                        final View progressText = downloadingViewHolder.progressText;
                        if(progressText != null) {
                            final ListenerStub finalOldStub = listenerStub;
                            progressText.post(new Runnable() {
                                public void run() {
                                    try {
                                        notifyItemChanged(finalOldStub.mPosition);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }
                    }

                    SharedPreferences prefsFile = application.getSharedPreferences("prefsFile", Context.MODE_PRIVATE);
                    // If the downloading-edition marker names this edition, a key made from the
                    // guid plus firstEdition is written, the marker is removed, and commit writes
                    // both changes before returning.
                    if(prefsFile.contains("prefsFileDownloadingEdition") == true && prefsFile.getString("prefsFileDownloadingEdition", null) != null && prefsFile.getString("prefsFileDownloadingEdition", null).equals(savedItem.mEditionGuid) == true) {
                        SharedPreferences.Editor prefsEditor = prefsFile.edit();
                        prefsEditor.putString(savedItem.mEditionGuid+"firstEdition", savedItem.mEditionGuid);
                        prefsEditor.remove("prefsFileDownloadingEdition");
                        prefsEditor.commit();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * edition download failed
     */
    protected void notifyEditionDownloadFailed(Listeners.EditionDownloadListener editionDownloadListener, final DownloaderException exception) {
        try {
            // In debug builds the name of the download error is logged as a warning.
            if (Consts.isDebug) {
                Log.w("Morgan", "Exception: " + exception.error().name());
            }

            if(mDownloadListenersMap != null) {
                ListenerStub listenerStub = mDownloadListenersMap.get(editionDownloadListener);
                if (listenerStub != null) {
                    if (listenerStub.mViewHolder instanceof DownloadingViewHolder) {
                        DownloadingViewHolder downloadingViewHolder = (DownloadingViewHolder) listenerStub.mViewHolder;
                        final View progressText = downloadingViewHolder.progressText;
                        if (progressText != null) {
                            final ListenerStub finalOldStub = listenerStub;
                            progressText.post(new Runnable() {
                                public void run() {
                                    try {
                                        // The failure toast is skipped when the request was
                                        // cancelled. The row is refreshed either way.
                                        if (exception != null && (exception.error().equals(DownloaderException.ERROR.REQUEST_CANCELLED) == false))
                                            Toast.makeText(progressText.getContext(), application.getTranslatedString(R.string.reader_editionDownloadFailed), Toast.LENGTH_SHORT).show();
                                        notifyItemChanged(finalOldStub.mPosition);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }
                    }

                    // Only the stub mapping is removed. The guid's entry in mDownloadListeners
                    // stays, so the next bind reuses the same listener and assignListener creates
                    // a new stub for it.
                    mDownloadListenersMap.remove(editionDownloadListener);

                    EditionStub savedItem = mEditionList.get(listenerStub.mPosition);
                    if(savedItem != null) {
                        if (mDownloadProgress != null)
                            mDownloadProgress.remove(savedItem.mEditionGuid);

                        // Clears the downloading-edition marker when it names this edition. Unlike
                        // a finished download, no firstEdition key is written.
                        SharedPreferences prefsFile = application.getSharedPreferences("prefsFile", Context.MODE_PRIVATE);
                        if (prefsFile.contains("prefsFileDownloadingEdition") == true && prefsFile.getString("prefsFileDownloadingEdition", null) != null && prefsFile.getString("prefsFileDownloadingEdition", null).equals(savedItem.mEditionGuid) == true) {
                            prefsFile.edit().remove("prefsFileDownloadingEdition").commit();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
