/*
 * Shows the splash fragment and finishes the activity once two things are done: the splash has
 * signalled completion (followed by a 2000 ms delay), and any product loading that was started has
 * reported back. The two sides share state through isSplashComplete and isProductsComplete. Each
 * completion path sets its flag and then calls finishedSplashy, which alone decides whether to
 * finish. The splash side arrives through a listener stored on the application and cleared in
 * onDestroy. The product side arrives through the asynchronous purchase-initialisation callback or
 * the permission result.
 */
package com.sollario.mustachetest.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;

import com.sollario.mustachetest.R;
import com.sollario.mustachetest.component.Listeners;
import com.sollario.mustachetest.fragment.mustache.Fragment_Mustache;
import com.sollario.mustachetest.fragment.mustache.Fragment_Splashscreen;
import com.sollario.subscriptionservice.subscription.service.thirdparty.google.GoogleService;

/**
 * Shows the splash screen and closes once it is done and any product loading has finished
 */
public class Activity_Mixed_Splashscreen extends Activity_Basic
{
    protected Fragment_Mustache mMustache;
    /**
     * Set by the first markReady call; after that, another markReady or doneWithSplash schedules
     * the dismissal.
     */
    protected boolean mReadyToDismiss;
    protected Listeners.Listener_Splash mListener;
    /**
     * Set only by the delayed runnables posted from the splash listener.
     */
    protected boolean isSplashComplete = false;
    /**
     * Three states: null means no product loading was started, false means loading is in progress,
     * and true means it is done. finishedSplashy lets null and true through but waits on false.
     */
    protected Boolean isProductsComplete = null;
    /**
     * Assigned only when a "Payments" service is registered; otherwise it stays null.
     */
    protected GoogleService mGoogleService;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            //Setup a MustacheLayout
            mMustache = new Fragment_Splashscreen();

            //Add into the container
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragmentContainer, mMustache);
            fragmentTransaction.commit();

            //Create Listener
            mListener = new Listeners.Listener_Splash()
            {
                @Override
                public void doneWithSplash()
                {
                    try
                    {
                        if(mReadyToDismiss)
                        {
                            //Wait 2 seconds
                            mRootView.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        isSplashComplete = true;
                                        finishedSplashy();
                                    }
                                    catch(Exception ex)
                                    {
                                        ex.printStackTrace();
                                    }
                                }
                            }, 2000);
                        }
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void markReady()
                {
                    try
                    {
                        if(mReadyToDismiss)
                        {
                            //Wait 2 seconds
                            mRootView.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        isSplashComplete = true;
                                        finishedSplashy();
                                    }
                                    catch(Exception ex)
                                    {
                                        ex.printStackTrace();
                                    }
                                }
                            }, 2000);
                        }
                        else
                        {
                            mReadyToDismiss = true;
                        }
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            };

            // The listener is stored on the application so the splash side can reach this
            // activity; onDestroy clears it again.
            mApplication.mSplashListener = mListener;

            //Check if we should check, if not, mark as ready
            if(!mApplication.mDisableImmediateGoogleAccountRequest)
            {
                // The stored "Payments" service is cast to GoogleService. If it is absent or has
                // no products configured, isProductsComplete stays null, and finishing waits on
                // the splash alone.
                if(mApplication.mSubscriptionsHelper.mServices.containsKey("Payments"))
                {
                    mGoogleService = (GoogleService) mApplication.mSubscriptionsHelper.mServices.get("Payments");

                    //Only load products if any are configured
                    if(mGoogleService.hasAppSubscriptions
                            || mGoogleService.hasReaderSubscriptions
                            || mGoogleService.hasSinglePurchase)
                    {
                        // Set to false before the asynchronous load starts, so finishedSplashy
                        // will not finish until ready() sets it to true.
                        isProductsComplete = false;

                        //Load async
                        mApplication.mConfigHelper.initialisePurchase(this, mGoogleService, new Listeners.Listener_ProductsDone()
                        {
                            @Override
                            public void ready()
                            {
                                try
                                {
                                    isProductsComplete = true;
                                    // If the splash has not completed yet, this call does nothing;
                                    // the later delayed runnable then finishes the activity.
                                    finishedSplashy();
                                }
                                catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }
                }
            }
            else
            {
                // Marks product loading done at once. At this point in onCreate isSplashComplete
                // is still false, so finishedSplashy cannot finish yet.
                isProductsComplete = true;
                finishedSplashy();
            }

            //Notify
            if (mApplication.mSplashReadyListener != null)
            {
                mApplication.mSplashReadyListener.ready();
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only results for request code 180 are handled. An empty grantResults array leaves the
        // product state untouched.
        if(requestCode == 180)
        {
            //Check whether all were granted
            try
            {
                if(grantResults.length > 0)
                {
                    int passed = 0;
                    for (int i = 0; i < grantResults.length; i++)
                    {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                        {
                            passed++;
                        }
                    }

                    //If user has approved, run task now
                    if(passed == grantResults.length)
                    {
                        mGoogleService.startPayments(this);
                    }
                    else
                    {
                        //Just pass through as not required
                        isProductsComplete = true;
                        finishedSplashy();
                    }
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Called from each completion path, so whichever side finishes last triggers finish. Both
     * conditions are read fresh on each call.
     */
    protected void finishedSplashy()
    {
        try
        {
            if(isSplashComplete)
            {
                boolean notloadingProducts = false;
                if(isProductsComplete != null)
                {
                    if(isProductsComplete)
                    {
                        notloadingProducts = true;
                    }
                }
                else
                {
                    notloadingProducts = true;
                }

                if(notloadingProducts)
                {
                    finish();
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy()
    {
        try
        {
            // Cleared before super.onDestroy so the application's listener no longer points at
            // this destroyed activity.
            mApplication.mSplashListener = null;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        super.onDestroy();
    }


    @Override
    protected int getLayout()
    {
        // Layout for the splash screen; onCreate places the splash fragment in its
        // fragmentContainer.
        return R.layout.activity_splashscreen;
    }

    @Override
    protected void trackPage()
    {
        super.trackPage();
        try
        {
            // The splash view is reported only when the application has tracking enabled; base
            // tracking runs regardless.
            if (mApplication.mUsesTracking)
            {
                mApplication.mTrackingHelper.trackViewSplashScreen();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
