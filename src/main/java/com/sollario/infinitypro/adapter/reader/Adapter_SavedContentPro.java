/*
 * Shows saved content in a list where editions still being downloaded get their own row type with
 * a progress bar and cancel button, while saved pages and other items go through the base adapter.
 * getItemViewType asks ReaderManager whether an edition is downloading, and onCreateViewHolder and
 * onBindViewHolder build and fill that row. assignListener then ties one download listener per
 * edition guid to the views of the row last bound to it, and its callbacks refresh that row on
 * progress, finish or failure. getContentImage records the last saved page it saw in
 * savedReaderPage, which loadImage reads to choose a cached image.
 */
package com.sollario.infinitypro.adapter.reader;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sollario.httputils.DownloaderException;
import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.R;
import com.sollario.infinitypro.adapter.Adapter_Basic_SavedContent;
import com.sollario.readersdk.components.Consts;
import com.sollario.readersdk.components.Listeners;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.objects.SavedReaderPage;
import com.sollario.readersdk.components.statics.ReaderManager;

import java.io.File;
import java.util.HashMap;

public class Adapter_SavedContentPro extends Adapter_Basic_SavedContent {

    //Temp variable
    public float mImageheight = -1;
    /**
     * Written by getContentImage whenever it sees a SavedReaderPage and read by loadImage right
     * after, since onBindViewHolder calls the two in that order; nothing here resets it to null,
     * so once any saved page has been handled loadImage keeps taking its saved-page branch.
     */
    private SavedReaderPage savedReaderPage;

    //Listener
    protected HashMap<String, Object> mDownloadListeners;
    /**
     * Keyed by listener, each value is a four-slot packet of edition, progress bar, bound position
     * and cancel text view; mDownloadListeners maps an edition guid to that listener so a rebind
     * finds and reuses it.
     */
    protected HashMap<Object, Object[]> mDownloadListenersMap;

    public Adapter_SavedContentPro(InfinityProApplication iPageApp) {
        super(iPageApp);
        try {
            mDownloadListeners = new HashMap<String, Object>();
            mDownloadListenersMap = new HashMap<Object, Object[]>();
            // Shared by every downloading row, it reads the holder and content that
            // onBindViewHolder stored as tags on the cancel button, and acts only when the holder
            // is a downloading one.
            mCancelClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder) v.getTag(R.id.savedItem_viewHolder);
                        Object savedContent = v.getTag(R.id.savedItem_content);
                        if (holder instanceof DownloadingContentHolder) {

                            if(savedContent instanceof EditionStub) {
                                EditionStub downloadEd = (EditionStub)savedContent;
                                ReaderManager.cancelEditionDownload(downloadEd.mEditionGuid, downloadEd.mPubGuid);
                            }

                            // The index is taken before removal because notifyItemRemoved needs
                            // the position the item held; only an EditionStub gets its download
                            // cancelled, but any content on a downloading holder is removed.
                            int position = mSavedContent.indexOf(savedContent);
                            mSavedContent.remove(savedContent);
                            notifyItemRemoved(position);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected View.OnClickListener mCancelClickListener;

    @Override
    public int getItemViewType(int position) {
        //Editions that are still downloading use their own view type
        try {
            Object obj = mSavedContent.get(position);
            if (obj instanceof EditionStub) {
                EditionStub savedEdition = (EditionStub) obj;
                // Type 1 must stay in step with the viewType check in onCreateViewHolder; any
                // exception, such as a stale position, falls through to the base adapter's type.
                if(ReaderManager.isDownloadingEdition(savedEdition.mEditionGuid, savedEdition.mPubGuid)) {
                    return 1;
                }
            }
        } catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return super.getItemViewType(position);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            try {
                // If inflating fails, the base adapter creates the holder instead, and since that
                // is not a DownloadingContentHolder the row later binds through
                // super.onBindViewHolder.
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_reader_downloadingitem, parent, false);
                itemView.setOnLongClickListener(mArticleLongClickListener);
                return new DownloadingContentHolder(itemView, mArticleClickListener);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            if (holder instanceof DownloadingContentHolder) {
                DownloadingContentHolder viewHolder = (DownloadingContentHolder) holder;

                Object savedContent = mSavedContent.get(position);
                holder.itemView.setTag(R.id.savedContent_object, savedContent);
                holder.itemView.setTag(R.id.savedContent_position, position);

                loadText(viewHolder.titleTextView, getContentTitle(savedContent));
                // getContentImage also sets savedReaderPage, which loadImage reads next, so these
                // two calls must keep this order.
                String url = getContentImage(savedContent);
                viewHolder.imageView.setTag(url);
                loadImage(viewHolder.imageView, url);

                // Selection is set both ways because a recycled view may still carry the state of
                // another position.
                if (mSelected.indexOfKey(position) >= 0) {
                    viewHolder.titleTextView.setSelected(true);
                    viewHolder.itemView.setSelected(true);
                } else {
                    viewHolder.titleTextView.setSelected(false);
                    viewHolder.itemView.setSelected(false);
                }

                if (savedContent instanceof EditionStub) {
                    EditionStub downloadEd = (EditionStub)savedContent;
                    // The cancel button's tags are set on each bind so a recycled holder points at
                    // the content it now shows; assignListener then aims the edition's listener at
                    // this row.
                    viewHolder.cancelButton.setOnClickListener(mCancelClickListener);
                    viewHolder.cancelButton.setTag(R.id.savedItem_content, savedContent);
                    viewHolder.cancelButton.setTag(R.id.savedItem_viewHolder, viewHolder);
                    assignListener(downloadEd, viewHolder.progressBar, position, viewHolder.cancelButton);
                }
            } else {
                super.onBindViewHolder(holder, position);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Keeps one listener per edition guid and re-aims it at the given row by overwriting its
     * packet, so callbacks update the views of the latest bind. ReaderManager.downloadEdition is
     * called with the listener on every call, new or reused. If the maps are null after
     * blankAdapter, the exception is caught and no download call is made.
     */
    protected void assignListener(EditionStub edition, final ProgressBar progressBar, final int position, TextView textView) {
        try {
            Listeners.EditionDownloadListener listener = (Listeners.EditionDownloadListener) mDownloadListeners.get(edition.mEditionGuid);
            if (listener == null) {
                listener = new Listeners.EditionDownloadListener() {

                    @Override
                    public void editionInQueue() {Log.w("Jordan", "SavedContent: edition queued");}

                    // The bar changes are posted to the view so they run on the UI thread. A
                    // progress of 0 or less makes the bar indeterminate; a value such as 45 clears
                    // that and sets the bar to 45.
                    @Override
                    public void updateEditionProgress(final Integer progress) {
                        try {
                            if (mDownloadListenersMap != null) {
                                Object[] packet = mDownloadListenersMap.get(this);
                                final ProgressBar progressBar = (ProgressBar) packet[1];

                                if (progressBar != null) {
                                    progressBar.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                if (progressBar != null) {
                                                    if (progressBar.getVisibility() != View.VISIBLE) {
                                                        progressBar.setVisibility(View.VISIBLE);
                                                    }

                                                    if (progress <= 0) {
                                                        progressBar.setIndeterminate(true);
                                                    } else {
                                                        progressBar.setIndeterminate(false);
                                                        progressBar.setProgress(progress);
                                                    }
                                                }
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    // Only asks for the edition's row to be rebound; getItemViewType then asks
                    // ReaderManager again, and if the edition no longer counts as downloading, the
                    // base adapter builds the row. Unlike a failure, this leaves the packet in the
                    // map.
                    @Override
                    public void editionDownloadFinished() {
                        try {
                            if (mDownloadListenersMap != null) {
                                Object[] packet = mDownloadListenersMap.get(this);
                                if (packet != null) {
                                    Object obj = packet[0];
                                    // The position is looked up from the edition, since items
                                    // before it may have been removed after it was bound.
                                    int mPosition = mSavedContent.indexOf(obj);
                                    if (mPosition >= 0) {
                                        Object downloadObj = mSavedContent.get(mPosition);

                                        //This the info has changed and bind with be called again with the instance of content
                                        notifyItemChanged(mPosition);
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    // Tints both progress drawables dark red and shows a translated failure toast
                    // unless the error is REQUEST_CANCELLED, so a cancel only recolours. It then
                    // rebinds the edition's row if it is still listed and removes this listener's
                    // packet, so its later callbacks find none until assignListener stores a new
                    // one.
                    @Override
                    public void editionDownloadFailed(final DownloaderException exception) {
                        try {
                            if (Consts.isDebug)
                                Log.w("Jordan", "Exception: " + exception.error().name());

                            if (mDownloadListenersMap != null) {
                                Object[] packet = mDownloadListenersMap.get(this);
                                if (packet != null) {
                                    final ProgressBar progressBar = (ProgressBar) packet[1];
                                    if (progressBar != null) {
                                        progressBar.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    int parsedColour = progressBar.getResources().getColor(R.color.red_dark);
                                                    progressBar.getIndeterminateDrawable().setColorFilter(parsedColour, PorterDuff.Mode.MULTIPLY);
                                                    progressBar.getProgressDrawable().setColorFilter(parsedColour, PorterDuff.Mode.MULTIPLY);
                                                    if(exception != null && !exception.error().equals(DownloaderException.ERROR.REQUEST_CANCELLED)) {
                                                        Toast.makeText(progressBar.getContext(), application.getTranslatedString(R.string.reader_editionDownloadFailed), Toast.LENGTH_SHORT).show();
                                                    }
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                        });
                                    }

                                    int mPosition = mSavedContent.indexOf(packet[0]);
                                    if (mPosition >= 0)
                                        notifyItemChanged(mPosition);
                                    mDownloadListenersMap.remove(this);
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                };
                mDownloadListeners.put(edition.mEditionGuid, listener);
            }

            // A rebind of the same edition reuses the array and overwrites all four slots; the
            // callbacks above read only slots 0 and 1.
            Object[] matchInfo = mDownloadListenersMap.get(listener);
            if (matchInfo == null) {
                matchInfo = new Object[4];
            }
            matchInfo[0] = edition;
            matchInfo[1] = progressBar;
            matchInfo[2] = position;
            matchInfo[3] = textView;
            mDownloadListenersMap.put(listener, matchInfo);

            ReaderManager.downloadEdition(edition, listener);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected String getContentTitle(Object obj) {
        String title = null;
        try {
            if (obj instanceof SavedReaderPage) {
                SavedReaderPage page = (SavedReaderPage) obj;
                title = page.name;
            }

            else if (obj instanceof EditionStub) {
                EditionStub edition = (EditionStub) obj;
                title = edition.mName;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return title;
    }

    /**
     * For a saved page, fills the page-image template with the first character, the second
     * character and the whole thumbnail identifier; "ab12" gives "a", "b" and "ab12". An
     * identifier shorter than two characters throws in substring, and null is returned. Anything
     * else gets the cover-service URL with the cover size, edition guid, page 1 and publication
     * guid; a non-edition object leaves both guids empty.
     */
    @Override
    protected String getContentImage(Object obj) {
        String mUrl = null;
        try {

            String pubGuid = "";
            String editionGuid = "";
            int pageNum = 1;

            if (obj instanceof SavedReaderPage) {
                savedReaderPage = (SavedReaderPage) obj;
                mUrl = ReaderManager.getString(R.string.urls_editionPageImage)
                        .replace("{PAGE_ID_0}", savedReaderPage.thumbnailPageIdentifier.substring(0, 1))
                        .replace("{PAGE_ID_1}", savedReaderPage.thumbnailPageIdentifier.substring(1, 2))
                        .replace("{PAGE_ID}", savedReaderPage.thumbnailPageIdentifier);
            }

            else {

                if (obj instanceof EditionStub) {
                    EditionStub edition = (EditionStub) obj;
                    pubGuid = edition.mPubGuid;
                    editionGuid = edition.mEditionGuid;
                }

                mUrl = "http://images.reader.example/get_image.aspx?h=" + ReaderManager.mEditionCoverSize + "&eid=" + editionGuid + "&pnum=" + Integer.toString(pageNum) + "&pguid=" + pubGuid;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return mUrl;
    }

    /**
     * With savedReaderPage set, looks first for a cached file named by ReaderManager.hash of the
     * URL under pdfs/publication guid/edition guid in the app's files directory. A cover-service
     * URL is used as given; any other URL is replaced by a cover-service URL for the saved page's
     * edition, page number and publication. Without a cached file the base adapter loads that URL,
     * and an empty URL shows mBlankImage.
     */
    @Override
    protected void loadImage(ImageView imageView, String imgUrl) {
        try {
            if (savedReaderPage != null) {

                if (imageView != null) {
                    try {
                        if (!TextUtils.isEmpty(imgUrl)) {

                            String rootDir = application.getFilesDir() + "/pdfs/" + savedReaderPage.publicationGuid + "/" + savedReaderPage.editionGuid + "/";

                            if (imgUrl.contains("http://images.reader.example/get_image.aspx?")) {

                                imageView.setTag(imgUrl);

                                String savePath = rootDir + ReaderManager.hash(imgUrl);
                                File file = new File(savePath);
                                if(file.exists()) {
                                    application.mImageHandler.loadImage(imageView, imgUrl, savePath);
                                }
                                else {
                                    super.loadImage(imageView, imgUrl);
                                }
                            }

                            else {

                                String url = "http://images.reader.example/get_image.aspx?h=" + ReaderManager.mEditionCoverSize + "&eid=" + savedReaderPage.editionGuid + "&pnum=" + Integer.toString(savedReaderPage.pageNumber) + "&pguid=" + savedReaderPage.publicationGuid;
                                // The tag is overwritten with the rebuilt URL so it matches the
                                // image loaded, not the one onBindViewHolder stored.
                                imageView.setTag(url);

                                String savePath = rootDir + ReaderManager.hash(url);
                                File file = new File(savePath);
                                if(file.exists()) {
                                    application.mImageHandler.loadImage(imageView, url, savePath);
                                }
                                else {
                                    super.loadImage(imageView, url);
                                }
                            }

                        }
                        else {
                            imageView.setImageDrawable(mBlankImage);
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

            } else {
                super.loadImage(imageView, imgUrl);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Looks up its views in the downloading layout, gives the progress bar a drawable from the
     * style handler and styles the title by mIsContentEdition. Its item view's click listener is
     * cleared, so tapping the row body does nothing, while the cancel button and the long-click
     * listener set in onCreateViewHolder still work.
     */
    public class DownloadingContentHolder extends SavedContentHolder {

        public ProgressBar progressBar;
        public TextView cancelButton;

        public DownloadingContentHolder(View itemView, com.sollario.infinitypro.component.Listeners.Listener_SavedClickListener clickListener) {
            super(itemView, clickListener);
            try {
                titleTextView = (TextView)itemView.findViewById(R.id.savedContent_title);
                imageView = (ImageView)itemView.findViewById(R.id.savedContent_imageView);
                progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
                cancelButton = (TextView) itemView.findViewById(R.id.cancel_btn);
                divider = itemView.findViewById(R.id.savedContent_divider);

                progressBar.setProgressDrawable(application.mStyleHandler.createDrawable(progressBar.getContext()));

                application.mStyleHandler.applyBackgroundSelected(itemView, false);

                if (application.mIsContentEdition) {
                    application.mStyleHandler.applyBackgroundSelected(itemView, false);
                    int alteredCol = application.mStyleHandler.mStyles.mHeaderBg;
                    // In a content edition the divider takes the header background colour, and the
                    // title a colour state list built from the tint and header colours.
                    application.mStyleHandler.applyBackgroundSelected(divider, alteredCol, true);
                    ColorStateList list = application.mStyleHandler.selectorText(mTintColour, alteredCol, alteredCol);
                    titleTextView.setTextColor(list);
                }
                else {
                    titleTextView.setTextColor(mTintColour);
                }

                titleTextView.setTypeface(mTypeface);
                cancelButton.setTypeface(mTypeface);

                itemView.setOnClickListener(null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * After this, listener callbacks see the null map and do nothing, and a later assignListener
     * call throws on the null map, is caught and starts no download.
     */
    public void blankAdapter()
    {
        try {
            mDownloadListeners = null;
            mDownloadListenersMap = null;

        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
