/*
 * BaseAdapter for one column's thumbnail list, filled by InfinityThumbnailGroupAdapter. getView
 * reuses rows through ThumbnailHolder tags and stores each row's position in its holder, so the
 * shared clickListener can report it. It shows the page number, a local file when one exists, or
 * else a network image. The url comes from getImageUrl, which tries three sources in turn, and the
 * same url, hashed, names the local file.
 */
package com.sollario.readersdk.adapters;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sollario.readersdk.R;
import com.sollario.readersdk.components.Listeners;
import com.sollario.readersdk.components.downloads.RequestQueueSingleton;
import com.sollario.readersdk.components.objects.ReaderPage;
import com.sollario.readersdk.components.statics.ReaderManager;
import com.sollario.readersdk.widgets.VolleyImageView;

import java.io.File;
import java.util.ArrayList;

/**
 * Thumbnails of the pages of one column of a page group, each with its page number. A stored
 * copy in rootDir (named by ReaderManager.hash of the image url) is shown before the network is
 * asked. The selected row is highlighted in highlightColour.
 */
public class InfinityThumbnailAdapter extends BaseAdapter {

    /**
     * Highlight colour used when highlightColour is empty.
     */
    protected static final int DEFAULT_HIGHLIGHT = 0xFF3399CC;

    public ArrayList<ReaderPage> thumbnails;
    public String rootDir;
    public int pageGroup;
    /**
     * -1 highlights no row; InfinityThumbnailGroupAdapter sets 0 for the selected group.
     */
    public int selectedItem = -1;
    public String highlightColour;
    public Listeners.ThumbClickListener pageClickListener;
    /**
     * Page image url with {PAGE_ID_0}, {PAGE_ID_1} and {PAGE_ID} for the page's thumbnail id;
     * used for pages without a preview when set.
     */
    public String mDefaultImageUrl;
    public String mEditionGuid;
    public String mPublicationGuid;
    /**
     * Height in pixels asked of the image server for thumbnails by page number; the reader's
     * cover size when not set.
     */
    public String mImageHeight;

    /**
     * Reports the row's page position within the column, with the group, to pageClickListener.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                Object tag = v.getTag();
                // Views without a ThumbnailHolder tag, or a missing listener, make the click a
                // no-op.
                if (tag instanceof ThumbnailHolder && pageClickListener != null) {
                    pageClickListener.pageClicked(((ThumbnailHolder) tag).page, pageGroup);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    @Override
    public int getCount() {
        return thumbnails != null ? thumbnails.size() : 0;
    }

    @Override
    public ReaderPage getItem(int position) {
        return thumbnails.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            ThumbnailHolder holder;
            // Only a freshly inflated row looks up its child views; a recycled row reuses the
            // holder kept in its tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.readersdk_view_reader_thumbnail, parent, false);
                holder = new ThumbnailHolder();
                holder.imageView = (VolleyImageView) convertView.findViewById(R.id.readerThumbnail_image);
                holder.pagination = (TextView) convertView.findViewById(R.id.readerThumbnail_pageNumber);
                convertView.setTag(holder);
            } else {
                holder = (ThumbnailHolder) convertView.getTag();
            }
            convertView.setOnClickListener(clickListener);
            // Set on every call because a recycled row may have held another position.
            holder.page = position;

            ReaderPage page = getItem(position);
            holder.pagination.setText(page.pageNum);

            String imageUrl = getImageUrl(page);
            // rootDir is joined without a separator, so it needs its trailing one; the file name
            // is the hash of the same url the network path would load, so the two stay in step.
            String localPath = rootDir + ReaderManager.hash(imageUrl);
            if (thumbnailExists(localPath)) {
                holder.imageView.setImageUrl(null, null);
                holder.imageView.setImageBitmap(BitmapFactory.decodeFile(localPath));
            } else {
                holder.imageView.setImageDrawable(null);
                holder.imageView.setImageUrl(imageUrl, RequestQueueSingleton.getInstance().getImageLoader());
            }

            // An unparseable highlightColour throws here; the outer catch returns the row with its
            // background unchanged.
            if (position == selectedItem) {
                int colour = DEFAULT_HIGHLIGHT;
                if (!TextUtils.isEmpty(highlightColour)) {
                    colour = Color.parseColor(highlightColour);
                }
                convertView.setBackgroundColor(colour);
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return convertView;
    }

    /**
     * The page's own preview when it has one; else mDefaultImageUrl filled with the thumbnail id;
     * else the page image by edition and page number.
     */
    protected String getImageUrl(ReaderPage page) {
        if (URLUtil.isValidUrl(page.preview)) {
            return page.preview;
        }
        // The identifier must have at least two characters, because PAGE_ID_1 takes its second
        // one: "AB12" fills {PAGE_ID_0} with "A", {PAGE_ID_1} with "B" and {PAGE_ID} with "AB12".
        if (!TextUtils.isEmpty(mDefaultImageUrl) && page.thumbnailPageIdentifier != null && page.thumbnailPageIdentifier.length() > 1) {
            return mDefaultImageUrl.replace("{PAGE_ID_0}", page.thumbnailPageIdentifier.substring(0, 1))
                    .replace("{PAGE_ID_1}", page.thumbnailPageIdentifier.substring(1, 2))
                    .replace("{PAGE_ID}", page.thumbnailPageIdentifier);
        }
        // A page number that is not a number falls back to page 1, so the image url is still
        // built.
        int pageNumber = 1;
        try {
            pageNumber = Integer.parseInt(page.pageNum);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ReaderManager.getPageImageUrl(pageNumber, mPublicationGuid, mEditionGuid, TextUtils.isEmpty(mImageHeight) ? ReaderManager.mEditionCoverSize : mImageHeight);
    }

    protected boolean thumbnailExists(String path) {
        try {
            // A null path counts as absent.
            return path != null && new File(path).exists();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    protected static class ThumbnailHolder {
        public int page;
        public VolleyImageView imageView;
        public TextView pagination;
    }
}
