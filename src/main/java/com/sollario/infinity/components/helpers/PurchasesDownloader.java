/*
 * Builds the purchases-configuration request URL from app resources, stored login preferences and
 * screen size, fetches it through the application's HTTP retriever, and parses the JSON reply into
 * application-wide purchase state. downloadPurchaseConfig assembles the URL and hands a listener
 * to the retriever. On success that listener calls parsePurchasesConfig, which fills fields on
 * application, reports back to the retriever and then to successListener. On a failure with no
 * cache, it retries once under an anonymous account id; if that also fails, it shows a blocking
 * no-connection dialog that re-runs the download when connectivity returns. hostActivity,
 * screenWidth and screenHeight are set by the caller.
 */
package com.sollario.infinity.components.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.example.android.trivialdrivesample.util.Base64;
import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.objectified.infinity.PurchaseOptions;
import com.sollario.infinity.components.objectified.infinity.Subscription;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.readersdkv3.components.ConnectionChangedReceiver;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchasesDownloader {

	//region Variables
	
	public InfinityApplication application;
	/**
	 * Gets success after a completed parse, or failure when parsing throws. It may be null, in
	 * which case no callback is made.
	 */
	public Listeners.PassFailListener successListener;
	
	/**
	 * Screen dimensions as strings, set by the caller. If either is null, the {WIDTH} and {HEIGHT}
	 * placeholders stay unreplaced in the URL.
	 */
	public String screenWidth;
	public String screenHeight;
	
	/**
	 * Last URL built by downloadPurchaseConfig. It is reused when reporting the parse outcome to
	 * the retriever, so the outcome is tied to the same request.
	 */
	protected String purchasesConfigUrl;
    /**
     * Starts as the application's account id. It is replaced with the anonymous id after a
     * no-cache failure and stays that way for later calls on this instance.
     */
    protected String accountId;
	/**
	 * Retriever for the current request. It is set to null after a successful parse, and
	 * giveCachedPurchasesConfig only reports while it is still non-null.
	 */
	protected PS_HttpRetrieverV25 purchasesConfigDownloader;
	
	public Activity hostActivity;
	/**
	 * The blocking no-connection dialog, kept so a second failure does not stack another dialog
	 * while one is showing. It is dismissed when connectivity returns.
	 */
	protected AlertDialog _notConnectedDialog = null;	
	public ConnectionChangedReceiver conRec;
	/**
	 * Guards against registering conRec twice. It is cleared only in the connected callback, after
	 * the receiver is unregistered.
	 */
	public boolean receiverRegistered = false;
	protected IntentFilter listenForConnection;

	//endregion
	
	//region Constructor/Initializers

    /**
     * Initialize Values
     * @param _application Application
     */
	public PurchasesDownloader(InfinityApplication _application) {

		//region App
		
		application = _application;
        // Read once at construction; later retries change only this copy.
        accountId = application.getAccountId();
		
		//endregion
	}
	
	//endregion

	//region HTTP Downloaders
	
	public void downloadPurchaseConfig() {
		// Any exception while building the URL or starting the request is printed and swallowed,
		// so no listener is notified in that case.
		try {
			//region URL
			purchasesConfigUrl = application.getString(R.string.dns_root) + application.getString(R.string.urls_purchased);
			
			// String.replace is a no-op when a token is absent, so templates that lack a
			// placeholder are left as they are.
			purchasesConfigUrl = purchasesConfigUrl.replace("{APPID}", application.getString(R.string.config_appId));
			purchasesConfigUrl = purchasesConfigUrl.replace("{PLATFORMID}", application.getPurchasedApplicationPlatform());
            purchasesConfigUrl = purchasesConfigUrl.replace("{ACCOUNT_ID}", accountId);
            purchasesConfigUrl = purchasesConfigUrl.replace("{PACKAGE_NAME}", application.getPackageName());
            purchasesConfigUrl = purchasesConfigUrl.replace("{VERSIONID}", StaticUtils.getAppVersion(application));
            String androidUDID = StaticUtils.getUdid(application);

            // With no UDID, the whole query pair is stripped, including the ampersand. This only
            // matches if the template writes it exactly as &androidudid={ANDROID_UDID}.
            if (!TextUtils.isEmpty(androidUDID)) {
                purchasesConfigUrl = purchasesConfigUrl.replace("{ANDROID_UDID}", androidUDID);
            } else {
                purchasesConfigUrl = purchasesConfigUrl.replace("&androidudid={ANDROID_UDID}", "");
            }

            // Mode 0 is MODE_PRIVATE. parsePurchasesConfig writes back to this same file, so
            // values stored by one parse shape the next URL.
            SharedPreferences userDetails = application.getSharedPreferences("login_prefs_file", 0);

            boolean isBostonGlobeEnabled = userDetails.getBoolean("BostonGlobeAPI", false);

            String username = userDetails.getString("username", null);

            // Credentials are URL-encoded before substitution. An empty or missing value leaves
            // its placeholder in the URL as the template wrote it.
            if (!TextUtils.isEmpty(username)) {
                purchasesConfigUrl = purchasesConfigUrl.replace("{CREDENTIAL_1}",StaticUtils.urlEncode(username));
            }

            // In the GUID login mode, the second and third credentials are not substituted.
            // Instead, the stored GUID is appended as an extra query parameter and mirrored onto
            // the application together with the stored user id.
            if(!isBostonGlobeEnabled) {
                String password = userDetails.getString("password", null);

                if (!TextUtils.isEmpty(password)) {
                    purchasesConfigUrl = purchasesConfigUrl.replace("{CREDENTIAL_2}", StaticUtils.urlEncode(password));
                }

                String loginThirdCredential = application.getSharedPreferences("login_prefs_file", 0).getString("loginThirdCredential", null);

                if (!TextUtils.isEmpty(loginThirdCredential)) {
                    purchasesConfigUrl = purchasesConfigUrl.replace("{CREDENTIAL_3}", StaticUtils.urlEncode(loginThirdCredential));
                }
            } else {
                String bostonGlobeGUID = userDetails.getString("BostonGlobeGUID", null);

                if (!TextUtils.isEmpty(bostonGlobeGUID)) {
                    application.mBostonGlobeGuid = bostonGlobeGUID;
                    application.mBostonGlobeUserId = userDetails.getString("BostonGlobeUserID", null);

                    purchasesConfigUrl += "&bgGuid=" + bostonGlobeGUID;
                }
            }

			// Width and height are stored in portrait terms and swapped in any other orientation.
			// For example, a 1080 by 1920 pair becomes {WIDTH}=1920 and {HEIGHT}=1080 in
			// landscape.
			int orientation = application.getResources().getConfiguration().orientation;
			
			if ((screenWidth != null) && (screenHeight != null)) {
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				    purchasesConfigUrl = purchasesConfigUrl.replace("{WIDTH}", screenWidth);
					purchasesConfigUrl = purchasesConfigUrl.replace("{HEIGHT}", screenHeight);
				} else {
					//Landscape: width and height swapped
					purchasesConfigUrl = purchasesConfigUrl.replace("{WIDTH}", screenHeight);
					purchasesConfigUrl = purchasesConfigUrl.replace("{HEIGHT}", screenWidth);
				}
			}
			//endregion		
			
			//region Listener
			PS_HttpRetrieverV25.HttpRetrieverListenerV25 listener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {
				
				//region Successful Init/Parse
				@Override
				public void finished(String result, boolean hasCachedData) {
					// All parsed application state and the success callback flow from this call.
					parsePurchasesConfig(result, hasCachedData);
				}
				//endregion
				
				//region Canceled
				@Override
				public void cancelled() {
				}
				//endregion
				
				//region Failed
				@Override
				public void failed(DownloaderException dex) {
					// Any error other than BADDOWNLOAD_NOCACHE is remembered and reported to the
					// retriever as a failed parse with hasCachedData false. A no-cache failure
					// first retries with the anonymous account id. Once already on that id, it
					// shows the error dialog unless the last remembered error was a 404 or a
					// dialog is already showing.
					try {
						//region Error Message
						if (!dex.error().equals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE)) {
							previousException = dex;
							giveCachedPurchasesConfig(false);
						} else {

                            // Base64 of a fixed string with the '=' padding removed, in the same
                            // form accountId is compared against.
                            String anonymousId = Base64.encode("GOOGLE_PLAY_DEFAULT_USER".getBytes()).replace("=","");

                            // This equality check ends the recursion: the retry happens at most
                            // once per instance, because accountId then already equals the
                            // anonymous id.
                            if(!accountId.equals(anonymousId)){
                                accountId = anonymousId;
                                downloadPurchaseConfig();
                            } else if((previousException == null || (previousException != null && !previousException.error().equals(DownloaderException.ERROR.REQUEST_404))) &&
                                    (_notConnectedDialog == null || (_notConnectedDialog != null && !_notConnectedDialog.isShowing()))) {
                                //Nothing to download and app doesn't have configuration data at all!
                                showNoContentError();
                            }
						}
						//endregion
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				//endregion
			};
			//endregion
			
			//region Fetch
			purchasesConfigDownloader = application.getHttpRetriever(application, purchasesConfigUrl, listener);
			
			// Published on the application before execute, so other code can see the URL of the
			// request in flight.
			application.purchasesURL = purchasesConfigUrl;
			
			// getHttpRetriever may return null; then nothing is fetched and no listener fires.
			if (purchasesConfigDownloader != null) {
				purchasesConfigDownloader.execute();
			}
			//endregion
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Last failure other than no-cache. A stored 404 suppresses the no-content dialog on a later
	 * no-cache failure. This class never clears it.
	 */
	protected DownloaderException previousException;
	
	//endregion

	//region Parse Helpers

	protected void parsePurchasesConfig(String result, boolean hasCachedData) {
        // Missing keys read through opt getters yield defaults (empty string, false, null arrays)
        // rather than errors. Only invalid JSON or a runtime error reaches the catch, which
        // reports failure to successListener but says nothing to the retriever.
        try {
    		try {
				//region Object Classes
				JSONObject rootObject = new JSONObject(result);
				
				if (rootObject != null) {
                    // With an explicit null fallback, a missing mppGUID leaves the field null and
                    // nothing is saved. A present value is persisted at once.
                    application.mppGuid = rootObject.optString("mppGUID", null);

                    if(application.mppGuid != null) {
                        application.saveMppGuid();
                    }

					//region Application Publication (aka Master Publication)
					JSONObject applicationObject = rootObject.optJSONObject("application");
					
					if (applicationObject != null) {
						
						String defaultState = applicationObject.optString("defaultState"); 
						
						// The eight known states are matched case-insensitively and stored in
						// lower case. An unknown or missing value leaves application.defaultState
						// as it was.
						if (defaultState.equalsIgnoreCase("downloaded")) {
							application.defaultState = "downloaded";
						} else if (defaultState.equalsIgnoreCase("downloading")) {
                            application.defaultState = "downloading";
                        } else if (defaultState.equalsIgnoreCase("free")) {
	                        application.defaultState = "free";
                        } else if (defaultState.equalsIgnoreCase("loggedin")) {
                            application.defaultState = "loggedin";
                        } else if (defaultState.equalsIgnoreCase("purchase")) {
                            application.defaultState = "purchase";
	                    } else if (defaultState.equalsIgnoreCase("purchased")) {
	                    	application.defaultState = "purchased";
	                    } else if (defaultState.equalsIgnoreCase("purchasing")) {
                            application.defaultState = "purchasing";
                        } else if (defaultState.equalsIgnoreCase("selected")) {
							application.defaultState = "selected";
						}
						
						application.isGlobalAccess = applicationObject.optBoolean("access");
						application.globalPopupView = applicationObject.optString("popupviewurl");
						application.isMppEnabled = applicationObject.optBoolean("MPPEnabled");
						application.isBostonGlobeEnabled = applicationObject.optBoolean("BostonGlobeAPI", false);

                        // When the mode is on, the GUID and user id are read from the root object,
                        // not from applicationObject. They are saved with the flag to the login
                        // preferences that downloadPurchaseConfig reads next time.
                        if(application.isBostonGlobeEnabled){
                            application.mBostonGlobeGuid = rootObject.optString("BostonGlobeGUID", null);
                            application.mBostonGlobeUserId = rootObject.optString("BostonGlobeUserID", null);

							// Goes through hostActivity, so hostActivity must be set when the mode
							// is on. If it is null, this throws and the catch reports failure.
							SharedPreferences.Editor editor = hostActivity.getSharedPreferences("login_prefs_file", 0).edit();

							editor.putBoolean("BostonGlobeAPI", application.isBostonGlobeEnabled);
							editor.putString("BostonGlobeGUID", application.mBostonGlobeGuid);
							editor.putString("BostonGlobeUserID", application.mBostonGlobeUserId);

                            // When both ids came back empty, the loggedin and username keys are
                            // removed as well.
                            if(TextUtils.isEmpty(application.mBostonGlobeGuid) && TextUtils.isEmpty(application.mBostonGlobeUserId)){
								editor.remove("loggedin");
								editor.remove("BostonGlobeGUID");
								editor.remove("BostonGlobeUserID");
								editor.remove("username");
                            }

							// commit writes synchronously, before parsing moves on to
							// publications.
							editor.commit();
                        }
					}
					//endregion
					
					//region Publications
					JSONArray publicationsArray = rootObject.optJSONArray("publications");

					if (publicationsArray != null) {
						int publicationsCount = publicationsArray.length();
						
						if (publicationsCount > 0) {
							
							JSONObject publicationObject;
							PurchaseOptions pubPurchOptions;
							
							// Each publication with a non-empty publicationguid becomes a
							// PurchaseOptions stored under that guid. A later entry with the same
							// guid replaces the earlier one, and entries from earlier parses are
							// never removed here.
							for (int i = 0; i < publicationsCount; i++) {
								publicationObject = publicationsArray.optJSONObject(i);
								
								if (publicationObject != null) {
									String key = publicationObject.optString("publicationguid");
									
									if (!key.equals("")) {
										
										pubPurchOptions = new PurchaseOptions();
										
										pubPurchOptions.publicationGuid = key;
										pubPurchOptions.publicationName = publicationObject.optString("name");
										pubPurchOptions.isFreeAccess = publicationObject.optBoolean("freeaccess");
										pubPurchOptions.isLoggedIn = publicationObject.optBoolean("loggedin");
										pubPurchOptions.popupViewUrl = publicationObject.optString("popupviewurl");
										pubPurchOptions.loggedInpopupviewurl = publicationObject.optString("loggedInpopupviewurl");
										
										//region Editions
										JSONArray editionsArray = publicationObject.optJSONArray("editions");

										if (editionsArray != null) {
											int editionsCount = editionsArray.length();
											
											if (editionsCount > 0) {
												// The editions and subscriptions lists are only
												// assigned when their array has at least one
												// element.
												pubPurchOptions.editions = new ArrayList<String>();
												
												JSONObject editionObject;
												
												for (int ii = 0; ii < editionsCount; ii++) {
													editionObject = editionsArray.optJSONObject(ii);
													
													if (editionObject != null) {
														String editionId = editionObject.optString("editionguid");
														
														// Editions without an editionguid are skipped.
														if (!editionId.equals("")) {
															pubPurchOptions.editions.add(editionId);
														}
													}
												}
											}
										}
										//endregion
										
										//region Subscriptions
										JSONArray subscriptionsArray = publicationObject.optJSONArray("subscriptions");
										
										if (subscriptionsArray != null) {
											int subscriptionsCount = subscriptionsArray.length();
										
											if (subscriptionsCount > 0) {
												pubPurchOptions.subscriptions = new ArrayList<Subscription>();
												
												JSONObject subscriptionObject;
												
												for (int ii = 0; ii < subscriptionsCount; ii++) {
													subscriptionObject = subscriptionsArray.optJSONObject(ii);
													
													if (subscriptionObject != null) {
														// Subscriptions are kept even when every field is
														// missing, and dates are stored as raw strings.
														Subscription purchSubscr = new Subscription();
														
														purchSubscr.access = subscriptionObject.optBoolean("access");
														purchSubscr.archive = subscriptionObject.optBoolean("archive");
														purchSubscr.startDate = subscriptionObject.optString("startdate");
														purchSubscr.endDate = subscriptionObject.optString("enddate");
													
														pubPurchOptions.subscriptions.add(purchSubscr);
													}
												}
												pubPurchOptions.subscriptions.trimToSize();
											}
										}
										//endregion

										application.purchaseOptions.put(key, pubPurchOptions);
									}
								}
							}
						}
					}
					//endregion
					
					//region Purchases (from this device)
					JSONArray purchasesArray = rootObject.optJSONArray("Purchases");
					
					if (purchasesArray != null) {
						
					}
					//endregion
				}
				//endregion

				//region Purchase Downloader
				if (purchasesConfigDownloader != null) {
					// Tells the retriever the body was valid, then drops the reference so
					// giveCachedPurchasesConfig becomes a no-op for this request.
					purchasesConfigDownloader.fileParsedCorrectly(application, purchasesConfigUrl, "feeds", hasCachedData);
					purchasesConfigDownloader = null;
				}
				//endregion

				//region Callback
				if (successListener != null) {
					// Called after application state is updated, so the listener sees the new
					// values.
					successListener.success();
				}
				//endregion
			} catch (Exception ex) {
				ex.printStackTrace();
				
				if (successListener != null) {
					successListener.failure();
				}
			}
        } finally {
        	
        }
	}
	
	/**
	 * Reports a failed parse to the retriever under the same URL. Unlike the tracking downloader,
	 * it keeps the reference afterwards.
	 */
	protected void giveCachedPurchasesConfig(boolean hasCachedData) {
		try {
			if (purchasesConfigDownloader != null) {
				purchasesConfigDownloader.fileDidNotParse(application, purchasesConfigUrl, "feeds", hasCachedData, true, false);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}	
	
	protected void showNoContentError() {
		try {
			// Receiver and dialog are set up only once until connected() clears the flag, so
			// repeated failures do not register duplicate receivers.
			if (!receiverRegistered) {
	    		listenForConnection = new IntentFilter();

				listenForConnection.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);

				conRec = new ConnectionChangedReceiver();

				conRec.setListener(new ConnectionChangedReceiver.ConnectionChangeListener() {
					
					@Override
					public void disconnected() {
						
					}

					@Override
					public void connected() {
						// On reconnect, the dialog is dismissed and the receiver unregistered,
						// then the whole download restarts. Unregistering only happens when a
						// dialog exists.
						try {
							if (_notConnectedDialog != null) {
								_notConnectedDialog.dismiss();
								hostActivity.unregisterReceiver(conRec);
								receiverRegistered = false;
							}
							
							// Restarts with the current accountId, which is already the anonymous
							// id by the time this dialog can appear.
							downloadPurchaseConfig();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});				
				
				hostActivity.registerReceiver(conRec, listenForConnection);
				
				receiverRegistered = true;
				
				AlertDialog.Builder noConnectionAlert = new AlertDialog.Builder(hostActivity);
				
				noConnectionAlert.setTitle(application.getString(R.string.dialogs_noConnection_title));
				noConnectionAlert.setMessage(application.getString(R.string.startup_without_intenet_nor_cache));
				
				noConnectionAlert.setPositiveButton(application.getString(R.string.dialogs_buttons_noConnection_later), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							dialog.dismiss();
							// Choosing later closes the host activity, since there is no
							// configuration to continue with.
							hostActivity.finish();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}			
				});
				
				noConnectionAlert.setNegativeButton(application.getString(R.string.dialogs_buttons_noConnection_settings), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
					        // Opens wireless settings with request code 999. The dialog stays up
					        // because it is not cancelable, and the receiver retries once
					        // connectivity changes.
					        hostActivity.startActivityForResult(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS), 999);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}			
				});
				
    			if (_notConnectedDialog == null) {
    				// Dialog creation and show are posted to the UI thread, since this path starts
    				// from a download callback.
    				hostActivity.runOnUiThread(new Runnable() {
        				@Override
						public void run() {
        					try {
    	    					_notConnectedDialog = noConnectionAlert.create();
    	    					_notConnectedDialog.setCanceledOnTouchOutside(false);
    	    					_notConnectedDialog.setCancelable(false);
    	    					_notConnectedDialog.show();
        					} catch (Exception ex) {
        						ex.printStackTrace();
        					}
        				}
        			});
        		} else if (!_notConnectedDialog.isShowing()) {
        			// A dialog that was created but is no longer showing is replaced with a fresh
        			// one; a showing one is left alone.
        			hostActivity.runOnUiThread(new Runnable() {
        				@Override
						public void run() {
        					try {
        						_notConnectedDialog = noConnectionAlert.create();
    	    					_notConnectedDialog.setCanceledOnTouchOutside(false);
    	    					_notConnectedDialog.setCancelable(false);
    	    					_notConnectedDialog.show();
        					} catch (Exception ex) {
        						ex.printStackTrace();
        					}
        				}
        			});
        		}
            }
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	//endregion
}
