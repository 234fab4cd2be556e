/*
 * Loads images into ImageView widgets by url, trying an in-memory bitmap cache first, then the
 * permanent disk cache of the shared request queue, and finally a network request. A view is drawn
 * into only while its tag still equals the url, so callers tag the view before calling loadImage.
 * Network requests are built on a background HandlerThread, and each request gets its own response
 * and error listener objects, which key the pending-request maps until a callback removes them.
 * Disk entries are decoded on a five-thread pool through BitmapWorkerTask. Per-url
 * CompleteFailedListener lists are fired once by notifyListeners and then dropped.
 */
package com.sollario.infinitypro.component.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.Cache;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sollario.httputils.PS_HttpUtils;
import com.sollario.infinitypro.R;
import com.sollario.infinitypro.component.concurrent.BitmapWorkerTask;
import com.sollario.infinitypro.component.image.ImageCache;
import com.sollario.infinitypro.object.ImageRequestStub;
import com.sollario.readersdk.components.Listeners;
import com.sollario.readersdk.components.downloads.RequestQueueSingleton;
import com.sollario.readersdk.components.downloads.cache.BufferedDiskBasedCache;
import com.sollario.readersdk.components.downloads.requests.CustomImageRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each instance starts its own HandlerThread and five-thread pool, while the disk cache is the
 * permanent cache shared through RequestQueueSingleton.
 */
public class ImageHandler {

    public static final String TAG = "ImageHandler";

    /**
     * Only tested for emptiness in getPlaceHolder; when it is empty or null, the bundled
     * placeholder drawable is loaded there.
     */
    public String mPlaceHolderPath;

    /**
     * Permanent disk cache: the request's cache listener writes network responses into it, and
     * they are read back from it for decoding.
     */
    public BufferedDiskBasedCache mLocalCache;

    protected Context mContext;
    protected Bitmap mPlaceHolderBitmap;
    protected Drawable mPlaceHolderDrawable;

    /**
     * Maps each in-flight request's response listener to its stub; getResponseListener returns a
     * fresh object each time, so listener identity stands for one request. This map and
     * imageErrors are both read and written while holding this map's monitor.
     */
    protected HashMap<Response.Listener<Bitmap>, ImageRequestStub> imageUrls;
    /**
     * Twin of imageUrls keyed by the error listener, so whichever callback arrives can drop both
     * entries for its request.
     */
    protected HashMap<Response.ErrorListener, ImageRequestStub> imageErrors;
    protected HashMap<String, String> imageViewRequests;
    /**
     * Callbacks waiting on a url; notifyListeners fires and removes a whole list at once, and a
     * followed redirect moves a list to the Location url.
     */
    protected HashMap<String, ArrayList<Listeners.CompleteFailedListener>> mRequestListeners;

    /**
     * Background looper thread on which performImageRequest runs, so request setup happens off the
     * caller's thread, in posting order.
     */
    protected HandlerThread mHandlerThread;
    public Handler mHandler;

    /**
     * Runs the BitmapWorkerTask decodes started by loadBitmap.
     */
    protected ExecutorService executorService;
    public ImageCache mImageCache;

    /**
     * All setup sits in one try block, so if a step throws, the fields after it stay null; for
     * example, a failure getting the permanent cache leaves mLocalCache, mHandler and
     * executorService unset.
     */
    public ImageHandler(Context context) {
        try {
            imageUrls = new HashMap<Response.Listener<Bitmap>, ImageRequestStub>();
            imageErrors = new HashMap<Response.ErrorListener, ImageRequestStub>();
            imageViewRequests = new HashMap<String, String>();
            mRequestListeners = new HashMap<String, ArrayList<Listeners.CompleteFailedListener>>();

            mContext = context;

            mImageCache = new ImageCache();
            mLocalCache = RequestQueueSingleton.getInstance().getPermCache();

            mHandlerThread = new HandlerThread(ImageHandler.class.getSimpleName() + context.getPackageName());
            mHandlerThread.start();
            // getLooper waits until the started thread has prepared its looper, which is why the
            // Handler can be built right after start.
            Looper looper = mHandlerThread.getLooper();
            mHandler = new Handler(looper);

            executorService = Executors.newFixedThreadPool(5);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Returns a new listener per call, and its identity is the key into imageUrls, so it has to be
     * registered there before the request is queued, as performImageRequest does. The delivered
     * Bitmap is not drawn; instead the view is refilled through loadImage from the disk entry that
     * the request's cache listener stored.
     */
    protected Response.Listener<Bitmap> getResponseListener() {
        return new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                try {
                    ImageRequestStub packet;
                    // Both maps are cleared under the imageUrls lock, so the paired error listener
                    // can no longer find this request.
                    synchronized (imageUrls) {
                        packet = imageUrls.get(this);
                        if (packet != null) {
                            imageErrors.remove(packet.errorListener);
                            imageUrls.remove(this);
                        }
                    }
                    if(packet != null) {

                        // instanceof is false for a null view, so prefetch requests made through
                        // makeImageRequest(String) go straight to notifying listeners.
                        if(packet.mBasicView instanceof ImageView) {
                            Object tag = packet.mBasicView.getTag();

                            // A different tag means the view was reused for another url; the
                            // result is then not drawn, but listeners of this url still hear
                            // success.
                            if(tag != null && tag.equals(packet.mUrl)) {
                                Cache.Entry cachedEntry = mLocalCache.get((String)tag);

                                if (cachedEntry != null && packet.mBasicView != null) {
                                    // Re-entering loadImage with the same url finds the disk entry
                                    // and decodes it through loadBitmap, leaving listener
                                    // notification to that path, hence the early return.
                                    loadImage(packet.mBasicView, (String)tag, true, packet.mUsePlaceholder, packet.mPlaceholderId, packet.mColourTint);
                                    return;
                                }
                            }
                        }

                        //If we get here something else has loaded in so notify the listeners if any have been added
                        notifyListeners(packet.mUrl, true);
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                }catch (OutOfMemoryError oomex){ oomex.printStackTrace(); }finally{
                    // Runs even after the early return or an exception, so the entry cannot
                    // linger; removing a key that is already gone has no effect.
                    synchronized (imageUrls) {
                        imageUrls.remove(this);
                    }
                }
            }
        };
    }

    /**
     * Counterpart of getResponseListener, keyed through imageErrors. Only ImageView requests are
     * handled: a 301 or 302 with a Location header is followed; otherwise a disk-cached copy is
     * shown, or the view is reset and listeners hear failure. A request with a null view ends here
     * with no listener call.
     */
    protected Response.ErrorListener getErrorListener()
    {
        return new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                try {
                    //Remove entries

                    final ImageRequestStub packet;
                    synchronized (imageUrls) {
                        // If the stub is missing from imageErrors, packet is null and the next
                        // line throws into the outer catch, so such a callback does nothing.
                        packet = imageErrors.get(this);
                        imageUrls.remove(packet.responseListener);
                        imageErrors.remove(this);
                    }

                    if (packet.mBasicView instanceof ImageView) {
                        // Example: a 302 whose Location is L retags the view to L, so the
                        // loadImage posted below passes its tag check for L.
                        if (error != null && error.networkResponse != null && (error.networkResponse.statusCode == 301 || error.networkResponse.statusCode == 302)
                                && error.networkResponse.headers != null && error.networkResponse.headers.size() > 0
                                && error.networkResponse.headers.containsKey("Location")) {
                            // Follow the redirect
                            final String location = error.networkResponse.headers.get("Location");

                            packet.mBasicView.setTag(location);
                            // Listeners waiting on the original url now wait on the redirected one.
                            ArrayList<Listeners.CompleteFailedListener> pending = mRequestListeners.remove(packet.mUrl);
                            if (pending != null) {
                                // If both urls already had listeners, the lists merge under the
                                // Location key, original ones first, so a single notifyListeners
                                // call on L fires them all.
                                ArrayList<Listeners.CompleteFailedListener> existing = mRequestListeners.get(location);
                                if (existing != null)
                                    pending.addAll(existing);
                                mRequestListeners.put(location, pending);
                            }
                            // Posting to the view runs the reload on the thread that owns the
                            // view.
                            packet.mBasicView.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        loadImage(packet.mBasicView, location, true, packet.mUsePlaceholder, packet.mPlaceholderId, packet.mColourTint);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }
                        else {

                            // The tag may now name a url other than the failed one; if the disk
                            // cache holds it, that entry is decoded instead of the view being
                            // cleared.
                            String tag = (String) packet.mBasicView.getTag();

                            if (mLocalCache.hasEntry(tag) && packet.mBasicView != null) {
                                loadBitmap(tag, packet.mBasicView);
                            }
                            else {
                                //We don't have a cached entry so remove the image assets
                                if (Looper.getMainLooper().equals(Looper.myLooper())) {
                                    // Already on the main thread, so the reset is done inline:
                                    // resource 0 and a null bitmap clear the old image before the
                                    // optional placeholder is set.
                                    packet.mBasicView.setImageResource(0);
                                    packet.mBasicView.setImageBitmap(null);

                                    if (packet.mUsePlaceholder)
                                        packet.mBasicView.setImageResource(packet.mPlaceholderId);
                                } else {
                                    // Off the main thread, the same reset is posted to the view
                                    // instead.
                                    packet.mBasicView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                packet.mBasicView.setImageResource(0);
                                                packet.mBasicView.setImageBitmap(null);

                                                if (packet.mUsePlaceholder)
                                                    packet.mBasicView.setImageResource(packet.mPlaceholderId);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    });
                                }

                                //Notify any added listeners that the request failed
                                notifyListeners(packet.mUrl, false);

                            }
                        }
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        };
    }

    /**
     * Passes ignoreRecycle true, so the url is added to mIgnoredRecycler, and uses the default
     * placeholder with the given tint.
     */
    public void loadImage(ImageView basicView, String url, int colourTint)
    {
        loadImage(basicView, url, true, true, R.drawable.placeholder, colourTint);
    }

    /**
     * Default placeholder and a tint of 0, which loadBitmap treats as clearing any colour filter.
     */
    public void loadImage(ImageView basicView, String url, boolean ignoreRecycle)
    {
        loadImage(basicView, url, ignoreRecycle, true, R.drawable.placeholder, 0);
    }

    public void loadImage(ImageView basicView, String url, boolean ignoreRecycle, int placeHolderId)
    {
        loadImage(basicView, url, ignoreRecycle, true, placeHolderId, 0);
    }

    /**
     * Tries the memory cache, then the disk cache, then the network, in that order, but draws only
     * while the view's tag equals url. A null or different tag means nothing is loaded, though a
     * memory hit still notifies listeners. Example: a view tagged u with u only on disk goes to
     * loadBitmap; with u in no cache, it goes to makeImageRequest.
     */
    public void loadImage(ImageView basicView, String url, boolean ignoreRecycle, boolean usePlaceholder, int placeHolderId, int colourTint)
    {
        try
        {
            if(ignoreRecycle) {
                mImageCache.mIgnoredRecycler.add(url);
            }

            final BitmapDrawable bitmap = getBitmapFromMemCache(url);

            if(bitmap != null){
                // Listeners hear about a memory hit before the tag check, so they fire even when
                // this view has since moved on to another url.
                notifyListeners(url, true);
            }

            // Only load into the view if it is still tagged with this url
            if (basicView != null) {
                Object tag = basicView.getTag();
                if (tag != null && basicView != null && (basicView.getTag().equals(url))) {
                    if(bitmap != null){
                        basicView.setImageDrawable(bitmap);
                    }else{
                        if (mLocalCache.hasEntry(url)) {
                            loadBitmap(url, basicView, colourTint);
                        }
                        else {
                            makeImageRequest(basicView, url, usePlaceholder, placeHolderId, colourTint);
                        }
                    }
                }
            }

        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    public void loadImage(ImageView basicView, String url, String moddedUrl) {
        loadImage(basicView, url, moddedUrl, R.drawable.placeholder);
    }

    /**
     * If the view is tagged with url, it is retagged to moddedUrl and that key is decoded from
     * memory or disk; otherwise url itself is requested. Example: tag u with (u, m) gives tag m
     * and loadBitmap(m), while tag v requests u, whose result is drawn only if the tag matches by
     * then. A view with no tag makes getTag().equals throw into the catch below, so nothing loads.
     */
    public void loadImage(ImageView basicView, String url, String moddedUrl, int placeHolderId)
    {
        try {

            if (basicView.getTag().equals(url))
            {
                basicView.setTag(moddedUrl);
                loadBitmap(moddedUrl, basicView);
            }else
            {
                makeImageRequest(basicView, url, true, placeHolderId, 0);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * This is used to ensure that the complete or fail listeners are added to the pending task list rather than bypassed if the image view is already sent up
     * e.g. a request is processing in the background so the listener is never added but is processed during the request process.
     * @param basicView
     * @param url
     * @param ignoreRecycle
     * @param listener
     */
    public void loadImage(ImageView basicView, String url, boolean ignoreRecycle, Listeners.CompleteFailedListener listener) {
        loadImage(basicView, url, ignoreRecycle, listener, true, R.drawable.placeholder, 0);
    }

    /**
     * This is used to ensure that the complete or fail listeners are added to the pending task list rather than bypassed if the image view is already sent up
     * e.g. a request is processing in the background so the listener is never added but is processed during the request process.
     * @param basicView
     * @param url
     * @param ignoreRecycle
     * @param listener
     */
    public void loadImage(ImageView basicView, String url, boolean ignoreRecycle, Listeners.CompleteFailedListener listener, boolean usePlaceholder) {
        loadImage(basicView, url, ignoreRecycle, listener, usePlaceholder, R.drawable.placeholder, 0);
    }

    /**
     * This is used to ensure that the complete or fail listeners are added to the pending task list rather than bypassed if the image view is already sent up
     * e.g. a request is processing in the background so the listener is never added but is processed during the request process.
     * @param basicView
     * @param url
     * @param ignoreRecycle
     * @param listener
     */
    public void loadImage(ImageView basicView, String url, boolean ignoreRecycle, Listeners.CompleteFailedListener listener, int placeHolderId)
    {
        loadImage(basicView, url, ignoreRecycle, listener, true, placeHolderId, 0);
    }

    /**
     * This is used to ensure that the complete or fail listeners are added to the pending task list rather than bypassed if the image view is already sent up
     * e.g. a request is processing in the background so the listener is never added but is processed during the request process.
     * @param basicView
     * @param url
     * @param ignoreRecycle
     * @param listener
     */
    public void loadImage(ImageView basicView, String url, boolean ignoreRecycle, Listeners.CompleteFailedListener listener, boolean usePlaceholder, int placeHolderId, int colourTint) {
        // Registers the listener under url before loading, so the memory hit, disk decode or
        // network callback started by the inner loadImage can find it. Adding the same listener
        // twice means it is called twice.
        try {

            ArrayList<Listeners.CompleteFailedListener> requestListeners = mRequestListeners.get(url);

            if (requestListeners == null)
                requestListeners = new ArrayList<Listeners.CompleteFailedListener>();

            requestListeners.add(listener);
            mRequestListeners.put(url, requestListeners);

            loadImage(basicView, url, ignoreRecycle,usePlaceholder, placeHolderId, colourTint);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Prefetch with no view: only urls missing from the disk cache are requested, and the
     * request's cache listener then stores the response there.
     */
    public void makeImageRequest(String url) {
        try{
            if(!mLocalCache.hasEntry(url))
               makeImageRequest(null, url, false, 0, 0);
            else
                Log.w("Jordan", "Image already cached: " + url);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void makeImageRequest(final ImageView basicView, final String moddedUrl, final boolean usePlaceholder, final int placeholderId, final int colourTint){
        try {
            try {
                int respurceId = mContext.getResources().getIdentifier(moddedUrl.toLowerCase(), "drawable", mContext.getPackageName());

                if (respurceId != 0) {
                    if (basicView != null) {
                        basicView.setImageResource(respurceId);
                    }
                }
                else if (moddedUrl.startsWith("file://") || moddedUrl.startsWith("data:image")) {
                    // The full url stays the key, as the view's tag and the listeners use it; the
                    // decode drops the file:// prefix itself.
                    if (basicView != null) {
                        loadBitmap(moddedUrl, basicView);
                    }
                } else {
                    // start make request
                    Runnable requestRunner = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                performImageRequest(basicView, moddedUrl, usePlaceholder, placeholderId, colourTint);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    };
                    // Posting moves request setup onto the HandlerThread, and this call returns at
                    // once.
                    mHandler.post(requestRunner);
                }

            }catch(OutOfMemoryError oomEx) {

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the stub that ties the view, url and placeholder settings to a fresh listener pair,
     * registers it in both maps, then queues a cacheable request on the shared queue.
     */
    protected void performImageRequest(final ImageView basicView, final String moddedUrl, final boolean usePlaceholder, final int placeholderId, final int colourTint)
    {
        try {

            final ImageRequestStub packet = new ImageRequestStub();
            packet.mBasicView = basicView;
            packet.mUrl = moddedUrl;
            packet.responseListener = getResponseListener();
            packet.errorListener = getErrorListener();
            packet.mUsePlaceholder = usePlaceholder;
            packet.mPlaceholderId = placeholderId;
            packet.mColourTint = colourTint;

            // Registration happens before the request is queued, so the stub is in place before
            // any callback can run.
            synchronized (imageUrls) {
                imageUrls.put(packet.responseListener, packet);
                imageErrors.put(packet.errorListener, packet);
            }

            final CustomImageRequest request = new CustomImageRequest(moddedUrl, packet.responseListener, 0, 0, null, packet.errorListener);

            // A copy already on disk is attached to the request as its cache entry.
            if (mLocalCache.hasEntry(moddedUrl)) {
                request.setCacheEntry(mLocalCache.get(moddedUrl));
            }

            // The response entry reaches the permanent disk cache only when the url is non-empty,
            // the entry exists and a network is available; the response listener relies on this
            // entry to draw the image.
            request.cacheListener = new Listeners.CacheListener() {
                @Override
                public void cacheEntry(Cache.Entry cached, String url) {
                    try {
                        if (!TextUtils.isEmpty(url) && cached != null) {
                            if (PS_HttpUtils.isNetworkAvailable(mContext)) {
                                mLocalCache.put(url, cached);
                            }
                        }
                    } catch (OutOfMemoryError OoME) {
                        OoME.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };

            request.setShouldCache(true);
            RequestQueueSingleton.getInstance().addToRequestQueue(request);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    public void loadBitmap(final String imageKey, final ImageView imageView)
    {
        loadBitmap(imageKey, imageView, 0);
    }

    /**
     * Shows a memory-cached drawable right away, or otherwise starts a BitmapWorkerTask to decode
     * imageKey; cancelPotentialWork stops a second decode of the same key in the same view.
     */
    public void loadBitmap(final String imageKey, final ImageView imageView, final int colourTint)
    {
        if (cancelPotentialWork(imageKey, imageView))
        {
            final BitmapDrawable bitmap = getBitmapFromMemCache(imageKey);
            if (bitmap != null)
            {
                // The drawable is posted only while the view's tag still equals the key; a view
                // with no tag throws here to the caller.
                if(imageView.getTag().equals(imageKey)) {
                    imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if(imageView != null) {
                                    imageView.setImageDrawable(bitmap);
                                    // A non-zero tint is applied with SRC_ATOP, which keeps the
                                    // image's alpha, while 0 clears any filter left from an
                                    // earlier tinted load.
                                    if (colourTint != 0) {
                                        imageView.getDrawable().setColorFilter(colourTint, PorterDuff.Mode.SRC_ATOP);
                                    }else{
                                        imageView.getDrawable().clearColorFilter();
                                    }
                                }
                            }catch(Exception ex){
                                ex.printStackTrace();
                            }
                        }
                    });
                }
                // Listeners of the key hear success even if the view no longer shows it.
                notifyListeners(imageKey, true);

            } else {
                final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
                task.data = imageKey;
                task.mImageHandler = this;
                // The AsyncDrawable holds the task inside the view, which is how
                // getBitmapWorkerTask later finds it for cancellation; it is built with
                // mPlaceHolderBitmap and the tint.
                final BitmapWorkerTask.AsyncDrawable asyncDrawable = new BitmapWorkerTask.AsyncDrawable(mContext.getResources(), mPlaceHolderBitmap, task, colourTint);
                imageView.setImageDrawable(asyncDrawable);
                // Runs on the five-thread pool rather than the AsyncTask default executor, so
                // several decodes can proceed at once.
                task.executeOnExecutor(executorService, imageKey);
            }
        }
    }

    /**
     * Keeps the first drawable stored under a key; a later one for the same key is dropped.
     */
    public void addBitmapToMemoryCache(String key, BitmapDrawable bitmap)
    {
        if (getBitmapFromMemCache(key) == null) {
            mImageCache.mMemoryCache.put(key, bitmap);
        }
    }

    public BitmapDrawable getBitmapFromMemCache(String key)
    {
        return mImageCache.mMemoryCache.get(key);
    }

    /**
     * Tries memory first, then decodes the disk entry and caches the result in memory; returns
     * null when neither holds the key or decoding fails.
     */
    public BitmapDrawable getBitmapFromCache(String imageKey)
    {
        try {
            BitmapDrawable bitmap = getBitmapFromMemCache(imageKey);

            if (bitmap != null) {
                return bitmap;
            }

            final Cache.Entry cachedEntry = mLocalCache.get(imageKey);
            if (cachedEntry != null)
                return loadBitmap(imageKey, cachedEntry);

            return null;
        }catch(Exception ex){
            ex.printStackTrace();
            return null;
        }
    }

    protected BitmapDrawable loadBitmap(String imageKey, final Cache.Entry cachedEntry)
    {
        try{
            Bitmap bitmap = loadAsBitmap(imageKey, cachedEntry);
            if (bitmap != null) {
                BitmapDrawable drawable = new BitmapDrawable(mContext.getResources(), bitmap);
                addBitmapToMemoryCache(imageKey, drawable);
                return drawable;
            }
            return null;
        }catch(Exception ex){
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Decodes the cached bytes and returns null for an undecodable entry or on an
     * OutOfMemoryError.
     */
    protected Bitmap loadAsBitmap (String imageKey, final Cache.Entry cachedEntry)
    {
        try{
            final Bitmap[] bitmap = new Bitmap[1];

            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The options are fresh here, so outWidth and outHeight are 0; with a 0 by 0 request
            // no dimension exceeds it, the sample size stays 1, and the image decodes at full
            // size.
            options.inSampleSize = calculateInSampleSize(options, 0, 0);
            options.inJustDecodeBounds = true;

            // With inJustDecodeBounds set, this pass reads only the header into options and
            // returns no bitmap.
            BitmapFactory.decodeByteArray(cachedEntry.data, 0, cachedEntry.data.length, options);

            // Cleared again so the next decode produces pixels.
            options.inJustDecodeBounds = false;

            synchronized (mImageCache.mIgnoredRecycler) {
                if(!mImageCache.mIgnoredRecycler.contains(imageKey)) {
                }
            }

            try {
                bitmap[0] = BitmapFactory.decodeByteArray(cachedEntry.data, 0, cachedEntry.data.length, options);

                if (bitmap[0] != null)
                    return bitmap[0];
            }
            catch (OutOfMemoryError oomEx) {
                oomEx.printStackTrace();
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Doubles the sample size while both halved dimensions, divided by it, still exceed the
     * request. Example: 2000 by 1000 against 300 by 200 halves to 1000 and 500; sizes 1 and 2
     * pass, at 4 the height 125 is not above 200, so 4 is returned and decoding gives 500 by 250.
     * An image no larger than the request returns 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Calls complete or failed on each listener for the key, in order, then drops the whole list
     * so a later call finds nothing. If a listener throws, the loop stops and the list is kept,
     * because the removal is skipped.
     */
    public void notifyListeners(Object imageKey, boolean success) {
        try {
            ArrayList<Listeners.CompleteFailedListener> requestListeners = mRequestListeners.get(imageKey);
            if (requestListeners != null) {


                for (Listeners.CompleteFailedListener listener : requestListeners) {
                    if (success)
                        listener.complete();
                    else
                        listener.failed();
                }

                mRequestListeners.remove(imageKey);

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true when the caller should start a decode: either no task is attached, or the
     * attached task had other data and has been cancelled. Keys compare ignoring case, so a task
     * for a.PNG counts as the same work as a.png and false is returned.
     */
    public static boolean cancelPotentialWork(String data, ImageView imageView)
    {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null)
        {
            final String bitmapData = bitmapWorkerTask.data;
            // If bitmapData is not yet set or it differs from the new data
            if (bitmapData == null || (bitmapData != null &&!bitmapData.equalsIgnoreCase(data))) {
                // Cancel previous task
                bitmapWorkerTask.cancel(true);

            } else {
                // The same work is already in progress
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }

    /**
     * Only an AsyncDrawable set by loadBitmap links a view to a task; any other drawable, or a
     * null view, gives null.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView)
    {

        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof BitmapWorkerTask.AsyncDrawable) {
                final BitmapWorkerTask.AsyncDrawable asyncDrawable = (BitmapWorkerTask.AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    /**
     * Get place holder graphic
     */
    public Drawable getPlaceHolder()
    {
        // With an empty or null mPlaceHolderPath, the bundled placeholder is loaded once and kept;
        // with a path set, the stored drawable is returned as it stands, possibly null.
        try{
            if (!TextUtils.isEmpty(mPlaceHolderPath)) {

                if (mPlaceHolderDrawable == null) {
                }
            } else if(mPlaceHolderDrawable == null) {
                mPlaceHolderDrawable = mContext.getResources().getDrawable(R.drawable.placeholder);
            }
            return mPlaceHolderDrawable;
        }catch(Exception ex){
            ex.printStackTrace();
            return null;
        }
    }
    
}
