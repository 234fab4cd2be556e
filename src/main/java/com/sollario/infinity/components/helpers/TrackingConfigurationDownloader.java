/*
 * Fetches the tracking configuration for this app and platform and turns the JSON array into
 * TrackingConfig objects on the application. It then sets up TrackingMinion and records a single
 * launch event. downloadTrackingConfig builds the URL and starts the retriever, whose listener
 * calls parseTrackingConfig on success or giveCachedTrackingConfig on any failure other than
 * no-cache. A parse that throws also falls back to giveCachedTrackingConfig, and successListener
 * only ever hears about success.
 */
package com.sollario.infinity.components.helpers;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.objectified.infinity.TrackingConfig;
import com.sollario.infinity.components.objectified.infinity.TrackingEvent;
import com.sollario.infinity.components.viewmaker.minions.TrackingMinion;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackingConfigurationDownloader {
	
	//region Variables
	
	public InfinityApplication application;
	/**
	 * Called only on a successful parse; nothing here ever calls its failure method.
	 */
	public Listeners.PassFailListener successListener;
	
	protected String trackingConfigUrl;
	/**
	 * Cleared after either outcome is reported, so each request is reported to the retriever at
	 * most once.
	 */
	protected PS_HttpRetrieverV25 trackingConfigDownloader;
	
	/**
	 * Per-instance flag that lets trackAppLaunch fire at most once, even when the configuration is
	 * parsed more than once.
	 */
	protected boolean hasNotifiedLaunch = false;
	
	//endregion
	
	//region HTTP Downloaders
	
	public void downloadTrackingConfig() {
		try {
			//region URL
			trackingConfigUrl = application.getString(R.string.dns_root) + application.getString(R.string.urls_trackingConfig);
			
			trackingConfigUrl = trackingConfigUrl.replace("{APPID}", application.getString(R.string.config_appId));
			// Only the app id and platform are substituted; this URL carries no user data.
			trackingConfigUrl = trackingConfigUrl.replace("{PLATFORMID}", application.getTrackingApplicationPlatform());
			//endregion
				
			//region Listener
			PS_HttpRetrieverV25.HttpRetrieverListenerV25 listener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {
				
				//region Successful Init/Parse
				@Override
				public void finished(String result, boolean hasCachedData) {
					try {
						parseTrackingConfig(result, hasCachedData);	
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					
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
					try {
						//region Error Message
						if (!dex.error().equals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE)) {
							// A no-cache failure is ignored entirely: no tracking setup, no launch
							// event and no callback.
							giveCachedTrackingConfig(false);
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
			trackingConfigDownloader = application.getHttpRetriever(application, trackingConfigUrl, listener);
			
			if (trackingConfigDownloader != null) {
				trackingConfigDownloader.execute();
			}
			//endregion
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	//endregion

	//region Parse Helpers

	protected void parseTrackingConfig(String result, boolean hasCachedData) {
        try {
    		try {
				//region Object Classes
				JSONArray rootArray = new JSONArray(result);
				int arrayCount = rootArray.length();
				
				// An empty array keeps the previous trackingConfigs list, while a non-empty one
				// replaces it wholesale.
				if (arrayCount > 0) {
					application.trackingConfigs = new ArrayList<TrackingConfig>();
					
					JSONObject configurationObject;
					
					for (int i = 0; i < arrayCount; i++) {
						configurationObject = rootArray.optJSONObject(i);
						
						if (configurationObject != null) {
							
							//region Main Properties (Name/Provider/Provider IDs)
							TrackingConfig trackConfig = new TrackingConfig();
							
							trackConfig.name = configurationObject.optString("Name");
							trackConfig.provider = configurationObject.optString("Provider");
							
							trackConfig.providerId_1 = configurationObject.optString("ProviderID1");
							trackConfig.providerId_2 = configurationObject.optString("ProviderID2");
							//endregion
							
							//region Events
							JSONArray eventsArray = configurationObject.optJSONArray("Information");
							
							if (eventsArray != null) {
								int eventsCount = eventsArray.length();
								
								if (eventsCount > 0) {
									HashMap<String, TrackingEvent> events = new HashMap<String, TrackingEvent>();
									
									JSONObject eventObject, eventParametersObject;
									JSONArray eventParametersArray;
									
									// Events are keyed by their Code value, so of two events with
									// the same code only the last is kept. An event without a code
									// is stored under the empty string.
									for (int ii = 0; ii < eventsCount; ii++) {
										eventObject = eventsArray.optJSONObject(ii);
										
										if (eventObject != null) {
											//region Event Properties
											TrackingEvent trackEvent = new TrackingEvent();
											
											trackEvent.name = eventObject.optString("Name");
											trackEvent.trigger = eventObject.optString("Code");
											
											trackEvent.params = new HashMap<String, String>();
											//endregion
											
											//region Event Parameters
											eventParametersArray = eventObject.optJSONArray("Information");
											
											if (eventParametersArray != null) {
												int parametersCount = eventParametersArray.length();
												
												if (parametersCount > 0) {
													String paramName, paramValue;
													
													for (int iii = 0; iii < parametersCount; iii++) {
														eventParametersObject = eventParametersArray.optJSONObject(iii);
														
														if (eventParametersObject != null) {
															paramName = eventParametersObject.optString("Name");
															paramValue = eventParametersObject.optString("Value");
															
															// Parameters without a name are dropped, and a
															// missing value becomes an empty string.
															if (!paramName.equals("")) {
																trackEvent.params.put(paramName, paramValue);
															}
														}
													}
												}
											}
											//endregion
											
											events.put(trackEvent.trigger, trackEvent);
										}
									}
									
									trackConfig.events = events;
								}
							}
							//endregion
							
							application.trackingConfigs.add(trackConfig);
						}
					}
					
					application.trackingConfigs.trimToSize();
				}
				//endregion
				
				//region Tracking Minion
		    	TrackingMinion.setupTrackingMinion(application);
				
				// Runs after the minion is set up, so the launch event goes through the freshly
				// loaded configuration.
				trackAppLaunch();
				//endregion
				
				//region Configuration Downloader
				if (trackingConfigDownloader != null) {
					trackingConfigDownloader.fileParsedCorrectly(application, trackingConfigUrl, "feeds", hasCachedData);
					trackingConfigDownloader = null;
				}
				//endregion
				
				//region Callback
				if (successListener != null) {
					successListener.success();
				}
				//endregion
			} catch (Exception ex) {
				ex.printStackTrace();
				
				// Passes the retriever's own hasCachedData flag, whereas the download failure path
				// always passes false.
				giveCachedTrackingConfig(hasCachedData);
			}
        } finally {
        	
        }
	}
	//endregion
	
	//region Helpers
	protected void giveCachedTrackingConfig(boolean hasCachedData) {
		try {
			if (trackingConfigDownloader != null) {
				trackingConfigDownloader.fileDidNotParse(application, trackingConfigUrl, "feeds", hasCachedData, true, false);
				trackingConfigDownloader = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	protected void trackAppLaunch() {
		try {
			// The flag is set before tracking, so the launch counts as sent even if trackEvent
			// throws.
			if (!hasNotifiedLaunch) {
				//region Notify Once Per App Instance
				hasNotifiedLaunch = true;
				//endregion
				
				//region Track Launch Event
				TrackingMinion.trackEvent("launchApp");
				//endregion
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	//endregion
}
