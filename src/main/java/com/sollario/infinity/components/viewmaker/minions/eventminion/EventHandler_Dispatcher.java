/*
 * Runs one UI event from a feed view and then reports it for tracking. The view tag to act on
 * comes from the target argument, or from the event's "target" param if that is empty. doEvent
 * chooses the work from the event's action type. It hands most actions to five helper handlers
 * that share the same EventMinion, and handles text setting, the inbox and feedback emails itself.
 * Tracking runs after dispatch for every action except loadDigitalEdition and download, including
 * when params or the view maker are missing.
 */
package com.sollario.infinity.components.viewmaker.minions.eventminion;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.sollario.infinity.activities.InboxActivity;
import com.sollario.infinity.components.manager.Infinity_LoginManager;
import com.sollario.infinity.components.objectified.infinity.Event;
import com.sollario.infinity.components.objectified.infinity.FeedContent;
import com.sollario.infinity.components.objectified.infinity.ViewConfiguration;
import com.sollario.infinity.components.viewmaker.minions.EventMinion;
import com.sollario.infinity.components.viewmaker.minions.TrackingMinion;
import com.sollario.infinity.components.viewmaker.minions.eventminion.handlers.EventHandler_App;
import com.sollario.infinity.components.viewmaker.minions.eventminion.handlers.EventHandler_Basic;
import com.sollario.infinity.components.viewmaker.minions.eventminion.handlers.EventHandler_Download;
import com.sollario.infinity.components.viewmaker.minions.eventminion.handlers.EventHandler_Reader;
import com.sollario.infinity.components.viewmaker.minions.eventminion.handlers.EventHandler_User;
import com.sollario.infinity.components.viewmaker.minions.eventminion.handlers.EventHandler_View;
import com.sollario.infinity.reader.objectified.ReaderPage;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.infinity.utils.TextParser;
import com.sollario.infinity.widgets.ReaderView;
import com.sollario.infinity.widgets.ScrollingTextView;

import java.util.ArrayList;

public class EventHandler_Dispatcher extends EventHandler_Basic {

	/**
	 * These handlers are public so sibling handlers can reach one another through
	 * mEventMinion.mDispatcher, as the app handler does for downloads when it clears the cache.
	 */
	public EventHandler_Download mHandlerDownload;
	public EventHandler_Reader mHandlerReader;
	public EventHandler_View mHandlerView;
	public EventHandler_User mHandlerUser;
	public EventHandler_App mHandlerApp;

	/***** Constructors *****/
	public EventHandler_Dispatcher(EventMinion eventMinion) {
		// The base constructor takes the view maker, application and activity from the same
		// EventMinion that each helper is built with below.
		super(eventMinion);
		
		mHandlerDownload = new EventHandler_Download(eventMinion);
		mHandlerReader = new EventHandler_Reader(eventMinion);
		mHandlerView = new EventHandler_View(eventMinion);
		mHandlerUser = new EventHandler_User(eventMinion);
		mHandlerApp = new EventHandler_App(eventMinion);
	}

	/*****************************************************
	 * Perform the right action based on the event type
	 */
	public void doEvent(Event event, FeedContent itemData, View v, String identifier, ViewConfiguration viewConfiguration, String target, String trigger){
		// Any exception from an action is printed and swallowed, so the tracking call after the
		// switch is skipped for that event.
		try {
			
			// Perform all event-subclass (non tracking) events
			if(event.params != null && mViewMaker != null && mViewMaker.rootView != null) {
				
				// Set target view
				View targetView = null;
				// An explicit target argument wins over the event's own "target" param, so callers
				// can redirect an event to another view.
				if(TextUtils.isEmpty(target)) {
					target = event.params.get("target");
				}

				// Set view reference
				if(!TextUtils.isEmpty(target)) {
					// The lookup searches by tag under the root view. If nothing matches,
					// targetView stays null and the handlers below receive null.
					targetView = mViewMaker.rootView.findViewWithTag(target);
				}
					
				// Perform Event
				switch (event.actionType) {
				// View
				case "loadURL": mHandlerView.loadUrl(event, itemData, target, targetView); break;
				case "toggleState" : mHandlerView.toggleState(event, target, targetView); break;
				case "changeState" : mHandlerView.changeState(event, itemData, target, viewConfiguration, identifier, targetView); break;
				case "loadView" : mHandlerView.loadView(event, itemData, target, targetView); break;
				case "removeView" : mHandlerView.removeView(targetView); break;
				case "openURL": mHandlerView.openUrl(event, itemData, target, targetView); break;
				case "refresh" : mHandlerView.refresh(target, targetView); break;
				// Reload goes straight to the view maker's listener and does not use targetView.
				case "reload" : mViewMaker.remakeListener.reload(); break;
				case "moveView" : mHandlerView.moveView(event, targetView); break;
				case "slide" : mHandlerView.slideView(event, targetView); break;
				case "set text": {
					// The text param is the template. Reader page tokens are filled first, then
					// login and item placeholders.
					String text = event.params.get("text");
					
					// Set current page placeholders if have a reader.
					if(v instanceof ReaderView) {
						ReaderView readerView = (ReaderView) v;
						boolean isRightToLeft = readerView.readerFragment.isRightToLeft;
						int hPage = readerView.readerFragment.horizontalPageNumber;
						// Worked example: with 5 page groups and a stored page of 1, the
						// right-to-left index is 5 - 1 - 1 = 3.
						if(isRightToLeft) {
							// If right-to-left of reader config, then need to inverse the current horizontal page number we're on.
							hPage = (readerView.readerFragment.pageGroups.size() - (hPage)) - 1;						
						}
						
						int vPage = readerView.readerFragment.verticalPageNumber;
						String hPageCount = readerView.readerFragment.getPageCount();
						String hPageString = readerView.readerFragment.getPageNumber();

						// Page tokens are replaced only when the inverted index falls inside
						// pageGroups and a page count exists. Otherwise they are left for the
						// generic pass below.
						if(readerView.readerFragment.pageGroups != null && !TextUtils.isEmpty(hPageCount)
								&& hPage > -1 && hPage < readerView.readerFragment.pageGroups.size()) {
							ArrayList<ArrayList<ReaderPage>> pageGroup = readerView.readerFragment.pageGroups.get(hPage);
							// The vertical number is shown one-based, so stored page 0 shows as
							// "1". The vertical count is the size of the group's first list.
							String vPageString = Integer.toString(vPage + 1);
							String vPageCount = Integer.toString(pageGroup.get(0).size());
							
							// The page tokens are replaced here, before the generic pass, so they
							// are not looked up in itemData.
							text = text.replace("%HPAGE%", hPageString);
							text = text.replace("%PAGE%", hPageString);
							text = text.replace("%VPAGE%", vPageString);
							text = text.replace("%HPCOUNT%", hPageCount);
							text = text.replace("%PCOUNT%", hPageCount);
							text = text.replace("%VPCOUNT%", vPageCount);
						}
					}

					// Set placeholders
					if(text.contains("%")) {
						if(text.contains("%EmailAddress%")) {
							// The email token is filled only for a logged-in user. Otherwise it
							// stays in the text and may be looked up in itemData below.
							Infinity_LoginManager loginManager = (Infinity_LoginManager) mApplication.mSubscriptionManager.getLoginManager();
							if(loginManager.isLoggedIn()) {
								text = text.replace("%EmailAddress%", loginManager.getLogin().username);
							}							
						}
						if(itemData != null) {
							// Each name found between % signs is swapped for its itemData value.
							// For example, "Issue %num%" with num=12 becomes "Issue 12".
							ArrayList<String> placeHolders = TextParser.findPlaceholders(text, "%");
							for(String placeholder : placeHolders) {
								text = text.replace("%" + placeholder + "%", itemData.get(placeholder));
							}
						}
					}
					// Only TextView and ScrollingTextView targets get the text, the latter through
					// its inner textView. Any other target is ignored, but the bubble is still
					// popped.
					if(targetView instanceof TextView) {
						TextView textView = (TextView) targetView;
						textView.setText(text);
					}else if(targetView instanceof ScrollingTextView) {
						ScrollingTextView textView = (ScrollingTextView) targetView;
						textView.textView.setText(text);
					}
					
					// Pop Event Bubble
					popEventBubble();

					} break;
					
					// Reader
					case "dps mode off":
					case "dps mode on":
					case "toggle dps mode":
					case "jump to page":
					case "left":
					case "right":
					case "up":
					case "down":
					case "tweet":
					case "openReaderMenu":
					case "search":
					case "showTutorial":
						// Reader actions run only when the target resolves to a ReaderView.
						// Otherwise they do nothing. The clicked view v is passed on as the
						// source.
						if(targetView instanceof ReaderView) {
							ReaderView readerView = (ReaderView) targetView;
							mHandlerReader.doReaderEvents(readerView, itemData, event, v);
						}
						break;
						
						// Downloading
					case "loadDigitalEdition": mHandlerReader.loadDigitalEdition(event, itemData); break;
					case "clearCache" : mHandlerApp.confirmClearCache(); break;
					case "launchApp" : mHandlerApp.launchApp(); break;
					case "openCacheSettings" : mHandlerApp.openCacheSettingsDialog(); break;
					case "purchase": mHandlerUser.purchase(event, itemData, identifier); break;
					case "restorePurchases": mHandlerUser.restorePurchases(); break;
					case "login": mHandlerUser.login(v); break;
					case "logout": mHandlerUser.logout(event, itemData); break;
					case "setProgress": mHandlerDownload.setProgress(event, itemData, target); break;
					case "download" : mHandlerDownload.download(event, itemData); break;
					case "removeDownload" : {
						// The edition and publication ids come from the clicked item's data rather
						// than from the event params.
						String editionGuid = itemData.get("editionguid");
						String publicationGuid = itemData.get("publicationguid");
						mHandlerDownload.confirmDeleteEdition(publicationGuid, editionGuid);
					} break;
					// Push
					case "push inbox": {
						Intent inboxIntent = new Intent(mActivity, InboxActivity.class);
						startActivity(inboxIntent);
						popEventBubble();
					} break;
					case "submit" : mViewMaker.submitFormEvent(); break;  // Submit response to server
					
					case "unloadURL" : mHandlerView.unloadUrl(targetView); break;
					case "sendFeedback" : {
						String recipient = event.params.get("email");
						// The email intent is built only for a valid recipient. The subject is
						// added only when non-empty. The bubble is popped whether or not the
						// chooser opens.
						if(StaticUtils.isValidEmail(recipient)) {
							Intent i = new Intent(Intent.ACTION_SEND);
							i.setType("plain/text");
							i.putExtra(Intent.EXTRA_EMAIL, new String[] { recipient });
							String subject = event.params.get("subject");
							if(!TextUtils.isEmpty(subject)) {
								i.putExtra(Intent.EXTRA_SUBJECT, subject);
							}
							i.putExtra(Intent.EXTRA_TEXT, StaticUtils.getFeedbackBody2(mApplication));
							// Open Email Chooser
							startActivity(Intent.createChooser(i, "Send Email"));
						}
						// Pop Event Bubble
						popEventBubble();
					} break;
					case "OpenCC" : mHandlerUser.launchOauth(); break;
					case "loadSubscriptionView" : mHandlerUser.openSubscriptions(); break;
					case "changeZone" : mHandlerApp.resetZone(); break;
					// These action types do nothing here and are only tracked after the switch.
					case "verifyLogin" :
					case "trackEvent" :
						break;
				}
			}
			
			// Don't track any clicks to loadDE or download button. 
			if(!event.actionType.equalsIgnoreCase("loadDigitalEdition")
					&& !event.actionType.equalsIgnoreCase("download")) {
				// Finally track the Event wherever it may be consumed
				TrackingMinion.trackEvent(mActivity, event, itemData, trigger);
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void clear() {
		// Only the user and view handlers have clear work. The other helpers rely on the base
		// no-op.
		super.clear();
		
		mHandlerUser.clear();
		mHandlerView.clear();
	}
	
	@Override
	public void destroy() {
		// The base references are nulled first. Then clear and each helper's destroy run, and each
		// helper nulls its own references.
		super.destroy();
		
		clear();

		mHandlerApp.destroy();
		mHandlerDownload.destroy();
		mHandlerReader.destroy();
		mHandlerUser.destroy();
		mHandlerView.destroy();
	}

}
