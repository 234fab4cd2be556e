/*
 * Stand-in for Google Mobile Ads (play-services-ads, not served by any registry): a banner ad view
 * of Google Ad Manager (DoubleClick for Publishers). No ad server is reached: every load ends in
 * the listener's onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL), posted on the main thread, and
 * the view stays empty.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;

public class PublisherAdView extends FrameLayout {

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private AdListener mAdListener;
    private AdSize[] mAdSizes;
    private String mAdUnitId;

    public PublisherAdView(Context context) {
        super(context);
    }

    public PublisherAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PublisherAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public AdListener getAdListener() {
        return mAdListener;
    }

    public void setAdSizes(AdSize... adSizes) {
        mAdSizes = adSizes;
    }

    public AdSize getAdSize() {
        return mAdSizes != null && mAdSizes.length > 0 ? mAdSizes[0] : null;
    }

    public void setAdUnitId(String adUnitId) {
        // The id can be set again here, where the library throws IllegalStateException when the ad
        // unit id is set a second time.
        mAdUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    /**
     * Asks for an ad; with no ad server the answer is always no fill.
     */
    public void loadAd(PublisherAdRequest request) {
        // Nothing checks that the ad unit id and the ad sizes are set, where the library throws
        // IllegalStateException when loadAd runs without them.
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
     * Nothing to pause: the view shows no ad.
     */
    public void pause() {
    }

    /**
     * Nothing to resume: the view shows no ad.
     */
    public void resume() {
    }

    /**
     * Drops pending load answers and the listener.
     */
    public void destroy() {
        mMainHandler.removeCallbacksAndMessages(null);
        mAdListener = null;
    }
}
