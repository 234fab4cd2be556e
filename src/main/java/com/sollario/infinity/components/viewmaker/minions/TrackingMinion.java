/*
 * Sends analytics events for the app's tracking configs: Google Analytics hits go through one
 * shared PS_GoogleAnalytics tracker, and Omniture events go through the application's handler.
 * setupTrackingMinion has to run first. It stores the application, reads whether OAuth is in use
 * and builds the GA tracker, and the other static methods read that shared state. Without it they
 * either skip sending or print a caught exception. An action name is looked up in each config's
 * events map to get a TrackingEvent. Its Category, Action, Label and Value params are resolved,
 * from item data, event params or a Bundle, into a HitBuilders event. A logged-in OAuth user is
 * attached as custom dimension 1.
 */
package com.sollario.infinity.components.viewmaker.minions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.analytics.HitBuilders;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.activities.BasicActivity;
import com.sollario.infinity.components.objectified.infinity.Event;
import com.sollario.infinity.components.objectified.infinity.FeedContent;
import com.sollario.infinity.components.objectified.infinity.TrackingConfig;
import com.sollario.infinity.components.objectified.infinity.TrackingEvent;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.infinity.utils.TextParser;
import com.sollario.thirdparty.googleanalytics.PS_GoogleAnalytics;
import com.sollario.thirdparty.oauth.OAuth;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class TrackingMinion
{
	public final static String TAG = "TrackingMinion";
	
	/**
	 * Stays null until initialiseGA runs, and every GA send checks it and its tracker before use.
	 */
	protected static PS_GoogleAnalytics googleAnalytics;
	protected static boolean usesOAuth = false;
	/**
	 * Set by setupTrackingMinion and read for its trackingConfigs, Omniture settings and OAuth
	 * login checks.
	 */
	protected static InfinityApplication application;
	/**
	 * Kept so trackPageSession can build the page tracker later with the same code.
	 */
	protected static String gaCode;

	/**
	 * Must run before any tracking call, because the other methods read the fields set here.
	 */
	public static void setupTrackingMinion(InfinityApplication _application)
	{
		try
		{
            application = _application;
            usesOAuth = application.getResources().getBoolean(R.bool.uses_oauth);

            if(application.trackingConfigs != null)
            {
                ArrayList<TrackingConfig> trackingConfigs = application.trackingConfigs;

                if(trackingConfigs != null && trackingConfigs.size() > 0)
                {
                    for(TrackingConfig trackingConfig: trackingConfigs)
                    {
                        if (trackingConfig.provider.equalsIgnoreCase("Google Analytics"))
                        {
                            // Once a tracker exists, later Google Analytics configs are skipped,
                            // so only the first matching config's providerId_1 is used.
                            if(googleAnalytics == null)
                            {
                                initialiseGA(trackingConfig.providerId_1);
                            }
                        }
                    }
                }
            }
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	protected static void initialiseGA(String _gaCode)
	{
		try
		{
            gaCode = _gaCode;
            googleAnalytics = new PS_GoogleAnalytics();
            googleAnalytics.initialize(gaCode, application);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void destroy()
	{

	}
	
	/**
	 * Does nothing if GA was never set up or has no tracker.
	 */
	public static void setScreenName(String screenName)
	{
		try
		{
			if(googleAnalytics != null
					&& googleAnalytics.tracker != null)
			{
				googleAnalytics.tracker.setScreenName(screenName);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Works in two independent stages: a GA hit from the first config that maps event.actionType,
	 * then Omniture events when Omniture is enabled and configured.
	 */
	public static void trackEvent(Activity activity, Event event, FeedContent itemData, String trigger)
	{
		try
		{
			if(application != null)
			{
                ArrayList<TrackingConfig> trackingConfigs = application.trackingConfigs;

				if(trackingConfigs != null && trackingConfigs.size() > 0)
				{
                    TrackingEvent trackingEvent = null;

                    for(TrackingConfig trackingConfig: trackingConfigs)
                    {
                        if(trackingConfig.events != null)
                        {
                            trackingEvent = trackingConfig.events.get(event.actionType);

                            // The first config whose events map holds this action type ends the
                            // search, whether or not its provider is Google Analytics. Later
                            // configs are never checked.
                            if (trackingEvent != null)
                            {
                                if (trackingConfig.provider.equals("Google Analytics"))
                                {
                                    trackOnGA(trackingEvent, event, itemData);
                                }

                                break;
                            }
                        }
                    }
				}

				if(application.enableOmnitureTracking
						&& application.mOmnitureHandler != null
						&& application.mOmnitureHandler.mOmnitureConfig != null)
				{
					// The Omniture branch needs the activity to be a BasicActivity for its page
					// name. Any other activity throws ClassCastException, which the outer catch
					// prints.
					BasicActivity basicActivity = (BasicActivity)activity;
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("pageName", basicActivity.omniture_pageName);

					//If tracking has been performed by special handling, stop it here and now.
					boolean hasTracked = false;

					// The DPS and tutorial actions have fixed Omniture handling. They send only
					// when triggered by "onTouch", but they are always marked as tracked, so the
					// generic "data" parsing below is skipped for them.
					switch (event.actionType)
					{
						case "dps mode off":
						case "dps mode on":
						case "toggle dps mode": {
							if(trigger.equals("onTouch"))
							{
								params.put("readerNavClick", "dps");
								application.mOmnitureHandler.triggerEvent(application, "clickReaderMenuItem", params);
							}

							hasTracked = true;

							break;
						}
						case "showTutorial": {
							if(trigger.equals("onTouch"))
							{
								params.put("readerNavClick", "tutorial");
								application.mOmnitureHandler.triggerEvent(application, "clickReaderMenuItem", params);
							}

							hasTracked = true;

							break;
						}
					}

					if(!hasTracked)
					{
						if (event.params != null && event.params.size() > 0)
						{
							for (Map.Entry<String, String> entry : event.params.entrySet())
							{
								String key = entry.getKey();

								if (key.equalsIgnoreCase("data"))
								{
									String value = entry.getValue();

									// Only a "data" param holding a JSON object is parsed. Other
									// values are ignored.
									if (value.startsWith("{"))
									{
										try
										{
											JSONObject dataObject = new JSONObject(value);
											if (dataObject != null)
											{
												Iterator<String> contentIterator = dataObject.keys();

												while (contentIterator.hasNext())
												{
													String dataKey = contentIterator.next();

													// Each key of the form omniture_<id> fires its own
													// Omniture event, and <id> is the second
													// "_"-separated part. For example, "omniture_a_b"
													// gives event id "a".
													if (dataKey.startsWith("omniture_"))
													{
														String[] splitKey = dataKey.split("_");

														if (splitKey.length > 1)
														{
															String eventId = splitKey[1];

															if (!TextUtils.isEmpty(eventId))
															{
																// The value is a comma-separated list of key=value
																// pairs. For example, "x=1,y=reader" becomes params
																// pageName, x=1 and y="pageName". Pairs without "="
																// are dropped, and "a=b=c" keeps only a=b.
																String param = dataObject.optString(dataKey);

																String[] splitParam = param.split(",");

																// A fresh map for each omniture_ key stops one
																// event's pairs from leaking into the next. Each map
																// starts with the page name.
																params = new HashMap<String, Object>();
																params.put("pageName", basicActivity.omniture_pageName);

																for (String keyValuePair : splitParam)
																{
																	String[] splitKeyValuePair = keyValuePair.split("=");

																	if (splitKeyValuePair.length > 1)
																	{
																		params.put(splitKeyValuePair[0], splitKeyValuePair[1]);
																	}
																}

																//Replace any "reader" value with "pageName".
																Collection<Object> values = params.values();
																if (values != null && values.size() > 0)
																{
																	// Calling put on a key that is already present only
																	// replaces its value, so it changes nothing
																	// structurally while the entry set is iterated. The
																	// value becomes the literal string "pageName".
																	for (Map.Entry<String, Object> mapEntry : params.entrySet())
																	{
																		Object value2 = mapEntry.getValue();

																		if ("reader".equals(value2))
																		{
																			params.put(mapEntry.getKey(), "pageName");
																		}
																	}
																}

																application.mOmnitureHandler.triggerEvent(application, eventId, params);
															}
														}
													}
												}
											}
										}
										catch (Exception ex)
										{
											ex.printStackTrace();
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@SuppressLint("DefaultLocale")
	protected static void trackOnGA(TrackingEvent trackingEvent, Event event, FeedContent itemData)
	{
		try
		{
			String category = trackingEvent.params.get("Category");

			// All % signs are stripped to form the lookup name. If the TrackingEvent has no
			// Category entry, this throws NullPointerException, the outer catch swallows it, and
			// no hit is sent. The same applies to Action, Label and Value below.
			String _category = category.replace("%", "");

			if (category.startsWith("%") && category.endsWith("%"))
			{
				String temp = null;
				if (itemData != null)
				{
					temp = itemData.strings.get(_category);
					if (temp != null)
						category = temp;
					else if(event.params != null)
						category = event.params.get(_category);
				}
                else if(event.params != null)
                    category = event.params.get(_category);
			}

			String action = trackingEvent.params.get("Action");

			String _action = action.replace("%", "");

			if (action.startsWith("%") && action.endsWith("%"))
			{
				String temp = null;
				if (itemData != null)
				{
					temp = itemData.strings.get(_action);
					if (temp != null)
						action = temp;
					else if(event.params != null)
						action = event.params.get(_action);
				}
				else if(event.params != null)
				{
					action = event.params.get(_action);
				}
			}

			String label = trackingEvent.params.get("Label");

			String _label = label.replace("%", "");

			if (label.startsWith("%") && label.endsWith("%"))
			{
				String temp = null;
				if (itemData != null)
				{
					temp = itemData.strings.get(_label);
					if (temp != null)
						label = temp;
					else if(event.params != null)
						label = event.params.get(_label);
				}
                else if(event.params != null)
					label = event.params.get(_label);
            }

			String value = trackingEvent.params.get("Value");

			String _value = value.replace("%", "");

			if (value.startsWith("%") && value.endsWith("%"))
			{
				String temp = null;
				if (itemData != null)
				{
					temp = itemData.strings.get(_value);
					if (temp != null)
						value = temp;
					else if(event.params != null)
						value = event.params.get(_value);
                } else if(event.params != null)
					value = event.params.get(_value);
            }

			// A missing or empty Value defaults to "0", so only Category, Action and Label can
			// block the send.
			if (!StaticUtils.isNotEmptyOrNull(value))
			{
				value = "0";
			}

			if (StaticUtils.isNotEmptyOrNull(category) && StaticUtils.isNotEmptyOrNull(action) && StaticUtils.isNotEmptyOrNull(label) && StaticUtils.isNotEmptyOrNull(value))
			{
				long eventValue = 0;

				try
				{
					// A non-numeric value such as "abc" leaves eventValue at 0. The finally block
					// still sends the hit.
					eventValue = Long.parseLong(value);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				finally
				{
					if (googleAnalytics != null && googleAnalytics.tracker != null)
					{
						HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
								.setCategory(category)
								.setAction(action)
								.setLabel(label)
								.setValue(eventValue);

						// Attaches the current OAuth user as custom dimension 1, but only when the
						// app uses OAuth and a non-empty user is logged in.
						if (usesOAuth == true && OAuth.isLoggedIn(application) && !TextUtils.isEmpty(OAuth.mCurrentUser))
							builder.setCustomDimension(1, OAuth.mCurrentUser);

						googleAnalytics.tracker.send(builder.build());
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@SuppressLint("DefaultLocale")
	public static void trackSpecialOnGA(TrackingEvent trackingEvent, Bundle packet)
	{
		try
		{
			String category = trackingEvent.params.get("Category");
			String action = trackingEvent.params.get("Action");
			String label = trackingEvent.params.get("Label");

			if(packet != null)
			{
				if (category.contains("%"))
				{
					ArrayList<String> placeholders = TextParser.findPlaceholders(category, "%");

					for (String placeholder : placeholders)
					{
						category = category.replace("%" + placeholder + "%", packet.getString(placeholder, ""));
					}
				}

				if (action.contains("%"))
				{
					ArrayList<String> placeholders = TextParser.findPlaceholders(action, "%");

					for (String placeholder : placeholders)
					{
						action = action.replace("%" + placeholder + "%", packet.getString(placeholder, ""));
					}
				}

				if (label.contains("%"))
				{
					ArrayList<String> placeholders = TextParser.findPlaceholders(label, "%");

					for (String placeholder : placeholders)
					{
						label = label.replace("%" + placeholder + "%", packet.getString(placeholder, ""));
					}
				}
			}

			// A param that became empty after replacement, or was missing, stops the hit.
			if (StaticUtils.isNotEmptyOrNull(category) && StaticUtils.isNotEmptyOrNull(action) && StaticUtils.isNotEmptyOrNull(label))
			{
				if (googleAnalytics != null
						&& googleAnalytics.tracker != null)
				{
					HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
							.setCategory(category)
							.setAction(action)
							.setLabel(label);

					if (usesOAuth == true && OAuth.isLoggedIn(application) && !TextUtils.isEmpty(OAuth.mCurrentUser))
						builder.setCustomDimension(1, OAuth.mCurrentUser);

					googleAnalytics.tracker.send(builder.build());
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Closes the current page session if a page tracker exists, or otherwise creates the tracker
	 * from the stored gaCode, then opens a session for pageName. If GA was never set up, the null
	 * googleAnalytics throws here and the catch prints it.
	 */
	public static void trackPageSession(Context context, String pageName)
	{
		try
		{
			if(googleAnalytics.pageTracker != null)
			{
				googleAnalytics.endPageSession(context);
			}
			else
			{
				googleAnalytics.initialisePageTracker(gaCode, application);
			}

			googleAnalytics.startPageSession(context, pageName);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Handles GA only. Unlike the Activity overload, the loop does not stop at the first match, so
	 * every Google Analytics config that maps eventType sends its own hit.
	 */
	public static void trackEvent(String eventType) 
	{
		try
		{
            // Reads application without a null check, so calling this before setup throws, and the
            // outer catch prints it.
            ArrayList<TrackingConfig> trackingConfigs = application.trackingConfigs;

            if(trackingConfigs != null && trackingConfigs.size() > 0)
            {
                //GOOGLE ANALYTICS ONLY
                TrackingEvent trackingEvent = null;

                for(TrackingConfig trackingConfig: trackingConfigs)
                {
                    if(trackingConfig.events != null)
                    {
                        trackingEvent = trackingConfig.events.get(eventType);

                        if (trackingEvent != null)
                        {
                            if (trackingConfig.provider.equals("Google Analytics"))
                            {
                                String category = trackingEvent.params.get("Category");
                                String action = trackingEvent.params.get("Action");
                                String label = trackingEvent.params.get("Label");
                                if (label != null) {
                                    // The label keeps its text but loses its % signs. Any label
                                    // containing "PUBLICATIONNAME" is then replaced whole by the
                                    // config's name.
                                    label = label.replace("%", "");
                                }
                                String value = trackingEvent.params.get("Value");

                                if (label != null && label.contains("PUBLICATIONNAME"))
                                    label = trackingConfig.name;

                                // Value is required here and is not defaulted, so a config without
                                // a Value param sends nothing.
                                if (StaticUtils.isNotEmptyOrNull(category) && StaticUtils.isNotEmptyOrNull(action) && StaticUtils.isNotEmptyOrNull(label) && StaticUtils.isNotEmptyOrNull(value)) {
                                    long eventValue = 0;

                                    try {
                                        // A value that is not a number is ignored without logging,
                                        // and the hit is sent with value 0.
                                        eventValue = Long.parseLong(value);
                                    } catch (Exception ex) {
                                    }

                                    if (googleAnalytics != null && googleAnalytics.tracker != null) {
                                        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                                                .setCategory(category)
                                                .setAction(action)
                                                .setLabel(label)
                                                .setValue(eventValue);

                                        if (usesOAuth == true && OAuth.isLoggedIn(application) && !TextUtils.isEmpty(OAuth.mCurrentUser))
                                            builder.setCustomDimension(1, OAuth.mCurrentUser);

                                        googleAnalytics.tracker.send(builder.build());
                                    }
                                }
                            }
                        }
                    }
                }
            }
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Sends a "playVideo" hit for every Google Analytics config that maps that event, with a fixed
	 * value of 1. Nothing here catches exceptions, so any failure reaches the caller.
	 */
	public static void trackVideo(String urlValue)
	{
		if(application != null)
		{
            ArrayList<TrackingConfig> trackingConfigs = application.trackingConfigs;

            if(trackingConfigs != null && trackingConfigs.size() > 0)
            {
                TrackingEvent trackingEvent = null;

                for(TrackingConfig trackingConfig: trackingConfigs)
                {
                    if(trackingConfig.events != null)
                    {
                        trackingEvent = trackingConfig.events.get("playVideo");

                        if (trackingEvent != null)
                        {
                            if (trackingConfig.provider.equals("Google Analytics"))
                            {
                                String category = trackingEvent.params.get("Category");
                                String action = trackingEvent.params.get("Action");
                                // The label is the text between "id=" and "&type". For example,
                                // "play?id=123&type=mp4" gives "VIDEO ID - 123". If "&type" is
                                // absent, indexOf returns -1 and the second substring throws
                                // StringIndexOutOfBoundsException.
                                String label = urlValue.substring(urlValue.indexOf("id=") + "id=".length());
                                label = label.substring(0, label.indexOf("&type"));
                                label = "VIDEO ID - " + label;

                                if (StaticUtils.isNotEmptyOrNull(category) && StaticUtils.isNotEmptyOrNull(action) && StaticUtils.isNotEmptyOrNull(label))
                                {
                                    if (googleAnalytics != null
                                            && googleAnalytics.tracker != null) {
                                        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                                                .setCategory(category)
                                                .setAction(action)
                                                .setLabel(label)
                                                .setValue(1);

                                        if (usesOAuth == true && OAuth.isLoggedIn(application) && !TextUtils.isEmpty(OAuth.mCurrentUser))
                                            builder.setCustomDimension(1, OAuth.mCurrentUser);

                                        googleAnalytics.tracker.send(builder.build());
                                    }
                                }
                            }
                        }
                    }
                }
			}
		}
	}
}
