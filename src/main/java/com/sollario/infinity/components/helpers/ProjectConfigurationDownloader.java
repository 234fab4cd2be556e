/*
 * Builds the app's root configuration URL, downloads it through an HTTP retriever and applies the
 * parsed JSON to shared state on the application object, then starts template downloads.
 * downloadConfig fills the URL placeholders and installs a listener: success goes to parseConfig,
 * and failure falls back to the cached copy, retries under a default account, or shows a blocking
 * no-connection dialog. That dialog registers a connectivity receiver that calls downloadConfig
 * again once the device reconnects. The screen and landscape dimensions, hostActivity and the
 * listeners are public fields that callers set before downloadConfig runs.
 */
package com.sollario.infinity.components.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.example.android.trivialdrivesample.util.Base64;
import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.objectified.infinity.PushSuiteConfig;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.readersdkv3.components.ConnectionChangedReceiver;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import java.util.ArrayList;
import java.util.Map;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectConfigurationDownloader {
	/**
	 * Kept so that repeated failures reuse or check a single dialog instead of stacking new ones.
	 */
	protected AlertDialog _notConnectedDialog = null;
	/**
	 * Last failure that was not BADDOWNLOAD_NOCACHE; a recorded REQUEST_404 later stops the
	 * no-content dialog from appearing.
	 */
	protected DownloaderException previousException;
	/**
	 * Guards showNoContentError so that only one connectivity receiver and one dialog exist until
	 * a reconnect clears it.
	 */
	public boolean receiverRegistered = false;

	public Listeners.RootViewListener rootViewIdListener;
	public Listeners.PassFailListener successListener;
	public Listeners.TemplatesListener templatesListener;
	public Listeners.CreateTemplateListener createTemplateListener;
	public ConnectionChangedReceiver conRec;
	/**
	 * When true and the config names a main publication, editions are downloaded before templates.
	 */
	public boolean usingFakeSplash = false;
	public Activity hostActivity;

	protected IntentFilter listenForConnection;
	protected PS_HttpRetrieverV25 configDownloader;
	protected String rootUrl;
	/**
	 * Index 0 is the root view id; data capture URL and reader view id follow when present.
	 */
	protected ArrayList<Object> immediateViewIds;
	/**
	 * Dimension strings replace the URL placeholders and are passed to downloadTemplates; if a
	 * width/height pair is null, its placeholders stay in the URL unchanged.
	 */
	public String landscapeHeight;
	public String landscapeWidth;
	public String screenHeight;
	public String screenWidth;
	public InfinityApplication application;
	/**
	 * Copied from the application at construction but may be swapped for the default account id
	 * after a no-cache failure.
	 */
	protected String accountId;

	public ProjectConfigurationDownloader(InfinityApplication _application){
		this.application = _application;
		accountId = application.getAccountId();
	}

	/**
	 * Set before the template download check in parseConfig so that templates start from the
	 * editions callback instead of twice.
	 */
	protected boolean downloadingEditions = false;

	public void downloadConfig(){
		try{
			if (createTemplateListener != null)
			{
				createTemplateListener.createTemplateReady();
			}

			// Each replace fills one placeholder; a template such as ".../{APPID}/{PLATFORMID}"
			// becomes ".../<appId>/<platform>".
			rootUrl = application.getString(R.string.dns_root) + application.getString(R.string.urls_rootConfig);
			rootUrl = rootUrl.replace("{APPID}", application.getString(R.string.config_appId));
			rootUrl = rootUrl.replace("{PLATFORMID}", application.getTemplateApplicationPlatform());
			rootUrl = rootUrl.replace("{VERSIONID}", StaticUtils.getAppVersion(application));

			if ((screenWidth != null) && (screenHeight != null))
			{
				rootUrl = rootUrl.replace("{WIDTH}", screenWidth);
				rootUrl = rootUrl.replace("{HEIGHT}", screenHeight);
			}

			if ((landscapeWidth != null) && (landscapeHeight != null))
			{
				rootUrl = rootUrl.replace("{LANDSCAPE_WIDTH}", landscapeWidth);
				rootUrl = rootUrl.replace("{LANDSCAPE_HEIGHT}", landscapeHeight);
			}
			rootUrl = rootUrl.replace("{ACCOUNT_ID}", accountId);

			rootUrl = rootUrl.replace("{PACKAGE_NAME}", application.getPackageName());

			PS_HttpRetrieverV25.HttpRetrieverListenerV25 listener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25()
			{
				@Override
				public void finished(String result, boolean fromCache)
				{
					parseConfig(result, fromCache);
				}

				@Override
				public void failed(final DownloaderException dex)
				{
					try{
						// Any failure other than "no download and no cache" first tries the cached
						// config.
						if (!dex.error().equals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE))
						{
							previousException = dex;
							giveCachedConfig(false);
						}
						else
						{
							// Base64 of a fixed literal with "=" padding stripped, used as the
							// fallback account id.
							String defaultAccountId = Base64.encode("GOOGLE_PLAY_DEFAULT_USER".getBytes()).replace("=", "");
							// Retries once under the default account; on the next no-cache failure
							// the ids are equal, so the error path runs instead.
							if (!accountId.equals(defaultAccountId))
							{
								accountId = defaultAccountId;
								downloadConfig();
							}
							else if (((previousException == null) || (previousException != null && !previousException.error().equals(DownloaderException.ERROR.REQUEST_404))) && ((_notConnectedDialog == null) || ((_notConnectedDialog != null) && (!_notConnectedDialog.isShowing()))))
							{
								showNoContentError();
							}
						}
					}
					catch(Exception ex){
						ex.printStackTrace();
					}
				}

				@Override
				public void cancelled()
				{

				}
			};

			// Kept in a field so that giveCachedConfig and parseConfig can report parse results
			// back to the same retriever.
			configDownloader = application.getHttpRetriever(application, rootUrl, listener);
			configDownloader.execute();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	protected void showNoContentError() {
		try
		{
			if (!receiverRegistered) {
				listenForConnection = new IntentFilter();
				listenForConnection.addAction("android.net.conn.CONNECTIVITY_CHANGE");
				conRec = new ConnectionChangedReceiver();
				conRec.setListener(new ConnectionChangedReceiver.ConnectionChangeListener() {
					public void disconnected() {

					}

					// Dismisses the dialog and unregisters the receiver only when a dialog exists,
					// then retries the whole download either way.
					public void connected() {
						try {
							if (_notConnectedDialog != null) {
								_notConnectedDialog.dismiss();
								hostActivity.unregisterReceiver(conRec);
								receiverRegistered = false;
							}

							downloadConfig();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
				hostActivity.registerReceiver(conRec, listenForConnection);
				receiverRegistered = true;

				AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
				builder.setTitle(application.getString(R.string.dialogs_noConnection_title));
				builder.setMessage(application.getString(R.string.startup_without_intenet_nor_cache));
				// "Later" gives up and finishes the host activity.
				builder.setPositiveButton(application.getString(R.string.dialogs_buttons_noConnection_later), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
							dialog.dismiss();
							hostActivity.finish();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
				// Opens wireless settings; the dialog stays up, and the receiver retries once a
				// connection appears.
				builder.setNegativeButton(application.getString(R.string.dialogs_buttons_noConnection_settings), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
							hostActivity.startActivityForResult(new Intent("android.settings.WIRELESS_SETTINGS"), 999);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
				// Both branches build the dialog on the UI thread, because this method can be
				// reached from download callbacks.
				if (_notConnectedDialog == null) {
					hostActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try{
								// Not cancelable, so the only ways out are the two buttons or a
								// reconnect.
								_notConnectedDialog = builder.create();
								_notConnectedDialog.setCanceledOnTouchOutside(false);
								_notConnectedDialog.setCancelable(false);
								_notConnectedDialog.show();
							}
							catch(Exception ex)
							{
								ex.printStackTrace();
							}
						}
					});
				}
				else
				{
					if(!_notConnectedDialog.isShowing()){
						hostActivity.runOnUiThread(new Runnable() {
							public void run() {
								try {
									_notConnectedDialog = builder.create();
									_notConnectedDialog.setCanceledOnTouchOutside(false);
									_notConnectedDialog.setCancelable(false);
									_notConnectedDialog.show();
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						});
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Asks the retriever to treat the file as unparsed; the last flags are passed as given. It
	 * does nothing after a successful parse, because configDownloader is cleared then.
	 */
	protected void giveCachedConfig(boolean fromCache){
		try
		{

			if (configDownloader != null){
				configDownloader.fileDidNotParse(application, rootUrl, "feeds", fromCache, true, false);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	protected void parseConfig(String result, boolean fromCache)
	{
		try
		{
			JSONObject configObject = new JSONObject(result);

			// Push settings are stored only when the app id, key and secret are all present.
			JSONObject pushSuiteObj = configObject.optJSONObject("pushSuite");

			if (pushSuiteObj != null) {

				PushSuiteConfig pushSuiteConfig = new PushSuiteConfig();

				pushSuiteConfig.mAppId = pushSuiteObj.optString("applicationID", null);
				pushSuiteConfig.mKey = pushSuiteObj.optString("key", null);
				pushSuiteConfig.mSecret = pushSuiteObj.optString("secret", null);

				if ((pushSuiteConfig.mAppId != null) &&
						(pushSuiteConfig.mKey != null) &&
						(pushSuiteConfig.mSecret != null)) {
					InfinityApplication.setPushSuiteConfig(pushSuiteConfig);
				}
			}

			application.readerViewId = configObject.optString("readerviewid");
			application.readerComponentId = configObject.optString("readerviewcomponentguid");

			// optInt returns 0 when the key is missing, so only a positive value overrides the
			// existing delay.
			int splashDelay = configObject.optInt("splashseconds");
			if (splashDelay > 0)
			{
				application.splashDelay = splashDelay;
			}
			application.splashUrl = configObject.optString("splashurl");
			application.mRefreshTime = configObject.optString("refreshTime", application.getString(R.string.app_refreshDefault));
			application.defaultPublication = configObject.optString("mainpublicationguid");
			// optString returns "" for a missing key, so the equals check is enough to detect no
			// publication.
			if (!application.defaultPublication.equals("") && usingFakeSplash)
			{
				downloadingEditions = true;
				// Both outcomes continue to the template download, so a failed editions fetch does
				// not block startup.
				application.downloadEditions(new Listeners.EditionsListener() {
                    @Override
                    public void complete(ArrayList<PS_Edition> editions) {
                        try {
                            downloadImmediateViews();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void failed() {
                        try {
                            downloadImmediateViews();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, application.defaultPublication);
			}

			JSONObject dataCaptureObject = configObject.optJSONObject("datacapture");
			if (dataCaptureObject != null)
			{
				application.dataCaptureUrl = dataCaptureObject.optString("url");
				application.alwaysShowDataCapture = dataCaptureObject.optBoolean("alwaysshow");
			}

			application.freePages = configObject.optString("freePages");

			JSONArray viewControllers = configObject.optJSONArray("viewControllers");
			if (viewControllers != null)
			{
				int length = viewControllers.length();
				if (length > 0)
				{
					// Entry 0 is handled separately below as the immediate root view; entries 1
					// onward become template ids, skipping empty view ids.
					application.templateIds = new ArrayList<Object>();
					if (length > 1)
					{
						for (int i = 1; i < length; i++)
						{
							JSONObject viewController = viewControllers.getJSONObject(i);
							if (viewController != null)
							{
								String viewId = viewController.optString("viewid");
								if (!viewId.equals(""))
								{
									application.templateIds.add(viewId);
								}
							}
						}
					}

					immediateViewIds = new ArrayList<Object>();
					JSONObject viewController = viewControllers.optJSONObject(0);
					if (viewController != null)
					{
						immediateViewIds.add(viewController.optString("viewid"));
					}

					// If the parsed query gives width=768 and height=1024, then
					// "&landscapeWidth=1024&landscapeHeight=768" is appended, swapping the
					// portrait values; a parameter already in the URL is not added again.
					if (!TextUtils.isEmpty(application.dataCaptureUrl)) {
						Map<String, String> params = StaticUtils.splitQuery(application.dataCaptureUrl);
						if (params != null && params.size() > 0) {
							//Landscape width + height taken from the portrait height + width
							if (!application.dataCaptureUrl.contains("landscapeWidth=")) {
								application.dataCaptureUrl += "&landscapeWidth=" + params.get("height");
							}

							if (!application.dataCaptureUrl.contains("landscapeHeight=")) {
								application.dataCaptureUrl += "&landscapeHeight=" + params.get("width");
							}
						}
						immediateViewIds.add(application.dataCaptureUrl);
					}
					if (StaticUtils.isNotEmptyOrNull(application.readerViewId))
					{
						immediateViewIds.add(application.readerViewId);
					}

					if (rootViewIdListener != null)
					{
						// Reports index 0, which is the first view controller's id and may be ""
						// when that entry has no viewid.
						rootViewIdListener.setRootViewId((String)(immediateViewIds.get(0)));
					}

					if (StaticUtils.isNotEmptyOrNull(application.splashUrl))
					{
						application.templateIds.add(application.splashUrl);
					}

					ArrayList<String> popupViews = application.getPopups();
					if ((popupViews != null) && (popupViews.size() > 0))
					{
						application.templateIds.addAll(popupViews);
					}

					//Truncate
					immediateViewIds.trimToSize();

					// Marks the config as good and clears the retriever, so later errors do not
					// trigger a cache fallback for this download.
					if (configDownloader != null)
					{
						configDownloader.fileParsedCorrectly(application, rootUrl, "feeds", fromCache);
						configDownloader = null;
					}

					if (successListener != null)
					{
						successListener.success();
					}

					// With editions in progress, downloadImmediateViews runs from their callback
					// instead.
					if (!downloadingEditions)
					{
						application.downloadTemplates(templatesListener, screenWidth, screenHeight, landscapeWidth, landscapeHeight, immediateViewIds);
					}
				}
			}
			// Image URLs come after the view controllers and are processed even when no view
			// controllers are present.
			JSONArray imageUrlsArray = configObject.optJSONArray("imageURLs");
			if (imageUrlsArray != null)
			{
				int length = imageUrlsArray.length();
				if (length > 0)
				{
					// Pushed in array order, so the last URL in the JSON is at the top of the
					// stack.
					Stack<String> imageUrls = new Stack<String>();

					for (int i = 0; i < length; i++)
					{
						JSONObject imageUrlObject = imageUrlsArray.optJSONObject(i);
						if (imageUrlObject != null)
						{
							String imageUrl = imageUrlObject.optString("imageURL");

							if (!imageUrl.equals(""))
							{
								imageUrls.push(imageUrl);
							}
						}
					}

					// An array with no usable URLs leaves the previous imagesList unchanged.
					if (imageUrls.size() > 0)
					{
						application.imagesList = imageUrls;
					}
				}
			}
		}
		catch(Exception ex)
		{
			// Any JSON or processing error falls back to the cached config, unless a successful
			// parse already cleared the retriever.
			ex.printStackTrace();

			giveCachedConfig(fromCache);
		}
	}

	/**
	 * Callback target after editions finish, using the immediate view ids set by parseConfig.
	 */
	protected void downloadImmediateViews() {
		try{
			application.downloadTemplates(templatesListener, screenWidth, screenHeight, landscapeWidth, landscapeHeight, immediateViewIds);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
