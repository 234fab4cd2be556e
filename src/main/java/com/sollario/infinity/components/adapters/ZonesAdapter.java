/*
 * Binds a list of publications to RecyclerView cards that show a name and a cover image. The two
 * public arrays are read by position, and only the GUID array sets the item count, so the names
 * array must be at least as long. Covers are looked up by URL in the request queue's permanent
 * cache. On a miss with a network available, a Volley request loads the cover and writes the entry
 * back into that same cache. Each cover view is tagged with its URL, so a late response for a
 * recycled card is dropped.
 */
package com.sollario.infinity.components.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Cache;
import com.android.volley.VolleyError;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.readersdk.components.Listeners;
import com.sollario.readersdk.components.downloads.RequestQueueSingleton;
import com.sollario.readersdk.components.downloads.requests.CustomImageRequest;

public class ZonesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Taken from the request queue singleton when the adapter is built; covers are read from it
     * using their full URL as the key.
     */
    protected Cache mLocalCache;
    /**
     * Item keys: their length is the item count, and null gives zero items. Each one becomes its
     * card's tag, so mOnClickListener can read it from the clicked view.
     */
    public String[] mPublicationGuids;

    /**
     * Display names, read at the same positions as mPublicationGuids.
     */
    public String[] mPublicationNames;
    public InfinityApplication application;
    /**
     * Attached to each card root as it is inflated, so it must be set before the RecyclerView
     * creates holders; reassigning it later does not reach cards that already exist.
     */
    public View.OnClickListener mOnClickListener;

    public ZonesAdapter() {
        mLocalCache = RequestQueueSingleton.getInstance().getPermCache();
    }


    @Override
    public int getItemCount() {
        return mPublicationGuids != null ? mPublicationGuids.length : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        // If inflation throws, the stack trace is printed and null is returned.
        PublicationViewHolder result = null;
        try {
            final View view = LayoutInflater.from(parent
                    .getContext()).inflate(R.layout.card_zone,
                    parent, false);
            view.setOnClickListener(mOnClickListener);
            result = new PublicationViewHolder(view);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder,
                                 int position) {
        try {
            if (holder instanceof PublicationViewHolder) {
                final PublicationViewHolder gridItemHolder = (PublicationViewHolder) holder;
                // A names array shorter than the GUID array throws here; the catch below prints it
                // and leaves the card unbound.
                gridItemHolder.mPublicationName.setText(mPublicationNames[position]);
                final String publicationGuid = mPublicationGuids[position];
                gridItemHolder.itemView.setTag(publicationGuid);
                // Builds the cover URL from a string resource template; for example, on a tablet
                // with GUID "abc", {HEIGHT} becomes "500" and {PUB_GUID} becomes "abc".
                String url = application.getString(R.string.urls_publicationCover);
                url = url.replace("{HEIGHT}",  application.isTablet() ? "500" : "300");
                url = url.replace("{PUB_GUID}",  publicationGuid);
                if (gridItemHolder.mCoverImage != null) {
                    // The URL tag is what requestImage's listener compares against before it shows
                    // a downloaded bitmap.
                    gridItemHolder.mCoverImage.setTag(url);
                }
                // On a cache hit the stored bytes are decoded right away on the binding thread.
                Cache.Entry mCachedResult = mLocalCache.get(url);
                if (mCachedResult != null) {
                    Bitmap bit = BitmapFactory.decodeByteArray(mCachedResult.data,0,mCachedResult.data.length);
                    if(gridItemHolder.mCoverImage != null) {
                        gridItemHolder.mCoverImage.setImageBitmap(bit);
                    }
                } else {
                    if(application.isNetworkAvailable()) {
                        // Clears the bitmap of a recycled view so the previous publication's cover
                        // does not show while this one loads.
                        gridItemHolder.mCoverImage.setImageBitmap(null);
                        requestImage(gridItemHolder.mCoverImage,url);
                    } else {
                        // Offline with no cached entry, the cover stays blank.
                        gridItemHolder.mCoverImage.setImageBitmap(null);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Queues a Volley request for url and sets the result on imageView only if the view's tag
     * still equals url when the bitmap arrives.
     */
    protected void requestImage(final ImageView imageView, final String url) {
        try {
            com.android.volley.Response.Listener<Bitmap> listener = new com.android.volley.Response.Listener<Bitmap>() {
                @Override
                public void onResponse(final Bitmap response) {
                    try {
                        // Sets the bitmap directly when already on the main thread; otherwise
                        // posts to the view so the change runs on the UI thread.
                        if(Looper.getMainLooper().equals(Looper.myLooper())){
                            // A view rebound to another publication carries a different URL tag,
                            // so a stale bitmap is ignored.
                            if (url.equals(imageView.getTag())) {
                                imageView.setImageBitmap(response);
                            }
                        } else {
                            imageView.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (url.equals(imageView.getTag())) {
                                            imageView.setImageBitmap(response);
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

            };
            // Failures are ignored, so a cleared cover stays empty until the card is bound again.
            com.android.volley.Response.ErrorListener errorListener = new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            };
            CustomImageRequest imgRequest= new CustomImageRequest(url, listener,0,0,null,errorListener);
            // Stores the returned entry in the same permanent cache onBindViewHolder reads, under
            // the request URL, so the next bind of this cover is a cache hit. OutOfMemoryError is
            // caught separately because it is an Error, not an Exception.
            imgRequest.cacheListener = new Listeners.CacheListener() {
                @Override
                public void cacheEntry(Cache.Entry cached, String url) {
                    try{
                        RequestQueueSingleton.getInstance().getPermCache().put(url,cached);
                    } catch (OutOfMemoryError OoME) {
                        OoME.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            imgRequest.setShouldCache(true);

            RequestQueueSingleton.getInstance().addToRequestQueue(imgRequest);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Finds the image and text views in the card_zone layout once per holder.
     */
    protected static class PublicationViewHolder extends RecyclerView.ViewHolder {
        public TextView mPublicationName;
        public ImageView mCoverImage;

        public PublicationViewHolder(View itemView) {
            super(itemView);
            mCoverImage = (ImageView) itemView.findViewById(R.id.zones_imageView);
            mPublicationName = (TextView) itemView.findViewById(R.id.zones_textView);
        }
    }
}
