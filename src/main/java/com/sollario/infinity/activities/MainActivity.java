/*
 * Runs the app's start-up as a chain of callbacks. Permissions are requested first, then the
 * account id is set up, and its listener starts a download chain of purchase, tracking and project
 * configuration; the purchase and tracking steps move on whether they succeed or fail. When the
 * project templates load, the root template goes into the template fragment, splash and cache
 * housekeeping run, and the post-splash stage handles payments, subscriptions and login, then
 * location permission, geofencing and the push prompt. Child screens and permission dialogs report
 * back through request codes, which onActivityResult and onRequestPermissionsResult map to the
 * next step. Several flags on the activity keep the push prompt, payment setup, remote splash and
 * data capture to at most once per instance.
 */
package com.sollario.infinity.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.android.volley.Cache;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.helpers.GeofenceHelper;
import com.sollario.infinity.components.helpers.ProjectConfigurationDownloader;
import com.sollario.infinity.components.helpers.PurchasesDownloader;
import com.sollario.infinity.components.helpers.TrackingConfigurationDownloader;
import com.sollario.infinity.components.objectified.infinity.LayoutConfiguration;
import com.sollario.infinity.components.objectified.infinity.PurchaseOptions;
import com.sollario.infinity.components.objectified.infinity.Template;
import com.sollario.infinity.components.objectified.infinity.ViewConfiguration;
import com.sollario.infinity.components.viewmaker.minions.TrackingMinion;
import com.sollario.infinity.fragments.NativeSubscriptionsFragment;
import com.sollario.infinity.fragments.ZonesSelectorFragment;
import com.sollario.infinity.location.helpers.GeofenceUtils;
import com.sollario.infinity.push.InfinityPushSDK;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.readersdk.components.downloads.RequestQueueSingleton;
import com.sollario.readersdkv3.xml.editions.PS_Edition;
import com.sollario.readersdkv3.xml.editions.PS_Publication;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.thirdparty.oauth.OAuth;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Relies on InfinityActivity for the application, templateFragment, portrait and landscape screen
 * sizes and omniture_pageName, which the methods below read and write.
 */
public class MainActivity extends InfinityActivity {

	/**
	 * Set on the first initializePayments call, so the application's payment setup and its
	 * listener run at most once per activity instance.
	 */
	private boolean paymentsInitialised;
	
	/**
	 * Root template id reported by the project downloader. templatesLoaded uses it as the key to
	 * pick the active template, so that lookup depends on the id having been reported first.
	 */
	protected String rootViewId;
	/**
	 * Guards only the push dialog inside queryPushPreference; the template, image and tracking
	 * work in that method runs on every call.
	 */
	protected boolean hasShownPush = false;
	/**
	 * True when startSetup launched the splash activity. The templates-loaded callback then leaves
	 * doPostSplashscreen to the 782 result instead of calling it itself.
	 */
	protected boolean usingFakeSplash = false;
	/**
	 * Set once the basic permissions are held, either by the check done up front or because every
	 * result in a 100 or 104 answer was granted.
	 */
	protected boolean mHasBasicPermissions = false;
	/**
	 * Spinner shown while subscriptions verify. A non-null value is what makes
	 * subscriptionsVerified offer the login screen.
	 */
	protected ProgressDialog verifyProgressDialog;
	/**
	 * Created lazily the first time location permission is held. The 786 and 9000 results
	 * dereference it, so those paths expect it to exist already.
	 */
	protected GeofenceHelper mGeofenceHelper;
	/**
	 * Stops completeSetup from requesting the remote splash template more than once.
	 */
	protected boolean shownSplash;
	/**
	 * Set when doDataCapture launches, so the data capture screen opens at most once per instance.
	 */
	protected boolean shownDataCapture;
	
	/**
	 * Passed to application.setupAccountId. Its callback is the only route into startSetup here,
	 * so no configuration downloads until an account id is found.
	 */
	protected Listeners.AccountListener mAccountListener;
	/**
	 * The purchase and project downloaders are kept in fields so that onDestroy can unregister the
	 * receivers they registered.
	 */
	protected PurchasesDownloader purchasesDownloader;
	protected TrackingConfigurationDownloader trackingDownloader;
	protected ProjectConfigurationDownloader projectDownloader;
	
	@Override
	protected int getLayout() {
		return R.layout.activity_main;
	}
	
	/**
	 * Passes the launch intent through onNewIntent so that a push which started the app is
	 * handled. Then it points the shared request queue at the cache directory and enters the
	 * permission chain by one of three routes: the zone picker when zones are on and none is
	 * saved, the single consolidated request on Android 6.0+ when the build flag asks for it, or
	 * the accounts-then-phone-state sequence.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
		    
			//Handles a push notification the activity was started with
			if(getIntent() != null)
				onNewIntent(getIntent());
		    
		    //Setup cache location
			String mCacheFilePath = getCacheDir().getAbsolutePath();
			//Tell the file caching/download queue where to store files
			RequestQueueSingleton single = RequestQueueSingleton.getInstance();
			// doesFakeSplashExist later reads the permanent cache through this same singleton, so
			// this has to run before startSetup.
			single.initaliseMeOnce(application, mCacheFilePath);
			
			//Post getting account information
			mAccountListener = new Listeners.AccountListener() {
				@Override
				public void accountIdFound() {
					try {
						startSetup();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};
			
	        // Only one branch runs. The zone picker's 103 result later enters the accounts path,
	        // never the consolidated one.
	        if(InfinityApplication.isZonesEnabled && TextUtils.isEmpty(application.getZonePublicationGuid()))
	        	showZoneSelector();
	        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getResources().getBoolean(R.bool.buildFlag_consolidate_permissions))
	        	requestMultiplePermissions();
	        else
	        	requestAccountsPermission();
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onResume() {
		try {
			super.onResume();
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Looks for a nested bundle under the pushNotification extra. Only when one is present does
	 * the application handle it and a pushOpened event get tracked.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if(intent != null) {
			try {
				Bundle i = intent.getExtras();
				if (i != null){
					Bundle b = i.getBundle("pushNotification");
					if(b != null){
						application.handlePush(b);
						trackOpenPushNotification();
					}
				}
			}  catch (Exception ex) {
				ex.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Starts three things that proceed side by side: the optional fake splash activity, the
	 * configuration download chain and an OAuth user-info fetch. The fake splash is launched when
	 * uses_fakeSplash is set and either no splash is in the permanent cache or
	 * uses_fakeSplashAlways forces it. usingFakeSplash is set here, before the chain can reach
	 * downloadConfig, which copies the value.
	 */
	protected void startSetup() {
		try {
			if(getResources().getBoolean(R.bool.uses_fakeSplash)) {
				boolean jsonGeneratedFakeSplash = getResources().getBoolean(R.bool.uses_fakeSplashAlways);
			    if(!doesFakeSplashExist() || jsonGeneratedFakeSplash) {
			    	usingFakeSplash = true;
			    	Intent i = new Intent(this, InfinitySplashscreenActivity.class);
				    // Request 782 is handled in onActivityResult; without the fake splash
				    // doPostSplashscreen runs once the templates have loaded.
				    startActivityForResult(i, 782);
			    }
		    }

			// With payments on, purchase options are fetched first and tracking follows; otherwise
			// tracking starts directly.
			if(getResources().getBoolean(R.bool.uses_payments)) {
				downloadPurchaseConfig();
			} else {
				downloadTrackingConfig();
			}
			
			boolean usesOAuth = getResources().getBoolean(R.bool.uses_oauth);
			// User info is fetched only when OAuth is enabled, a login exists and no user name is
			// held yet.
			if(usesOAuth && OAuth.isLoggedIn(MainActivity.this)) {
				if(OAuth.mCurrentUser == null) {
					OAuth.requestUserInfo(getString(R.string.oauth_userInfoUrl), new Response.Listener<Object>() {

						@Override
						public void onResponse(Object response) {
							try
							{
								// Only a String body is parsed. Its preferred_username becomes the
								// current user and is saved; optString gives an empty string when
								// the key is absent.
								if(response != null && response instanceof String) {
									OAuth.mCurrentUser = (new JSONObject((String)response)).optString("preferred_username");
									OAuth.saveUser(application);
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}, new Response.ErrorListener() {

						// Errors are ignored, so mCurrentUser stays null.
						@Override
						public void onErrorResponse(VolleyError error) {
						}
					});
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both outcomes continue to the tracking download, so a purchase config failure never halts
	 * start-up at this step.
	 */
	protected void downloadPurchaseConfig() {
		try {
			purchasesDownloader = new PurchasesDownloader(application);
			purchasesDownloader.hostActivity = MainActivity.this;
			purchasesDownloader.successListener = new Listeners.PassFailListener() {
				
				@Override
				public void success() {
					downloadTrackingConfig();
				}
				
				@Override
				public void failure() {
					downloadTrackingConfig();
				}
			};
			
			purchasesDownloader.screenWidth = screenWidth;
			purchasesDownloader.screenHeight = screenHeight;
			
			purchasesDownloader.downloadPurchaseConfig();
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Both outcomes continue to downloadConfig. Project configuration is therefore the first step
	 * whose failure stops the chain.
	 */
	protected void downloadTrackingConfig() {
		try {
			trackingDownloader = new TrackingConfigurationDownloader();
			trackingDownloader.application = application;
			trackingDownloader.successListener = new Listeners.PassFailListener() {
				
				@Override
				public void success() {
					downloadConfig();
				}
				
				@Override
				public void failure() {
					downloadConfig();
				}
			};
			
			trackingDownloader.downloadTrackingConfig();
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Wires up three callbacks and then starts the download. The root view id listener stores
	 * rootViewId, success calls the inherited setup, and templatesLoaded installs the root
	 * template and finishes start-up. Both failure and template errors are empty, so start-up goes
	 * no further after either.
	 */
	protected void downloadConfig() {
		try {
			projectDownloader = new ProjectConfigurationDownloader(application);
			projectDownloader.usingFakeSplash = usingFakeSplash;
			projectDownloader.templatesListener = new Listeners.TemplatesListener() {

				@Override
				public void templatesLoaded(HashMap<String, Template> activeTemplates) {
					try {
						templateFragment.activeTemplate = activeTemplates.get(rootViewId);
						
						// completeSetup runs before doPostSplashscreen, so interrupted downloads
						// and expired editions are cleared before payments and push setup begin.
						completeSetup();
						if(!usingFakeSplash) doPostSplashscreen();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				@Override
				public void errored() {
					
				}
			};
			
			projectDownloader.successListener = new Listeners.PassFailListener() {
				
				@Override
				public void success() {
					setup();
				}
				
				@Override
				public void failure() {
					
				}
			};
			
			projectDownloader.hostActivity = this;
			projectDownloader.screenHeight = screenHeight;
			projectDownloader.screenWidth = screenWidth;
			projectDownloader.landscapeWidth = landscapeWidth;			
			projectDownloader.landscapeHeight = landscapeHeight;
			projectDownloader.rootViewIdListener = new Listeners.RootViewListener() {
				
				@Override
				public void setRootViewId(String _rootViewId) {
					rootViewId = _rootViewId;
				}
			};
			
			projectDownloader.downloadConfig();
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Lets the splash dismiss after application.splashDelay, then cleans up interrupted downloads
	 * and expired editions. A valid splashUrl is downloaded as a template once per instance and
	 * handed to the splash once it loads. An invalid URL, or a failed download, dismisses the real
	 * splash at once.
	 */
	protected void completeSetup() {
		try {
			if(application.updateSplashListener != null) {
				//Interval before requesting splash dismiss
				application.updateSplashListener.updateInterval(application.splashDelay);
				//Allows dismiss
				application.updateSplashListener.updateDismissFlag(true);				
			}
			checkDownloads();
			checkCacheInterval();
			if(URLUtil.isValidUrl(application.splashUrl)) {
				if(!shownSplash) {
					shownSplash = true;
					Listeners.TemplatesListener tl = new Listeners.TemplatesListener() {
						
						@Override
						public void templatesLoaded(HashMap<String, Template> activeTemplates) {
							try {
								if(application.updateSplashListener != null) {
									application.updateSplashListener.updateSplashUrl(application.splashUrl);
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						
						@Override
						public void errored() {
							try {
								if(application.realSplashListener != null)
									application.realSplashListener.dismiss();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					};
					
					ArrayList<Object> templateIds = new ArrayList<>();
					templateIds.add(application.splashUrl);
					// downloadTemplates takes a list of ids; here the splash URL is its only
					// entry.
					templateIds.trimToSize();
					
					application.downloadTemplates(tl, screenWidth, screenHeight, landscapeWidth, landscapeHeight, templateIds);
				}
			} else {
				if(application.realSplashListener != null)
					application.realSplashListener.dismiss();
			}			
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the fake splash URL from the string template by filling {BRANCH} with live, plus
	 * {APPID}, {PLATFORMID} and {ORIENTATION}. It then reports whether the permanent cache holds
	 * an entry for that URL. Any exception returns false, which makes startSetup show the splash
	 * activity.
	 */
	protected boolean doesFakeSplashExist() {
		try {
			String fakeSplashUrl = getString(R.string.urls_fakeSplashScreen);
			fakeSplashUrl = fakeSplashUrl.replace("{BRANCH}", "live");
			fakeSplashUrl = fakeSplashUrl.replace("{APPID}", getString(R.string.config_appId));
			fakeSplashUrl = fakeSplashUrl.replace("{PLATFORMID}", application.getApplicationPlatform());
			
			// Every orientation other than portrait, including undefined or square, uses the
			// landscape URL.
			switch (getResources().getConfiguration().orientation)  {
			    case Configuration.ORIENTATION_PORTRAIT:
			    	fakeSplashUrl = fakeSplashUrl.replace("{ORIENTATION}", "portrait");
			        break;
			    default:
			    	fakeSplashUrl = fakeSplashUrl.replace("{ORIENTATION}", "landscape");
			        break;  
			}
	
			RequestQueueSingleton volleySingleton = RequestQueueSingleton.getInstance();
			Cache cache = volleySingleton.getPermCache();
			
			Cache.Entry e = cache.get(fakeSplashUrl);
			return (e != null);
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Unregisters only receivers whose downloader marks them as registered, since Android throws
	 * when asked to unregister a receiver that is not registered.
	 */
	@Override
    protected void onDestroy() {
		try {
			if(projectDownloader != null && projectDownloader.receiverRegistered && projectDownloader.conRec != null)
	    		unregisterReceiver(projectDownloader.conRec);
			
	    	if(purchasesDownloader != null && purchasesDownloader.receiverRegistered && purchasesDownloader.conRec != null)
	    		unregisterReceiver(purchasesDownloader.conRec);
	    	
	    	super.onDestroy();
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * Called from onNewIntent after the application has handled the push.
	 */
	protected void trackOpenPushNotification() {
		try {
			TrackingMinion.trackEvent("pushOpened");
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the root template into the fragment, then decides whether payments are needed. They
	 * are always needed when access is not global; with global access they are needed only if at
	 * least one purchase option is not free. When payments start, their listener continues the
	 * flow. Otherwise this method continues directly: to location permissions when a push suite
	 * config exists, and to the push prompt when it does not.
	 */
	private void checkInitializePayments() {
		try {
			if(templateFragment != null) {
				templateFragment.loadTemplate();
			}
			
			boolean foundAccountId = true;
			
			boolean initializeNow = false;	
			boolean paymentsRequired = false;
			
			if(!application.isGlobalAccess) {
				if(foundAccountId) {
					initializeNow = true;
					initializePayments();
				} else {					
					paymentsRequired = true;
				}
			} else if(application.purchaseOptions != null) {
				// Stops at the first paid option, so payments are initialised once however many
				// options are paid. With global access and a null purchaseOptions map, payments
				// are skipped.
				for(Map.Entry<String, PurchaseOptions> entry: application.purchaseOptions.entrySet()) {
					//If global access and SOME products are not free access, then initialise payments here.
					if(!entry.getValue().isFreeAccess) {
						if(foundAccountId) {
							initializeNow = true;
							initializePayments();
						} else {
							paymentsRequired = true;
						}
						break;
					}
				}
			}
			
			if(!initializeNow) {
				if(InfinityApplication.getPushSuiteConfig() != null){
					requestLocationPermissions();
				} else {
					queryPushPreference();
				}
			}		
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Any code required after the splashscreen has been dismissed can go in here.
	 */
	protected void doPostSplashscreen() {
		try {
			// Payments and push setup start here whether or not data capture follows.
			checkInitializePayments();
			
			// Data capture needs network, a valid dataCaptureUrl and no earlier showing in this
			// instance. The stored showDataCapture flag then limits it to the first launch, unless
			// alwaysShowDataCapture is set, in which case the flag is never written.
			if(application.isNetworkAvailable() && !shownDataCapture && URLUtil.isValidUrl(application.dataCaptureUrl)) {
		        SharedPreferences sp = getSharedPreferences("appSettings", Context.MODE_PRIVATE);
		        
		    	boolean bl = sp.getBoolean("showDataCapture", false);
		    	if(!bl) {
		    		if(!application.alwaysShowDataCapture) {
		    			SharedPreferences.Editor editor = sp.edit();
				        editor.putBoolean("showDataCapture", true);
				        editor.apply();
		    		}
		    		
		    		//Use old infinity mechanism for legacy data capture
		    		if(application.dataCaptureUrl.startsWith("http://") && application.dataCaptureUrl.contains("get_sub_project.aspx"))
		    			doDataCapture();
		    	}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows the data capture view, using the cached template if there is one, otherwise downloading it.
	 */
	protected void doDataCapture() {
		try {
			// Uses a lightbox on extra-large tablets and a full-screen activity otherwise.
			Intent i;
			if(application.isXLargeTablet()) {
				i = new Intent(MainActivity.this, LightBoxActivity.class);
				i.putExtra("lightBox", true);
			} else {
				i = new Intent(MainActivity.this, InfinityActivity.class);			
			}
			
			//Data Capture
			Map<String, String> params = StaticUtils.splitQuery(application.dataCaptureUrl);
			// Width and height come from the URL's query. In any orientation other than portrait
			// they are swapped, so width=768&height=1024 becomes a width of 1024 and a height of
			// 768.
			if(params != null && params.size() > 0) {
				String moddedId = params.get("viewid");
				// The cache is keyed by the viewid parameter, while the viewId extra passed on is
				// the full URL.
				Template dataCapture = application.cachedTemplates.get(moddedId);
				String paramWidth = params.get("width");
				String paramHeight = params.get("height");
				
				switch(getResources().getConfiguration().orientation) {
    				case Configuration.ORIENTATION_PORTRAIT:
    					i.putExtra("width", paramWidth); 
    					i.putExtra("height", paramHeight); 
    					break;
    				default:
    					i.putExtra("width", paramHeight); 
    					i.putExtra("height", paramWidth); 
    					break;
    			}
				
				// A cached template overrides the query size with the design size of its root view
				// in the current orientation.
				if(dataCapture != null) {
					i.putExtra("viewId", application.dataCaptureUrl);
					
					ViewConfiguration vc = dataCapture.viewConfigurations.get(dataCapture.rootIdentifier);
					LayoutConfiguration lc;
					switch(getResources().getConfiguration().orientation) {
	    				case Configuration.ORIENTATION_PORTRAIT:
	    					lc = vc.portraitConfiguration;
	    					break;
	    				default:
	    					lc = vc.landscapeConfiguration;
	    					break;
					}
					
					//Get width from template config - design width
					i.putExtra("width", lc.position.width); 
					i.putExtra("height", lc.position.height); 
				} else {
					//Not cached - download the view
					i.putExtra("viewIdDownload", application.dataCaptureUrl);
				}
			} else {
				// Without query parameters there is no size and no cache key, so the view is
				// always downloaded.
				i.putExtra("viewIdDownload", application.dataCaptureUrl);
			}
			
			// The 783 result resumes downloads and then runs queryPushPreference.
			shownDataCapture = true;
			startActivityForResult(i, 783);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Initialises payments once, then verifies subscriptions before moving on to location/push setup.
	 */
	protected void initializePayments() {
		try {
			if(!paymentsInitialised) {
				paymentsInitialised = true;
				
				application.initializePayments(this, new Listeners.PaymentsListener() {
					
					@Override
					public void paymentsReady() {
						try {
							//Verify subscriptions, purchases etc
							if(application.isNetworkAvailable()) showVerifySpinner();
							
							// After verification, this path continues the same way paymentsFailed
							// and checkInitializePayments do: to location permissions when a push
							// suite config exists, and to the push prompt otherwise.
							application.mSubscriptionManager.initialize(new PS_Misc.SubscriptionsVerifiedListener() {
			                       @Override
			                       public void onSubscriptionsVerified() {
			                    	   try
			                    	   {
				                    	   subscriptionsVerified();
				                    	   if(InfinityApplication.getPushSuiteConfig() != null){
				                    		   requestLocationPermissions();
				                    	   } else {
				                    		   queryPushPreference();
				                    	   }
			                    	   } catch (Exception ex) {
			                    		   ex.printStackTrace();
			                    	   }
			                       }
							});
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					
					@Override
					public void paymentsFailed() {
						try {
							if(InfinityApplication.getPushSuiteConfig() != null){
	                    		 requestLocationPermissions();
	                    	 } else {
	                    		 queryPushPreference();
	                    	 }
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Skipped while the activity is finishing; the field then keeps whatever value it had.
	 */
	protected void showVerifySpinner() {
		try {
			if(!isFinishing()) {
				verifyProgressDialog = new ProgressDialog(this);
				verifyProgressDialog.setMessage(getString(R.string.dialogs_verifyingSubscriptions));
				verifyProgressDialog.show();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Login is offered only when the spinner exists. The field is cleared only if the dialog was
	 * still showing.
	 */
	protected void subscriptionsVerified() {
	    try {
	    	if(verifyProgressDialog != null) {
	    		showLogin();
	    		if(verifyProgressDialog.isShowing()){
	    	        verifyProgressDialog.dismiss();
	    	        verifyProgressDialog = null;
	    	    }
	    	}
	    } catch (Exception ex) {
	    	ex.printStackTrace();
	    } catch (Error e) {
			e.printStackTrace();
		}
	}
	  
	/**
	 * Opens the login or subscription screen under the conditions below. Native subscriptions use
	 * a fragment screen; otherwise the application's popup view id is opened, unchanged on phones
	 * and resized on tablets. Both routes use request 784, whose result can close the app.
	 */
	protected void showLogin() {
    	try {    		
    		SharedPreferences mSharedPreferences = application.getSharedPreferences("login_prefs_file", Context.MODE_PRIVATE);
    		
    		boolean loggedIn = mSharedPreferences.getBoolean("loggedIn", false);
    		// Login is offered only when the user is not logged in by the saved flag, by the
    		// login manager or by OAuth, and access is not global.
    		if(!loggedIn && !application.isGlobalAccess && !application.mSubscriptionManager.getLoginManager().isLoggedIn() && !OAuth.isLoggedIn(application)) {
    			boolean useNative = getResources().getBoolean(R.bool.uses_usesNativeSubs);
    			if(!useNative) {
		        	String popupId = application.getPopupView(null);
		        	// With no popup view id nothing opens, so the 784 result check never runs.
		        	if(StaticUtils.isNotEmptyOrNull(popupId)) {
		        		
		        		Intent i;
		        		String modifiedPopup = "";
		        		if(!application.isXLargeTablet()) {
		        			i = new Intent(this, TransparentInfinityActivity.class);
		        			modifiedPopup = popupId;
		        		} else {
		        			i = new Intent(this, LightBoxActivity.class);
		        			i.putExtra("lightBox", true);
		        			
		        			// On tablets the popup's own width and height are replaced by the
		        			// override sizes, swapped outside portrait, and the parameters are
		        			// joined back into a query string.
		        			Map<String, String> params = StaticUtils.splitQuery(popupId);
		    				
		    				switch (getResources().getConfiguration().orientation)  {
		    					case Configuration.ORIENTATION_PORTRAIT:
		    						params.put("width", getString(R.string.override_width));
		    						params.put("height", getString(R.string.override_height));
		    						break;
		    					default:
		    						params.put("width", getString(R.string.override_height));
		    						params.put("height", getString(R.string.override_width));
		    						break;
		    				}
		    				
		    				Set set = params.entrySet();
		    				Object[] mapKeysArray = set.toArray();
		    				
		    				int numberParams = mapKeysArray.length;
		    				// The first entry is appended in its string form and the rest as
		    				// &key=value, in the map's iteration order. For entries that print as
		    				// key=value this gives, for example, viewid=x&width=600&height=800.
		    				// Index zero always exists because width and height were just put.
		    				Map.Entry entry = (Map.Entry)mapKeysArray[0];
		    				modifiedPopup += entry;
		    				if(numberParams > 1) {
		    					for(int l = 1; l < numberParams; l++) {   							
		    						entry = (Map.Entry)mapKeysArray[l];
		    						modifiedPopup += "&" + entry.getKey() + "=" + entry.getValue();
		    					}
		    				}
		        		}
		        		
		        		// A cached template is opened by id; otherwise the target activity is told
		        		// to download it.
		        		if(application.cachedTemplates.containsKey(modifiedPopup))
		        			i.putExtra("viewId", modifiedPopup);
		        		else
		        			i.putExtra("viewIdDownload", modifiedPopup);
		        		
		        		startActivityForResult(i, 784);	
		        	}
    			} else {
    				Intent i = new Intent(this, FragmentHolderActivity.class);
    				i.putExtra("fragmentTitle", getString(R.string.subs_actionBarTitle));
    				i.putExtra("loadThisFragment", NativeSubscriptionsFragment.class.getName());
    				startActivityForResult(i, 784); 
    			}
    		}
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	} catch (Error e) {
			e.printStackTrace();
		}
	}	

	/**
	 * Builds, without showing, a yes/no dialog whose buttons both go to handlePushUserResponse.
	 * Returns null if building throws.
	 */
	private Dialog showPushDialog() {
		Dialog alertDialog = null;
	    try {
        	DialogInterface.OnClickListener pushDialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	try {
                		handlePushUserResponse(dialog, which);
                	} catch (Exception ex) {
            			ex.printStackTrace();
            		}
                }
            };
            
        	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        	
	        alertDialogBuilder.setTitle(getString(R.string.str_push));	 
	        alertDialogBuilder.setMessage(getString(R.string.str_push_preference));
	        alertDialogBuilder.setPositiveButton(getString(R.string.str_yes), pushDialogClickListener)
	            .setNegativeButton(getString(R.string.str_no), pushDialogClickListener);
	        
	        alertDialog = alertDialogBuilder.create();	                
	    } catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
        
	    return alertDialog;
	}
	
	/**
	 * Yes stores the preference and registers for push. No cancels the dialog, which fires the
	 * cancel listener set in queryPushPreference and stores the preference as false. In either
	 * case downloads resume if there is network.
	 */
	protected void handlePushUserResponse(DialogInterface dialog, int choice) {
		try {
			if(choice == DialogInterface.BUTTON_POSITIVE) {
				InfinityPushSDK.setUserPreference(application, true);
				application.registerForPush(this, null);
	        } else {
	        	dialog.cancel();
	        }	
			
			resumeDownloads();
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Result code 775 finishes the activity whatever the request was. Every other result is routed
	 * by request code to the next start-up step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		try {
			super.onActivityResult(requestCode, resultCode, intent);
			
			//Result code 775 asks this activity to finish
			if(resultCode == 775) {
				finish();
			} else {
		        switch(requestCode) {
			        case 784:      	
			        	// When access is required, closing the login or subscription screen
			        	// without logging in (there or by OAuth) closes the app.
			        	if(getResources().getBoolean(R.bool.accessRequired) && !application.mSubscriptionManager.getLoginManager().isLoggedIn() && !OAuth.isLoggedIn(application)) {
			        		finish();
			        	}
			        	break;
			        // Back from data capture: resumes downloads if there is network, then
			        // continues to the push prompt.
			        case 783:
			        	if(application.isNetworkAvailable())
			        		application.getDownloadManager().tryResumeDownloads(this);
			        	
			        	queryPushPreference();
			        	break;
			        // Restarts geofencing on the existing helper after clearing its busy flag.
			        case 786:
			        	mGeofenceHelper.isAlreadyWorking = false;
			        	mGeofenceHelper.initialise(this);
			        	break;
			        // Resolution result for a geofence request. On success, the pending add or
			        // removal is sent again after its in-progress flag is cleared; any other
			        // result is only logged.
			        case 9000:
			        	//Check for success
			            switch (resultCode) {
			                case Activity.RESULT_OK :
			                    //Add the previously requested geofences 
			                    if (GeofenceUtils.REQUEST_TYPE.ADD == mGeofenceHelper.mRequestType) {
			                        // Toggle the flag and continue
			                        mGeofenceHelper.mGeofenceRequester.setInProgressFlag(false);
			                        mGeofenceHelper.mGeofenceRequester.addGeofences(mGeofenceHelper.mCurrentGeofences);
			                     //If the request was NOT for adding, it was for removing
			                    } else if (GeofenceUtils.REQUEST_TYPE.REMOVE == mGeofenceHelper.mRequestType ){
			                        // Toggle the removal flag and send a new removal request
			                        mGeofenceHelper.mGeofenceRemover.setInProgressFlag(false);			                        
			                        // If the removal was by intent
			                        if (GeofenceUtils.REMOVE_TYPE.INTENT == mGeofenceHelper.mRemoveType) {
			                            mGeofenceHelper.mGeofenceRemover.removeGeofencesByIntent(mGeofenceHelper.mGeofenceRequester.getRequestPendingIntent());                        
			                        } else {
			                            mGeofenceHelper.mGeofenceRemover.removeGeofencesById(mGeofenceHelper.mGeofenceIdsToRemove);
			                        }
			                    }
			                    break;
			                default:
			                    Log.d("Geofence", getString(R.string.no_resolution));
			            }
			            break;
			        case 103:
			        	// The zone picked is kept; with none picked the first configured zone is
			        	// saved. Then the permission flow starts.
			        	if(TextUtils.isEmpty(application.getZonePublicationGuid()))
			        		application.saveZoneGuid(getResources().getStringArray(R.array.reader_zone_guids)[0]);
			        	requestAccountsPermission();
			        	break;
			        // The fake splash has closed, so post-splash work starts here rather than in
			        // templatesLoaded.
			        case 782:
			        	doPostSplashscreen();
			        	break;
			        default:
			            Log.d("Geofence", getString(R.string.unknown_activity_request_code, requestCode));
			            break;
			    }
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows the push prompt once if the user has no stored preference. It then downloads the
	 * application's template list and afterwards its images, whether the templates load or fail;
	 * with no template ids, images download at once. It ends by logging a page view.
	 */
	protected void queryPushPreference() {
		try {
			if(!InfinityPushSDK.checkUserPreference(this)) {
	            if(!hasShownPush) {
	            	hasShownPush = true;
	            	Dialog dialog = showPushDialog();
					// Cancelling with back or an outside touch counts as declining push.
					dialog.setCancelable(true);
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
					
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							try {
								InfinityPushSDK.setUserPreference(application, false);
								resumeDownloads();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					});
	            }      
	          } 
	          
	          if(application.templateIds != null && application.templateIds.size() > 0) {
	        	  	Listeners.TemplatesListener tl = new Listeners.TemplatesListener() {
						
						@Override
						public void templatesLoaded(HashMap<String, Template> templates) {
							try {
								application.downloadImages();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						
						@Override
						public void errored() {
							try {
								application.downloadImages();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					};
					
	        	  application.downloadTemplates(tl, screenWidth, screenHeight, landscapeWidth, landscapeHeight, application.templateIds);
	          } else {
	        	  application.downloadImages();
	          }	  
	          
	          trackOmniturePageView();
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reached after the push prompt is answered; without network it does nothing.
	 */
	protected void resumeDownloads() {
		try {
    		if(application.isNetworkAvailable())
        		application.getDownloadManager().tryResumeDownloads(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends a pageView event only when tracking is on and a config is loaded. The page name comes
	 * from the config's infinityPageName with %pagename% replaced by Home Page, so News %pagename%
	 * gives News Home Page. When that value is absent or not a String, the name is the app name
	 * followed by -Home Page. An infinityPageType String is sent as pageContentType.
	 */
	protected void trackOmniturePageView() {
		try {
			if(application.enableOmnitureTracking && application.mOmnitureHandler != null && application.mOmnitureHandler.mOmnitureConfig != null) {
				HashMap<String, Object> videoInfo = new HashMap<>();
				
				Object pageName = null;
				HashMap<String, String> customTypes = application.mOmnitureHandler.mOmnitureConfig.mCustomTypes;
				if(customTypes != null && customTypes.size() > 0) {
					Object pageType = application.mOmnitureHandler.mOmnitureConfig.mCustomTypes.get("infinityPageType");
					if(pageType instanceof String){
						videoInfo.put("pageContentType", pageType);
					}
					
					pageName = application.mOmnitureHandler.mOmnitureConfig.mCustomTypes.get("infinityPageName");
				}
				
				if(pageName instanceof String) {
					String pageNameRaw = (String)pageName;

					pageNameRaw = pageNameRaw.replace("%pagename%", "Home Page");
			        
					// Stored in the inherited field as well as sent with the event.
					omniture_pageName = pageNameRaw;
				} else {
					omniture_pageName = application.getName() + "-Home Page";
				}
				
				videoInfo.put("pageName", omniture_pageName);
				
				application.mOmnitureHandler.triggerEvent(application, "pageView", videoInfo);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Phone state is checked only on Android 6.0+ when Google payments are used; otherwise it
	 * counts as held. If it is missing, a rationale dialog or a direct request goes out with code
	 * 100, and the result handler calls setupAccountId whatever the answer. If it is held, account
	 * setup starts now.
	 */
	protected void requestBasicPermissions() {
		try {
			boolean hasPermission = true;
	    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && application.useGooglePayments) {
	    		hasPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
	    		if(!hasPermission) {
	    			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
	    	                Manifest.permission.READ_PHONE_STATE)) {
	    				askForPermission(new String[]{Manifest.permission.READ_PHONE_STATE}, 100, R.string.permissions_reasons_basics);
	    			} else {
	    				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 100);
	    			}
	    		}
			}
	    	
	    	if(hasPermission) {
	    		mHasBasicPermissions = true;
	    		application.setupAccountId(this, mAccountListener);
	    	}
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same pattern for GET_ACCOUNTS with code 102. The result handler moves on to
	 * requestBasicPermissions whether or not the permission was granted, so a denial does not stop
	 * start-up.
	 */
	protected void requestAccountsPermission() {
		try {
			boolean hasPermission = true;
	    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && application.useGooglePayments) {
	    		hasPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED);
	    		if(!hasPermission) {
	    			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
	    	                Manifest.permission.GET_ACCOUNTS)) {
	    				askForPermission(new String[]{Manifest.permission.GET_ACCOUNTS}, 102, R.string.permissions_reasons_accounts);
	    			} else {
	    				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS}, 102);
	    			}
	    		}
			}
	    	
	    	if(hasPermission) requestBasicPermissions();
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Checks fine location on Android 6.0+ regardless of payments. When it is held, the geofence
	 * helper is created once and the push prompt follows; when a request is pending, the 101
	 * result does the same.
	 */
	protected void requestLocationPermissions() {
		try {
			boolean hasPermission = true;
	    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    		hasPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
	    		if(!hasPermission) {
	    			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
	    	                Manifest.permission.ACCESS_FINE_LOCATION)) {
	    				askForPermission(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 101, R.string.permissions_reasons_location);
	    			} else {
	    				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 101);
	    			}
	    		}
			}
	    	
	    	if(hasPermission) {
	    		if(mGeofenceHelper == null) {
	    			mGeofenceHelper = new GeofenceHelper();
	    			mGeofenceHelper.initialise(this);
	    		}
	    		
				queryPushPreference();
	    	}
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Asks for accounts, phone state and location in one request with code 104. If any missing
	 * permission needs a rationale, one dialog explains before the request; otherwise the missing
	 * ones are requested directly. If all are already held, account setup, geofencing and the push
	 * prompt all start at once.
	 */
	protected void requestMultiplePermissions() {
		try {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				ArrayList<String> permissionsNeeded = new ArrayList<>();
				ArrayList<String> permissionsList = new ArrayList<>();
				// Labels are added only for permissions that need a rationale, and only the list's
				// size is read.
				if (!addPermission(permissionsList, Manifest.permission.GET_ACCOUNTS)){
	                permissionsNeeded.add("Accounts");
	            }
				if (!addPermission(permissionsList, Manifest.permission.READ_PHONE_STATE)){
	                permissionsNeeded.add("Read Contacts");
	            }
	            if (!addPermission(permissionsList, Manifest.permission.ACCESS_FINE_LOCATION)){
	                permissionsNeeded.add("Location");
	            }
	            
	            if (permissionsList.size() > 0) {
	                if (permissionsNeeded.size() > 0) {
	                    askForPermission(permissionsList.toArray(new String[permissionsList.size()]), 104, R.string.permissions_reasons_accounts);
	                } else {
	                	requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), 104);
	                }                
	            } else {
	            	mHasBasicPermissions = true;
					application.setupAccountId(this, mAccountListener);
					
					if(mGeofenceHelper == null) {
		    			mGeofenceHelper = new GeofenceHelper();
		    			mGeofenceHelper.initialise(this);
		    		}
					
					queryPushPreference();
	            }
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds the permission to the list when it is not granted, and returns false only when it also
	 * needs a rationale. A granted permission returns true and is not added.
	 */
	private boolean addPermission(ArrayList<String> permissionsList, String permission) {
	    if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
	    	permissionsList.add(permission);
	        // Check for Rationale Option
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
	            return false;
	    }
	    return true;
	}
	
	/**
	 * Each handled code runs its next step whether or not the permission was granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	  switch (requestCode) {
	  	case 101:
            try {
            	// Geofencing starts only on a grant, but the push prompt follows either way.
            	if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && mGeofenceHelper == null) {
	    			mGeofenceHelper = new GeofenceHelper();
	    			mGeofenceHelper.initialise(this);
	    		}
            	
            	queryPushPreference();
            } catch (Exception ex) {
    			ex.printStackTrace();
    		} catch (Error e) {
    			e.printStackTrace();
    		}
            return;
        case 102:
        	try {
        		requestBasicPermissions();
        	} catch (Exception ex) {
    			ex.printStackTrace();
    		} catch (Error e) {
    			e.printStackTrace();
    		}
        	return;
        case 100:
        case 104:
        	try {
        		// The basic flag needs every result to be granted; an empty result array leaves
        		// the flag unchanged.
        		if(grantResults.length > 0) {
                	int permits = 0;
                	for(int result: grantResults) {
                		if(result == PackageManager.PERMISSION_GRANTED)
                			permits++;
                	}
                	
                	if(permits == grantResults.length)
                		mHasBasicPermissions = true;
                }
            	
                // Account setup is requested for both codes whatever the answer was.
                application.setupAccountId(this, mAccountListener);
                
                // In a 104 request the permissions were added in the order accounts, phone state,
                // location, skipping ones already granted, so location is checked directly rather
                // than by its position in grantResults.
                if(requestCode == 104 && grantResults.length > 0 && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && mGeofenceHelper == null) {
	    			mGeofenceHelper = new GeofenceHelper();
	    			mGeofenceHelper.initialise(this);
	    		}
        	} catch (Exception ex) {
    			ex.printStackTrace();
    		} catch (Error e) {
    			e.printStackTrace();
    		}
        	return;
        default:
        	return;
	  }
	}
	
	//Delete an edition left behind by an unfinished download.
    protected void checkDownloads() {
    	SharedPreferences downloadState = getSharedPreferences("DownloadState", Context.MODE_PRIVATE);
    	if(downloadState.contains("EditionGuid")) {
    		application.getDownloadManager().getEditionDataSource().deleteEdition(downloadState.getString("EditionGuid", ""));
    		
    		Log.d("Jordan", "Is here");
    		// commit writes synchronously, so the key is already gone before checkCacheInterval
    		// runs.
    		downloadState.edit().remove("EditionGuid").commit();
    	}
    }
    
    /**
     * Deletes downloaded edition folders older than the stored CacheInterval, measured in days; 0
     * or an unset value turns this off. The cutoff is midnight today minus the interval, so 7 on
     * the 15th gives the 8th at 00:00:00. Under files/pdfs/<publication guid>, every folder not
     * named after a kept edition guid is removed through the template fragment's download handler.
     */
    protected void checkCacheInterval() {
    	SharedPreferences cacheState = getSharedPreferences("CacheOptions", Context.MODE_PRIVATE);
    	int interval = cacheState.getInt("CacheInterval", 0);
    	if(interval != 0) {
    		String filePath = getFilesDir().getAbsolutePath().toString() + "/" + "pdfs";
    		File dir = new File(filePath);
            Calendar now = GregorianCalendar.getInstance();

            now.set(Calendar.HOUR_OF_DAY, 0); //anything 0 - 23
            now.set(Calendar.MINUTE, 0);
            now.set(Calendar.SECOND, 0);

            now.add(Calendar.DAY_OF_YEAR, -interval); //Edition available back this many days
            Date xAgo = now.getTime();
            
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            if (dir.exists() && dir.isDirectory()) {
            	if(application.publications != null) {
	            	for(PS_Publication pub: application.publications) {
	            		File pubDir = new File(filePath + "/" + pub.guid);
	            		if(pubDir.exists() && pubDir.isDirectory()) {
		            		String[] editions = pubDir.list();
		            		if(editions != null && editions.length > 0) {
		            			// Publications without an edition list, or with no folders on
		            			// disk, are left alone.
		            			if(pub.editions != null && pub.editions.size() > 0) {
		            				ArrayList<String> keepers = new ArrayList<>();
		            				for(PS_Edition ed: pub.editions) {
			            				try {
											// Dates are parsed as dd/MM/yyyy. A date that fails to
											// parse skips only that edition without stopping the
											// loop, and its folder is not kept.
											Date d = dateFormat.parse(ed.date);
											//Keep editions inside the cache interval; stop at the first older one
											if (StaticUtils.getDateDiff(xAgo, d, TimeUnit.DAYS) >= 0) {
											    keepers.add(ed.editionguid);
											} else {
												// Stopping at the first older edition relies on
												// pub.editions being ordered newest first; no
												// edition after it is kept, whatever its date.
												break;
											}
										} catch (ParseException e) {
											e.printStackTrace();
										}
			            			}
		            				
		            				ArrayList<String> deleteEditions = new ArrayList<>();
		            				for(String e: editions){
		            					if(!keepers.contains(e))
		            						deleteEditions.add(e);
		            				}
		            				
	            					// Every folder name missing from keepers is passed, and the
	            					// call is made even when that list is empty.
	            					templateFragment.viewMaker.eventMinion.mDispatcher.mHandlerDownload.deleteEditions(pub.guid, deleteEditions);
	            				}
		            		}
	            		}
	            	}
            	}
            }
    	}
    }
	
	/**
	 * Shows the reason string with a single OK button, which issues the request with the given
	 * code. Dismissing the dialog any other way issues no request, and no result callback follows.
	 */
	protected void askForPermission(final String[] permissions, final int requestId, int reason) {
		try {
			StringBuilder sb = new StringBuilder();
			for(String p: permissions) {
				sb.append(p + "\n\r");
			}
			
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(getString(R.string.permissions_request));
			alert.setMessage(reason);
			alert.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	try {
	            		requestPermission(permissions, requestId);
	            	} catch (Exception ex) {
		            	ex.printStackTrace();
		            	}
	                }
	            });
			
			alert.show();
		} catch (Exception ex) {
        	ex.printStackTrace();
        } catch (Error e) {
			e.printStackTrace();
		}
	}
	
	protected void requestPermission(String[] permission, int requestCode) {
		try {
			ActivityCompat.requestPermissions(this, permission, requestCode);
		} catch (Exception ex) {
			ex.printStackTrace();
        } catch (Error e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The 103 result saves a default zone when none was picked and then starts the accounts
	 * permission chain.
	 */
	protected void showZoneSelector() {
		try {
			Intent i = new Intent(this, FragmentHolderActivity.class);
    		i.putExtra("loadThisFragment", ZonesSelectorFragment.class.getName());
    		i.putExtra("fragmentTitle", getString(R.string.zones_activity_label));
    		startActivityForResult(i, 103); 
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
