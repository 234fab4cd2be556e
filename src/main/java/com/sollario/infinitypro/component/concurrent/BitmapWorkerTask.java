package com.sollario.infinitypro.component.concurrent;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.util.Base64;
import android.widget.ImageView;

import com.android.volley.Cache;
import com.sollario.infinitypro.component.helper.ImageHandler;
import com.sollario.infinitypro.component.image.ImageCache;

import java.lang.ref.WeakReference;

/**
 * The actual AsyncTask that will asynchronously process the image.
 */
public class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

    public static Resources mResources;

    public String data;
    public Cache.Entry cachedEntry;
    protected byte[] byteArray;

    private final WeakReference<ImageView> imageViewReference;
    public int mImageWidth, mImageHeight;
    public ImageHandler mImageHandler;

    public BitmapWorkerTask(ImageView imageView) {
        imageViewReference = new WeakReference<ImageView>(imageView);
    }

    @Override
    protected Bitmap doInBackground(String... params) {

        try {

            // Return early if the ImageView has disappeared.
            ImageView imageView = imageViewReference.get();

            if (imageView != null) {

                data = params[0];

                BitmapFactory.Options options = new BitmapFactory.Options();
                // With inJustDecodeBounds set, the decode calls below only fill outWidth and
                // outHeight and return no pixels.
                options.inJustDecodeBounds = true;

                // A hit in the local cache takes priority over both data URIs and file paths.
                if (mImageHandler.mLocalCache.hasEntry(data)) {
                    cachedEntry = mImageHandler.mLocalCache.get(data);
                }

                if (cachedEntry != null) {
                    byteArray = cachedEntry.data;
                    BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
                } else {
                    // A "data:image" string carries base64 after the first comma; without a comma,
                    // byteArray stays null and the full decode falls back to decodeFile on the
                    // whole string.
                    if (data.startsWith("data:image")) {

                        String[] splitInput = data.split(",");
                        if (splitInput.length > 1) {
                            byteArray = Base64.decode(splitInput[1], Base64.DEFAULT);
                            BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
                        }
                    } else {
                        BitmapFactory.decodeFile(data.replace("file://", ""), options);
                    }
                }

                // The sample size is computed from the bounds just read. A width and height both
                // left at 0 mean no size was requested, so the image keeps a sample size of 1.
                if (mImageWidth > 0 || mImageHeight > 0)
                    options.inSampleSize = calculateInSampleSize(options, mImageWidth, mImageHeight);

                // This must be cleared before the second decode, or it would return null and no
                // bitmap would be cached.
                options.inJustDecodeBounds = false;

                synchronized (mImageHandler.mImageCache.mIgnoredRecycler) {
                    if (!mImageHandler.mImageCache.mIgnoredRecycler.contains(data)) {
                    }
                }

                try {

                    // Decode the full bitmap.
                    Bitmap bitmap;

                    // byteArray is set only by a cache hit or a data URI; otherwise data is
                    // treated as a file path, less any file:// prefix.
                    if (byteArray != null) {
                        bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
                    } else {
                        bitmap = BitmapFactory
                                .decodeFile(data.replace("file://", ""), options);
                    }

                    if (bitmap != null) {
                        final BitmapDrawable drawable = new BitmapDrawable(mResources, bitmap);

                        // The drawable goes into the memory cache because onPostExecute reads it
                        // back from there rather than using the returned bitmap.
                        if (mImageHandler != null)
                            mImageHandler.addBitmapToMemoryCache(data, drawable);
                        return bitmap;
                    }

                } catch (OutOfMemoryError oomEx) {
                    oomEx.printStackTrace();
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Returns a power of two. Example: a 4000x3000 source for 500x500 halves to 2000x1500; 2000/1,
     * 2000/2 and 2000/4 all exceed 500, and 2000/8 = 250 does not, so the result is 4.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        // An image already within the requested size on both axes keeps a sample size of 1.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Largest power of two that keeps both halved dimensions larger
            // than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        try {
            // A cancelled task still reaches the finally block and notifyListeners, but it never
            // touches the view.
            if (isCancelled()) {
                bitmap = null;
            }

            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
                // The task may bind only if the view's AsyncDrawable still points to this task; a
                // view recycled for a newer request keeps that request's result.
                if (this == bitmapWorkerTask && imageView != null) {

                    // check if image view is still to be populated.
                    if (imageView.getTag().equals(data)) {

                        // get bitmap to apply colour.
                        BitmapDrawable drawable = mImageHandler.getBitmapFromCache(data);

                        // apply image mode.
                        int colour = getBitmapWorkerTaskColour(imageView);
                        // A colour of 0 means no tint; clearing also removes a filter left on a
                        // cached drawable that other views may share.
                        if (colour != 0) {
                            drawable.setColorFilter(colour , PorterDuff.Mode.SRC_ATOP);
                        } else {
                            drawable.clearColorFilter();
                        }

                        // create transition for display.
                        final TransitionDrawable td =
                                new TransitionDrawable(new Drawable[]{
                                        new ColorDrawable(0), drawable
                                });

                        imageView.setImageDrawable(td);
                        td.startTransition(200);
                    }
                }
            }

            // Listeners are told even when nothing was bound, for example when the task was
            // cancelled or the view was reused.
            mImageHandler.notifyListeners(data, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // These are cleared so the task holds no image bytes once it finishes.
            data = null;
            cachedEntry = null;
            byteArray = null;
        }
    }

    /**
     * The bitmap this finds is only a candidate; the decoder uses it only if it is compatible with
     * the new image.
     */
    private static void addInBitmapOptions(BitmapFactory.Options options, ImageCache cache) {
        // inBitmap only works with mutable bitmaps so force the decoder to
        // return mutable bitmaps.
        options.inMutable = true;

        if (cache != null) {
            // Try and find a bitmap to use for inBitmap
            Bitmap inBitmap = cache.getBitmapFromReusableSet(options);

            if (inBitmap != null) {
                options.inBitmap = inBitmap;
            }
        }
    }

    /**
     * A custom Drawable that will be attached to the imageView while the work
     * is in progress. Contains a reference to the actual worker task, so that
     * it can be stopped if a new binding is required, and makes sure that only
     * the last started worker task can bind its result.
     */
    public static class AsyncDrawable extends BitmapDrawable {
        /**
         * Both references are weak, so neither the drawable nor the task keeps the other alive.
         */
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public final int colour;

        public AsyncDrawable(Resources res, Bitmap bitmap,
                             BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(
                    bitmapWorkerTask);
            // 0 means no colour filter will be applied when the result is bound.
            colour = 0;
        }

        public AsyncDrawable(Resources res, Bitmap bitmap,
                             BitmapWorkerTask bitmapWorkerTask, int _colour) {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(
                    bitmapWorkerTask);
            colour = _colour;
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    /**
     * Returns the BitmapWorkerTask associated with a ImageView. Returns null if the
     * ImageView may not be (or is no longer) associated with a BitmapWorkerTask.
     *
     * @param imageView The ImageView that will be inspected.
     * @return The attached BitmapWorkerTask, if any.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }

        return null;
    }

    /**
     * Returns the colour of the AsyncDrawable attached to a ImageView. Returns 0 if the
     * ImageView has no AsyncDrawable attached.
     *
     * @param imageView The ImageView that will be inspected.
     * @return The colour of the attached AsyncDrawable, or 0.
     */
    private static int getBitmapWorkerTaskColour(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.colour;
            }
        }

        return 0;
    }
}
