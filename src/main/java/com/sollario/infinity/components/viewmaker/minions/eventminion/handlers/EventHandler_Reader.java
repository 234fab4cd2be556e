/*
 * Turns reader-related events into actions. doReaderEvents forwards navigation and display
 * commands to the reader fragment of a ReaderView. loadDigitalEdition works out which publication
 * and edition to open and hands a filled Bundle to launchReader. Those ids come first from the
 * feed item's strings, then from the event params, which override them, then from defaults, the
 * cached publication list, or an asynchronous download of the publication's editions. launchReader
 * chooses between a purchase popup, an error toast and starting a reader activity, and may send a
 * conversion tag and build a view URL with getViewUrl. Most paths end by calling popEventBubble,
 * and each method catches and prints its own exceptions instead of throwing.
 */
package com.sollario.infinity.components.viewmaker.minions.eventminion.handlers;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.sollario.infinity.R;
import com.sollario.infinity.activities.InfinityReaderActivity;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.objectified.infinity.Event;
import com.sollario.infinity.components.objectified.infinity.FeedContent;
import com.sollario.infinity.components.objectified.infinity.Template;
import com.sollario.infinity.components.viewmaker.minions.EventMinion;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.infinity.widgets.ReaderView;
import com.sollario.readersdkv3.activities.sections.reader.V3_Reader_Activity;
import com.sollario.readersdkv3.xml.editions.PS_Edition;
import com.sollario.readersdkv3.xml.editions.PS_Publication;
import com.sollario.thirdparty.coremetrics.TaggingHttpClient;
import com.sollario.thirdparty.coremetrics.TaggingRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class EventHandler_Reader extends EventHandler_Basic {

	public EventHandler_Reader(EventMinion eventMinion) {
		super(eventMinion);
	}

	/**
	 * Listener whose popBubble only closes the current event bubble, so other components can end
	 * an event through the same popEventBubble path used here.
	 */
	protected Listeners.EventBubbleListener mBubbleListener = new Listeners.EventBubbleListener() {
		@Override
		public void popBubble() {
			popEventBubble();
		}
	};

	/**
	 * Dispatches on the exact, case-sensitive actionType string, and an unmatched type does
	 * nothing and leaves the bubble open. If a reader call throws, the outer catch prints it and
	 * popEventBubble is skipped for that event, except for tweet, whose finally always pops.
	 */
	public void doReaderEvents(ReaderView readerView, FeedContent item, Event event, View view) {
		try {
			switch(event.actionType) {
				case "dps mode off":{
					readerView.readerFragment.setDoublePaged(false);
					popEventBubble();
				}break;
				
				case "dps mode on":{
					readerView.readerFragment.setDoublePaged(true);
					popEventBubble();
				}break;
				
				case "toggle dps mode":{
					// Reads the fragment's isDoublePaged flag and sets the opposite, so repeated
					// events alternate between single and double page.
					readerView.readerFragment.setDoublePaged(!readerView.readerFragment.isDoublePaged);
					popEventBubble();
				}break;
				
				// The params are 1-based while jumpToPage takes 0-based values, and a missing or
				// "0" value stays 0. For page=5 and pageGroup=2 the call is jumpToPage(4, 1). A
				// non-numeric value makes parseInt throw, and the outer catch then skips both the
				// jump and the bubble pop.
				case "jump to page":{
					int pageNumber = 0;
					int pageIndex = 0;
					String pageNumberTemp = event.params.get("page");
					if (pageNumberTemp != null) {
						pageNumber = Integer.parseInt(pageNumberTemp);
					}
					String pageIndexTemp = event.params.get("pageGroup");
					if (pageIndexTemp != null) {
						pageIndex = Integer.parseInt(pageIndexTemp);
					}
					
					if (pageNumber != 0) {
						pageNumber -= 1; 
					}
					
					if (pageIndex != 0) {
						pageIndex -= 1;
					}
					
					readerView.readerFragment.jumpToPage(pageNumber, pageIndex);
					popEventBubble();
				}break;
				
				case "left":{
					readerView.readerFragment.moveLeft();
					popEventBubble();
				}break;
				
				case "right":{
					readerView.readerFragment.moveRight();
					popEventBubble();
				}break;
				
				case "up":{
					readerView.readerFragment.moveUp();
					popEventBubble();
				}break;
				
				case "down":{
					readerView.readerFragment.moveDown();
					popEventBubble();
				}break;
				
				case "tweet":{
					try {
						String twitterMessage = "";

						String originalMessageEscaped = StaticUtils.urlEncode(twitterMessage);
						if(originalMessageEscaped != null) {
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(originalMessageEscaped));
							startActivity(i);
						}
					} catch(Exception e) {
						e.printStackTrace();
					} finally {
						popEventBubble();
					}
				}break;
				
				case "search":{
					readerView.readerFragment.doSearch();
					popEventBubble();
				}break;
				
				case "openReaderMenu":{
					readerView.readerFragment.openReaderMenu(view);
					popEventBubble();
				}break;
				
				case "showTutorial":{
					readerView.readerFragment.toggleTutorial(true);
					popEventBubble();
				}break;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the reader Bundle in layers: item strings first, then event params, which overwrite
	 * matching keys because they are put later, then fallbacks for missing guids. It ends with a
	 * toast, an asynchronous editions download, or launchReader.
	 */
	public void loadDigitalEdition(Event event, final FeedContent item) {
		try {
			Bundle readerBudle = new Bundle();

			//Try to grab params from the newsfeed item
			if(item != null && item.strings != null && item.strings.size() > 0) {
				// Item keys match case-sensitively by prefix (editionguid, publicationguid,
				// editionname, publicationname, editiondate). The keys edition, publication and
				// pagecount must match whole but ignoring case, and all other keys are ignored.
				Set<Map.Entry<String, String>> params = item.strings.entrySet();
				for (Map.Entry<String, String> entry : params) {
					String key = entry.getKey();
					String value = entry.getValue();
					if ((key.startsWith("editionguid")) || (key.equalsIgnoreCase("edition"))) {
						readerBudle.putString("EDITIONGUID", value);
					} else if (key.equalsIgnoreCase("pagecount")) {
						readerBudle.putString("pageCount", value);
					} else if ((key.startsWith("publicationguid")) || (key.equalsIgnoreCase("publication"))){
						readerBudle.putString("PUBLICATIONGUID", value);
					} else if (key.startsWith("editionname")){
						readerBudle.putString("EDITIONNAME", value);
					} else if (key.startsWith("publicationname")){
						readerBudle.putString("PUBLICATIONNAME", value);
					} else if (key.startsWith("editiondate")){
						readerBudle.putString("editionDate", value);
					}
				}
			}
			
			//Try to grab params from the event params
			Set<Map.Entry<String, String>> params = event.params.entrySet();
			HashMap<String, String> omnitureValues = new HashMap<String, String>();
			for (Map.Entry<String, String> entry : params) {
				String key = entry.getKey();
				String value = entry.getValue();
				// A value wrapped in % is a placeholder: every % is removed and the rest is looked
				// up in the item's strings, so "%eguid%" becomes item.strings.get("eguid"), which
				// may be null. Without an item the placeholder is kept and resolved again further
				// down.
				if ((key.startsWith("editionguid")) || (key.equalsIgnoreCase("edition"))) {
					if((item != null) && (value.startsWith("%")) && (value.endsWith("%"))) {
						value = value.replace("%", "");
						value = item.strings.get(value);
					}
					readerBudle.putString("EDITIONGUID", value);
				} else if (key.equalsIgnoreCase("pagecount")) {
					if((item != null) && (value.startsWith("%")) && (value.endsWith("%"))) {
						value = value.replace("%", "");
						value = item.strings.get(value);
					}
					readerBudle.putString("pageCount", value);
				} else if ((key.startsWith("publicationguid")) || (key.equalsIgnoreCase("publication"))){
					if((item != null) && (value.startsWith("%")) && (value.endsWith("%"))) {
						value = value.replace("%", "");
						value = item.strings.get(value);
					}
					readerBudle.putString("PUBLICATIONGUID", value);
				} else if (key.startsWith("editionname")){
					if((item != null) && (value.startsWith("%")) && (value.endsWith("%"))) {
						value = value.replace("%", "");
						value = item.strings.get(value);
					}
					readerBudle.putString("EDITIONNAME", value);
				} else if (key.startsWith("publicationname")){
					if((item != null) && (value.startsWith("%")) && (value.endsWith("%"))) {
						value = value.replace("%", "");
						value = item.strings.get(value);
					}
					readerBudle.putString("PUBLICATIONNAME", value);
				} else if (key.startsWith("editiondate")){
					if((item != null) && (value.startsWith("%")) && (value.endsWith("%"))) {
						value = value.replace("%", "");
						value = item.strings.get(value);
					}
					readerBudle.putString("editionDate", value);
				} else if (key.startsWith("omniture_")) {
					String[] valueTemp = key.split("_");
					omnitureValues.put(valueTemp[1], value);
				}
			}
			// The map is added only when non-empty, so omnitureParams is absent rather than empty
			// when the event has no such keys.
			if(omnitureValues.size() > 0) {
				readerBudle.putSerializable("omnitureParams", omnitureValues);
			}
			
			// This bundle always asks for page 0, while the bundle built in the download callback
			// below does not set this key.
			readerBudle.putInt("pageNumber", 0);
			
			String pguid = readerBudle.getString("PUBLICATIONGUID");
			// With no publication id, the default publication goes into the bundle, but the local
			// pguid keeps its empty value, so the edition lookup below takes the branch for no
			// publication. The final else branch rereads the bundle and picks the default up. A
			// remaining placeholder is resolved from the item, or, without an item, replaced by
			// the latest edition's publication.
			if (!StaticUtils.isNotEmptyOrNull(pguid)) {
				readerBudle.putString("PUBLICATIONGUID", mApplication.defaultPublication);
			} else if ((pguid.startsWith("%")) && (pguid.endsWith("%"))) {
				if (item != null) {
					pguid = item.strings.get(pguid.replace("%", ""));
				} else {
					PS_Edition edition = mApplication.getLatestEdition();
					if (edition != null) {
						pguid = edition.pubguid;
					}
				}
				readerBudle.putString("PUBLICATIONGUID", pguid);
			}
			
			String eguid = readerBudle.getString("EDITIONGUID");
			// With no edition id, the first cached publication whose guid matches supplies its
			// first edition and overwrites all six bundle fields. If that publication has no
			// editions, eguid stays empty. Without a publication id, only the latest edition's
			// guid is used.
			if (!StaticUtils.isNotEmptyOrNull(eguid)) {
				if (StaticUtils.isNotEmptyOrNull(pguid)) {
					PS_Edition edition = null;
					// Only the first publication with a matching guid is considered
					for(PS_Publication pub : mApplication.publications) {
						if(pub.guid.equals(pguid)) {
							if((pub.editions != null) && (pub.editions.size() > 0)) {
								edition = pub.editions.get(0);
								readerBudle.putString("EDITIONGUID", edition.editionguid);
								readerBudle.putString("pageCount", edition.pages);
								readerBudle.putString("PUBLICATIONGUID", edition.pubguid);
								readerBudle.putString("EDITIONNAME", edition.name);
								readerBudle.putString("PUBLICATIONNAME", edition.pubName);
								readerBudle.putString("editionDate", edition.date);
								
								eguid = edition.editionguid;
							}
							break;
						}
					}
				} else {
					PS_Edition edition = mApplication.getLatestEdition();
					if (edition != null) {
						eguid = edition.editionguid;
						readerBudle.putString("EDITIONGUID", eguid);
					}
				}
			} else if ((eguid.startsWith("%")) && (eguid.endsWith("%"))) {
				if (item != null) {
					eguid = item.strings.get(eguid.replace("%", ""));
				} else {
					PS_Edition edition = mApplication.getLatestEdition();
					if (edition != null) {
						eguid = edition.editionguid;
					}
				}
				readerBudle.putString("EDITIONGUID", eguid);
			}
			
			// Still no edition. Without a publication there is nothing to fetch, so a toast is
			// shown and the event ends. The toast is shown directly on the main thread and
			// otherwise posted to the root view, as the code checks which thread it is on.
			if ((!StaticUtils.isNotEmptyOrNull(eguid))) {
				if ((!StaticUtils.isNotEmptyOrNull(pguid))) {
					if (Looper.getMainLooper().equals(Looper.myLooper())) {
						Toast.makeText(mActivity, mApplication.getString(R.string.errors_noEditionGuid), Toast.LENGTH_SHORT).show();
					} else {
						mViewMaker.rootView.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(mActivity, mApplication.getString(R.string.errors_noEditionGuid), Toast.LENGTH_SHORT).show();
							}
						});
					}
					popEventBubble();
					return;
				}
				else {
					final String fPguid = pguid;
					String progText = mApplication.getString(R.string.dialogs_progressDownloadingEdition) + mApplication.getString(R.string.ellipsis);
					mViewMaker.showProgressDialog(true, null, progText);
					// Runs when downloadEditions finishes. The callback builds a new Bundle from
					// the first returned edition, so omniture params, pageNumber and any values
					// gathered above are not carried over. The progress dialog is hidden in both
					// complete and failed.
					Listeners.EditionsListener listener = new Listeners.EditionsListener() {
						@Override
						public void complete(ArrayList<PS_Edition> editions) {
							try {
								mViewMaker.showProgressDialog(false, null, null);
								if ((editions != null) && (editions.size() > 0)) {
									Bundle readerBudle = new Bundle();

									PS_Edition edition = editions.get(0);
									readerBudle.putString("EDITIONGUID", edition.editionguid);
									readerBudle.putString("pageCount", edition.pages);
									readerBudle.putString("PUBLICATIONGUID", edition.pubguid);
									readerBudle.putString("EDITIONNAME", edition.name);
									readerBudle.putString("PUBLICATIONNAME", edition.pubName);
									readerBudle.putString("editionDate", edition.date);

									launchReader(edition.pubguid, edition.editionguid, readerBudle);
								}
								else {
									if (Looper.getMainLooper().equals(Looper.myLooper())) {
										Toast.makeText(mActivity, mApplication.getString(R.string.errors_noEditionGuid), Toast.LENGTH_SHORT).show();
									} else {
										mViewMaker.rootView.post(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(mActivity, mApplication.getString(R.string.errors_noEditionGuid), Toast.LENGTH_SHORT).show();
											}
										});
									}
									popEventBubble();
								}
							}
							catch(Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void failed() {
							try {
								mViewMaker.showProgressDialog(false, null, null);
								if (Looper.getMainLooper().equals(Looper.myLooper())) {
									Toast.makeText(mActivity, mApplication.getString(R.string.errors_noEditionGuid), Toast.LENGTH_SHORT).show();
								} else {
									mViewMaker.rootView.post(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(mActivity, mApplication.getString(R.string.errors_noEditionGuid), Toast.LENGTH_SHORT).show();
										}
									});
								}
								popEventBubble();
							}
							catch(Exception e) {
								e.printStackTrace();
							}
						}
					};
					mApplication.downloadEditions(listener, fPguid);
				}
			}
			else {
				// Rereads the publication id from the bundle, which by now holds the default
				// publication if none was given.
				pguid = readerBudle.getString("PUBLICATIONGUID");
				String editionName = readerBudle.getString("EDITIONNAME");
				String editionDate = readerBudle.getString("editionDate");
				String publicationName = readerBudle.getString("PUBLICATIONNAME");

				// Look up the edition to fill in any missing details
				PS_Edition edition = null;
				// This lookup only fills in empty name, date and publication-name fields. A guid
				// not found in the cache, or a publication with no edition list, leaves the bundle
				// unchanged.
				for(PS_Publication pub : mApplication.publications) {
					if(pub.guid.equals(pguid) && pub.editions != null) {
						for(PS_Edition psEdition : pub.editions) {
							if(psEdition.editionguid.equals(eguid)) {
								edition = psEdition;
								break;
							}
						}
					}
				}

				if(!StaticUtils.isNotEmptyOrNull(editionName) && edition != null) {
					readerBudle.putString("EDITIONNAME", edition.name);
				}
				if(!StaticUtils.isNotEmptyOrNull(editionDate) && edition != null) {
					readerBudle.putString("editionDate", edition.date);
				}
				if(!StaticUtils.isNotEmptyOrNull(publicationName) && edition != null) {
					readerBudle.putString("PUBLICATIONNAME", edition.pubName);
				}

				launchReader(pguid, eguid, readerBudle);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses access rights, download state, free pages and connectivity to choose between the
	 * purchase popup, an error toast and a reader activity.
	 */
	protected void launchReader(String pguid, String eguid, Bundle readerBudle) {
		try {
			boolean allowGuestToFireMainActivity = mActivity.getResources().getBoolean(R.bool.buildFlag_reader_allowAccessByDownload);

			boolean allowed = mApplication.isAccessAllowed(pguid, eguid);
			boolean downloaded = mViewMaker.downloadMinion.isDownloadedTarget(eguid);

			boolean networkAvailable = mApplication.isNetworkAvailable();
			// Since allowed is false inside this condition, its last clause comes down to
			// freePages being empty. The purchase path is taken when access is denied, there are
			// no free pages, and the edition is either not downloaded or guests may not open
			// downloaded editions. Online, the publication's popup URL gets the edition guid
			// appended, and with no popup URL nothing else happens here.
			if(!allowed && (!allowGuestToFireMainActivity || !downloaded) && ((allowed) || (TextUtils.isEmpty(mApplication.freePages)))) {
				if(networkAvailable) {
					String popupView = mApplication.getPopupView(pguid);
					if(StaticUtils.isNotEmptyOrNull(popupView)) {
						String popUrl = popupView + "&editionguid=" + eguid;
						openPopupView(popUrl);
					}
				}
				else {
					Toast.makeText(mActivity, mApplication.getString(R.string.errors_noBuyingOffline), Toast.LENGTH_SHORT).show();
					popEventBubble();
				}
			} else {
				// Here access is allowed, free pages exist, or a permitted download exists. The
				// reader still needs either a network or a downloaded copy.
				if(!networkAvailable && !downloaded) {
					Toast.makeText(mActivity, mApplication.getString(R.string.errors_notDownloaded), Toast.LENGTH_SHORT).show();
				} else {
					if(mApplication.pageIndex.containsKey(pguid + "." + eguid)) {
					}

					Intent reader = null;
					// A configured reader view id opens InfinityReaderActivity with the template
					// name. Otherwise V3_Reader_Activity is started with only the bundle.
					if(mApplication.readerViewId != null) {
						reader = new Intent(mActivity, InfinityReaderActivity.class);
						reader.putExtra("templateName", mViewMaker.template.templateName);

						// Users without access but with free pages get the free page count as
						// pageLimit, plus their login state.
						if (!TextUtils.isEmpty(mApplication.freePages) && ((!allowed))) {
							readerBudle.putString("pageLimit", mApplication.freePages);
							readerBudle.putBoolean("loggedIn", mApplication.isLoggedIn());
						}

						Template readerViewObject = mApplication.cachedTemplates.get(mApplication.readerViewId);
						if(readerViewObject != null) {
							reader.putExtra("viewId", mApplication.readerViewId);
						} else {
							// When offline with no cached template, the reader is not started.
							if(mApplication.isNetworkAvailable()) {
								String readerView = getViewUrl(mApplication.readerViewId);
								if(readerView.startsWith("http://")) {
									String searchtTerm = "viewid=";
									int indexOfViewId = readerView.indexOf(searchtTerm);
									int indexOfAnd = readerView.indexOf("&", indexOfViewId + 1);
									readerView = readerView.substring(indexOfViewId + searchtTerm.length(), indexOfAnd);
								}
								reader.putExtra("viewIdDownload", readerView);
							} else {
								Toast.makeText(mActivity, mApplication.getString(R.string.errors_notAvailableOffline), Toast.LENGTH_SHORT).show();
								popEventBubble();
								return;
							}
						}
					} else {
						reader = new Intent(mActivity, V3_Reader_Activity.class);
					}
					reader.putExtra("readerBundle", readerBudle);
					// Tracking runs on its own thread, so it does not delay starting the reader.
					trackEditionForCoreMetrics(readerBudle);
					startActivity(reader);
				}
				
				// Ends the event both after the not-downloaded toast and after a launch. The
				// missing-template return above pops the bubble itself before returning.
				popEventBubble();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends a conversion tag on a background thread, and only when the current template's name
	 * equals the download label, ignoring case. Any failure is printed and never reaches the
	 * caller.
	 */
	protected void trackEditionForCoreMetrics(final Bundle bundle) {
		try {
			Thread locationUpdate = new Thread() {
				@Override
				public void run() {
					try {
						if ((mViewMaker != null) && (mViewMaker.template != null) &&
								(!TextUtils.isEmpty(mViewMaker.template.templateName))) {

							String downloadLbl = mActivity.getString(R.string.cm_download_label);
							if (mViewMaker.template.templateName.equalsIgnoreCase(downloadLbl)) {
								// The label is the site id, a pipe, and the clicked-label text
								// with %%editionName%% replaced by the bundle's edition name, then
								// upper-cased and URI-encoded. The category label is upper-cased
								// and encoded the same way.
								String templateLabel = mApplication.coreMetrics_siteId + "|" + mActivity.getString(R.string.cm_download_clickedLabel);
								String editionName = bundle.getString("EDITIONNAME");
								templateLabel = templateLabel.replace("%%editionName%%", editionName).toUpperCase();
								templateLabel = Uri.encode(templateLabel);
								String categoryLabel = mActivity.getString(R.string.cm_download_clickedCategory);
								categoryLabel = Uri.encode(categoryLabel.toUpperCase());

								String event = "2";
								String eventAction = "0";
								TaggingRequest request = TaggingHttpClient.getInstance().createRequest(mActivity);
								request.fireConversionEvent(templateLabel, categoryLabel, event, eventAction, mApplication.coreMetrics_userId);
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};
			locationUpdate.start();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Builds the URL that serves a view: the API address on the configured DNS root, or viewId
	 * itself when it starts with http. Missing query parameters are appended, and placeholders
	 * already in the URL are filled. Any exception yields an empty string.
	 */
	protected String getViewUrl(String viewId) {
		try {
			String dns = mApplication.getString(R.string.dns_root);
			String viewUrl = dns + "/API/get_sub_project.aspx?viewid=" + viewId + "&appid=" + mApplication.getString(R.string.config_appId);
			if((viewId != null) && (viewId.startsWith("http"))) {
				viewUrl = viewId;
			}

			// Size parameters that are absent default to 0, appended as &width=0 and &height=0.
			if(!viewUrl.contains("width=")) {
				viewUrl += "&width=0";
			}

			if(!viewUrl.contains("height=")) {
				viewUrl += "&height=0";
			}

			// With a non-empty account id, a URL lacking &uuid= gets one appended, while a URL
			// that has it gets {ACCOUNT_ID} replaced. The package name and version follow the same
			// append-or-replace rule, keyed on android= and &versionid=.
			if(!mApplication.getAccountId().equals("")) {
				if(!viewUrl.contains("&uuid=")) {
					viewUrl += "&uuid=" + mApplication.getAccountId();
				}
				else {
					viewUrl = viewUrl.replace("{ACCOUNT_ID}", mApplication.getAccountId());
				}
			}
			if(!viewUrl.contains("android=")) {
				viewUrl += "&android=" + mApplication.getPackageName();
			}
			else {
				viewUrl = viewUrl.replace("{PACKAGE_NAME}", mApplication.getPackageName());
			}
			if(!viewUrl.contains("&versionid=")) {
				viewUrl += "&versionid=" + StaticUtils.getAppVersion(mActivity);
			}
			else {
				viewUrl = viewUrl.replace("{VERSIONID}", StaticUtils.getAppVersion(mActivity));
			}
			return viewUrl;

		} catch(Exception ex) {
			ex.printStackTrace();
		}

		return "";
	}
}
