/*
 * Builds the rows of a page-thumbnail list: each row shows a page's number and a thumbnail, taken
 * from a cached file under rootDir when one exists and otherwise from the page-image URL template,
 * with the selected page given a highlight background. The constructor prepares the template,
 * image handler, typeface and one click listener shared by all rows; that listener reads the row's
 * ExtendedHolder from the view tag and reports its position with pageGroup to pageClickListener.
 */
package com.sollario.infinitypro.adapter.reader;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.R;
import com.sollario.infinitypro.component.helper.ImageHandler;
import com.sollario.readersdk.adapters.InfinityThumbnailAdapter;
import com.sollario.readersdk.components.objects.ReaderPage;
import com.sollario.readersdk.components.statics.ReaderManager;

public class Adapter_Thumbnail extends InfinityThumbnailAdapter {

    protected Typeface mTypeface;
    protected ImageHandler mImageHandler;

    public Adapter_Thumbnail() {

        try {
            mDefaultImageUrl = ReaderManager.getString(R.string.urls_editionPageImage);
            mImageHandler = InfinityProApplication.getInstance().mImageHandler;

            // Attached in getView only to newly inflated rows; recycled rows keep it and read
            // whichever holder getView last stored on the tag.
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ExtendedHolder holder = (ExtendedHolder)v.getTag();
                        if(pageClickListener != null)
                            pageClickListener.pageClicked(holder.page, pageGroup);
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            };
            InfinityProApplication application = InfinityProApplication.getInstance();
            // Without the application or its style handler, mTypeface stays null.
            if(application != null && application.mStyleHandler != null)
                mTypeface = application.mStyleHandler.mAppTypeface;

        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            ExtendedHolder holder;

            if(convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_thumbnail, parent, false);
                convertView.setOnClickListener(clickListener);
            }

            ReaderPage page = getItem(position);

            ImageView imageView;
            TextView textView;

            // A recycled view already carries its ExtendedHolder as tag, so its child views are
            // not looked up again; a new view gets its holder and typeface on the first pass.
            if(convertView.getTag() != null) {
                holder = (ExtendedHolder) convertView.getTag();
                imageView = holder.imageView;
                textView = holder.pagination;
            }
            else {
                imageView = (ImageView)convertView.findViewById(R.id.thumbnail_imageView);
                textView = (TextView)convertView.findViewById(R.id.pagination);
                textView.setTypeface(mTypeface);

                holder = new ExtendedHolder();
                holder.imageView = imageView;
                holder.pagination = textView;
                convertView.setTag(holder);
            }

            // The list position, not the page number, is what the click listener passes on.
            holder.page = position;

            textView.setText(page.pageNum);

            // Needs a thumbnail identifier of at least two characters; a shorter one throws, and
            // getView then returns the row as far as it was bound.
            String imageUrl = mDefaultImageUrl
                    .replace("{PAGE_ID_0}", page.thumbnailPageIdentifier.substring(0, 1))
                    .replace("{PAGE_ID_1}", page.thumbnailPageIdentifier.substring(1, 2))
                    .replace("{PAGE_ID}", page.thumbnailPageIdentifier);

            // The cache name is ReaderManager.hash of the full URL, so a thumbnail saved under
            // that name is shown from disk and only missing ones are requested from the URL.
            String path = rootDir + ReaderManager.hash(imageUrl);

            if(thumbnailExists(path)) {
                imageView.setTag(path);
                mImageHandler.loadBitmap(path, imageView);
            }
            else {
                imageView.setTag(imageUrl);
                mImageHandler.loadImage(imageView, imageUrl, true);
            }

            // Every other row has its background cleared, because a recycled view may still show
            // the highlight from an earlier position.
            if(position == selectedItem) {
                imageView.setBackgroundResource(R.drawable.thumb_highlight);

                // Color.parseColor throws on an invalid colour string, and the catch then makes
                // getView return the row without the colour filter.
                if(!TextUtils.isEmpty(highlightColour))
                    imageView.getBackground().setColorFilter(Color.parseColor(highlightColour), PorterDuff.Mode.SRC_ATOP);
            }
            else {
                imageView.setBackgroundResource(0);
            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return convertView;
        }
        return convertView;
    }

    static class ExtendedHolder
    {
        public int page;
        public ImageView imageView;
        public TextView pagination;
    }
}
