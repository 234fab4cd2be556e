/*
 * Wraps one PublisherInterstitialAd. setConfig sets its ad unit id, makeAdvert queues a load
 * through AdRequestManager, and the AdListener from getAdListener updates the shared flags as
 * results arrive. requestInProgress stops overlapping requests, isLoaded marks a ready ad, and
 * forceShow makes the next successful load show at once when showAdvert was called too early. The
 * orientation at request time is kept in loadingOrientation. If it differs from orientation when
 * the ad loads, the owner is asked through mAdChangerListener to replace the ad, or the wrapper
 * requests again itself.
 */
package com.sollario.mustachetest.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.sollario.infinitypro.component.AdRequestManager;
import com.sollario.infinitypro.object.config.AppConfig_Advert;
import com.sollario.mustachetest.component.Listeners;
import com.sollario.readersdk.components.statics.ReaderManager;

public class InterstitialAdvertView
{
	public boolean isLoaded = false;
	protected PublisherInterstitialAd mAdvert;
	protected AppConfig_Advert mAd;
	/**
	 * Set by the owner to the current orientation and compared with loadingOrientation when an ad
	 * arrives.
	 */
	public int orientation = 0;
	/**
	 * The orientation a pending request was made for, or -1 after a load completed with no
	 * orientation change.
	 */
	protected int loadingOrientation = -1;
	/**
	 * Retries left for errors other than no-fill; nothing here resets it, so one wrapper retries
	 * at most twice in its lifetime, and only a new wrapper gets a new budget.
	 */
	protected int reloadCount = 2;
	public Listeners.Listener_AdChanger mAdChangerListener;
	protected Boolean requestInProgress = false;
	protected boolean forceShow = false;
	
	public InterstitialAdvertView(Context context)
	{
		init(context);
	}
	
	protected void init(Context context)
    {
		try
        {
        	mAdvert = new PublisherInterstitialAd(context);
        	mAdvert.setAdListener(getAdListener());
        }
        catch(Exception ex)
        {
        	ex.printStackTrace();
        }
    }
	
	protected AdListener getAdListener()
    {
    	return new AdListener()
        {
        	@Override
        	public void onAdFailedToLoad(int errorCode)
        	{ 
        		try
        		{
        			super.onAdFailedToLoad(errorCode);
        			// Example with reloadCount 2: a first error other than no-fill retries (count
        			// 1), a second retries (count 0), and a third ends in requestFailed. No fill
        			// gives up at once.
        			switch (errorCode) 
		            {
			            case AdRequest.ERROR_CODE_NO_FILL:
			            	requestFailed();
			                break;
			            default:
			            	if(reloadCount > 0)
			            	{
			            		reloadCount--;
			            		AdRequestManager.reduceActiveCount();
			            		AdRequestManager.requestAdvert(mAdvert);
			            	}
			            	else
			            	{
			            		requestFailed();
			            	}
			            	break;
		            }
        		}
        		catch(Exception ex)
        		{
        			ex.printStackTrace();
        		}
            }
        	
            @Override
            public void onAdClosed()
            {
            	super.onAdClosed();
            	try
            	{
            		requestInProgress = false;
            		// Starts loading the next interstitial as soon as the shown one closes, so it
            		// is already loading before showAdvert is called again.
            		makeAdvert();
            	} 
            	catch (Exception ex)
            	{
            		ex.printStackTrace();
            	}
            }

            @Override
            public void onAdLeftApplication()
            {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdOpened()
            {
                super.onAdOpened();
            }

            @Override
            public void onAdLoaded()
            {
            	try
                {
            		super.onAdLoaded();
            		
            		isLoaded = true;
            		requestInProgress = false;            		
            		// Reports completion to AdRequestManager, as requestFailed does on failure.
            		AdRequestManager.requestCompleted(mAdvert);
            		
            		// Example: a request made with orientation 0 loads while orientation is still
            		// 0, so a pending forced show runs and loadingOrientation is reset. If the
            		// owner set orientation to 1 meanwhile, the ad is replaced through the change
            		// listener or a new makeAdvert.
            		if(orientation == loadingOrientation)
            		{

                        if(mAdvert != null && forceShow)
                        {
                            forceShow = false;
                            mAdvert.show();	                                                    
                        }
            			loadingOrientation = -1;
            		}
            		else if(mAdChangerListener != null)
                    {
                        mAdChangerListener.advertChangeRequired();
                    }
                    else
                    {
                        makeAdvert();
                    }
            	}
            	catch(Exception ex)
            	{
            		ex.printStackTrace();
            	}
            }
        };
    }
	
    /**
     * Does nothing while a request is running, while offline or when the config has no ad unit;
     * with no config at all it calls the hideAds hook instead.
     */
    public void makeAdvert()
    {
    	try
    	{
    		if(mAdvert != null)
    		{
    			if(mAd != null)
    			{
    				synchronized(requestInProgress)
					{	
    					if(!requestInProgress)
						{
		    				onResume();
		    			
		    				if(ReaderManager.isOnline() && !TextUtils.isEmpty(mAd.mAdUnit))
							{	 
								requestInProgress = true;
								isLoaded = false;
								// The id is built only when none is set yet, so an id applied
								// earlier by setConfig is kept.
								if(TextUtils.isEmpty(mAdvert.getAdUnitId()))
								{
									mAdvert.setAdUnitId("/" + mAd.mNetwork + "/" + mAd.mAdUnit);
								}
								Log.e("AdvertDebug", "AdUnitId: " + mAdvert.getAdUnitId());
								// Stored so onAdLoaded can tell whether the orientation changed
								// during the load.
								loadingOrientation = orientation;
								AdRequestManager.requestAdvert(mAdvert);
							}
						}
					}
    			}
    			else
    			{
    				hideAds(false);
    			}
    		}
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }
    
    /**
     * Ends a failed request: drops any pending forced show and clears requestInProgress so a later
     * makeAdvert can try again.
     */
    protected void requestFailed()
    {
    	try
    	{
    		forceShow = false;
    		if(mAdvert != null)
			{
    		}
			requestInProgress = false;    		
    		AdRequestManager.requestCompleted(mAdvert);
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }
    
    /**
     * Hook that makeAdvert calls when no config is set; it does nothing here.
     */
    protected void hideAds(boolean isErrored)
    {
    	//Override to dismiss the view
    }
    
	public void onPause()
    {	
    	try
    	{
    		if(mAdvert != null)
    		{
    		}
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }
    
    public void onResume()
    {
    	try
    	{
    		if(mAdvert != null)
    		{
    		}
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }
    
    public void onDestroy()
    {
    	try
    	{
    		if(mAdvert != null)
    		{
                // Removes this ad from AdRequestManager.
                AdRequestManager.removeAdRequest(mAdvert);
    		}
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }
    
    public void setConfig(AppConfig_Advert adConfig)
    {
    	// A null config is ignored and the previous one is kept. Example: network "1234" with unit
    	// "home" gives the id "/1234/home".
    	if(adConfig != null)
		{
    		try
    		{
    			mAd = adConfig;
    			if(mAdvert != null)
    			{
    				mAdvert.setAdUnitId("/" + adConfig.mNetwork + "/" + adConfig.mAdUnit);
    			}
    		}
    		catch(Exception ex)
    		{
    			ex.printStackTrace();
    		}
		}
    }
    
    /**
     * Shows the ad at once when the SDK reports it loaded. Otherwise it sets forceShow and
     * requests one, and onAdLoaded shows it if the orientation has not changed in the meantime.
     */
    public void showAdvert()
    {
    	try
    	{
    		if(mAdvert.isLoaded())
    		{
    			mAdvert.show();	    		
	    	}
	    	else
	    	{
	    		Log.e("AdvertDebug", "Interstitial requested, but advert not loaded");
	    		forceShow = true;
	    		makeAdvert();
	    	}
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }
    
    public void setOnTouchListener(final View.OnTouchListener touchListener)
    {
    	try
        {	
        	if(mAdvert != null)
        	{
        	}
        }
        catch(Exception ex)
        {
        	ex.printStackTrace();
        }
    }
}
