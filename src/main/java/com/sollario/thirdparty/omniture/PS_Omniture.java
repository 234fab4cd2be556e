/*
 * Turns app events into Adobe Analytics state or action calls. loadOmnitureConfig() must run
 * first, because triggerEvent() drops every event while mOmnitureConfig is null. For each event,
 * triggerEvent() copies the caller's values and fills "pageName" markers. It then builds context
 * data either from the event's template, through parsePlaceholders() and replacePlaceholder(), or
 * from all of the values, with putEdition() spreading an edition into fields. Last it picks the
 * name and whether to send a state or an action. convertParams() is a separate step that turns
 * text template values into the typed map triggerEvent() takes.
 */
package com.sollario.thirdparty.omniture;

import android.content.Context;
import android.text.TextUtils;

import com.adobe.mobile.Analytics;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Omniture (Adobe Analytics) events, sent through com.adobe.mobile.Analytics. The Adobe library
 * itself must have had Config.setContext() called.
 * <p>
 * The settings come from the asset "omnitureConfig.json" when the app has one:
 * <pre>
 * {
 *   "dateFormat": "MM/dd/yyyy",
 *   "customTypes": { "infinityPageName": "App:%pagename%", "editionPageType": "reader" },
 *   "events": {
 *     "pageView": { "type": "state", "name": "%pageName%" },
 *     "editionDownload": { "type": "action", "name": "Edition Download",
 *                          "data": { "edition": "%editionName% %editionDate%" } }
 *   }
 * }
 * </pre>
 * Without the asset (or without "events") every event is sent: page-view events as a state named
 * after the page, the others as an action named after the event, with all of their values as
 * context data.
 */
public class PS_Omniture {

	public static final String CONFIG_ASSET = "omnitureConfig.json";

	/**
	 * Events that are page views when the config does not say otherwise.
	 */
	protected static final List<String> STATE_EVENTS = Arrays.asList("pageView", "editionPageView", "editionOpen", "editionPopover");

	/**
	 * Set only when loadOmnitureConfig ends; the assignment comes after the catch, so a bad asset
	 * still leaves the defaults plus whatever was read before the failure.
	 */
	public OmnitureConfig mOmnitureConfig;

	public PS_Omniture() {
	}

	/**
	 * Reads the settings (synchronously, so events can be sent straight after).
	 */
	public void loadOmnitureConfig(Context context) {
		OmnitureConfig config = new OmnitureConfig();
		try {
			String json = readAsset(context, CONFIG_ASSET);
			// A missing or empty asset skips parsing: mEvents stays null and every event is sent
			// with the defaults.
			if (!TextUtils.isEmpty(json)) {
				JSONObject root = new JSONObject(json);

				String dateFormat = root.optString("dateFormat");
				if (!TextUtils.isEmpty(dateFormat)) {
					config.dateFormat = dateFormat;
				}

				JSONObject customTypes = root.optJSONObject("customTypes");
				if (customTypes != null) {
					Iterator<String> keys = customTypes.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						config.mCustomTypes.put(key, customTypes.optString(key));
					}
				}

				JSONObject events = root.optJSONObject("events");
				if (events != null) {
					// An "events" object, even an empty one, makes mEvents non-null; triggerEvent
					// then sends only the listed events, so {"events":{}} sends nothing.
					config.mEvents = new HashMap<String, OmnitureConfig.OmnitureEvent>();
					Iterator<String> eventNames = events.keys();
					while (eventNames.hasNext()) {
						String eventName = eventNames.next();
						JSONObject eventObject = events.optJSONObject(eventName);
						// An entry that is not an object is skipped, so its event is not in the
						// map and will not be sent.
						if (eventObject != null) {
							OmnitureConfig.OmnitureEvent event = new OmnitureConfig.OmnitureEvent();
							event.isState = "state".equalsIgnoreCase(eventObject.optString("type"));
							// optString gives "" when there is no name, which triggerEvent treats
							// as "use the default name".
							event.name = eventObject.optString("name");

							JSONObject dataObject = eventObject.optJSONObject("data");
							if (dataObject != null) {
								event.data = new HashMap<String, String>();
								Iterator<String> dataKeys = dataObject.keys();
								while (dataKeys.hasNext()) {
									String dataKey = dataKeys.next();
									event.data.put(dataKey, dataObject.optString(dataKey));
								}
							}
							config.mEvents.put(eventName, event);
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		mOmnitureConfig = config;
	}

	/**
	 * Sends the event. A value that is the literal "pageName" stands for the page name, which
	 * callers may not know yet when they build the values. When the config lists events, an event
	 * it does not list is not sent.
	 */
	public void triggerEvent(Context context, String event, HashMap<String, Object> data) {
		try {
			if (mOmnitureConfig == null || TextUtils.isEmpty(event)) {
				return;
			}

			OmnitureConfig.OmnitureEvent definition = null;
			if (mOmnitureConfig.mEvents != null) {
				definition = mOmnitureConfig.mEvents.get(event);
				// When the config lists events, an event it does not list stops here.
				if (definition == null) {
					return;
				}
			}

			// Works on a copy, so the marker replacement below never changes the caller's map.
			HashMap<String, Object> params = new HashMap<String, Object>();
			if (data != null) {
				params.putAll(data);
			}

			Object pageName = params.get("pageName");
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				// For example {"pageName":"Home","title":"pageName"} gives title "Home"; the
				// pageName key itself is skipped, and setValue on the entry is allowed while
				// iterating.
				if ("pageName".equals(entry.getValue()) && !entry.getKey().equals("pageName")) {
					entry.setValue(pageName);
				}
			}

			PS_Edition edition = null;
			if (params.get("edition") instanceof PS_Edition) {
				edition = (PS_Edition) params.get("edition");
			}

			HashMap<String, Object> contextData = new HashMap<String, Object>();
			// Template path: only the keys in the template are sent, and a value that comes out
			// empty is left out.
			if (definition != null && definition.data != null && definition.data.size() > 0) {
				for (Map.Entry<String, String> entry : definition.data.entrySet()) {
					String value = parsePlaceholders(entry.getValue(), params, edition);
					if (!TextUtils.isEmpty(value)) {
						contextData.put(entry.getKey(), value);
					}
				}
			} else {
				// No template: an edition value is spread into its own fields (its key is not
				// used), and other non-null values are sent as text, e.g. Boolean true becomes
				// "true".
				for (Map.Entry<String, Object> entry : params.entrySet()) {
					Object value = entry.getValue();
					if (value instanceof PS_Edition) {
						putEdition(contextData, (PS_Edition) value);
					} else if (value != null) {
						contextData.put(entry.getKey(), value instanceof String ? value : String.valueOf(value));
					}
				}
			}

			// The config's type wins; without a config entry, membership in STATE_EVENTS decides.
			boolean isState = definition != null ? definition.isState : STATE_EVENTS.contains(event);

			String name = null;
			// Name order: the template name, then the page name for a state, then the event name
			// itself; so "pageView" with pageName "Home" and no config is sent as
			// trackState("Home", ...).
			if (definition != null && !TextUtils.isEmpty(definition.name)) {
				name = parsePlaceholders(definition.name, params, edition);
			} else if (isState && pageName instanceof String && !TextUtils.isEmpty((String) pageName)) {
				name = (String) pageName;
			}
			if (TextUtils.isEmpty(name)) {
				name = event;
			}

			if (isState) {
				Analytics.trackState(name, contextData);
			} else {
				Analytics.trackAction(name, contextData);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Template values (all text) as tracking values: "true"/"false" become Booleans and an
	 * "omniture_" prefix is taken off the key ("omniture_channel" → "channel").
	 */
	public HashMap<String, Object> convertParams(HashMap<String, String> params) {
		if (params == null) {
			return null;
		}
		HashMap<String, Object> converted = new HashMap<String, Object>();
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				String key = entry.getKey();
				if (TextUtils.isEmpty(key)) {
					continue;
				}
				// The length check keeps a key that is exactly "omniture_" unchanged instead of
				// turning it into an empty key.
				if (key.startsWith("omniture_") && key.length() > "omniture_".length()) {
					key = key.substring("omniture_".length());
				}

				String value = entry.getValue();
				// Boolean.valueOf ignores case, so "TRUE" becomes Boolean.TRUE; any other text,
				// numbers included, stays a String.
				if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
					converted.put(key, Boolean.valueOf(value));
				} else {
					converted.put(key, value);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return converted;
	}

	/**
	 * Fills %name% placeholders (any case) from the values and the edition: each value by its key
	 * ("%currentPage%", also "%pageNumber%"), and the edition's %editionName%, %editionDate%,
	 * %editionGuid%, %publicationName% (or %pubName%), %publicationGuid% and %pages%. For example
	 * "App-%editionName%-Page%currentPage%" becomes "App-Daily-Page3". Unknown placeholders stay.
	 */
	public String parsePlaceholders(String text, HashMap<String, Object> params, PS_Edition edition) {
		// Text without '%' (or null) is returned as it is, with no pattern work.
		if (text == null || !text.contains("%")) {
			return text;
		}
		String result = text;
		try {
			if (params != null) {
				for (Map.Entry<String, Object> entry : params.entrySet()) {
					Object value = entry.getValue();
					// Only simple values fill placeholders; an edition or any other object under a
					// key is skipped here.
					if (value instanceof String || value instanceof Number || value instanceof Boolean) {
						result = replacePlaceholder(result, entry.getKey(), String.valueOf(value));
					}
				}
				Object currentPage = params.get("currentPage");
				if (currentPage instanceof String || currentPage instanceof Number) {
					// Gives %pageNumber% the same value as %currentPage%.
					result = replacePlaceholder(result, "pageNumber", String.valueOf(currentPage));
				}
			}

			// Runs after the values, so a value keyed "editionName" fills %editionName% before the
			// edition's own name can.
			if (edition != null) {
				result = replacePlaceholder(result, "editionName", edition.name);
				result = replacePlaceholder(result, "editionDate", edition.date);
				result = replacePlaceholder(result, "editionGuid", edition.editionguid);
				result = replacePlaceholder(result, "publicationName", edition.pubName);
				result = replacePlaceholder(result, "pubName", edition.pubName);
				result = replacePlaceholder(result, "publicationGuid", edition.pubguid);
				result = replacePlaceholder(result, "pages", edition.pages);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	//region Helpers

	protected String replacePlaceholder(String text, String key, String value) {
		if (text == null || key == null || value == null) {
			return text;
		}
		// Pattern.quote makes regex characters in the key literal, and quoteReplacement keeps '$'
		// and '\' in the value literal.
		Pattern pattern = Pattern.compile("%" + Pattern.quote(key) + "%", Pattern.CASE_INSENSITIVE);
		return pattern.matcher(text).replaceAll(Matcher.quoteReplacement(value));
	}

	protected void putEdition(HashMap<String, Object> contextData, PS_Edition edition) {
		putIfSet(contextData, "editionName", edition.name);
		putIfSet(contextData, "editionDate", edition.date);
		putIfSet(contextData, "editionGuid", edition.editionguid);
		putIfSet(contextData, "publicationName", edition.pubName);
		putIfSet(contextData, "publicationGuid", edition.pubguid);
		// The page count goes out as "editionPages", while the placeholder for it is %pages%.
		putIfSet(contextData, "editionPages", edition.pages);
	}

	protected void putIfSet(HashMap<String, Object> contextData, String key, String value) {
		if (!TextUtils.isEmpty(value)) {
			contextData.put(key, value);
		}
	}

	/**
	 * The asset's text, or null when the app has no such asset.
	 */
	protected String readAsset(Context context, String name) {
		InputStream input = null;
		try {
			// open throws FileNotFoundException when the app has no such asset, which the first
			// catch turns into null.
			input = context.getAssets().open(name);
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = input.read(buffer)) != -1) {
				output.write(buffer, 0, count);
			}
			return new String(output.toByteArray(), "UTF-8");
		} catch (java.io.FileNotFoundException fnfe) {
			// No config asset: the defaults apply
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Closed on every path, including after a failed read.
			if (input != null) {
				try {
					input.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		return null;
	}

	//endregion
}
