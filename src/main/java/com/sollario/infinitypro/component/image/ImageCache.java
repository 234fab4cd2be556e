/*
 * Holds decoded images in memory and recycles their bitmaps. Callers look up a drawable in
 * mMemoryCache by its key. When decoding a new image, they call getBitmapFromReusableSet with the
 * decode options (outWidth, outHeight, inSampleSize) to get a bitmap to decode into. Every entry
 * the LRU drops goes through entryRemoved into mReusableBitmaps, whether it was evicted, removed
 * or replaced. getBitmapFromReusableSet later hands out a kept bitmap at most once, and purges
 * dead entries as it scans.
 */
package com.sollario.infinitypro.component.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.util.LruCache;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Memory cache of the decoded images, keyed by image url or path, using an eighth of the app's
 * memory. Bitmaps pushed out of it are kept (softly) for reuse as the decode target of a later
 * image of the same size, unless their key is in mIgnoredRecycler: images still shown outside a
 * recycled list must not be drawn over.
 */
public class ImageCache {

    /**
     * The limit and sizeOf are both in kilobytes, so the cache holds bitmaps totalling up to
     * cacheSize KB.
     */
    public LruCache<String, BitmapDrawable> mMemoryCache;

    /**
     * Keys whose bitmaps must never be reused. Callers synchronise on it when reading.
     */
    public Set<String> mIgnoredRecycler;

    /**
     * Soft references let the garbage collector reclaim kept bitmaps under memory pressure; such
     * entries are dropped on the next lookup.
     */
    protected Set<SoftReference<Bitmap>> mReusableBitmaps;

    public ImageCache() {
        try {
            // Synchronised sets because the LRU callbacks and the decode lookups can run on
            // different threads.
            mIgnoredRecycler = Collections.synchronizedSet(new HashSet<String>());
            mReusableBitmaps = Collections.synchronizedSet(new HashSet<SoftReference<Bitmap>>());

            // Sized in kilobytes.
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            // Example: a maxMemory of 256 MB is 262144 KB, giving a cache of 32768 KB. The limit
            // never drops below 1024 KB.
            final int cacheSize = Math.max(1024, maxMemory / 8);

            mMemoryCache = new LruCache<String, BitmapDrawable>(cacheSize) {
                @Override
                protected int sizeOf(String key, BitmapDrawable value) {
                    try {
                        Bitmap bitmap = value.getBitmap();
                        if (bitmap != null) {
                            // Must use the same KB unit as cacheSize. The floor of 1 makes a
                            // bitmap under 1 KB (500 bytes rounds down to 0) still count against
                            // the limit.
                            return Math.max(1, bitmap.getByteCount() / 1024);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return 1;
                }

                @Override
                protected void entryRemoved(boolean evicted, String key, BitmapDrawable oldValue, BitmapDrawable newValue) {
                    try {
                        // LruCache calls this for eviction and also for explicit removal and
                        // replacement, where evicted is false. The old bitmap is kept for reuse in
                        // every case unless its key is ignored.
                        if (oldValue != null && oldValue.getBitmap() != null && !mIgnoredRecycler.contains(key)) {
                            mReusableBitmaps.add(new SoftReference<Bitmap>(oldValue.getBitmap()));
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

    /**
     * A kept bitmap the decoder can draw the image described by options into, taken out of the
     * reusable set; null when none fits.
     */
    public Bitmap getBitmapFromReusableSet(BitmapFactory.Options options) {
        Bitmap bitmap = null;
        try {
            if (mReusableBitmaps != null && !mReusableBitmaps.isEmpty()) {
                // Iterating a synchronizedSet must be done while holding its lock, so no other
                // thread can add or remove during the scan.
                synchronized (mReusableBitmaps) {
                    final Iterator<SoftReference<Bitmap>> iterator = mReusableBitmaps.iterator();
                    while (iterator.hasNext()) {
                        Bitmap item = iterator.next().get();
                        // Only mutable bitmaps can be decoded into.
                        if (item != null && item.isMutable()) {
                            if (canUseForInBitmap(item, options)) {
                                bitmap = item;
                                // Taken out of the set so the same bitmap is never handed to two
                                // decodes.
                                iterator.remove();
                                break;
                            }
                        } else {
                            // Collected or not drawable into: forget it.
                            iterator.remove();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return bitmap;
    }

    /**
     * A bitmap can take the new image when it has at least as many bytes as the (sampled) image
     * needs.
     */
    protected static boolean canUseForInBitmap(Bitmap candidate, BitmapFactory.Options targetOptions) {
        // Example: a 2000x1500 image with inSampleSize 2 decodes to 1000x750. At 4 bytes per pixel
        // that is 3,000,000 bytes, so the candidate must have at least that many bytes allocated.
        // The candidate's own config is used for the pixel size.
        int sampleSize = targetOptions.inSampleSize > 0 ? targetOptions.inSampleSize : 1;
        // Integer division, so odd sizes round down (1001 / 2 = 500).
        int width = targetOptions.outWidth / sampleSize;
        int height = targetOptions.outHeight / sampleSize;
        int byteCount = width * height * getBytesPerPixel(candidate.getConfig());
        return byteCount <= candidate.getAllocationByteCount();
    }

    protected static int getBytesPerPixel(Bitmap.Config config) {
        // Any other config, including a null one, counts as 1 byte per pixel.
        if (config == Bitmap.Config.ARGB_8888) {
            return 4;
        } else if (config == Bitmap.Config.RGB_565) {
            return 2;
        } else if (config == Bitmap.Config.ARGB_4444) {
            return 2;
        } else if (config == Bitmap.Config.ALPHA_8) {
            return 1;
        }
        return 1;
    }
}
