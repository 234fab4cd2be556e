/*
 * Stand-in for Google Mobile Ads (play-services-ads, not served by any registry): a full-screen
 * (interstitial) ad of Google Ad Manager (DoubleClick for Publishers). No ad server is reached:
 * every load ends in the listener's onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL), posted on the
 * main thread, so the ad is never loaded and show() has nothing to show.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

public final class PublisherInterstitialAd {

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private AdListener mAdListener;
    private String mAdUnitId;

    public PublisherInterstitialAd(Context context) {
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public AdListener getAdListener() {
        return mAdListener;
    }

    public void setAdUnitId(String adUnitId) {
        // The id can be set again here, where the library throws IllegalStateException on a second
        // set.
        mAdUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    /**
     * Asks for an ad; with no ad server the answer is always no fill.
     */
    public void loadAd(PublisherAdRequest request) {
        // Nothing checks that the ad unit id is set, where the library throws
        // IllegalStateException when loadAd runs without one.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAdListener != null) {
                    mAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    /**
     * No load ever succeeds, so no ad is ever ready.
     */
    public boolean isLoaded() {
        return false;
    }

    /**
     * Shows the loaded ad; there never is one, so nothing shows.
     */
    public void show() {
        android.util.Log.w("PublisherInterstitialAd", "show() called, but no ad is loaded");
    }
}
