/*
 * Handles view-related events: it opens or loads URLs, switches visual states, loads templates
 * into a target view or a new activity, and moves, slides, removes or refreshes views. Each public
 * handler reads its parameters from the Event's params map and finds its target configuration in
 * the view maker's viewConfigurations map, then in uniqueConfigurations, often retrying with the
 * part of the target before "_". Most handlers end with popEventBubble, and each catches and
 * prints its own exceptions. The viewDownloadListeners map holds each pending template download
 * until its callback arrives; clear empties the map and destroy drops it.
 */
package com.sollario.infinity.components.viewmaker.minions.eventminion.handlers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.activities.InfinityActivity;
import com.sollario.infinity.activities.InfinityRotatableActivity;
import com.sollario.infinity.activities.LightBoxActivity;
import com.sollario.infinity.activities.TransparentInfinityActivity;
import com.sollario.infinity.activities.TransparentInfinityRotatableActivity;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.objectified.infinity.Event;
import com.sollario.infinity.components.objectified.infinity.FeedContent;
import com.sollario.infinity.components.objectified.infinity.State;
import com.sollario.infinity.components.objectified.infinity.Template;
import com.sollario.infinity.components.objectified.infinity.ViewConfiguration;
import com.sollario.infinity.components.viewmaker.minions.EventMinion;
import com.sollario.infinity.components.viewmaker.minions.StateMinion;
import com.sollario.infinity.fragments.TemplateFragment;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.infinity.utils.TextParser;
import com.sollario.infinity.widgets.InfinityRecyclerView;
import com.sollario.infinity.widgets.InfinityWebView;
import com.sollario.infinity.widgets.PuzzleView;
import com.sollario.infinity.widgets.ReaderView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EventHandler_View extends EventHandler_Basic
{
	/**
	 * Maps each in-flight template download listener to {view id, target tag}. The listener looks
	 * itself up here when its callback runs, so a missing entry (for example after clear) makes
	 * templatesLoaded skip the view replacement.
	 */
	protected HashMap<Listeners.TemplatesListener, String[]>viewDownloadListeners = new HashMap<Listeners.TemplatesListener, String[]>();

	public EventHandler_View(EventMinion eventMinion) 
	{
		super(eventMinion);
	}
	
	public void openUrl(Event event, FeedContent itemData, String target, View targetView)
	{
		try 
		{
			if(event.params.containsKey("url"))
			{
				String value = event.params.get("url");
				
				//Replace %placeholder% bindings with the item's data
				if(value.contains("%") && itemData != null)
				{
					ArrayList<String> placeholders = TextParser.findPlaceholders(value, "%");
					for(String placeholder : placeholders)
					{
						// Placeholders are replaced one after another, e.g. "item=%id%" with id
						// "42" becomes "item=42".
						value = value.replace("%" + placeholder + "%", itemData.get(placeholder));
					}
				}
				
				// The order of the checks matters: isValidUrl is tested first, so an http(s) link
				// that contains "@" opens as a URL and not as an email.
				if(URLUtil.isValidUrl(value)) {
					openUrl(value, targetView, target);
				} else if (value.startsWith("tel:")) {
					Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(value));
					startActivity(i);
				} else if (value.startsWith("sms:")) {
					Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(value));
					startActivity(i);
				} else if (value.contains("@")) {
					if(mApplication.isNetworkAvailable()) {
						Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto",value, null));
						String emailChooserTitle = mApplication.getString(R.string.feedback_sendEmail)+mApplication.getString(R.string.ellipsis);
						startActivity(Intent.createChooser(emailIntent, emailChooserTitle));
					} else {
						Toast.makeText(mApplication, mApplication.getString(R.string.errors_notAvailableOffline), Toast.LENGTH_SHORT).show();
					}
				} else {
					try 
					{
						// parseInt only chooses the branch; its result is discarded and the
						// original string is passed as the page. A value like "3a" throws and
						// falls through to the http retry.
						Integer.parseInt(value);
						ReaderView readerView = null;
						
						// When the event targets some other view, the reader view is found by its
						// tag under the root view; when it targets the reader itself, the given
						// targetView is cast instead.
						if(!target.equals(mApplication.readerViewId))
						{
							View view = mViewMaker.rootView.findViewWithTag(mApplication.readerViewId);
							if(view != null)
							{
								readerView = (ReaderView) view;
							}
						}
						else
						{
							if(targetView != null)
							{
								readerView = (ReaderView) targetView;
							}
						}

						if(readerView != null)
						{
							readerView.readerFragment.findAndJumpToPage(value);
						}
					} 
					catch (NumberFormatException e) 
					{
						if(!value.startsWith("http://"))
						{
							openUrl("http://"+value, targetView, target);
						}
					}
				}
			}
			// Runs whichever branch was taken, including when "url" is absent, but is skipped if
			// an exception is thrown before it.
			popEventBubble();
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Needs network; offline it shows a toast and nothing else. With a non-empty target and a
	 * non-null view, a web view loads the URL in place, an image view receives it as a remote
	 * image, and any other view passes the URL to an ACTION_VIEW intent tracked as an external
	 * link. An empty target or a null view also leads to ACTION_VIEW. target must not be null,
	 * because equals is called on it.
	 */
	protected void openUrl(String value, View targetView, String target)
	{
		try 
		{
			if(mApplication.isNetworkAvailable())
			{
				if(!target.equals("") && targetView != null)
				{
					if(targetView instanceof PuzzleView){}
					
					if(targetView instanceof InfinityWebView)
					{
						InfinityWebView webView = (InfinityWebView) targetView;
						webView.loadUrl(value);
					}
					else if (targetView instanceof ImageView)
					{
						ImageView imageView = (ImageView) targetView;
						mViewMaker.stateMinion.loadRemoteImage(imageView, value);
					}
					else
					{
						Intent openUrlIntent = new Intent(Intent.ACTION_VIEW);
						openUrlIntent.setData(Uri.parse(value));
						startActivity(openUrlIntent);
						mApplication.trackExternalLink(mActivity, value);
					}
				}
				else
				{
					Intent openUrlIntent = new Intent(Intent.ACTION_VIEW);
					openUrlIntent.setData(Uri.parse(value));
					startActivity(openUrlIntent);
					
					mApplication.trackExternalLink(mActivity, value);
				}
			}
			else
			{
				Toast.makeText(mApplication, mApplication.getString(R.string.errors_notAvailableOffline), Toast.LENGTH_SHORT).show();
			}
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Resolves the url as openUrl does, then opens it externally when there is no target or the
	 * target is the template root; otherwise it downloads it as a feed into the target's
	 * configuration. The lookup tries viewConfigurations, then uniqueConfigurations, then both
	 * again with the prefix before the first "_", so "list_3" falls back to "list". When nothing
	 * matches, the event is appended to the fragment's result packet instead.
	 */
	public void loadUrl(Event event, FeedContent itemData, String target, View targetView)
	{
		try 
		{
			if(event.params.containsKey("url"))
			{
				String value = event.params.get("url");
				
				//Replace %placeholder% bindings with the item's data
				if(value.contains("%") && itemData != null)
				{
					ArrayList<String> placeholders = TextParser.findPlaceholders(value, "%");
					for(String placeholder : placeholders)
					{
						value = value.replace("%" + placeholder + "%", itemData.get(placeholder));
					}
				}
				
				if(target.equals("") || target.equals(mViewMaker.template.rootIdentifier))
				{
					Intent loadUrlIntent = new Intent(Intent.ACTION_VIEW);
					loadUrlIntent.setData(Uri.parse(value));
					startActivity(loadUrlIntent);
					
					mApplication.trackExternalLink(mActivity, value);
				}
				else
				{
					ViewConfiguration targetConfiguration = null;
					
					if(mViewMaker.viewConfigurations.containsKey(target)){targetConfiguration = mViewMaker.viewConfigurations.get(target);}
					else if(mViewMaker.uniqueConfigurations.containsKey(target)){targetConfiguration = mViewMaker.uniqueConfigurations.get(target);}
					else if(target.contains("_"))
					{
						String tempTarget = target.substring(0, target.indexOf("_"));
						if(mViewMaker.viewConfigurations.containsKey(tempTarget)){targetConfiguration = mViewMaker.viewConfigurations.get(tempTarget);}
						else if(mViewMaker.uniqueConfigurations.containsKey(tempTarget)){targetConfiguration = mViewMaker.uniqueConfigurations.get(tempTarget);}
					}
					
					if(targetConfiguration != null)
					{
						// The "default" state for the current orientation is what downloadFeed
						// receives below.
						State state = StateMinion.getChosenState(targetConfiguration, "default", mViewMaker.isPortrait);
						
						// An empty url downloads nothing and shows no dialog.
						if(!value.equals(""))
						{
							final ViewConfiguration tc = targetConfiguration;
							// The progress dialog is UI work, so it is shown directly on the main
							// thread and posted through runOnUiThread from other threads; only
							// "PSLCollectionView" targets get it.
							if(Looper.getMainLooper().equals(Looper.myLooper()))
							{
								if(tc.type.equals("PSLCollectionView"))
								{
									String title = mApplication.getString(R.string.dialogs_progressDownloadingFeed)+mApplication.getString(R.string.ellipsis);
									mViewMaker.showProgressDialog(true, "", title);
								}
							}
							else
							{
								mActivity.runOnUiThread(new Runnable() 
								{
							        public void run() 
							        {
							        	try 
							        	{
							        		if(tc.type.equals("PSLCollectionView"))
							        		{
							        			String title = mApplication.getString(R.string.dialogs_progressDownloadingFeed)+mApplication.getString(R.string.ellipsis);
												mViewMaker.showProgressDialog(true, "", title);
							        		}
										} 
							        	catch (Exception e) 
							        	{
											e.printStackTrace();
										}
							        }
								});
							}
							
							// "kindle=true" is appended unless isGoogle is set or the target
							// already contains it; the separator is "?" only when neither target
							// nor value has a query. Example: value "/feed", target "list" gives
							// "/feed?kindle=true".
							String appendix = "";
							InfinityApplication.getInstance();
							if(!InfinityApplication.isGoogle && !target.contains("kindle=true"))
							{
								if(!target.contains("?") && !value.contains("?"))
								{
									appendix = "?kindle=true";
								}
								else
								{
									appendix = "&kindle=true";
								}
							}
							
							// Applies when the lower-cased target contains the products URL
							// string. Example: after "?kindle=true" is set, the locale is added as
							// "&locale=..."; with isGoogle set and no query anywhere, it is added
							// as "?locale=...".
							if(target.toLowerCase().contains(mActivity.getString(R.string.urls_products)))
							{
								// The locale is added with "?" when no query exists yet, and with
								// "&" otherwise.
								appendix += ((appendix.equals("") && !target.contains("?") && !value.contains("?")) ? "?" : "&") + "locale="+InfinityApplication.userLocale;
							}
							
							// Proceeds when online or when a file exists for the full URL with its
							// appendix; the view is taken out of mCompletedLayouts before the
							// download starts.
							if(mApplication.isNetworkAvailable() || mApplication.fileExists(value + appendix))
							{
								mViewMaker.mCompletedLayouts.remove(targetView);
								mViewMaker.feedMinion.downloadFeed(value + appendix, target, targetConfiguration, state);
							}
							else
							{
								// Offline with no file, only recycler and puzzle views show a
								// not-available message; other view types show nothing.
								if(targetView instanceof InfinityRecyclerView)
								{
									InfinityRecyclerView recyclerView = (InfinityRecyclerView) targetView;
									Log.w("ViewHandler", "EventHandler_View: notAvailableOffline");
									recyclerView.showNotAvailableOffline();
								}
								else if(targetView instanceof PuzzleView)
								{
									PuzzleView puzzleView = (PuzzleView) targetView;
									puzzleView.showNotAvailableOffline();
								}
							}
						}
					}
					else
					{
						// No configuration matched: the event is stored in the fragment's
						// dataPacket under "eventsBundle", creating the intent or the list when
						// absent, and the activity result is set to 777 with that packet, so
						// events build up across calls. mViewMaker.fragment must be a
						// TemplateFragment for the cast to succeed.
						TemplateFragment templateFragment = (TemplateFragment) mViewMaker.fragment;
						if(templateFragment.dataPacket == null){templateFragment.dataPacket = new Intent();}
						Bundle data = templateFragment.dataPacket.getExtras();
						ArrayList<Event> events;
						if(data == null)
						{
							events = new ArrayList<Event>();
						}
						else
						{
							events = (ArrayList<Event>) data.get("eventsBundle");
						}
						events.add(event);
						templateFragment.dataPacket.putExtra("eventsBundle", events);
						mActivity.setResult(777, templateFragment.dataPacket);
					}
				}
			}
			// Pops whether or not anything was loaded.
			popEventBubble();
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Applies firstState, or secondState when firstState is the one applied (no remembered state
	 * stands for "default").
	 */
	public void toggleState(Event event, String target, View targetView)
	{
		try 
		{
			String firstState = event.params.get("firstState");
			String secondState = event.params.get("secondState");
			if(firstState != null && secondState != null)
			{
				// Example: firstState "open", secondState "closed". With nothing remembered,
				// applied is "default", so "open" is applied; if chosenStates then holds "open",
				// the next toggle applies "closed".
				String applied = mViewMaker.chosenStates.containsKey(target) ? mViewMaker.chosenStates.get(target) : "default";
				mViewMaker.stateMinion.applyStateToTarget(targetView, firstState.equals(applied) ? secondState : firstState, target);
			}
			popEventBubble();
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Uses the target's configuration (viewConfigurations, then uniqueConfigurations), or the
	 * given configuration when the target is empty or unmatched. It picks the named state for the
	 * current orientation, records the choice in chosenStates under the target (or under
	 * identifier when the target is empty), and applies it only to a view that passes sanityCheck.
	 * A state name with no matching State changes nothing.
	 */
	public void changeState(Event event, FeedContent itemData, String target, ViewConfiguration viewConfiguration, String identifier, View targetView)
	{
		try 
		{
			String state = event.params.get("state");
			
			if(state != null)
			{
				if(mViewMaker != null)
				{	
					ViewConfiguration targetConfiguration = null;
					if(!target.equals(""))
					{
						//First check if it's a container
						targetConfiguration = mViewMaker.viewConfigurations.get(target);
						if(targetConfiguration == null)
						{
							//Then we may be referencing a resource
							targetConfiguration = mViewMaker.uniqueConfigurations.get(target);
						}
					}
					
					//Use the given configuration when no
					//target has been specified. ie State change 
					//that is being executed against a parent container
					if(targetConfiguration == null){targetConfiguration = viewConfiguration;}
					
					State selectedState = StateMinion.getChosenState(targetConfiguration, state, mViewMaker.isPortrait);
					
					String viewIdentifier;
					
					if(target.equals("")){viewIdentifier = identifier;}
					else{viewIdentifier = target;}
					
					if(selectedState != null)
					{
						// Removing the entry for "default" leaves chosenStates holding only
						// non-default choices, which matches toggleState reading a missing key as
						// "default".
						if(state.equals("default")){mViewMaker.chosenStates.remove(viewIdentifier);}
						else{mViewMaker.chosenStates.put(viewIdentifier, selectedState.name);}
						
						if(targetView != null)
						{
							// The state is applied only when sanityCheck accepts the view for this
							// configuration identifier; the chosenStates record above is kept
							// either way.
							if(mViewMaker.objectMinion.sanityCheck(targetConfiguration.identifier,targetView))
							{
								mViewMaker.stateMinion.applyState(targetView, selectedState, itemData, targetConfiguration);
							}
						}
					}
				}
			}
			popEventBubble();
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Takes the view id from "viewid", else from "url", and replaces it with an itemData string
	 * when it names a key (e.g. "%detailView%" reads key "detailView"). A cached template supplies
	 * the root configuration and its default-state opacity. For a non-root target with a view, the
	 * template replaces that view, after downloading the template first if needed; otherwise a new
	 * activity is launched.
	 */
	public void loadView(Event event, final FeedContent itemData, String target, View targetView)
	{
		try 
		{
			String targetViewId = event.params.get("viewid");
			if(targetViewId == null){targetViewId = event.params.get("url");}
			
			if(itemData != null)
			{
				if(itemData.strings.containsKey(targetViewId.replace("%", "")))
				{
					targetViewId = itemData.strings.get(targetViewId.replace("%", ""));
				}
			}
			
			String opacity = "";
			
			ViewConfiguration rootViewConfiguration = null;
			// A null template means it is not cached, which selects the download path or the
			// "viewIdDownload" extra later.
			Template template = mApplication.cachedTemplates.get(targetViewId);
			
			//Get opacity to check if we should present this view as normal.
			if(template != null)
			{
				rootViewConfiguration = template.viewConfigurations.get(template.rootIdentifier);
				if(rootViewConfiguration != null)
				{
					State defaultState = StateMinion.getChosenState(rootViewConfiguration, "default", mViewMaker.isPortrait);
					if(defaultState != null)
					{
						// An opacity of "0" later selects the transparent activity variants.
						opacity = StateMinion.getNamedBinding("opacity", defaultState);
					}
				}
			}
			
			//Is this loading into specified target...
			if(target.equals("") || target.equals(mViewMaker.template.rootIdentifier))
			{
				//No...therefore launch new activity as normal.
			}
			else
			{
				//Is it a view or resource we're loading into?
				ViewConfiguration targetConfiguration = mViewMaker.viewConfigurations.get(target);
				if(targetConfiguration == null){targetConfiguration = mViewMaker.uniqueConfigurations.get(target);}
				if(targetConfiguration == null)
				{
					//Take only the target base identifier. not the
					//number/container that comes after
					if(target.contains("_"))
					{
						// The target variable itself is reassigned, so the tag lookup and
						// replaceView below use the base tag, e.g. "panel_2" becomes "panel".
						target = target.split("_")[0];
						targetConfiguration = mViewMaker.viewConfigurations.get(target);
						if(targetConfiguration == null){targetConfiguration = mViewMaker.uniqueConfigurations.get(target);}
					}
				}
				
				if(targetView == null){targetView = mViewMaker.rootView.findViewWithTag(target);}
			}
			
			// A non-root target whose view can't be found also falls through to launching an
			// activity.
			if(targetView != null && !target.equals(mViewMaker.template.rootIdentifier))
			{
				if(rootViewConfiguration != null)
				{
					// The template is cached, so the view is replaced now and the event popped at
					// once.
					mViewMaker.replaceView(target, rootViewConfiguration, targetView, itemData);
					popEventBubble();
				}
				else
				{
					//Not in cache, so need to download the template
					String aspectRatioWidth = Integer.toString(mViewMaker.getWidth());
					String aspectRatioHeight = Integer.toString(mViewMaker.getHeight());
					
					ArrayList<Object> viewIds = new ArrayList<Object>();
					viewIds.add(targetViewId);
					viewIds.trimToSize();
					
					String[] packet = new String[]{targetViewId, target};
					Listeners.TemplatesListener templatesListener = new Listeners.TemplatesListener()
					{
						@Override
						public void templatesLoaded(final HashMap<String, Template> templates) 
						{
							try 
							{
								// A null packet means the listener was cleared; the replacement
								// and removal are skipped, but the event is still popped.
								String[] packet = viewDownloadListeners.get(this);
								if(packet != null)
								{
									// Guards against the view maker or the application cache being
									// torn down before the download finished.
									if(mViewMaker != null && mViewMaker.fragment != null && mApplication != null && mApplication.cachedTemplates != null && mApplication.cachedTemplates.size() > 0)
									{
										Template template = mApplication.cachedTemplates.get(packet[0]);
										if(template != null)
										{
											ViewConfiguration rootViewConfiguration = template.viewConfigurations.get(template.rootIdentifier);
											if(rootViewConfiguration != null)
											{
												// The target view is looked up again by tag when the
												// callback runs, not captured from the outer call.
												View targetView = mViewMaker.rootView.findViewWithTag(packet[1]);
												mViewMaker.replaceView(packet[1], rootViewConfiguration, targetView, itemData);				
											}
										}
									}
	
									// The entry is removed once handled, so the map holds only
									// pending downloads.
									viewDownloadListeners.remove(this);
								}
								popEventBubble();
							} 
							catch (Exception ex) 
							{
								ex.printStackTrace();
							}
						}
		
						@Override
						public void errored() 
						{
							try 
							{
								// On failure the entry is dropped and the event popped, with no
								// view change.
								String[] packet = viewDownloadListeners.get(this);
								viewDownloadListeners.remove(this);
								popEventBubble();
							} 
							catch (Exception ex) 
							{
								ex.printStackTrace();
							}
						}
					};
					// Registering before the download starts means even a callback that runs
					// during downloadTemplates finds its packet.
					viewDownloadListeners.put(templatesListener, packet);
					mApplication.downloadTemplates(templatesListener, aspectRatioWidth, aspectRatioHeight, Integer.toString(mViewMaker.landscapeWidth), Integer.toString(mViewMaker.landscapeHeight), viewIds);
				}
			}
			else
			{
				Intent intent;
				// The new activity keeps the rotatable kind of the current one.
				boolean isFromRotatable = (mActivity instanceof InfinityRotatableActivity);
				
				// "lightBox" selects LightBoxActivity; any other value behaves like an absent
				// style, where opacity "0" picks the transparent variant and anything else the
				// normal one.
				String presentationStyle = event.params.get("presentationStyle");
				if(presentationStyle != null)
				{
					if(presentationStyle.equals("lightBox"))
					{
						intent = new Intent(mActivity, LightBoxActivity.class);
						intent.putExtra("lightBox", true);
					}
					else
					{
						if(!opacity.equals("0"))
						{
							if(isFromRotatable)
							{
								intent = new Intent(mActivity, InfinityRotatableActivity.class);
							}
							else
							{
								intent = new Intent(mActivity, InfinityActivity.class);
							}
						}
						else
						{
							if(isFromRotatable)
							{
								intent = new Intent(mActivity, TransparentInfinityRotatableActivity.class);
							}
							else
							{
								intent = new Intent(mActivity, TransparentInfinityActivity.class);
							}
						}
					}
				}
				else
				{
					if(!opacity.equals("0"))
					{
						if(isFromRotatable)
						{
							intent = new Intent(mActivity, InfinityRotatableActivity.class);
						}
						else
						{
							intent = new Intent(mActivity, InfinityActivity.class);
						}
					}
					else
					{
						if(isFromRotatable)
						{
							intent = new Intent(mActivity, TransparentInfinityRotatableActivity.class);
						}
						else
						{
							intent = new Intent(mActivity, TransparentInfinityActivity.class);
						}
					}
				}
				
				String width = event.params.get("width");
				String height = event.params.get("height");
				
				// Width and height are passed only when both are given and the style is
				// "lightBox".
				if(width != null && height != null)
				{
					if("lightBox".equals(presentationStyle))
					{
						intent.putExtra("width", width);
						intent.putExtra("height", height);
					}
				}
	
				// The extra name tells the launched activity whether the template is already
				// cached ("viewId") or still has to be downloaded ("viewIdDownload").
				if(template != null)
				{
					intent.putExtra("viewId", targetViewId);
				}
				else
				{
					intent.putExtra("viewIdDownload", targetViewId);
				}
				if(itemData != null){intent.putExtra("itemDataBundle", itemData);}
				
				String showOnce = event.params.get("showOnce");
				if(showOnce != null)
				{
					String tempViewId = targetViewId;
					// Only "1" (case-insensitively) counts as true; "true" or "yes" launch every
					// time like an absent flag.
					boolean showOnceBool = Boolean.parseBoolean(showOnce.equalsIgnoreCase("1")?"true":"false");
		    		if(showOnceBool)
		    		{
		    			if(targetViewId.startsWith("http://"))
		    			{
		    				Map<String, String> keyValuePairs = StaticUtils.splitQuery(targetViewId);
		    				tempViewId = keyValuePairs.get("viewid");
		    			}
		    			
	    				SharedPreferences sharedPrefs = mActivity.getSharedPreferences("shownViews", Context.MODE_PRIVATE);
	    				if(!sharedPrefs.contains(tempViewId))
	    				{
	    					SharedPreferences.Editor editor = sharedPrefs.edit();
	    	    			editor.putBoolean(tempViewId, true);
	    	    			editor.commit();
	    	    			
	    	    			startActivityForResult(intent, 776);
	    				}
		    		}
		    		else
		    		{
		    			startActivityForResult(intent, 776);
		    		}
				}
				else
				{
					startActivityForResult(intent, 776);
				}
	
				// Pops even when showOnce suppressed the launch.
				popEventBubble();
			}
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Only an InfinityWebView is affected, by loading null; other views are left alone, and the
	 * event is still popped.
	 */
	public void unloadUrl(View targetView)
	{
		try 
		{
			if(targetView != null)
			{
				if(targetView instanceof InfinityWebView)
				{
					InfinityWebView webView = (InfinityWebView) targetView;
					webView.loadUrl(null);
				}
			}
			popEventBubble();
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}	
	
	/**
	 * Detaches the view from its parent when the parent is a ViewGroup; a detached view or a null
	 * view leaves everything unchanged.
	 */
	public void removeView(View targetView)
	{
		try 
		{
			if(targetView != null)
			{
				ViewGroup viewGroup = null;
				ViewParent parent = targetView.getParent();
				
				if(parent instanceof ViewGroup)
				{
					viewGroup = (ViewGroup)parent;
					viewGroup.removeView(targetView);
				}
			}
			popEventBubble();
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * With no view given, the target is cut to the part before "_" and found by tag; with a view
	 * given, the target is used as passed. A recycler view gets its feed content updated from
	 * feedContent and its configuration; any other or missing view makes remakeListener rebuild.
	 * No event is popped here.
	 */
	public void refresh(String target, View targetView)
	{
		try 
		{
			if(targetView == null)
			{
				if(target.contains("_")){target = target.substring(0, target.indexOf("_"));}
				targetView = mViewMaker.rootView.findViewWithTag(target);
			}
			
			if(targetView != null)
			{
				if(targetView instanceof InfinityRecyclerView)
				{
					FeedContent targetItemData = mViewMaker.feedContent.get(target);
					ViewConfiguration targetViewConfiguration = mViewMaker.viewConfigurations.get(target);
					if(targetViewConfiguration == null){targetViewConfiguration = mViewMaker.uniqueConfigurations.get(target);}
					mViewMaker.updateFeedContent(target, targetViewConfiguration, targetView, targetItemData);
				}
				else
				{
					mViewMaker.remakeListener.refresh();
				}
			}
			else
			{
				mViewMaker.remakeListener.refresh();
			}
		} 
		catch (Exception ex) 
		{
			ex.getLocalizedMessage();
		}
	}
	
	/**
	 * Each of x, y, width and height is parsed as an int and applied to the left margin, top
	 * margin and size; an absent param stays -1 and leaves its field unchanged, so an explicit -1
	 * acts as absent too. Example: only x "20" sets leftMargin to 20. The view's layout params
	 * must be RelativeLayout params.
	 */
	public void moveView(Event event, View targetView)
	{
		try 
		{
			if(targetView != null)
			{
				String xStr = event.params.get("x");
				String yStr = event.params.get("y");
				String widthStr = event.params.get("width");
				String heightStr = event.params.get("height");
				
				int xPos = -1;
				int yPos = -1;
				int width = -1;
				int height = -1;
				
				if(xStr != null){xPos = Integer.parseInt(xStr);}
				if(yStr != null){yPos = Integer.parseInt(yStr);}
				if(widthStr != null){width = Integer.parseInt(widthStr);}
				if(heightStr != null){height = Integer.parseInt(heightStr);}

				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) targetView.getLayoutParams();
				
				if(xPos != -1){params.leftMargin = xPos;}
				if(yPos != -1){params.topMargin = yPos;}
				if(width != -1){params.width = width;}
				if(height != -1){params.height = height;}
				
				targetView.setLayoutParams(params);
			}
			
			popEventBubble();
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Distance is scaled by screenDensity, e.g. 10 at density 2.0 gives a delta of 20 px.
	 * Direction "up", "down" or "left" moves that way, and any other value moves right. Duration
	 * is in seconds. The animation only moves the view visually, so onAnimationEnd shifts the
	 * margins by the same delta to leave the view where it ended.
	 */
	public void slideView(Event event, final View targetView)
	{
		try 
		{
			if(targetView != null)
			{
				final String direction = event.params.get("direction");
				final String distance = event.params.get("distance");
				String duration = event.params.get("duration");
				
				if(StaticUtils.isNotEmptyOrNull(direction) && StaticUtils.isNotEmptyOrNull(distance))
				{
					if(StaticUtils.isNotEmptyOrNull(duration))
					{					
						int xPos = 0;
						int yPos = 0;
						
						final int delta = (int) (Integer.parseInt(distance)*mViewMaker.screenDensity);
						
						if(direction.equals("up"))
						{
							yPos -= delta;
						}
						else if(direction.equals("down"))
						{
							yPos += delta;
						}
						else if(direction.equals("left"))
						{
							xPos -= delta;
						}
						else
						{
							xPos += delta;
						}
						
						TranslateAnimation anim = new TranslateAnimation(0.0f, xPos, 0.0f, yPos);
						// Seconds are turned into milliseconds, e.g. "2" gives 2000 ms.
						anim.setDuration(Integer.parseInt(duration)*1000);
						
						final View finalTargetView = targetView;
						anim.setAnimationListener(new Animation.AnimationListener() 
						{ 
						    @Override 
						    public void onAnimationStart(Animation animation) {} 

						    @Override 
						    public void onAnimationRepeat(Animation animation) {} 

						    @Override 
						    public void onAnimationEnd(Animation animation) 
						    {
						    	try 
						    	{
						    		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) finalTargetView.getLayoutParams();
						    		
						    		if(direction.equals("up"))
									{
										params.topMargin -= delta;
									}
									else if(direction.equals("down"))
									{
										params.topMargin += delta;
									}
									else if(direction.equals("left"))
									{
										params.leftMargin -= delta;
									}
									else
									{
										params.leftMargin += delta;
									}
						    		
						    		finalTargetView.setLayoutParams(params);
						    		
								} 
						    	catch (Exception ex) 
						    	{
									ex.printStackTrace();
								}
						    } 
						});
						
						targetView.startAnimation(anim);
					}
					else
					{
						// Without a duration the layout params are set back unchanged, so the view
						// doesn't move.
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) targetView.getLayoutParams();
						targetView.setLayoutParams(params);
					}
				}
			}
			
			popEventBubble();
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}
	
	@Override
	public void clear() {
		// Later callbacks from pending downloads find no packet and skip the view replacement.
		viewDownloadListeners.clear();
	}

	@Override
	public void destroy() {
		super.destroy();
		// Set to null only after the base class has been destroyed.
		viewDownloadListeners = null;
	}
}
