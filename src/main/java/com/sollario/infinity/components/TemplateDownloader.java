/*
 * Fetches a queue of view templates one at a time and hands the finished map to a
 * TemplatesListener. Either downloadTemplates overload fills the downloads stack and resets
 * templates, then downloadTemplate pops one entry, doDownload builds its URL and starts an HTTP
 * retriever, and parseJson turns the response into a Template through a TemplateTask. Most paths
 * end by calling downloadTemplate again, so the stack drains in sequence, and when it is empty the
 * listener, if set, gets templatesLoaded or errored. The entry in flight lives in shared fields
 * (currentDownload, viewId, templateUrl, downloader), so only one download may run at a time, and
 * context must be set before either overload is called.
 */
package com.sollario.infinity.components;

import android.content.Context;
import android.text.TextUtils;

import com.example.android.trivialdrivesample.util.Base64;
import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.objectified.infinity.Template;
import com.sollario.infinity.components.objectified.infinity.TemplatePacket;
import com.sollario.infinity.components.viewmaker.minions.FontsMinion;
import com.sollario.infinity.concurrent.PSLiveTemplateTask;
import com.sollario.infinity.concurrent.TemplateTask;
import com.sollario.infinity.utils.StaticUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class TemplateDownloader {

	/**
	 * Results keyed by view id; recreated on every downloadTemplates call.
	 */
	protected HashMap<String, Template> templates;
	/**
	 * Pending entries, each a TemplatePacket or a view id String; popped from the top, so the last
	 * one added is fetched first.
	 */
	protected Stack<Object> downloads;

	protected InfinityApplication application;

	protected PS_HttpRetrieverV25 downloader;
	protected String viewId;
	protected Object currentDownload;
	protected String templateUrl;
	protected DownloaderException previousException;

	public Context context;
	public Listeners.TemplatesListener templatesListener;

	/**
	 * Size values substituted into the view URL; doDownload copies them either from the packet or
	 * from the screen and landscape fields below.
	 */
	public String width = "0";
	public String height = "0";
	public String widthLandscape = "0";
	public String heightLandscape = "0";
	public String screenWidth = "0";
	public String screenHeight = "0";
	public String landscapeWidth = "0";
	public String landscapeHeight = "0";

	public String accountId;
	public String platformId;
	public String packageName;
	public String appId;

	/**
	 * URLs already parsed into a template, used to skip repeats; unlike templates, this list
	 * survives across downloadTemplates calls.
	 */
	protected ArrayList<String> alreadyDownloaded = new ArrayList<String>();

	/**
	 * Keeps only TemplatePacket and String entries whose view id is neither "0" nor empty,
	 * dropping anything else. Example: ["12", "0", packet with viewId "7"] leaves two entries, and
	 * packet 7 is fetched first because it sits on top.
	 */
	public void downloadTemplates(ArrayList<Object> viewIds) {
		try {
			application = (InfinityApplication) context.getApplicationContext();
			downloads = new Stack<Object>();
			for (Object oViewId : viewIds) {
				if (oViewId instanceof TemplatePacket) {
					TemplatePacket pTemplatePacket = (TemplatePacket) oViewId;
					String vId = pTemplatePacket.viewId;
					if (!vId.equals("0") && !vId.equals("")) {
						downloads.add(pTemplatePacket);
					}
				} else if (oViewId instanceof String) {
					String vId = (String) oViewId;
					if (!vId.equals("0") && !vId.equals("")) {
						downloads.add(vId);
					}
				}
			}
			templates = new HashMap<String, Template>();
			downloadTemplate();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Uses the caller's stack as is, without the "0"/empty filtering, and pops from it directly,
	 * so that stack empties as downloads proceed.
	 */
	public void downloadTemplates(Stack<Object> downloads) {
		try {
			application = (InfinityApplication) context.getApplicationContext();
			this.downloads = downloads;
			templates = new HashMap<String, Template>();
			downloadTemplate();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Advances the queue; with nothing left, an empty templates map is reported as errored rather
	 * than as an empty success.
	 */
	protected void downloadTemplate() {
		try {
			if (downloads.size() > 0) {
				currentDownload = downloads.pop();
				doDownload();
			} else if (templatesListener != null) {
				if(templates.size()>0){
					templatesListener.templatesLoaded(templates);
				}
				else {
					templatesListener.errored();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void doDownload() {
		try {
			if (currentDownload instanceof TemplatePacket) {
				TemplatePacket packet = (TemplatePacket) currentDownload;
				viewId = packet.viewId;
				// A missing packet size falls back to the screen size configured on this object.
				if (packet.width == null || packet.width.equals("")) {
					width = this.screenWidth;
					heightLandscape = this.landscapeHeight;
				} else {
					width = packet.width;
					heightLandscape = packet.width;
				}
				if (packet.height == null || packet.height.equals("")) {
					height = this.screenHeight;
					widthLandscape = this.landscapeWidth;
				} else {
					height = packet.height;
					widthLandscape = packet.height;
				}

			} else if (currentDownload instanceof String) {
				viewId = (String) currentDownload;
				width = this.screenWidth;
				height = this.screenHeight;
				widthLandscape = this.landscapeWidth;
				heightLandscape = this.landscapeHeight;
			}

			// Empty ids and the literal text "null" (any case, with padding) skip straight to the
			// next entry.
			if (!TextUtils.isEmpty(viewId) && !viewId.trim().toLowerCase().equals("null")) {
				// A full sub-project URL is used as given, only gaining version and package
				// parameters it lacks; any other id is expanded from the view URL template
				// resource.
				if (viewId.startsWith(context.getString(R.string.dns_root)) && viewId.contains("get_sub_project.aspx")) {
					templateUrl = viewId;
					if (!templateUrl.contains("versionid=".toLowerCase())) {
						templateUrl += "&versionid=" + StaticUtils.getAppVersion(context);
					}
					if (!templateUrl.contains("android=".toLowerCase())) {
						templateUrl += "&android=" + packageName;
					}
				} else {
					templateUrl = context.getString(R.string.dns_root) + context.getString(R.string.urls_view).replace("{VIEWID}", viewId);
					templateUrl = templateUrl.replace("{WIDTH}", width);
					templateUrl = templateUrl.replace("{HEIGHT}", height);
					templateUrl = templateUrl.replace("{LANDSCAPE_HEIGHT}", heightLandscape);
					templateUrl = templateUrl.replace("{LANDSCAPE_WIDTH}", widthLandscape);
					templateUrl = templateUrl.replace("{APPID}", appId);
					templateUrl = templateUrl.replace("{PLATFORMID}", platformId);
					templateUrl = templateUrl.replace("{VERSIONID}", StaticUtils.getAppVersion(context));
					if(!accountId.equals("GOOGLE_PLAY_DEFAULT_USER"))
						templateUrl = templateUrl.replace("{ACCOUNT_ID}", accountId);
					templateUrl = templateUrl.replace("{PACKAGE_NAME}", packageName);
				}

				if (!templateUrl.contains("landscapeHeight".toLowerCase())) {
					templateUrl += "&landscapeHeight=" + this.landscapeHeight;
				}
				if (!templateUrl.contains("landscapeWidth".toLowerCase())) {
					templateUrl += "&landscapeWidth=" + this.landscapeWidth;
				}

				if (!templateUrl.contains("fonts=true".toLowerCase())) {
					templateUrl += "&fonts=true";
				}

				// With zones enabled, the application's zone publication guid is added unless the
				// URL already sets an override.
				if (InfinityApplication.isZonesEnabled && !templateUrl.contains("overrideguid=".toLowerCase())) {
					templateUrl += "&overrideguid=" + application.getZonePublicationGuid();
				}
				// The finished URL, not the view id, is the de-duplication key, so the same view
				// at a different size is fetched again.
				if(!alreadyDownloaded.contains(templateUrl)) {
					// One listener is built on first use and reused for every download from this
					// object; it reads the shared fields, so it acts on whichever entry is in
					// flight.
					if (listener == null) {
						listener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {
							@Override
							public void finished(String result, boolean fromCache) {
								parseJson(result, fromCache);
							}

							@Override
							public void cancelled() {

							}

							@Override
							public void failed(DownloaderException dex) {
								try {
									// With no network result and no cache, retry the same entry
									// once with the Base64 default-account id (padding stripped);
									// if that id is already in use, move on to the next entry.
									if (dex.error().equals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE)) {
										String accountId = Base64.encode("GOOGLE_PLAY_DEFAULT_USER".getBytes()).replace("=", "");
										if(!TemplateDownloader.this.accountId.equals(accountId)){
											TemplateDownloader.this.accountId = accountId;
											doDownload();
										}
										else {
											downloadTemplate();
										}
									} else {
										previousException = dex;
										// Other errors mark the URL as not parsed; when no
										// retriever exists the queue simply advances.
										if (!dex.error().equals(DownloaderException.ERROR.REQUEST_TIMEOUT_SLOW)) {
											if (downloader != null) {
												downloader.fileDidNotParse(context, templateUrl, "feeds", false, true, false);
												downloader = null;
											} else {
												downloadTemplate();
											}
										} else {
											if (downloader != null) {
												// Slow request: fall back to the cached copy on disk
												String data = downloader.getFromDiskUsingUrl(context, templateUrl, "feeds");
												// Cached data goes through the normal finished path,
												// flagged as coming from cache.
												if (!TextUtils.isEmpty(data)) {
													if (listener != null) {
														listener.finished(data, true);
													}
												}
											}
										}
									}
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						};
					}
					// A null retriever from the application skips this entry instead of stalling
					// the queue.
					downloader = application.getHttpRetriever(context, templateUrl, listener);
					if (downloader != null) {
						downloader.execute();
					} else {
						downloadTemplate();
					}
				}
				else{
					downloadTemplate();
				}
			} else {
				downloadTemplate();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	PS_HttpRetrieverV25.HttpRetrieverListenerV25 listener;

	/**
	 * Parses on a TemplateTask whose callbacks store the result, confirm or reject the cached file
	 * with the retriever, and continue the queue.
	 */
	protected void parseJson(final String jsonString, final boolean fromCache) {
		try {
			TemplateTask task;
			if (!application.isPSLive) {
				task = new TemplateTask();
			} else {
				task = new PSLiveTemplateTask();
			}
			task.templateListener = new Listeners.TemplateListener() {
				@Override
				public void templateLoaded(Template template) {
					try {
						if (downloader != null) {
							downloader.fileParsedCorrectly(context, templateUrl, "feeds", fromCache);
							downloader = null;
						}
						// Stored under viewId, so a later entry with the same id replaces an
						// earlier template.
						templates.put(viewId, template);

						/* register the url's "updated" timestamp */
						long timeStamp = 0;
						// The URL's "updated" value becomes the saved timestamp, 0 when absent; a
						// non-numeric value throws before the URL is marked downloaded, yet the
						// finally block still advances the queue.
						Map<String, String> urlParams = StaticUtils.splitQuery(templateUrl);
						if (urlParams.containsKey("updated".toLowerCase())) {
							timeStamp = Long.parseLong(urlParams.get("updated".toLowerCase()));
						}
						InfinityApplication.getInstance().saveTimeStampForUrl(templateUrl, timeStamp);
						alreadyDownloaded.add(templateUrl);
					} catch (Exception ex) {
						ex.printStackTrace();
					} finally {
						downloadTemplate();
					}
				}

				@Override
				public void templateFailed() {
					try {
						if (downloader != null) {
							downloader.fileDidNotParse(context, templateUrl, "feeds", fromCache, true, false);
							downloader = null;
						}
						downloadTemplate();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				@Override
				public void requestFont(String name, String url) {
					try {
						// Font requests raised while parsing fetch only fonts FontsMinion does not
						// already have.
						boolean isFontAvailable = FontsMinion.isFontAvailable(context, name, url);
						if (!isFontAvailable) {
							FontsMinion.downloadFontFile(context, url, name, null);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};
			// The PS Live branch parses a bundled asset instead of jsonString and passes an empty
			// edition name; otherwise the saved subscription edition, empty if unset, goes along
			// with the response.
			if (application.isPSLive) {
				String string = StaticUtils.loadAssetTextAsString(context, "example2.json");
				task.execute(string, "");
			} else {
				String editionName = application.getSharedPreferences("ReaderSettingsFile", Context.MODE_PRIVATE).getString("SubsEdition", "");
				task.execute(jsonString, editionName);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
