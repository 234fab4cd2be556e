/*
 * Hosts a full-screen interstitial that either shows a network interstitial or slides itself in
 * and out over an in-layout advert and web view. init finds the flipper and web view in the
 * inflated layout, creates an InterstitialAdvertView for network ads, then builds the animations
 * and a swipe and tap gesture handler. When the config names a network, showInterstitial and
 * requestPreload hand off to that InterstitialAdvertView. Otherwise this view loads its own advert
 * through the inherited makeAdvert and animates itself. The flipper shows child 0 for a DFP ad and
 * child 1 for a house ad, and taps count as house-ad clicks only on child 1.
 */
package com.sollario.mustachetest.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ViewFlipper;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.sollario.infinitypro.object.config.AppConfig_Advert;
import com.sollario.infinitypro.widget.AdvertView;
import com.sollario.infinitypro.widget.SpecialWebView;
import com.sollario.mustachetest.R;
import com.sollario.mustachetest.component.Listeners;
import com.sollario.mustachetest.component.SwipeGestureDetector;

public class InterstitialAdvert extends AdvertView
{
	/**
	 * Holds the DFP ad at child 0 and the house ad at child 1; loadDfpAd and loadHouseAd switch
	 * between them, and tapped() reads which one is showing.
	 */
	protected ViewFlipper mInterstitialViewFlipper;
	/**
	 * Network interstitial used when the config has a network; resetInterstitialAdvertView
	 * replaces it with a new instance rather than reusing it.
	 */
	protected InterstitialAdvertView mInterstitialAd;
	/**
	 * One listener attached to this view, the web view and the interstitial, so every touch goes
	 * through the same gesture detector.
	 */
	protected View.OnTouchListener mTouchListener;
	protected SpecialWebView mWebView;
	/**
	 * Gets shown() after an entry animation ends and hidden() after an exit animation ends; may be
	 * null.
	 */
	public Listeners.Listener_Interstitial mListener;
	/**
	 * animateIn and animateIn2 enter from the right and from the left and share one listener;
	 * animateOut and animateOut2 exit to the left and to the right and share another.
	 */
	protected Animation animateIn;
    protected Animation animateIn2;
	protected Animation animateOut;
    protected Animation animateOut2;
	
	public InterstitialAdvert(Context context) 
	{
		super(context);
	}
	
	public InterstitialAdvert(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}
	
	public InterstitialAdvert(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

    @SuppressLint("NewApi")
    public InterstitialAdvert(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) 
    {
	    super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init(Context context)
	{
	    super.init(context);
	    
	    try
	    {
	    	// Skipped in the layout editor preview, so only the base setup runs there.
	    	if(!isInEditMode()) 
	    	{		    	
		    	mInterstitialViewFlipper = (ViewFlipper)findViewById(R.id.interstitial_viewSwitcher);
		    	
		    	// Order matters: the interstitial and the web view must exist before
		    	// setupGestureListener runs, because it attaches the touch listener to both.
		    	initInterstitialAdvertView(context);
		    	mWebView = (SpecialWebView)findViewById(R.id.interstitial_webView);
		    	
		    	setupAnimations(context);
		    	setupGestureListener(context);
	    	}
	    }
	    catch(Exception ex)
	    {
	    	ex.printStackTrace();
	    }
	}
    
    /**
     * Left empty so the base click handler does not run; house-ad taps reach clickedHouseAd
     * through the gesture detector's tapped() instead.
     */
    @Override
    protected void setupHouseAdClickListener()
    {
    	//Override Base House Ad Click Handler
    }
    
    /**
     * Creates a fresh wrapper and points its change callback at resetInterstitialAdvertView, which
     * InterstitialAdvertView fires when an ad finishes loading under a different orientation from
     * the one it was requested for. No config is applied here, so callers must call setConfig
     * afterwards.
     */
    protected void initInterstitialAdvertView(Context context)
    {
    	try
        {
        	mInterstitialAd = new InterstitialAdvertView(context);
        	if(mInterstitialAd != null)
        	{
        		mInterstitialAd.mAdChangerListener = new Listeners.Listener_AdChanger() 
        		{	
        			@Override
        			public void advertChangeRequired() 
        			{
        				resetInterstitialAdvertView();
        			}
        		};
        	}
        }
        catch(Exception ex)
        {
        	ex.printStackTrace();
        }
    }
    
    /**
     * Rebuilds the interstitial from scratch: the old one is destroyed, which removes its ad from
     * AdRequestManager, and a new one gets the current config and starts a request.
     */
    protected void resetInterstitialAdvertView()
    {
    	try
        {
        	if(mInterstitialAd != null)
        	{
        		mInterstitialAd.onDestroy();
        		mInterstitialAd = null;
        	}
        	
        	initInterstitialAdvertView(getContext());
        	// setConfig must come before makeAdvert, because makeAdvert requests nothing while the
        	// wrapper has no config and calls its hideAds hook instead.
        	mInterstitialAd.setConfig(mAdvertConfig);
        	mInterstitialAd.makeAdvert();
        }
        catch(Exception ex)
        {
        	ex.printStackTrace();
        }
    }
    
    @Override
    protected void setupAdView(Context context)
	{	
    	try
        {
        	//Dont call base implementation
        	mAdvert = (PublisherAdView)findViewById(R.id.cube_adview);
        }
        catch(Exception ex)
        {
        	ex.printStackTrace();
        }
	}
    
    @Override
    public void setAdConfig(AppConfig_Advert adConfig)
    {
    	super.setAdConfig(adConfig);
    	
    	try
        {
    		if(mInterstitialAd != null)
        	{
        		// The wrapper turns this into the ad unit id "/network/adUnit".
        		mInterstitialAd.setConfig(adConfig);
        	}
        }
        catch(Exception ex)
        {
        	ex.printStackTrace();
        }
    }
    
	@Override
	protected void loadDfpAd()
	{
		super.loadDfpAd();
		
		try
        {
        	if(mInterstitialViewFlipper != null)
        	{
        		mInterstitialViewFlipper.setDisplayedChild(0);
        	}
        }
        catch(Exception ex)
        {
        	ex.printStackTrace();
        }
	}
    
    @Override
    protected void loadHouseAd()
    {
    	super.loadHouseAd();
    	
    	try
        {
        	if(mInterstitialViewFlipper != null)
        	{
        		mInterstitialViewFlipper.setDisplayedChild(1);
        	}
        }
        catch(Exception ex)
        {
        	ex.printStackTrace();
        }
    }
    
	protected void setupAnimations(Context context)
	{
		try
	    {
	        Animation.AnimationListener animateInList = new Animation.AnimationListener() 
	        {
	            public void onAnimationStart(Animation animation) {}
	
	            public void onAnimationRepeat(Animation animation) {}
	
	            public void onAnimationEnd(Animation animation)
	            {
	                try
	                {
	                	// The view becomes VISIBLE only once the entry animation ends, because
	                	// showInterstitial left it INVISIBLE; hideInterstitial therefore ignores
	                	// calls made during the slide-in.
	                	setVisibility(VISIBLE);
	                	if(mListener != null)
	                	{
	                		mListener.shown();
	                	}
	                }
	                catch(Exception ex)
	                {
	                	ex.printStackTrace();
	                }
	            }
	        };
	        
	        Animation.AnimationListener animateOutList = new Animation.AnimationListener() 
	        {
	            public void onAnimationStart(Animation animation) {}
	
	            public void onAnimationRepeat(Animation animation) {}
	
	            public void onAnimationEnd(Animation animation)
	            {
	            	// GONE after the exit animation, so the view stops taking layout space and
	            	// showInterstitial's not-VISIBLE check passes again.
	            	setVisibility(GONE);
	               	if(mListener != null)
                	{
                		mListener.hidden();
                	}
	               	if(mWebView instanceof WebView)
	               	{
		               	//Clear the web view content once hidden
		       			mWebView.loadUrl("");
	               	}
	            }
	        };
	        
	        animateIn = AnimationUtils.loadAnimation(context,R.anim.in_from_right);
	        // The 333 ms duration replaces whatever each animation resource specifies, so all four
	        // transitions take the same time.
	        animateIn.setDuration(333);
	        animateIn.setAnimationListener(animateInList);

            animateIn2 = AnimationUtils.loadAnimation(context,R.anim.in_from_left);
            animateIn2.setDuration(333);
            animateIn2.setAnimationListener(animateInList);
	
	        animateOut = AnimationUtils.loadAnimation(context,R.anim.out_to_left);
	        animateOut.setDuration(333);
	        animateOut.setAnimationListener(animateOutList);

            animateOut2 = AnimationUtils.loadAnimation(context,R.anim.out_to_right);
            animateOut2.setDuration(333);
            animateOut2.setAnimationListener(animateOutList);
	    }
	    catch(Exception ex)
	    {
	    	ex.printStackTrace();
	    }
	}
	
	protected void setupGestureListener(final Context context)
	{
		try
	    { 
			// A tap counts as a house-ad click only while the flipper shows child 1; a swipe in
			// either direction dismisses, with swipeRight using animateOut and swipeLeft using
			// animateOut2.
			GestureDetector mInterstitialGestureDetector = new GestureDetector(context, new SwipeGestureDetector(new Listeners.Listener_Swipe() 
			{				
				@Override
				public void tapped() 
				{
					if(mInterstitialViewFlipper != null && mInterstitialViewFlipper.getDisplayedChild() == 1)
					{
						clickedHouseAd();
					}
				}
				
				@Override
				public void swipeRight()
				{
					hideInterstitial(true);
				}
				
				@Override
				public void swipeLeft()
				{
					hideInterstitial(false);
				}
			}));
			
			mTouchListener = new OnTouchListener() 
			{	
				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{
					if(mInterstitialGestureDetector != null)
					{
						mInterstitialGestureDetector.onTouchEvent(event);
					}				
					// Returning true consumes every event, so the views this is attached to skip
					// their own touch handling and react only through the gesture callbacks.
					return true;
				}
			};
			
			setOnTouchListener(mTouchListener);
			
			// instanceof also works as a null check, in case findViewById found no web view.
			if(mWebView instanceof WebView)
			{
				mWebView.setOnTouchListener(mTouchListener);				
			}
			if(mInterstitialAd != null)
			{
				mInterstitialAd.setOnTouchListener(mTouchListener);
			}
	    }
	    catch(Exception ex)
	    {
	    	ex.printStackTrace();
	    }
	}
	
	public void showInterstitial(boolean inFromRight)
	{
		try
		{
			if(mAdvertConfig != null)
			{
				// With a network set, the wrapper shows its ad at once if loaded, or otherwise
				// requests one and shows it when it arrives.
				if(!TextUtils.isEmpty(mAdvertConfig.mNetwork))
				{	
					if(mInterstitialAd != null)
					{
						mInterstitialAd.showAdvert();
					}
				}
				else 
				{
					// Runs only when the view is not already VISIBLE; INVISIBLE keeps it hidden
					// until the entry animation's listener makes it VISIBLE.
					if(getVisibility() != View.VISIBLE)
			        {
			        	setVisibility(View.INVISIBLE);
			        	if(inFromRight)
			        	{
			        		startAnimation(animateIn);			        	
			        	}
			        	else
			        	{
                            startAnimation(animateIn2);
                        }
		        	}		
				}
			}
			else
			{
				// With no config there is nothing to show, so only the inherited spinner is
				// hidden.
				if(mInterstitialSpinner != null)
				{
					mInterstitialSpinner.setVisibility(View.INVISIBLE);
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * outToLeft true plays animateOut and false plays animateOut2, so the view leaves to the left
	 * or to the right.
	 */
	public void hideInterstitial(boolean outToLeft)
	{
		try
		{
			if(getVisibility() == View.VISIBLE)
	        {	
	        	if(outToLeft)
	        	{
	        		startAnimation(animateOut);	   
	        	}
	        	else
	        	{
                    startAnimation(animateOut2);
                }	
			}
			
			// Load flags are cleared even when no animation runs, so the next requestPreload loads
			// a fresh advert on either path.
			if(mInterstitialAd != null)
			{
				mInterstitialAd.isLoaded = false;
				mInterstitialAd.forceShow = false;
			}
			isLoaded = false;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Example: with a network set and isConfigChanged false, a wrapper whose isLoaded is false
	 * gets makeAdvert, and after hideInterstitial has cleared the flags the same call reloads.
	 * With isConfigChanged true the wrapper is rebuilt instead, creating a new ad object for the
	 * new config.
	 */
	public void requestPreload(boolean isConfigChanged)
	{
		try
		{
			if(mAdvertConfig != null)
			{
				if(!TextUtils.isEmpty(mAdvertConfig.mNetwork))
				{
					if(mInterstitialAd != null)
					{	
						if(isConfigChanged)
						{
							resetInterstitialAdvertView();
						}
						else if(!mInterstitialAd.isLoaded)
						{
							mInterstitialAd.makeAdvert();
						}
					}
				}
				else if(!isLoaded)
				{
					// Without a network, the inherited advert loads only while the inherited
					// isLoaded flag is false.
					makeAdvert();
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onResume() 
	{	
		super.onResume();		
		try
	    {
	    	if(mInterstitialAd != null)
	    	{
	    		// Forwarded after the base class's own resume handling.
	    		mInterstitialAd.onResume();
	    	}	    	
	    }
	    catch(Exception ex)
	    {
	    	ex.printStackTrace();
	    }
	}
	
	@Override
	public void onPause()
	{		
		super.onPause();		
		try
	    {
	    	if(mInterstitialAd != null)
	    	{
	    		mInterstitialAd.onPause();
	    	}	    	
	    }
	    catch(Exception ex)
	    {
	    	ex.printStackTrace();
	    }
	}
	
	@Override
	public void onDestroy()
	{		
		super.onDestroy();		
		try
	    {
	    	if(mInterstitialAd != null)
	    	{
	    		// Also removes the interstitial's ad from AdRequestManager.
	    		mInterstitialAd.onDestroy();
	    	}
	    }
	    catch(Exception ex)
	    {
	    	ex.printStackTrace();
	    }
	}
	
	@Override
	protected int getLayout()
	{
		// Layout resource this view reports to the base class; init and setupAdView look up their
		// ids in it.
		return R.layout.widget_interstitial_advert;
	}
}
