/*
 * Extends the base HTTP retriever with a slow-request timer. When a download starts on Wi-Fi, a
 * runnable is posted to the main looper that reports REQUEST_TIMEOUT_SLOW to the listener after
 * timeoutDelay milliseconds. onPostExecute removes that runnable if it has not yet run. The
 * shorter constructors fill in defaults: the "feeds" folder, offline cache use on, and forced
 * cache and cache-on-failure off.
 */
package com.sollario.infinity.components.downloads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.httputils.PS_HttpUtils;

public class InfinityHttpRetriever extends PS_HttpRetrieverV25{
    public static final String TAG = InfinityHttpRetriever.class.getSimpleName();

    /**
     * Wall-clock time recorded when doInBackground begins.
     */
    protected long timeStarted;
    /**
     * In milliseconds: 15000 gives a 15-second limit.
     */
    protected long timeoutDelay = 15000;
    /**
     * Bound to the main looper, so cancelRunner runs on the UI thread even though it is posted
     * from the background thread.
     */
    protected Handler timerHandler;
    protected Runnable cancelRunner;

    public InfinityHttpRetriever(Context context, String urlStr,
                                 HttpRetrieverListenerV25 listener) {
        this(context, urlStr, "feeds", true, false, false, listener);
    }

    public InfinityHttpRetriever(Context context, String urlStr,
                                 String saveFolderLocation, HttpRetrieverListenerV25 listener) {
        this(context, urlStr, saveFolderLocation, true, false, false, listener);
    }

    public InfinityHttpRetriever(Context context, String urlStr,
                                 String saveFolderLocation, Boolean useOfflineCache, HttpRetrieverListenerV25 listener) {
        this(context, urlStr, saveFolderLocation, useOfflineCache, false, false, listener);
    }

    public InfinityHttpRetriever(Context context, String urlStr,
                                 String saveFolderLocation, Boolean canUseCacheOffline,
                                 Boolean forceUseCache, Boolean canUseCacheOnFailure,
                                 HttpRetrieverListenerV25 listener) {
        super(context,urlStr,saveFolderLocation,canUseCacheOffline,forceUseCache,canUseCacheOnFailure,listener);
    }

    @Override
    protected PS_HttpRetrieverV25.DownloadResult doInBackground(Object... params) {
        DownloadResult result = null;
        try{
            timeStarted = System.currentTimeMillis();
            timerHandler = new Handler(Looper.getMainLooper());
            // The timer is set up only on Wi-Fi; on other connections cancelRunner is not created.
            if(PS_HttpUtils.isConnectedWifi(context)) {
                cancelRunner = new Runnable() {
                    @Override
                    public void run() {
                        if(listener != null) {
                            listener.failed(new DownloaderException(DownloaderException.ERROR.REQUEST_TIMEOUT_SLOW));
                        }
                    }
                };
                timerHandler.postDelayed(cancelRunner,timeoutDelay);
            }
            // If this throws, the stack trace is printed and null is returned as the result.
            result = super.doInBackground(params);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(DownloadResult results) {
        // Stops the pending timeout report when the download ends before timeoutDelay; once the
        // runnable has run, removing it has no effect.
        timerHandler.removeCallbacks(cancelRunner);
        super.onPostExecute(results);
    }
}
