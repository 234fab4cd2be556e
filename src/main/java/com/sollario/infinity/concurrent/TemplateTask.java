/*
 * Turns a JSON template string into a Template tree of ViewConfiguration objects on an AsyncTask
 * worker thread, then reports the outcome to templateListener on the UI thread. doInBackground
 * reads the template text and an edition guid, and hands the root object to parseComponent.
 * parseComponent recurses through "subviews" and "templates" and builds, for each component, its
 * per-orientation layout, states, events, data URL and tabs through the smaller parse helpers.
 * Type, event and action keys are matched case-insensitively against fixed lists; a key not on
 * those lists yields null, and the caller then drops that item. Helpers log their exceptions and
 * return null instead of throwing, so a bad fragment removes only the piece that holds it, while a
 * failed root makes the task report templateFailed. Font downloads are requested through the
 * listener while states are parsed, so those calls run on the worker thread.
 */
package com.sollario.infinity.concurrent;

import android.os.AsyncTask;

import com.sollario.infinity.components.Consts;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.objectified.infinity.Anchors;
import com.sollario.infinity.components.objectified.infinity.Border;
import com.sollario.infinity.components.objectified.infinity.ChildTemplate;
import com.sollario.infinity.components.objectified.infinity.Event;
import com.sollario.infinity.components.objectified.infinity.LayoutConfiguration;
import com.sollario.infinity.components.objectified.infinity.Padding;
import com.sollario.infinity.components.objectified.infinity.Position;
import com.sollario.infinity.components.objectified.infinity.State;
import com.sollario.infinity.components.objectified.infinity.Tab;
import com.sollario.infinity.components.objectified.infinity.Template;
import com.sollario.infinity.components.objectified.infinity.ViewConfiguration;
import com.sollario.infinity.components.viewmaker.minions.StateMinion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Takes String parameters, where index 0 is the template JSON and index 1 is the edition guid, and
 * produces a Template that onPostExecute hands to the listener.
 */
public class TemplateTask extends AsyncTask<String, Object, Template> {

	public static final String TAG = "TemplateTask";
	/**
	 * Set this before execute. It receives requestFont calls from the worker thread during
	 * parsing, and then templateLoaded or templateFailed on the UI thread. When it is null, the
	 * results are dropped.
	 */
	public Listeners.TemplateListener templateListener;

	@Override
	protected Template doInBackground(String... arg0) {
		try {
			Thread.currentThread().setName(this.getClass().getSimpleName()); // Name the worker thread after this task

			// Both parameters are required. If either is missing, or the text is not a JSON
			// object, an exception is thrown, caught below, and the task yields null, which
			// becomes templateFailed.
			JSONObject jsonObject = new JSONObject(arg0[0]);
			if(jsonObject != null) {
				Template renderedTemplate = new Template();

				renderedTemplate.templateName = jsonObject.optString("name");
				renderedTemplate.viewConfigurations = new HashMap<String, ViewConfiguration>();

				// The guid may be null or empty, and in that case no product data URL gets an
				// edition parameter.
				String parentEditionGuid = arg0[1];

				//Get the root view configuration, this will natural fill itself in.
				ViewConfiguration rootViewConfiguration = parseComponent(jsonObject, renderedTemplate.viewConfigurations, parentEditionGuid);
				// If the root component fails to parse, parseComponent returns null and this
				// dereference throws, so the whole task fails rather than returning a Template
				// with no root.
				renderedTemplate.rootIdentifier = rootViewConfiguration.identifier;
				// Only the root goes into this map; parseComponent passes the map down but never
				// adds to it, so nested components are reachable only through their parent's
				// childTemplates.
				renderedTemplate.viewConfigurations.put(rootViewConfiguration.identifier, rootViewConfiguration);
				return renderedTemplate;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds one ViewConfiguration from a layer object and recurses into its subviews and keyed
	 * templates. Any uncaught exception in this method discards this component and returns null,
	 * and the parent then skips it without failing itself.
	 */
	protected ViewConfiguration parseComponent(JSONObject layerJsonObject, HashMap<String, ViewConfiguration> viewConfigurations, String parentEditionGuid){
		ViewConfiguration viewConfiguration = null;
		try {
			viewConfiguration = new ViewConfiguration();
			// Normalises the type to its canonical casing, for example "psllabel" becomes
			// "PSLLabel"; an unknown type leaves type null.
			viewConfiguration.type = convertTypeToType(layerJsonObject.optString("type"));
			viewConfiguration.identifier = layerJsonObject.optString("identifier");

			// optBoolean gives false when a flag is absent, so a component with neither flag set
			// falls through to the landscape-only branch.
			boolean showOnPortrait = layerJsonObject.optBoolean("showOnPortrait");
			boolean showOnLandscape = layerJsonObject.optBoolean("showOnLandscape");

			JSONObject jsonObject;
			
			/*
			 * We do Landscape and Portrait safety checks first as there is the possibility that we need to only set one portrait or landscape configuration
			 * and either config can be null but the other provided.
			 */
			
			if(showOnPortrait && showOnLandscape){
				//Show on Both orientations.
				viewConfiguration.visiblity = Consts.ORIENTATION_VISIBILITY.BOTH;
				// Spaces are escaped for use in a URL, for example "cover art.png" becomes
				// "cover%20art.png"; a missing key gives "" and stays "".
				viewConfiguration.portraitBackgroundImage = layerJsonObject.optString("portraitBackgroundImage").replace(" ", "%20");
				viewConfiguration.landscapeBackgroundImage = layerJsonObject.optString("landscapeBackgroundImage").replace(" ", "%20");
				
				//Parse both portrait and landscape configurations.
				viewConfiguration.portraitConfiguration = parseLayoutConfiguration(viewConfiguration.identifier, layerJsonObject, "portrait");
				// Each orientation gets its own LayoutConfiguration, read from that orientation's
				// sub-objects of position, paddings and borders.
				viewConfiguration.landscapeConfiguration = parseLayoutConfiguration(viewConfiguration.identifier, layerJsonObject, "landscape");
			}else if(showOnPortrait && !showOnLandscape){
				//Show on Portrait only.
				viewConfiguration.visiblity = Consts.ORIENTATION_VISIBILITY.PORTRAIT;
				viewConfiguration.portraitBackgroundImage = layerJsonObject.optString("portraitBackgroundImage").replace(" ", "%20");
				viewConfiguration.portraitConfiguration = parseLayoutConfiguration(viewConfiguration.identifier, layerJsonObject, "portrait");
			}else{
				//Show on Landscape Only.
				viewConfiguration.visiblity = Consts.ORIENTATION_VISIBILITY.LANDSCAPE;
				// Also reached when both flags are false, so such a component is treated as
				// landscape-only rather than hidden.
				viewConfiguration.landscapeBackgroundImage = layerJsonObject.optString("landscapeBackgroundImage").replace(" ", "%20");
				viewConfiguration.landscapeConfiguration = parseLayoutConfiguration(viewConfiguration.identifier, layerJsonObject, "landscape");
			}
			
			JSONArray jsonArray = layerJsonObject.optJSONArray("states");
			if(jsonArray != null && jsonArray.length() > 0){
				// parseStates returns a pair of maps, portrait at index 0 and landscape at index
				// 1, or null on failure, in which case both state maps stay unset.
				Object[] stateArray = parseStates(jsonArray);
				if(stateArray != null){
					viewConfiguration.portraitStates = (HashMap<String, State>)stateArray[0];
					viewConfiguration.landscapeStates = (HashMap<String, State>)stateArray[1];
				}
			}
			
			jsonArray = layerJsonObject.optJSONArray("subviews");
			if(jsonArray != null){
				int jsonArrayLength = jsonArray.length();
				if(jsonArrayLength > 0){
					viewConfiguration.childViews = new ArrayList<String>();
					viewConfiguration.childTemplates = new HashMap<String, ViewConfiguration>();
					
					for (int z = 0; z < jsonArrayLength; z++){
						// getJSONObject throws if an entry is not an object, which aborts this
						// whole component through the outer catch.
						jsonObject = jsonArray.getJSONObject(z);
						ViewConfiguration childViewConfiguration = parseComponent(jsonObject, viewConfigurations, parentEditionGuid);
						// A child that failed to parse comes back null and is left out, so
						// childViews holds only the identifiers of children that parsed.
						if(childViewConfiguration != null){
							viewConfiguration.childViews.add(childViewConfiguration.identifier);
							// Children are keyed by identifier, so two subviews with the same
							// identifier leave only the later one in the map, although childViews
							// lists both.
							viewConfiguration.childTemplates.put(childViewConfiguration.identifier, childViewConfiguration);
						}
					}
					viewConfiguration.childViews.trimToSize();
				}
			}
			
			jsonObject = layerJsonObject.optJSONObject("events");
			if(jsonObject != null){
				viewConfiguration.events = new HashMap<String, ArrayList<Event>>();
				
				Iterator<String> allKeys = jsonObject.keys();
				while(allKeys.hasNext()){
					
					String eventTrigger = allKeys.next();
					// Only event names on the fixed list are parsed; any other key in "events" is
					// ignored.
					String convertedEventTypeToType = convertKeyToEventType(eventTrigger);
					if(convertedEventTypeToType != null){
						parseEventType(jsonObject, convertedEventTypeToType, viewConfiguration.events);
					}
				}
			}
			
			//this will pull out the default state
			State defaultState = StateMinion.getChosenState(viewConfiguration, "default", true);

			if(viewConfiguration.events.containsKey("onTouch")){
				ArrayList<Event> onTouchEvents = viewConfiguration.events.get("onTouch");
				// The list can exist but be empty when every onTouch entry had an unknown action,
				// because parseEventType creates the list before parsing the entries.
				if(onTouchEvents.size() > 0){
					for(Event event : onTouchEvents){

						// actionType already holds the canonical spelling produced by
						// convertKeyToEventAction.
						if(event.actionType.equalsIgnoreCase("push inbox")){
							defaultState.bindings.put("alwaysShow", event.params.get("alwaysShow"));
						}
					}
				}
			}

			String dataUrl = layerJsonObject.optString("dataURL");
			// A product data URL gets the edition appended, for example
			// ".../get_products.aspx?a=1" with guid "g1" becomes
			// ".../get_products.aspx?a=1&editionguid=g1". Any other URL, or an empty guid, is left
			// as it is.
			if(parentEditionGuid != null && !parentEditionGuid.equals("") && dataUrl.contains("get_products.aspx")){
				dataUrl += "&editionguid=" + parentEditionGuid;
			}

			String dataRootPath = layerJsonObject.optString("rootKeyPath");
			viewConfiguration.dataUrl = dataUrl;
			viewConfiguration.dataRootPath = dataRootPath;
			
			// Keyed templates share childTemplates with the subviews but are stored under their
			// "id", so an id equal to a subview identifier replaces that subview's entry.
			jsonArray = layerJsonObject.optJSONArray("templates");
			if(jsonArray != null){
				int jsonArrayLength = jsonArray.length();
				if(jsonArrayLength > 0){
					if(viewConfiguration.childTemplates == null)
						viewConfiguration.childTemplates = new HashMap<String, ViewConfiguration>();
					
					for (int z = 0; z < jsonArrayLength; z++){
						jsonObject = jsonArray.getJSONObject(z);
						
						JSONObject templateJsonObject = jsonObject.optJSONObject("template");
						String templateId = jsonObject.optString("id");
						
						// Entries without an id are skipped before parsing, since they could not
						// be looked up.
						if(!templateId.equals("")){
							// The template body comes from the "template" key; if that key is
							// absent, the null object makes the nested call fail and return null,
							// and the entry is skipped.
							ViewConfiguration childTemplate = parseComponent(templateJsonObject, viewConfiguration.childTemplates, parentEditionGuid);
							if(childTemplate != null){
								viewConfiguration.childTemplates.put(templateId, childTemplate);
							}
						}
					}
				}
			}

			// Each tab entry becomes a Tab holding only strings; entries that are not objects make
			// getJSONObject throw and fail the component.
			jsonArray = layerJsonObject.optJSONArray("tabs");
			if(jsonArray != null){
				int jsonArrayLength = jsonArray.length();
				if(jsonArrayLength > 0){
					viewConfiguration.tabs = new ArrayList<Tab>();
					
					for (int z = 0; z < jsonArrayLength; z++){
						jsonObject = jsonArray.getJSONObject(z);
						
						Tab tab = parseTab(jsonObject);
						if(tab != null){
							viewConfiguration.tabs.add(tab);
						}
					}
					viewConfiguration.tabs.trimToSize();
				}
			}
		} catch (Exception ex) {
			// Logging and nulling here is the only error path, so callers have to treat a null
			// return as an unusable component.
			ex.printStackTrace();
			viewConfiguration = null;
		}
		return viewConfiguration;
	}
	
	/**
	 * Returns the canonical spelling of a known component type, matched without regard to case, or
	 * null when the type is unknown.
	 */
	protected String convertTypeToType(String originalType) {
		try {
			
			if(originalType.equalsIgnoreCase("PSLAdvertView"))	return "PSLAdvertView";			
			if(originalType.equalsIgnoreCase("PSLViewController"))	return "PSLViewController";
			if(originalType.equalsIgnoreCase("PSLImageView"))	return "PSLImageView";
			if(originalType.equalsIgnoreCase("PSLLabel"))	return "PSLLabel";
			if(originalType.equalsIgnoreCase("PSLShape"))	return "PSLShape";
			if(originalType.equalsIgnoreCase("PSLCircle"))	return "PSLCircle";
			if(originalType.equalsIgnoreCase("PSLButton"))	return "PSLButton";
			if(originalType.equalsIgnoreCase("PSLTableView"))	return "PSLTableView";
			if(originalType.equalsIgnoreCase("PSLCollectionView"))	return "PSLCollectionView";
			if(originalType.equalsIgnoreCase("PSLHorizontalKeyline"))	return "PSLHorizontalKeyline";
			if(originalType.equalsIgnoreCase("PSLVerticalKeyline"))	return "PSLVerticalKeyline";
			if(originalType.equalsIgnoreCase("PSLReaderViewController"))	return "PSLReaderViewController";
			if(originalType.equalsIgnoreCase("PSLTabBarController"))	return "PSLTabBarController";
			if(originalType.equalsIgnoreCase("PSLProgressView"))	return "PSLProgressView";
			if(originalType.equalsIgnoreCase("PSLTextField"))	return "PSLTextField";
			
			if(originalType.equalsIgnoreCase("PSLMiniFlip"))	return "PSLMiniFlip";  //MINI-FLIP
			if(originalType.equalsIgnoreCase("PSLVideoPlayerView"))	return "PSLVideoPlayerView";
			if(originalType.equalsIgnoreCase("PSLCollectionCell"))	return "PSLCollectionCell";
			if(originalType.equalsIgnoreCase("PSLWebView"))	return "PSLWebView";
			if(originalType.equalsIgnoreCase("PSLDropDown"))	return "PSLDropDown";
			if(originalType.equalsIgnoreCase("PSLScrollView"))	return "PSLScrollView";
			if(originalType.equalsIgnoreCase("PSLScrollViewHorizontal"))	return "PSLScrollViewHorizontal";
			if(originalType.equalsIgnoreCase("PSLScrollViewCell"))	return "PSLScrollViewCell";
			if(originalType.equalsIgnoreCase("PSLPuzzleView"))	return "PSLPuzzleView";
			if(originalType.equalsIgnoreCase("PSLTextView"))	return "PSLTextView";
			if(originalType.equalsIgnoreCase("PSLReaderSubViewViewController"))	return "PSLReaderSubViewViewController";
			
			if(originalType.equalsIgnoreCase("PSLDataCaptureViewController"))	return "PSLDataCaptureViewController";
			if(originalType.equalsIgnoreCase("PSLContainer"))	return "PSLContainer";
			if(originalType.equalsIgnoreCase("PSLFlowBox"))	return "PSLFlowBox";
			if(originalType.equalsIgnoreCase("PSLFlowBoxSE"))	return "PSLFlowBoxSE";
			if(originalType.equalsIgnoreCase("PSLShrinkBox"))	return "PSLShrinkBox";

			return null;

		} catch (Exception cause) {
			cause.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Maps an event key to its canonical name, matched without regard to case, or returns null so
	 * that parseComponent skips that event.
	 */
	protected String convertKeyToEventType(String originalType) {
		try {
			
			if(originalType.equalsIgnoreCase("didEnterBackground")) return "didEnterBackground"; //background actions
			if(originalType.equalsIgnoreCase("didEnterForeground")) return "didEnterForeground";
			
			if(originalType.equalsIgnoreCase("DownloadComplete")) return "DownloadComplete"; //downloads & progress
			if(originalType.equalsIgnoreCase("onComplete")) return "onComplete";
			
			if(originalType.equalsIgnoreCase("onDoubleTap")) return "onDoubleTap"; //gestures
			if(originalType.equalsIgnoreCase("onLongPress")) return "onLongPress";
			if(originalType.equalsIgnoreCase("onRotate")) return "onRotate";
			if(originalType.equalsIgnoreCase("onSwipe")) return "onSwipe";
			if(originalType.equalsIgnoreCase("onSwipeDown")) return "onSwipeDown";
			if(originalType.equalsIgnoreCase("onSwipeLeft")) return "onSwipeLeft";
			if(originalType.equalsIgnoreCase("onSwipeRight")) return "onSwipeRight";
			if(originalType.equalsIgnoreCase("onSwipeUp")) return "onSwipeUp";
			
			if(originalType.equalsIgnoreCase("onTimerFired")) return "onTimerFired"; //component specific
			if(originalType.equalsIgnoreCase("onTouch")) return "onTouch";
			if(originalType.equalsIgnoreCase("onValueChange")) return "onValueChange";
			if(originalType.equalsIgnoreCase("progressUpdate")) return "progressUpdate";
			
			if(originalType.equalsIgnoreCase("viewDidLoad")) return "viewDidLoad";
			if(originalType.equalsIgnoreCase("viewWillAppear")) return "viewWillAppear";
			
			if(originalType.equalsIgnoreCase("On Purchase Success")) return "On Purchase Success";	//custom notifications
			if(originalType.equalsIgnoreCase("onLoginSucessful")) return "onLoginSucessful";
			if(originalType.equalsIgnoreCase("onLoginUnSucessful")) return "onLoginUnSucessful";
			
			return null;

		} catch (Exception cause) {
			cause.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Tries the action groups in a fixed order and returns the first canonical match. Because no
	 * key appears in two groups, the order only affects speed, and an unmatched key returns null
	 * so that parseEvent drops the event.
	 */
	protected String convertKeyToEventAction(String actionKey){
		try{
			String eventType = convertToReaderKey(actionKey);
			if(eventType != null) return eventType;
			
			eventType = convertToDownloadKey(actionKey);
			if(eventType != null) return eventType;
			
			eventType = convertToSubscriptionKey(actionKey);
			if(eventType != null) return eventType;
			
			eventType = convertToViewKey(actionKey);
			if(eventType != null) return eventType;
			
			eventType = convertToAppActions(actionKey);
			if(eventType != null) return eventType;
			
			eventType = convertToRichMediaActions(actionKey);
			if(eventType != null) return eventType;
			
			eventType = convertToTextActions(actionKey);
			if(eventType != null) return eventType;
			
			eventType = convertToFormActions(actionKey);
			if(eventType != null) return eventType;
			
			if(actionKey.equalsIgnoreCase("trackEvent")) return "trackEvent";		
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Each group helper below returns the canonical spelling of a matching action, or null so that
	 * the next group is tried.
	 */
	protected String convertToFormActions(String actionKey){
		try{
			if(actionKey.equalsIgnoreCase("submit"))	return "submit";
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return null;
	}
	
	protected String convertToTextActions(String actionKey){
		try{
			if(actionKey.equalsIgnoreCase("set text"))	return "set text";
			if(actionKey.equalsIgnoreCase("changeColor")) return "changeColor";
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return null;
	}
	
	protected String convertToRichMediaActions(String actionKey){
		try{
			// This value is also checked in parseComponent, where a push inbox touch event passes
			// its alwaysShow parameter to the default state.
			if(actionKey.equalsIgnoreCase("push inbox"))	return "push inbox";
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return null;
	}
	
	protected String convertToAppActions(String actionKey){
		try{
			if(actionKey.equalsIgnoreCase("clearCache"))	return "clearCache";
			if(actionKey.equalsIgnoreCase("launchApp")) return "launchApp";
			if(actionKey.equalsIgnoreCase("sendFeedback")) return "sendFeedback";
			if(actionKey.equalsIgnoreCase("changeZone")) return "changeZone";
			if(actionKey.equalsIgnoreCase("openCacheSettings")) return "openCacheSettings";
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return null;
	}
	
	protected String convertToSubscriptionKey(String actionKey){
		try{
			if(actionKey.equalsIgnoreCase("purchase"))	return "purchase";
			if(actionKey.equalsIgnoreCase("restorePurchases")) return "restorePurchases";
			if(actionKey.equalsIgnoreCase("login")) return "login";
			if(actionKey.equalsIgnoreCase("logout")) return "logout";
			if(actionKey.equalsIgnoreCase("verifyLogin")) return "verifyLogin";
			if(actionKey.equalsIgnoreCase("OpenCC")) return "OpenCC";
			if(actionKey.equalsIgnoreCase("loadSubscriptionView")) return "loadSubscriptionView"; //subscription actions
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return null;
	}
	
	protected String convertToDownloadKey(String actionKey){
		try{
			if(actionKey.equalsIgnoreCase("download"))	return "download";		//downloads & progress
			if(actionKey.equalsIgnoreCase("setProgress")) return "setProgress";
			if(actionKey.equalsIgnoreCase("removeDownload")) return "removeDownload";
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return null;
	}
	
	protected String convertToViewKey(String actionKey){
		try{
			if(actionKey.equalsIgnoreCase("openURL"))	return "openURL";
			if(actionKey.equalsIgnoreCase("refresh"))	return "refresh";
			if(actionKey.equalsIgnoreCase("loadURL")) return "loadURL";
			if(actionKey.equalsIgnoreCase("loadView")) return "loadView";
			if(actionKey.equalsIgnoreCase("reload")) return "reload";
			if(actionKey.equalsIgnoreCase("removeView")) return "removeView";
			if(actionKey.equalsIgnoreCase("changeState")) return "changeState";
			if(actionKey.equalsIgnoreCase("toggleState")) return "toggleState";
			if(actionKey.equalsIgnoreCase("moveView")) return "moveView";
			if(actionKey.equalsIgnoreCase("unloadURL")) return "unloadURL";
			if(actionKey.equalsIgnoreCase("slide")) return "slide";
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return null;
	}
	
	//Convert actions that are specific to the reader view
	protected String convertToReaderKey(String actionKey){
		try{
			if(actionKey.equalsIgnoreCase("left"))	return "left";		//reader actions
			if(actionKey.equalsIgnoreCase("right"))	return "right";
			if(actionKey.equalsIgnoreCase("up"))	return "up";	
			if(actionKey.equalsIgnoreCase("down"))	return "down";
			if(actionKey.equalsIgnoreCase("jump to page")) return "jump to page";
			if(actionKey.equalsIgnoreCase("dps mode on")) return "dps mode on";
			if(actionKey.equalsIgnoreCase("dps mode off")) return "dps mode off";
			if(actionKey.equalsIgnoreCase("toggle dps mode")) return "toggle dps mode";
			if(actionKey.equalsIgnoreCase("openReaderMenu")) return "openReaderMenu";
			if(actionKey.equalsIgnoreCase("search")) return "search";
			if(actionKey.equalsIgnoreCase("tweet")) return "tweet";
			if(actionKey.equalsIgnoreCase("loadDigitalEdition")) return "loadDigitalEdition";
			if(actionKey.equalsIgnoreCase("showTutorial")) return "showTutorial";
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Missing fields become empty strings through optString, so a Tab is returned even for an
	 * empty object.
	 */
	protected Tab parseTab(JSONObject jsonObject){
		Tab tab = null;
		try{
			tab = new Tab();
			tab.imageUrl = jsonObject.optString("imageURL");
			tab.name = jsonObject.optString("name");
			tab.type = jsonObject.optString("type");
			tab.url = jsonObject.optString("url");			
		}catch(Exception ex){
			ex.printStackTrace();
			tab = null;
		}
		return tab;
	}
	
	/**
	 * Appends the parsed events of one trigger to its list in the shared events map, creating the
	 * list on first use. Entries whose action is unknown are left out.
	 */
	protected void parseEventType(JSONObject jsonObject, String eventTypeToParse, HashMap<String, ArrayList<Event>> events){
		try {
			JSONArray jsonArray = jsonObject.optJSONArray(eventTypeToParse);
			if(jsonArray != null){
				int jsonArrayLength = jsonArray.length();
				if(jsonArrayLength > 0){
					for (int i = 0; i < jsonArrayLength; i++) {
						// The parameter variable is reused for each entry, which is safe because
						// the array was already taken from the original object.
						jsonObject = jsonArray.getJSONObject(i);
						
						if(!events.containsKey(eventTypeToParse))
							events.put(eventTypeToParse, new ArrayList<Event>());
						
						ArrayList<Event> eventTypeArrayList = events.get(eventTypeToParse);
						
						Event event = parseEvent(jsonObject);
						if(event != null){
							eventTypeArrayList.add(event);
							eventTypeArrayList.trimToSize();
						}
					}
				}
			}
		} catch (Exception jsonException) {
			jsonException.printStackTrace();
		}
	}
	
	/**
	 * Builds an Event only when the action is known. Every other key except "action" and "rules"
	 * is copied into params as a string, for example {"action":"openURL","url":"x"} gives
	 * actionType "openURL" with params {url=x}.
	 */
	protected Event parseEvent(JSONObject jsonObject){
		try {
			Event event = new Event();
			
			String actionKey = jsonObject.optString("action");
			String actionKeyToActionType = convertKeyToEventAction(actionKey);
			
			if(actionKeyToActionType != null){
				event.actionType = actionKeyToActionType;
				
				event.params = new HashMap<String, String>();
				
				String key = "";
				String value = "";
				
				//need to handle the option values and rules separately
				Iterator<String> jsonObjectKeys = jsonObject.keys();
				while(jsonObjectKeys.hasNext()){
					key = jsonObjectKeys.next();
					
					if(!key.equals("action") && !key.equals("rules")){
						// optString turns numbers, booleans and nested objects into their text
						// form, so params always holds strings.
						value = jsonObject.optString(key);
						
						// Empty values are left out, so a lookup for a key that was present but
						// blank returns null just like a key that was missing.
						if(!value.equals(""))
							event.params.put(key, value);	
					}
				}
				
				//parse rules
				JSONArray jsonArray = jsonObject.optJSONArray("rules");
				ArrayList<String> rules = parseRules(jsonArray);
				
				// When there are no rules, Event keeps its own default for rules.
				if(rules != null){
					event.rules = rules;
				}
				return event;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Collects position, padding and the four borders for one orientation key, "portrait" or
	 * "landscape". Each part stays null when its orientation sub-object is absent, and the result
	 * is null only if an exception escapes.
	 */
	protected LayoutConfiguration parseLayoutConfiguration(String identifier, JSONObject jsonObject, String orientationKey){
		LayoutConfiguration layoutConfiguration = null;
		try {
			layoutConfiguration = new LayoutConfiguration();
	
			//parsePosition returns null when no position exists for the orientationKey
			layoutConfiguration.position = parsePosition(identifier, jsonObject, orientationKey);

			JSONObject innerJsonObject = jsonObject.optJSONObject("paddings");
			if(innerJsonObject != null){
				innerJsonObject = innerJsonObject.optJSONObject(orientationKey);
				if(innerJsonObject != null)
					layoutConfiguration.padding = parsePadding(innerJsonObject);
			}
			
			innerJsonObject = jsonObject.optJSONObject("borders");
			if(innerJsonObject != null){
				innerJsonObject = innerJsonObject.optJSONObject(orientationKey);
				if(innerJsonObject != null){
					// parseBorder returns null for a side that is missing, so a layout can have,
					// for example, only a top border.
					layoutConfiguration.topBorder = parseBorder(innerJsonObject, "top");
					layoutConfiguration.bottomBorder = parseBorder(innerJsonObject, "bottom");
					layoutConfiguration.leftBorder = parseBorder(innerJsonObject, "left");
					layoutConfiguration.rightBorder = parseBorder(innerJsonObject, "right");
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			layoutConfiguration = null;
		}
		return layoutConfiguration;
	}

	//reads the position for the given orientation, or null if the template has none for it
	protected Position parsePosition(String identifier, JSONObject jsonObject, String orientationKey){
		// Looks up position.<orientation>; optInt gives 0 for any missing coordinate or size.
		try {
			JSONObject jObj = jsonObject.optJSONObject("position");
			if(jObj != null){
				jObj = jObj.optJSONObject(orientationKey);
				if(jObj != null){
					Position position = new Position();
					position.x = jObj.optInt("x");
					position.y = jObj.optInt("y");
					position.width = jObj.optInt("width");
					position.height = jObj.optInt("height");
					return position;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Each flag defaults to false when absent, since optBoolean is used.
	 */
	protected Anchors parseAnchors(JSONObject jsonObject){
		Anchors anchors = null;
		try {
			anchors = new Anchors();
			anchors.anchorBottom = jsonObject.optBoolean("anchorBottom");
			anchors.anchorTop = jsonObject.optBoolean("anchorTop");
			anchors.anchorLeft = jsonObject.optBoolean("anchorLeft");
			anchors.anchorRight = jsonObject.optBoolean("anchorRight");
			anchors.anchorWidth = jsonObject.optBoolean("anchorWidth");
			anchors.anchorHeight = jsonObject.optBoolean("anchorHeight");
		} catch (Exception cause) {
			cause.printStackTrace();
			anchors = null;
		}
		return anchors;
	}
	
	/**
	 * Each side is read from "<side>.width" with "px" removed, for example "12px" gives 12. A
	 * width that is not a number makes parseInt throw, and then the whole Padding becomes null
	 * rather than only that side.
	 */
	protected Padding parsePadding(JSONObject jsonObject){
		Padding padding = null;
		try{
			padding = new Padding();
			JSONObject innerJsonObject = jsonObject.optJSONObject("top");
			if(innerJsonObject != null){
				String dimension = innerJsonObject.optString("width").replace("px", "");
				padding.top = Integer.parseInt(dimension);
			}
				
			innerJsonObject = jsonObject.optJSONObject("bottom");
			if(innerJsonObject != null){
				String dimension = innerJsonObject.optString("width").replace("px", "");
				padding.bottom = Integer.parseInt(dimension);
			}
				
			innerJsonObject = jsonObject.optJSONObject("left");
			if(innerJsonObject != null){
				String dimension = innerJsonObject.optString("width").replace("px", "");
				padding.left = Integer.parseInt(dimension);
			}
				
			innerJsonObject = jsonObject.optJSONObject("right");
			if(innerJsonObject != null){
				String dimension = innerJsonObject.optString("width").replace("px", "");
				padding.right = Integer.parseInt(dimension);
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
			padding = null;
		}
		return padding;
	}
	
	protected Border parseBorder(JSONObject jsonObject, String orientationKey){
		try {
			// getJSONObject throws when the side is missing or not an object; that is caught
			// below, logged, and the side returns null.
			jsonObject = jsonObject.getJSONObject(orientationKey);
			if(jsonObject != null){
				Border border = new Border();
				String dimension = jsonObject.optString("width").replace("px", "");
				// A width of "2px" becomes 2, while an empty or non-numeric width throws and drops
				// this border.
				border.width = Integer.parseInt(dimension);
				
				String color = jsonObject.optString("color");
				border.colour = color;
	
				String type = jsonObject.optString("type");
				border.type = type;
				return border;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Splits the states into portrait and landscape maps keyed by state name, records each state's
	 * bindings and child templates, and asks the listener for any custom font named in the
	 * bindings.
	 */
	protected Object[] parseStates(JSONArray jsonArray){
		Object[] stateObject = null;
		try{
			HashMap<String, State> portraitStates = new HashMap<String, State>();
			HashMap<String, State> landscapeStates = new HashMap<String, State>();
			
			JSONObject jObj;
			// This flag persists from one state to the next, so a state without an "orientation"
			// object inherits the previous state's orientation, and the first such state counts as
			// landscape.
			boolean isPortrait = false;
			int jsonArrayLength = jsonArray.length();
			
			for (int z = 0; z < jsonArrayLength; z++) {
				jObj = jsonArray.getJSONObject(z);
				
				JSONObject orientationObject = jObj.optJSONObject("orientation");
				if(orientationObject != null){
					isPortrait = orientationObject.optBoolean("portrait");
				}
				
				State state = new State();
				state.name = jObj.optString("name");
				state.bindings = new HashMap<String, String>();
				
				JSONObject bindJo = jObj.optJSONObject("bindings");
				// Every binding value is stored as a string, whatever its JSON type.
				Iterator<?> bindingsKeys = bindJo.keys();
				
				String key = "";
				String value = "";
				String currFontName = "";
				String currFontUrl = "";
				while( bindingsKeys.hasNext() ){
					key = (String)bindingsKeys.next();
				    value = bindJo.optString(key);
					state.bindings.put(key, value);
					
					if(key.equals("fontURL")){
						currFontUrl = value;
					}else if(key.equals("font")){
						currFontName = value;
					}
					
				}
				// A font is requested only when both a name and a URL are present and the name is
				// not "Arial". This runs once per state, so a font shared by several states is
				// requested several times.
				if(templateListener != null && !currFontName.equals("") && !currFontName.equals("Arial") && !currFontUrl.equals("")){
					templateListener.requestFont(currFontName, currFontUrl);
				}
					
				JSONArray templatesArray = jObj.optJSONArray("templates");
				if(templatesArray != null){
					int templateLength = templatesArray.length();
					if(templateLength > 0){
						state.templates = new HashMap<String, ChildTemplate>();
						for(int y = 0; y < templateLength; y++ ){
							JSONObject tempObject = templatesArray.optJSONObject(y);
							ChildTemplate childTemplate = new ChildTemplate();
							
							childTemplate.id = tempObject.optString("id");
							// Both flags default to false when absent.
							childTemplate.consumesFeed = tempObject.optBoolean("consumesFeed", false);
							childTemplate.isDefault = tempObject.optBoolean("default", false);
							
							JSONArray jsonArray2 = tempObject.optJSONArray("rules");
							ArrayList<String> rules = parseRules(jsonArray2);
							if(rules != null){
								childTemplate.rules = rules;
							}
							
							// Child templates are keyed by id, so a duplicate id replaces the
							// earlier entry, and entries with no id share the "" key.
							state.templates.put(childTemplate.id, childTemplate);
						}
					}
				}
				
				// States with the same name in one orientation replace each other, and the last
				// one wins.
				if(isPortrait){
					portraitStates.put(state.name, state);
				}else{
					landscapeStates.put(state.name, state);
				}
			}
			
			stateObject = new Object[2];
			stateObject[0] = portraitStates;
			stateObject[1] = landscapeStates;
			
		} catch (Exception cause) {
			cause.printStackTrace();
			stateObject = null;
		}
		return stateObject;
	}
	
	/**
	 * Returns the non-blank "rule" strings, or null when the array is null or empty. The list can
	 * come back empty if every rule is blank, and callers only assign rules when the result is not
	 * null.
	 */
	protected ArrayList<String> parseRules(JSONArray jsonArray){
		try{
			if(jsonArray != null){
				int length = jsonArray.length();
				if(length > 0){
					ArrayList<String> rules = new ArrayList<String>();
					for(int z = 0; z < length; z++){
						JSONObject jsonObject = jsonArray.getJSONObject(z);
						String rule = jsonObject.optString("rule");
						
						if(!rule.equals(""))
							rules.add(rule);
					}
					rules.trimToSize();
					return rules;
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Template renderedTemplate) {
		super.onPostExecute(renderedTemplate);
		
		if(renderedTemplate != null){
			if(templateListener != null){
				templateListener.templateLoaded(renderedTemplate);
			}
		}else{
			if(templateListener != null){
				templateListener.templateFailed();
			}
		}
	}
}
