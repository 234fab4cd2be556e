/*
 * Stand-in for Google Mobile Ads (play-services-ads, not served by any registry): the listener of
 * an ad's events. Every method does nothing here; callers override the ones they need.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    /**
     * errorCode is one of the AdRequest.ERROR_CODE_ values.
     */
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
