/*
 * Wires a view's configured events to Android input and lifecycle sources and dispatches them.
 * parseEvents reads a ViewConfiguration's event map and, per event name, installs click, gesture,
 * foreground/background, rotation, page-change or timer hooks. Every hook stores only the view's
 * tag identifier and looks the live view up in viewMaker.rootView when it fires, then calls
 * doEvents. doEvents and determineEvents evaluate each event's rules, push one EventBubble per
 * matching target onto the shared eventBubbles stack, and hand the top bubble to
 * EventHandler_Dispatcher through popEventBubble. clear and destroy empty the listener maps, so
 * hooks that fire afterwards find no identifier and do nothing.
 */
package com.sollario.infinity.components.viewmaker.minions;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.Spinner;
import android.widget.Toast;

import com.sollario.infinity.R;
import com.sollario.infinity.activities.InfinityActivity;
import com.sollario.infinity.components.Foreground;
import com.sollario.infinity.components.Foreground.Listener;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.Listeners.ActivityRotationListener;
import com.sollario.infinity.components.Listeners.PassFailListener;
import com.sollario.infinity.components.Listeners.ValueChangeListener;
import com.sollario.infinity.components.helpers.PurchasesDownloader;
import com.sollario.infinity.components.objectified.infinity.Event;
import com.sollario.infinity.components.objectified.infinity.EventBubble;
import com.sollario.infinity.components.objectified.infinity.FeedContent;
import com.sollario.infinity.components.objectified.infinity.TimeEvent;
import com.sollario.infinity.components.objectified.infinity.TrackingConfig;
import com.sollario.infinity.components.objectified.infinity.TrackingEvent;
import com.sollario.infinity.components.objectified.infinity.ViewConfiguration;
import com.sollario.infinity.components.rules.Expression;
import com.sollario.infinity.components.viewmaker.ViewMaker;
import com.sollario.infinity.components.viewmaker.minions.eventminion.EventHandler_Dispatcher;
import com.sollario.infinity.widgets.InfinityRecyclerView;
import com.sollario.infinity.widgets.ReaderView;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Stack;

/**
 * Holds per-layout event state for one ViewMaker; every map is keyed or valued by the view's tag
 * string, so a view's tag must equal the identifier passed to parseEvents for its hooks to find it
 * again.
 */
public class EventMinion {
	protected static final String TAG = "EventMinion";
	public ViewMaker viewMaker;
	/**
	 * Gesture detectors keyed by view identifier; the touch listener looks its detector up by the
	 * touched view's current tag.
	 */
	protected HashMap<String, GestureDetector> detectors;
	/**
	 * Reverse lookup from each gesture listener object to the identifier it serves, read when a
	 * gesture fires.
	 */
	protected HashMap<GestureDetector.OnGestureListener, String> gesturelisteners;
	/**
	 * Foreground listeners registered with Foreground, kept so clear can unregister each one.
	 */
	protected HashMap<Listener, String> appListeners;
	protected HashMap<ActivityRotationListener, String> rotationListeners;
	protected HashMap<ValueChangeListener, String> valueChangeListeners;
	/**
	 * Timer events waiting to be posted, grouped by interval; filled by parseFutureEvent and
	 * emptied by setupTimerEvents.
	 */
	protected HashMap<Float, ArrayList<TimeEvent>> timerEvents;
	/**
	 * Posted timer runnables mapped to their events; a runnable that no longer finds itself here
	 * returns without firing, which is how clear and destroy stop timers.
	 */
	protected HashMap<Runnable, ArrayList<TimeEvent>> timerLookup;
	/**
	 * Fling limits in pixels and pixels per second: a fling moving more than 250 on both axes is
	 * ignored, and a direction needs over 180 of travel and over 200 of velocity on that axis.
	 */
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_MIN_DISTANCE = 180;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	public EventHandler_Dispatcher mDispatcher;
	/**
	 * Identifiers of views that declared viewWillAppear, added once each; guarded by synchronizing
	 * on the list itself.
	 */
	public ArrayList<String> viewsThatWillAppear;
	/**
	 * Pending bubbles for the current event chain; popEventBubble takes from the top.
	 */
	public Stack<EventBubble> eventBubbles;
	/**
	 * Bubble most recently handed to the dispatcher.
	 */
	public EventBubble lastEventBubble;
	protected PurchasesDownloader purchasesDownloader;
	
	public EventMinion(ViewMaker _viewMaker) {
		viewMaker = _viewMaker;
		// The dispatcher receives this instance so it can reach the shared state held here.
		mDispatcher = new EventHandler_Dispatcher(this);
		detectors = new HashMap<String, GestureDetector>();
		gesturelisteners = new HashMap<GestureDetector.OnGestureListener, String>();
		appListeners = new HashMap<Listener, String>();
		rotationListeners = new HashMap<Listeners.ActivityRotationListener, String>();
		valueChangeListeners = new HashMap<Listeners.ValueChangeListener, String>();
		timerEvents = new HashMap<Float, ArrayList<TimeEvent>>();
		timerLookup = new HashMap<Runnable, ArrayList<TimeEvent>>();
		viewsThatWillAppear = new ArrayList<String>();
		eventBubbles = new Stack<EventBubble>();
	}
	
	/**
	 * Resets everything registered by parseEvents for a new layout. Foreground listeners are
	 * removed from Foreground before the map is cleared, because the map is the only record of
	 * them. Clearing timerLookup makes already-posted runnables return when they next run. An
	 * exception midway leaves the remaining collections untouched.
	 */
	public void clear() {
		try {
			mDispatcher.clear();
			detectors.clear();
			gesturelisteners.clear();
			// Foreground.get() may be null, in which case setupBackgroundListener registered
			// nothing either.
			if (Foreground.get() != null) {
				for (Listener listener : appListeners.keySet()) {
					Foreground.get().removeListener(listener);
				}
			}
			appListeners.clear();
			rotationListeners.clear();
			valueChangeListeners.clear();
			timerEvents.clear();
			timerLookup.clear();
			synchronized (viewsThatWillAppear) {
				viewsThatWillAppear.clear();	
			}
			eventBubbles.clear();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Entry point for one view. For each event name with a non-null list it first lets parseEvent
	 * rewrite params and record download targets, then installs the matching input hook.
	 * handledEvents is local to the call, so names that share one hook install it once: a view
	 * with both onSwipeLeft and onDoubleTap gets a single gesture detector. Timer events gathered
	 * here are posted by setupTimerEvents at the end, which runs even when the configuration is
	 * null.
	 */
	public void parseEvents(final ViewConfiguration selectedViewConfiguration, final View basicView, final String viewIdentifier, final FeedContent itemData) {
		try {
			if (selectedViewConfiguration != null) {
				if (selectedViewConfiguration.events != null) {
					Set<Entry<String, ArrayList<Event>>> entries = selectedViewConfiguration.events.entrySet();
					ArrayList<String> handledEvents = new ArrayList<String>();
					// The whole loop holds the viewsThatWillAppear lock because the viewWillAppear
					// case edits that list.
					synchronized (viewsThatWillAppear) {
						for (Entry<String, ArrayList<Event>> entry : entries) {
				            String key = entry.getKey();
				            ArrayList<Event> events = entry.getValue();
				            if (events != null) {
				            	//Give a chance for each parameter to be handled
								parseEvent(basicView, key, selectedViewConfiguration, itemData);
				            	
			            		//Now execute standard initialisation for event
				            	switch (key) {
				            	case "onTouch":{
				            		if (!handledEvents.contains("onTouch")) {
				            			handledEvents.add("onTouch");
				                		//Add a click listener
				            			if (!(basicView instanceof InfinityRecyclerView)) {
											// Spinner is an AdapterView, and AdapterView throws
											// when setOnClickListener is called, so spinners get
											// only the highlight.
											if (!(basicView instanceof Spinner)) {
						                		basicView.setOnClickListener(new View.OnClickListener() {
						                			@Override
						                			public void onClick(View v) {
						                				try {
						                					//On a click event, we send it off to the dispatcher to do the work
						                					doEvents(v, "onTouch");
						                				} catch (Exception ex) {
						                					ex.printStackTrace();
						                				}
						                			}
						        				});
											}
					            			//Only add selectors if there isn't already one (which could be touch for local resource(s))
					                		Drawable background = basicView.getBackground();
					                		// A background that is already a StateListDrawable
					                		// already has pressed states, so applying a highlight
					                		// would replace them.
					                		if (!(background instanceof StateListDrawable)) {
						                		viewMaker.stateMinion.applyClickHighlight(basicView, background);	
					            			}
				                		}
				            		}
				        			break;	
				            	} case "onSwipeUp": case "onSwipeDown": case "onSwipeLeft": case "onSwipe": case "onSwipeRight": case "onDoubleTap": case"onLongPress": {
				            		if (!handledEvents.contains("onMotion")) {
				            			handledEvents.add("onMotion");
				            			//ONLY set up the motion handling once
						        	    setupMotionEvents(viewIdentifier, basicView);
				            		}
				        			break;	
				            	} case "didEnterForeground": case "didEnterBackground": {
				            		if (!handledEvents.contains("onAppEvent")) {
				            			handledEvents.add("onAppEvent");
				            			//ONLY log the App Event once
				            			setupBackgroundListener(basicView);
				            		}
				        			break;	
				            	} case "viewWillAppear": {
				            		if (!handledEvents.contains("viewWillAppear")) {
				            			handledEvents.add("viewWillAppear");
				            			//ONLY log the viewWillAppear once
				            			if (!viewsThatWillAppear.contains(viewIdentifier)) {
					        				viewsThatWillAppear.add(viewIdentifier);
					        				viewsThatWillAppear.trimToSize();
				            			}
				            		}
				        			break;	
				            	} case "onRotate": {
				            		if (!handledEvents.contains("onRotate")) {
				            			handledEvents.add("onRotate");
				            			//ONLY log to the onRotate once
				            			setupRotationListener(viewIdentifier, basicView);
				            		}
				        			break;	
				            	} case "onComplete": {
				            		//Nothing to do
				        			break;	
				            	} case "onTimerFired": {
				            		//Timer being fired
				            		parseFutureEvent(selectedViewConfiguration, viewIdentifier, basicView);
				        			break;
				            	} case "onValueChange": {
				            		if (!handledEvents.contains("onValueChange")) {
				            			handledEvents.add("onValueChange");
				            			setupValueChangeHandler(basicView, viewIdentifier);
				            		}
				        			break;
				            	}}
				            }
				        }
					}
				}
			}
			// Posts every interval group collected so far, including groups gathered by earlier
			// calls that were not yet posted.
			setupTimerEvents();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Only ReaderView supports onValueChange: its reader fragment's page-change callback is
	 * replaced with a listener that runs the view's onValueChange events and then sends a tracking
	 * packet. Any other view type registers nothing.
	 */
	protected void setupValueChangeHandler(View basicView, String viewIdentifier) {
		try {
			if (basicView instanceof ReaderView) {
				ReaderView readerView = (ReaderView) basicView;
				readerView.readerFragment.pageChangeListener = new ValueChangeListener() {
					@Override
					public void valueChanged(String key, String value) {
						//Find and run
						final String identifier = valueChangeListeners.get(this);
						if (identifier != null) {
							final View view = viewMaker.rootView.findViewWithTag(identifier);
							if (view != null) {
								//Finally do events for user interaction
								doEvents(view, "onValueChange");
								
								//Configure GA Values
								if (view instanceof ReaderView) {
									final ReaderView readerView = (ReaderView) view;
									//Handle tracking event
									if (viewMaker.fragment != null) {
										if (viewMaker.fragment.application != null) {
											ArrayList<TrackingConfig> trackingConfigs = viewMaker.fragment.application.trackingConfigs;
											if (trackingConfigs != null) {
												//Track event
												Bundle packet = new Bundle();
												// Edition details come from the application's stored
												// edition when it has one for this guid, otherwise
												// from the edition held by the reader fragment; both
												// paths fill the same keys.
												packet.putString("EDITIONGUID", readerView.readerFragment.edition.editionguid);
												
												PS_Edition edition = viewMaker.fragment.application.getEdition(readerView.readerFragment.edition.editionguid);
												if (edition != null) {
													packet.putString("EDITIONNAME", edition.name);
													packet.putString("PUBLICATIONGUID", edition.pubguid);
													packet.putString("PUBLICATIONNAME", edition.pubName);
													packet.putString("PAGENUMBER", readerView.readerFragment.getPageNumber());
													packet.putString("editiondate", edition.date);
													packet.putString("imageurl", edition.url);	
												} else {
													packet.putString("EDITIONNAME", readerView.readerFragment.edition.name);
													packet.putString("PUBLICATIONGUID", readerView.readerFragment.edition.pubguid);
													packet.putString("PUBLICATIONNAME", readerView.readerFragment.edition.pubName);
													packet.putString("PAGENUMBER", readerView.readerFragment.getPageNumber());
													packet.putString("editiondate", readerView.readerFragment.edition.date);
													packet.putString("imageurl", readerView.readerFragment.edition.url);	
												}
												
												// Each tracking config with an onValueChange entry
												// receives the same packet.
												for (TrackingConfig trackingConfig : trackingConfigs) {
													if (trackingConfig.events != null) {
														//Handle each individual event
														TrackingEvent trackingEvent = trackingConfig.events.get("onValueChange");
														if (trackingEvent != null) {
															TrackingMinion.trackSpecialOnGA(trackingEvent, packet);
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
				};
				valueChangeListeners.put(readerView.readerFragment.pageChangeListener, viewIdentifier);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Turns each interval group into one runnable and posts it on the root view, using the
	 * interval as milliseconds after truncation to long, so an interval of 1500.7 waits 1500 ms.
	 * On each run the runnable pushes a bubble per event and dispatches it immediately. After the
	 * first run, events whose isRepeating is false are skipped. The runnable reposts itself only
	 * while at least one event in its group repeats.
	 */
	protected void setupTimerEvents() {
		try {
			Set<Entry<Float, ArrayList<TimeEvent>>> entrySet = timerEvents.entrySet();
			for (Entry<Float, ArrayList<TimeEvent>> entry : entrySet) {
				float timerInterval = entry.getKey();
				final ArrayList<TimeEvent> events = entry.getValue();
				//Create runnable to execute all the events at this interval
				Runnable runnable = new Runnable() {
					// Per-runnable flag: false on the first run, so every event fires once, and
					// true afterwards, so only repeating events fire.
					boolean hasFired = false;
					@Override
					public void run() {
						// Looking up by this, rather than capturing the list, lets clearing
						// timerLookup cancel the runnable.
						ArrayList<TimeEvent> timeEvents = timerLookup.get(this);
						if (timeEvents == null) {
							//The timers were cleared while this one waited
							return;
						}
						boolean repeats = false;
						for (TimeEvent timeEvent : timeEvents) {
							//After the first run only the repeating events fire again
							if (hasFired && !timeEvent.isRepeating) {
								continue;
							}
							repeats = repeats || timeEvent.isRepeating;
							// The view and item data are looked up again on each run, so a rebuilt
							// view with the same tag is picked up.
							View v = viewMaker.rootView.findViewWithTag(timeEvent.identifier);
							FeedContent itemData = viewMaker.feedContent.get(timeEvent.identifier);
							
							ViewConfiguration viewConfiguration = viewMaker.viewConfigurations.get(timeEvent.identifier);
							// Configurations are looked up in viewConfigurations first, then in
							// uniqueConfigurations; doEvents uses the same order.
							if (viewConfiguration == null) {
								viewConfiguration = viewMaker.uniqueConfigurations.get(timeEvent.identifier);
							}
							if (viewConfiguration != null) {
								EventBubble eventBubble = new EventBubble();
								eventBubble.event = timeEvent.event;
								eventBubble.itemData = itemData;
								eventBubble.view = v;
								eventBubble.identifier = timeEvent.identifier;
								eventBubble.viewConfiguration = viewConfiguration;
								eventBubbles.add(eventBubble);
							}
							
							// Called once per event, so each timer event is dispatched before the
							// next bubble is pushed.
							popEventBubble();
						}
						hasFired = true;
						if (repeats) {
							viewMaker.rootView.postDelayed(this, (long) timerInterval);
						}
					}
				};
				
				//Add the runnable into the lookup and post for the first execution
				timerLookup.put(runnable, events);
				viewMaker.rootView.postDelayed(runnable, (long) timerInterval);
			}
			//Each group is posted once; the next view's timers start a new set
			timerEvents.clear();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Collects the view's onTimerFired events into timerEvents by interval. interval is parsed
	 * with Float.parseFloat, and a missing or zero interval drops the event; an unparsable one
	 * throws, and the catch abandons the remaining events. timerRepeats is true only for the text
	 * "true" in any letter case. Two events with the same interval share one list and therefore
	 * one runnable.
	 */
	protected void parseFutureEvent(ViewConfiguration viewConfiguration,
			String viewIdentifier, View basicView) {
		if (viewConfiguration != null) {
			try {
				//Check timer history
				ArrayList<Event> events = viewConfiguration.events.get("onTimerFired");
				if (events != null) {
					if (events.size() > 0) {
						for (Event event : events) {
							if (event.params != null) {
								//Get the interval and repeat params
								String intervalStr = event.params.get("interval");
								String isRepeatingStr = event.params.get("timerRepeats");
								float timerInterval = 0;
								if (intervalStr != null) {
									timerInterval = Float.parseFloat(intervalStr);
								}
								boolean isRepeating = false;
								if (isRepeatingStr != null) {
									isRepeating = Boolean.parseBoolean(isRepeatingStr);
								}
								
								//A view parsed again keeps the timer already posted for it
								boolean isPosted = false;
								// Scans every posted group; an event counts as posted when the
								// same view already has a posted timer whose params map is equal,
								// so parsing a view again does not start a second timer.
								for (ArrayList<TimeEvent> postedEvents : timerLookup.values()) {
									for (TimeEvent postedEvent : postedEvents) {
										isPosted = isPosted || (viewIdentifier.equals(postedEvent.identifier) && event.params.equals(postedEvent.event.params));
									}
								}
								if (timerInterval != 0 && !isPosted) {
									//Now find (or create) the ArrayList to put in
									ArrayList<TimeEvent> timeEvents = timerEvents.get(timerInterval);
									if (timeEvents == null) {
										timeEvents = new ArrayList<>();
										timerEvents.put(timerInterval, timeEvents);
									}
									
									TimeEvent timeEvent = new TimeEvent();
									timeEvent.event = event;
									timeEvent.identifier = viewIdentifier;
									timeEvent.isRepeating = isRepeating;
									timeEvents.add(timeEvent);
								}
							}
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Builds a rotation listener and stores it under the view identifier; doRotation calls every
	 * stored listener, and each one forwards onRotate to its view. basicView is not used.
	 */
	protected void setupRotationListener(String viewIdentifier, View basicView) {
		try {
			ActivityRotationListener listener = new ActivityRotationListener() {
				@Override
				public void rotated(boolean isPortrait) {
					String identifier = rotationListeners.get(this);
					View v = viewMaker.rootView.findViewWithTag(identifier);
					//On a rotation event, we send it off to the dispatcher to do the work
					doEvents(v, "onRotate");
				}
			};
			rotationListeners.put(listener, viewIdentifier);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Registers a Foreground listener keyed by basicView's tag, not by the passed identifier. Both
	 * callbacks resolve the view at fire time and send didEnterForeground or didEnterBackground to
	 * it. Nothing is registered when Foreground.get() is null.
	 */
	protected void setupBackgroundListener(View basicView) {
		try {
    	    Listener listener = new Listener(){
				@Override
				public void onBecameForeground() {
					String identifier = appListeners.get(this);
					if (identifier != null) {
						if (viewMaker != null) {
							if (viewMaker.rootView != null) {
								View view = viewMaker.rootView.findViewWithTag(identifier);
								if (view != null) {
									doEvents(view, "didEnterForeground");
								}
							}
						}
					}
				}
				@Override
				public void onBecameBackground() {
					String identifier = appListeners.get(this);
					if (identifier != null) {
						if (viewMaker != null) {
							if (viewMaker.rootView != null) {
								View view = viewMaker.rootView.findViewWithTag(identifier);
								if (view != null) {
									doEvents(view, "didEnterBackground");
								}				
							}
						}
					}
				}
    	    	};
        	if (Foreground.get() != null) {
        		String identifier = (String) basicView.getTag();
        		appListeners.put(listener, identifier);
        		Foreground.get().addListener(listener);
        	}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Creates one GestureDetector per view identifier and routes the view's touches into it. The
	 * gesture callbacks find their identifier through gesturelisteners and call doEvents with the
	 * matching event name.
	 */
	protected void setupMotionEvents(String viewIdentifier, View basicView) {
		try {
        	//Set up a gesture listener for the view
    	    GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {
    	    	@Override
    	    	public boolean onDoubleTap(MotionEvent e) {
    	    		String identifier = gesturelisteners.get(this);
    				if (identifier != null) {
						View view = viewMaker.rootView.findViewWithTag(identifier);
						if (view != null) {
							doEvents(view, "onDoubleTap");
						}
    				}
    	    		// Consuming the double tap keeps it from also being reported as other
    	    		// gestures.
    	    		return true;
    	    	}
    	    	@Override
    	    	public boolean onSingleTapUp(MotionEvent event) {
    	    		return true;
    	    	}
    	    	@Override
    	    	public boolean onDown(MotionEvent e) {
    	    		// Returning true from onDown makes the detector report ACTION_DOWN as
    	    		// consumed, so the view keeps getting the rest of the gesture; returning false
    	    		// here would stop flings and long presses from being seen.
    	    		return true;
    	    	}
    	    	@Override
    	    	public void onLongPress(MotionEvent e) {
    	    		String identifier = gesturelisteners.get(this);
    				if (identifier != null) {
						View view = viewMaker.rootView.findViewWithTag(identifier);
						if (view != null) {
							doEvents(view, "onLongPress");
						}
    				}
    	    	}
    			@Override
    			public boolean onScroll(MotionEvent e1, MotionEvent e2,
    					float distanceX, float distanceY) {
    				return true;
    			}
			    @Override
			    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			        boolean result = true;
					// The fling is ignored only when the movement exceeds 250 on both axes at
					// once.
					if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH
							&& Math.abs(e1.getX() - e2.getX()) > SWIPE_MAX_OFF_PATH){
						return false;
					}
					try {
						String identifier = gesturelisteners.get(this);
						if (identifier != null) {
							View view = viewMaker.rootView.findViewWithTag(identifier);
							if (view != null) {
								// Horizontal and vertical directions are tested separately, so one
								// fling can fire both. With a start-minus-end distance of 200 in X
								// and 200 in Y and enough velocity on both axes, it fires
								// onSwipeLeft, onSwipe, onSwipeUp and onSwipe again. Exceptions
								// during dispatch are swallowed and the fling still counts as
								// handled.
								if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
									doEvents(view, "onSwipeLeft");
									doEvents(view, "onSwipe");
								}
								else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
									doEvents(view, "onSwipeRight");
									doEvents(view, "onSwipe");
								}
								if(e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
									doEvents(view, "onSwipeUp");
									doEvents(view, "onSwipe");
								}
								else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
									doEvents(view, "onSwipeDown");
									doEvents(view, "onSwipe");
								}
							}
						}
					} catch (Exception ex) {
			        }
			        return result;
			    }
    	    };
    	    // The listener is stored before the detector is built, so its first callback can
    	    // already resolve the identifier.
    	    gesturelisteners.put(listener, viewIdentifier);
    	    GestureDetector detector = new GestureDetector(viewMaker.rootView.getContext(), listener);
    	    detectors.put(viewIdentifier, detector);		    	    
    	    basicView.setOnTouchListener(new OnTouchListener() {
    	    	@SuppressLint("ClickableViewAccessibility")
    			@Override
    			public boolean onTouch(View v, MotionEvent event) {
    	    		// The detector is found by the touched view's tag at touch time; a view whose
    	    		// tag differs from viewIdentifier gets no gesture handling and reports the
    	    		// touch as unhandled.
    	    		GestureDetector detector = detectors.get((String) v.getTag());
    	    		if (detector != null) {
    	    			return detector.onTouchEvent(event);
    	    		}
    	    		return false;
    			}
    	    });
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Rewrites each event of one type in place before any hooks are installed. Params are copied
	 * into a fresh map with unchanged values, and the stored list is replaced with the same
	 * events. For DownloadComplete and progressUpdate events that have both downloadIdentifier and
	 * target, the view's identifier is recorded under the download identifier in the download
	 * minion's maps, so later download notices can reach the view. Event type names are compared
	 * ignoring case.
	 */
	protected void parseEvent(View basicView, String eventType, ViewConfiguration viewConfiguration, FeedContent itemData) {
		String identifier = (String) basicView.getTag();
		if (viewConfiguration != null) {
			ArrayList<Event> events = viewConfiguration.events.get(eventType);
			if (events != null) {
				if (events.size() > 0) {
					ArrayList<Event> convertedEvents = new ArrayList<>();
					for (Event event : events) {
						if (event.params != null) {
							HashMap<String, String> replacedParams = new HashMap<String, String>();
		            		Set<Entry<String, String>> entrySet = event.params.entrySet();
		            		for (Entry<String, String> entry : entrySet) {
		            			String key = entry.getKey();
		            			String value = entry.getValue();
		       					if (itemData != null) {
			            			// Both branches store the value unchanged.
			            			if (value.startsWith("%") && value.endsWith("%")) {
			            				replacedParams.put(key, value);
			            			} else {
			            				//Doesn't need any fixing
			            				replacedParams.put(key, value);
			            			}
		       					} else {
		       						//Not replaceable just add and move on
		       						replacedParams.put(key, value);
		       					}
		            		}
		            		
		            		//Update properties to look for
		            		String downloadIdentifier = replacedParams.get("downloadIdentifier");
		            		if (downloadIdentifier != null) {
		            			// A %name% download identifier is resolved from the item's
		            			// strings. For example "%bookId%" becomes "bookId", which is then
		            			// looked up; a missing key yields null and skips registration. The
		            			// resolved value is used only for registration, and the event's
		            			// params keep the placeholder.
		            			if (downloadIdentifier.startsWith("%") && downloadIdentifier.endsWith("%")) {
		            				if (itemData != null) {
		            					if (itemData.strings != null) {
		            						downloadIdentifier = downloadIdentifier.replace("%", "");
		            						downloadIdentifier = itemData.strings.get(downloadIdentifier);	
		            					}
		            				}
		            			}
		            		}

							String target = replacedParams.get("target");
							if (downloadIdentifier != null && target != null) {
								//Check to see if we need to add an entry for this view, to react to it completing downloading and we need
								//to deal with the object
								if (eventType.equalsIgnoreCase("DownloadComplete")) {
									// The list is created even when the identifier was not
									// resolved, but the contains check below keeps the view out of
									// a list keyed by a placeholder.
									if (!viewMaker.downloadMinion.downloadViewMap.containsKey(downloadIdentifier)) {
										//We've got no records yet, so make one for use in the future
										viewMaker.downloadMinion.downloadViewMap.put(downloadIdentifier, new ArrayList<String>());
									}
									
									//Grab the current entry
									ArrayList<String> entry = viewMaker.downloadMinion.downloadViewMap.get(downloadIdentifier);
									if (!downloadIdentifier.contains("%")) {
										//So long as we've got the identifier working
										//Check that we're not adding duplicates
										if (!entry.contains(identifier)) {
											//Add it into the map
											entry.add(identifier);
											entry.trimToSize();
											//Now add it back
											viewMaker.downloadMinion.downloadViewMap.put(downloadIdentifier, entry);
										}
									}
								} else if (eventType.equalsIgnoreCase("progressUpdate")) {
									if (!viewMaker.downloadMinion.progressViewMap.containsKey(downloadIdentifier)) {
										//We've got no records yet, so make one for use in the future
										viewMaker.downloadMinion.progressViewMap.put(downloadIdentifier, new ArrayList<String>());
									}
									
									//Grab the current entry
									ArrayList<String> entry = viewMaker.downloadMinion.progressViewMap.get(downloadIdentifier);
									// Progress registration has no placeholder check, so an
									// unresolved %name% key still receives the view.
									if (!entry.contains(identifier)) {
										//Add it into the map
										entry.add(identifier);
										entry.trimToSize();
										//Now add it back
										viewMaker.downloadMinion.progressViewMap.put(downloadIdentifier, entry);
									}
								}
							}
							
							//Update our params now we've got everything we need here.
							event.params = replacedParams;
						}
						convertedEvents.add(event);
		            }
					viewConfiguration.events.put(eventType, convertedEvents);
				}
			}
		}
	}
	
	/**
	 * Runs all events of one type for a view. The bubble stack is emptied first, so a new trigger
	 * discards any unfinished chain. The configuration comes from viewConfigurations and falls
	 * back to uniqueConfigurations. onLoginSucessful first stores the login, shows a progress
	 * dialog and downloads purchases, and runs the events only after that download succeeds. Every
	 * other type runs at once, with onLoginUnSucessful also showing a toast.
	 */
	public void doEvents(final View v, String eventType){
		try {
			//Always ensure we clear the stack so we dont have multiple bubbles building up, this ensures only one ever does
			eventBubbles.clear();
			if (v != null) {
				final String identifier = (String) v.getTag();
				//Get the current state, as this determines the avaliable configurations
				ViewConfiguration viewConfiguration = viewMaker.viewConfigurations.get(identifier);
				if (viewConfiguration == null) {
					viewConfiguration = viewMaker.uniqueConfigurations.get(identifier);
				}
				final ViewConfiguration finalConfiguration = viewConfiguration;
				FeedContent itemData = viewMaker.feedContent.get(identifier);
	
				// The event names are matched exactly as spelled here.
				if (eventType.equals("onLoginSucessful")) {
					//Generate new layouts now we're logged in
					viewMaker.fragment.application.updateLayouts();
	
					//Inform the user that we've logged in
					Toast.makeText(v.getContext(), v.getContext().getString(R.string.errors_loginSuccessful), Toast.LENGTH_SHORT).show();
        		    // Stores the credentials held in the view's keyed tags; commit writes the file
        		    // synchronously before the purchase download starts. The third credential is
        		    // written only when present.
        		    SharedPreferences prefs = viewMaker.fragment.application.getSharedPreferences("login_prefs_file", Context.MODE_PRIVATE);
        		    SharedPreferences.Editor editor = prefs.edit();
        		    //Login successful/not
        	        editor.putBoolean("loggedIn", true);
        		    //Username
        		    String loginDetails = (String) v.getTag(R.string.login_username);
        		    editor.putString("loginUsername", loginDetails);
        		    //Password
        		    loginDetails = (String) v.getTag(R.string.login_password);
        		    editor.putString("loginPassword", loginDetails);

					loginDetails = (String) v.getTag(R.string.login_thirdCredential);
					if (loginDetails != null) {
						editor.putString("loginThirdCredential", loginDetails);
					}
	
        		    //Apply the change to the prefs file
        		    editor.commit();
        		
        		    //Now setup for and do downloads
        		    purchasesDownloader = new PurchasesDownloader(viewMaker.fragment.application);
        			purchasesDownloader.hostActivity = (InfinityActivity) viewMaker.fragment.getActivity();
        			// On success the dialog is hidden and the view's events run with the
        			// configuration captured before the download. On failure the dialog is hidden
        			// and no events run. Both skip the work when the fragment is no longer added.
        			purchasesDownloader.successListener = new PassFailListener() {
        				@Override
        				public void success() {
        					try {
        						//Now we can do what we want in the application
        						if (viewMaker != null) {
        							if (viewMaker.fragment != null) {
            							if (viewMaker.fragment.isAdded()) {
            	    	    				String prefix = viewMaker.fragment.getString(R.string.dialogs_checkingPurchases) + viewMaker.fragment.getString(R.string.ellipsis);
            		    	    			viewMaker.showProgressDialog(false, null, prefix);
            		    	    			determineEvents(finalConfiguration, identifier, v, eventType, itemData);
            							}
        		    				}
        						}
        					} catch (Exception ex) {
        						ex.printStackTrace();
        					}
        				}

        				@Override
        				public void failure() {
        					if (viewMaker != null) {
        						if (viewMaker.fragment != null) {
    	    						if (viewMaker.fragment.isAdded()) {
    		    	    				String prefix = viewMaker.fragment.getString(R.string.dialogs_checkingPurchases) + viewMaker.fragment.getString(R.string.ellipsis);
    			    	    			viewMaker.showProgressDialog(false, null, prefix);
    		    	    			}
        						}
        					}
        				}
        			};
        			// The downloader receives the screen size as strings.
        			purchasesDownloader.screenWidth = Integer.toString(viewMaker.screenWidth);
        			purchasesDownloader.screenHeight = Integer.toString(viewMaker.screenHeight);
        			String postfix = viewMaker.fragment.getString(R.string.dialogs_checkingPurchases) + viewMaker.fragment.getString(R.string.ellipsis);
        			// The dialog is shown before the download starts, and each listener callback
        			// hides it.
        			viewMaker.showProgressDialog(true, null, postfix);
        			purchasesDownloader.downloadPurchaseConfig();
				} else {
					if (eventType.equals("onLoginUnSucessful")) {
						Toast.makeText(v.getContext(), v.getContext().getString(R.string.errors_loginUnsuccessful), Toast.LENGTH_SHORT).show();
					}
					determineEvents(viewConfiguration, identifier, v, eventType, itemData);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Builds the bubble chain for one trigger. For each event the target parameter is matched as a
	 * prefix against both configuration maps. Each matching tag is checked against the event's
	 * rules, and passing tags get a bubble. When nothing matches, a single bubble targets the root
	 * view's tag. The chain is then reversed and its first bubble dispatched. A view with no
	 * chosen state is treated as "default".
	 */
	protected void determineEvents(ViewConfiguration viewConfiguration, String identifier, View v, String eventType, FeedContent itemData) {
		if (viewConfiguration != null) {
			try {
				String state = viewMaker.chosenStates.get(identifier);
				if (state == null) {
					state = "default";
				}
				//Now process the events which have been configured for this named view.
				ArrayList<Event> events = viewConfiguration.events.get(eventType);
				if (events != null) {
					if (events.size() > 0) {
						//Each view can have a series of events, or be a stepped procedure
						EventBubble eventBubble = null;
						ArrayList<EventBubble> bubbles = new ArrayList<EventBubble>();
						for (Event event : events) {
							ArrayList<String> activeViewConfigurations = new ArrayList<String>();
							final String target = event.params.get("target");
							String targetState = viewMaker.chosenStates.get(target);
        					if (targetState == null) {
        						targetState = "default";
        					}
        					
							//Find all matches for the view
							Set<String> tags = viewMaker.viewConfigurations.keySet();
							// Prefix matching means a target of "cell" matches "cell_1", "cell_2"
							// and also "cellar"; a tag found in both maps is added twice.
							for (String tag : tags) {
								//If view begins with target, continue
								if (target != null && tag.startsWith(target)) {
									activeViewConfigurations.add(tag);
								}
							}
							
							tags = viewMaker.uniqueConfigurations.keySet();
							for (String tag : tags) {
								//If view begins with target, continue
								if (target != null && tag.startsWith(target)) {
									activeViewConfigurations.add(tag);
								}
							}
							activeViewConfigurations.trimToSize();
							if (activeViewConfigurations.size() > 0) {
								String myIndex = "-1";
								// The index is the text after the first underscore, so "cell_3"
								// gives "3" and "a_b_c" gives "b"; without an underscore it stays
								// "-1".
								if (identifier.contains("_")) {
									String[] components = identifier.split("_");
									myIndex = components[1];
								}
								
								//Now go through and see which ones we should run events on
								for (String updateTag : activeViewConfigurations) {
									boolean fireEvent = false;
									// Each target uses its own feed content when it has any,
									// otherwise the triggering view's item data.
									FeedContent feedContent = viewMaker.feedContent.get(updateTag);
									if (feedContent == null) {
										//Fall back
										feedContent = itemData;
									}

									if (event.rules != null && event.rules.size() > 0) {
										String otherIndex = "-1";
										if (updateTag.contains("_")) {
											String[] components = updateTag.split("_");
											otherIndex = components[1];
										}

										//Always assume we shouldn't do it, and have to be told otherwise
										String wholeRule = "";
										// Every rule is split on " && " and each part is wrapped
										// in parentheses, then all parts are joined with &&. For
										// example the rules ["$STATE == selected"] become "($STATE
										// == selected)".
										for (String rule : event.rules) {
											String[] splitRules = rule.split(" && ");
											for (String splitRule : splitRules) {
												if (wholeRule.equals("")) {
													wholeRule = "(" + splitRule + ")";
												} else {
													wholeRule = wholeRule + " && (" + splitRule + ")";
												}
											}
										}
										
	        							// For targets outside the template root, the value
	        							// compared with $STATE is also required of the target's
	        							// state. In "($STATE == selected)" the token after "==" is
	        							// "selected)", so "&& (targetState == selected)" is
	        							// appended. This assumes $STATE is written with spaces
	        							// around its operator.
	        							if (wholeRule.contains("$STATE")) {
	        								//If the target is within the hierarchy of the root item, don't append the target state
	        								if (!target.startsWith(viewMaker.template.rootIdentifier)) {
		        								String[] parts = wholeRule.split(" ");
		        								String outcome = "default";
		        								for (int stateChecker = 0; stateChecker < parts.length; stateChecker++) {
		        									String string = parts[stateChecker].replace("(", "");
		        									if (string.equals("$STATE")) {
		        										outcome = parts[stateChecker + 2].replace(")", "");
		        										break;
		        									}
		        								}
		        								wholeRule = wholeRule + " && (" + targetState + " == " + outcome + ")";	
	        								}
	        							}
	        							
										// Placeholders are substituted as plain text: $STATE with
										// this view's state, $ONLINE with 1 or 0, $ROW with the
										// target's index and $ME with this view's index. Quotes
										// are then removed so state names reach the evaluator as
										// bare words.
										wholeRule = wholeRule.replace("$STATE", state);
    	        						wholeRule = wholeRule.replace("$ONLINE", viewMaker.fragment.application.isNetworkAvailable() ? "1" : "0");
	        							wholeRule = wholeRule.replace("$ROW", otherIndex);
	        							wholeRule = wholeRule.replace("$ME", myIndex);
	        							wholeRule = wholeRule.replace("'", "");
	        							try {
	        								Expression expression = new Expression(wholeRule);
	            							// Each state name is bound to a distinct number, so
	            							// "(default == selected)" evaluates as 2 == 9, which
	            							// is false. Only a result of exactly 1 fires the
	            							// event.
	            							expression.setVariable("default", new BigDecimal(2));
	            							expression.setVariable("downloaded", new BigDecimal(3));
	            							expression.setVariable("downloading", new BigDecimal(4));
	            							expression.setVariable("free", new BigDecimal(5));
	            							expression.setVariable("purchase", new BigDecimal(6));
	            							expression.setVariable("purchased", new BigDecimal(7));
	            							expression.setVariable("purchasing", new BigDecimal(8));
	            							expression.setVariable("selected", new BigDecimal(9));
	            							expression.setVariable("loggedin", new BigDecimal(10));
	            							
	            							//Fire up a new event
											if (expression.eval().intValue() == 1) {
												fireEvent = true;
											}
										} catch (StringIndexOutOfBoundsException err) {
											fireEvent = true;
										} catch (Exception e) {
											e.printStackTrace();
										}
									} else {
										//Ok no rules just run it ;-)
										fireEvent = true;
									}
									
									if (fireEvent) {
										eventBubble = makeBubble(eventBubble, event, feedContent, v, identifier, viewConfiguration, updateTag, eventType);
										if (eventBubble != null) {
											eventBubbles.add(eventBubble);	
										}
									}
								}
							} else {
								FeedContent feedContent = viewMaker.feedContent.get((String) viewMaker.rootView.getTag());
								if (feedContent == null) {
									//Fall back
									feedContent = itemData;
								}
								
								// With no matching tag the root view's tag is used both as the
								// target and to look up feed content.
								eventBubble = makeBubble(eventBubble, event, feedContent, v, identifier, viewConfiguration, (String) viewMaker.rootView.getTag(), eventType);
								if (eventBubble != null) {
									eventBubbles.add(eventBubble);	
								}
							}
						}
						if (eventBubbles.size() > 0) {
							eventBubbles.trimToSize();
							// Bubbles were added in configuration order, and Stack.pop takes the
							// last element, so reversing makes the first added bubble pop first:
							// added A, B, C become [C, B, A], and pop returns A.
							if (eventBubbles.size() > 1) {
				    			Collections.reverse(eventBubbles);
							}
							//Fire next bubble ;-)
			    			popEventBubble();
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Hands the top bubble to the dispatcher and records it as lastEventBubble; the rest of the
	 * chain stays on the stack for later calls. An empty stack is a no-op.
	 */
	public void popEventBubble() {
		if (eventBubbles.size() > 0) {
			lastEventBubble = eventBubbles.pop();
			mDispatcher.doEvent(lastEventBubble.event, lastEventBubble.itemData, lastEventBubble.view, lastEventBubble.identifier, lastEventBubble.viewConfiguration, lastEventBubble.target, lastEventBubble.trigger);	
		}
	}

	/**
	 * The incoming bubble is ignored; a new one is always built. It returns null only if building
	 * it throws, and the callers skip null.
	 */
	protected EventBubble makeBubble(EventBubble eventBubble, Event event, FeedContent feedContent, View v, String identifier, ViewConfiguration viewConfiguration, String target, String trigger) {
		try {
			eventBubble = new EventBubble();
			eventBubble.event = event;
			eventBubble.itemData = feedContent;
			eventBubble.view = v;
			eventBubble.identifier = identifier;
			eventBubble.viewConfiguration = viewConfiguration;
			eventBubble.target = target;
			eventBubble.trigger = trigger;
		} catch (Exception ex) {
			ex.printStackTrace();
			eventBubble = null;
		}
		return eventBubble;
	}

	/**
	 * Returns the value of the first param named paramValue, scanning the type's events in list
	 * order. Returns "" when the configuration is null, the type has no events or no event has
	 * that param.
	 */
	public String getEventParam(ViewConfiguration viewConfiguration, String eventType, String paramValue) {
		if (viewConfiguration != null) {
			try {
				//Now process the events which have been configured for this named view.
				ArrayList<Event> events = viewConfiguration.events.get(eventType);
				if (events != null) {
					if (events.size() > 0) {
						for (Event event : events) {
							if (event.params != null) {
			            		Set<Entry<String, String>> entrySet = event.params.entrySet();
			            		for (Entry<String, String> entry : entrySet) {
			            			String key = entry.getKey();
			            			if (key.equals(paramValue)) {
			            				return entry.getValue();
			            			}
			            		}
							}
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return "";
	}

	/**
	 * Calls every listener stored by setupRotationListener with the ViewMaker's current
	 * orientation; after clear there are none.
	 */
	public void doRotation() {
		//Notify each registered rotation listener
		Set<Entry<ActivityRotationListener, String>> entries = rotationListeners.entrySet();
		for (Entry<ActivityRotationListener, String> entry : entries) {
			ActivityRotationListener rotationListener = entry.getKey();
			rotationListener.rotated(viewMaker.isPortrait);
		}
	}

	/**
	 * Unlike clear, this leaves the listener maps in place and only stops timers and shuts down
	 * the dispatcher.
	 */
	public void destroy() {
		//A waiting or repeating timer finds no events and stops
		timerLookup.clear();
		mDispatcher.destroy();
	}
}
