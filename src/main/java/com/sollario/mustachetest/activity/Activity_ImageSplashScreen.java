/*
 * Shows a splash image and closes itself only once two separate conditions hold: the splash
 * sequence has signalled completion through the listener published on the application, and any
 * product or purchase setup has reported back. Each event updates its own flag and then calls
 * finishedSplashy, which checks both flags, so the two can arrive in either order. A permission
 * result with request code 180 either starts payments or gives up on products. The published
 * listener is cleared in onDestroy.
 */
package com.sollario.mustachetest.activity;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.ImageView;

import com.sollario.mustachetest.R;
import com.sollario.mustachetest.component.Listeners;
import com.sollario.subscriptionservice.subscription.service.thirdparty.google.GoogleService;

public class Activity_ImageSplashScreen extends Activity_Basic {

    /**
     * Published on the application as mSplashListener so other code can drive dismissal; it is
     * cleared in onDestroy.
     */
    protected Listeners.Listener_Splash mListener;
    /**
     * Set by the first markReady call; the dismissal delay is scheduled only once this flag is
     * already true.
     */
    protected boolean mReadyToDismiss;

    /**
     * Becomes true 2000 ms after the listener's second signal.
     */
    protected boolean isSplashComplete = false;
    /**
     * Three states: null means no purchase step was started, false means waiting on
     * initialisePurchase, and true means done; null and true both let finishedSplashy finish.
     */
    protected Boolean isProductsComplete = null;

    protected GoogleService mGoogleService;

    @Override
    protected int getLayout() {
        return R.layout.activity_imagesplash;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            loadImage();

            mListener = new Listeners.Listener_Splash() {
                @Override
                public void doneWithSplash() {
                    try {
                        // A doneWithSplash that arrives before any markReady is ignored and does
                        // not set the flag, so a later markReady only arms it.
                        if(mReadyToDismiss == true) {
                            //Short delay before marking the splash as complete
                            mRootView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        isSplashComplete = true;
                                        finishedSplashy();
                                    }catch(Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }, 2000);
                        }

                    }catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void markReady() {
                    try {
                        //Signals that splashy can be dismissed...
                        if(mReadyToDismiss == true) {
                            //Short delay before marking the splash as complete
                            mRootView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        isSplashComplete = true;
                                        finishedSplashy();
                                    }catch(Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }, 2000);
                        }else {
                            // The first markReady only arms the flag; the next markReady or
                            // doneWithSplash then schedules completion. Example: markReady
                            // followed by doneWithSplash ends the splash about 2000 ms later if
                            // products are not pending.
                            mReadyToDismiss = true;
                        }

                    }catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            mApplication.mSplashListener = mListener;

            // When immediate account requests are allowed, purchase setup is awaited only if a
            // Payments service exists and offers at least one of the three product kinds;
            // otherwise isProductsComplete stays null and does not block dismissal.
            if(!mApplication.mDisableImmediateGoogleAccountRequest) {
                if(mApplication.mSubscriptionsHelper.mServices.containsKey("Payments")) {
                    mGoogleService = (GoogleService)mApplication.mSubscriptionsHelper.mServices.get("Payments");

                    if(mGoogleService.hasAppSubscriptions || mGoogleService.hasReaderSubscriptions || mGoogleService.hasSinglePurchase) {
                        isProductsComplete = false;
                        mApplication.mConfigHelper.initialisePurchase(this, mGoogleService, new Listeners.Listener_ProductsDone() {
                            @Override
                            public void ready() {
                                try {
                                    isProductsComplete = true;
                                    finishedSplashy();
                                }catch(Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }
                }
            } else {
                isProductsComplete = true;
                // This call does nothing yet, because isSplashComplete only becomes true in a
                // runnable posted after onCreate; the real check happens when that timer fires.
                finishedSplashy();
            }

            //Notify that the splash screen is in place
            if(mApplication.mSplashReadyListener != null) {
                // Fires after the listener has been published, so whoever reacts can already reach
                // it through the application.
                mApplication.mSplashReadyListener.ready();

            }

        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void loadImage() {
        try {
            // The placeholder is applied only when the layout's root view is itself an ImageView.
            if(mRootView instanceof ImageView) {
                mApplication.applyPlaceHolder((ImageView)mRootView, "Splash");
            }
        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            // Reapplies the splash placeholder for the new configuration.
            loadImage();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode == 180) {
            try{
                // An empty result array, which Android delivers when the request is interrupted,
                // leaves products pending.
                if (grantResults.length > 0) {
                    int granted = 0;
                    for (int eachGrant : grantResults) {
                        if (eachGrant == PackageManager.PERMISSION_GRANTED) {
                            granted++;
                        }
                    }

                    // Example: two permissions with one granted and one denied count 1 of 2, so
                    // products are marked complete instead of payments being started.
                    if (granted == grantResults.length) {
                        //All permissions granted - can go ahead and initialise connection with Google
                        mGoogleService.startPayments(this);
                    }else {
                        //Permissions failed - mark products as complete
                        isProductsComplete = true;
                        finishedSplashy();
                    }
                }
            }catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    protected void finishedSplashy() {
        try {
            // Example: the splash completes while isProductsComplete is false, so nothing happens;
            // the later ready() callback sets it to true, and its own finishedSplashy call then
            // finishes.
            if(isSplashComplete) {
                boolean isProductComplete = false;
                if(isProductsComplete != null) {
                    if (isProductsComplete == true) {
                        isProductComplete = true;
                    }
                }else {
                    isProductComplete = true;
                }

                if(isProductComplete) {
                    finish();
                }
            }
        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // Cleared before super.onDestroy so the application stops holding this activity's
            // listener.
            mApplication.mSplashListener = null;
        }catch(Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void trackPage() {
        super.trackPage();
        // Splash-specific tracking is added on top of the base page tracking, and only when the
        // application has tracking enabled.
        try {
            if (mApplication.mUsesTracking) {
                mApplication.mTrackingHelper.trackViewSplashScreen();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
