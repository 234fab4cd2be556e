/*
 * Holds the tracking settings in plain public fields: PS_Omniture.loadOmnitureConfig() fills a new
 * instance from the JSON asset, and triggerEvent() reads it for every event it sends.
 */
package com.sollario.thirdparty.omniture;

import java.util.HashMap;

/**
 * Settings for PS_Omniture, read by PS_Omniture.loadOmnitureConfig().
 */
public class OmnitureConfig {

	/**
	 * SimpleDateFormat pattern for dates sent as tracking values (e.g. the install date).
	 */
	public String dateFormat = "yyyy-MM-dd";

	/**
	 * Names and types the screens use for their page names, e.g. "infinityPageName" →
	 * "App:%pagename%", "editionPageType" → "reader".
	 */
	public HashMap<String, String> mCustomTypes = new HashMap<String, String>();

	/**
	 * How each event is sent, by event name. Null means every event is sent with the defaults.
	 */
	public HashMap<String, OmnitureEvent> mEvents;

	/**
	 * One entry of mEvents; loadOmnitureConfig sets isState only for type "state" (any case), so
	 * every other type, or a missing one, makes an action.
	 */
	public static class OmnitureEvent {
		/**
		 * True sends a state (a page view), false an action.
		 */
		public boolean isState;
		/**
		 * State or action name, with %placeholders%; empty uses the default name.
		 */
		public String name;
		/**
		 * Context-data key → value with %placeholders%; empty sends all of the event's values.
		 */
		public HashMap<String, String> data;
	}
}
