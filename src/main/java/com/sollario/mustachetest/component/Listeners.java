/*
 * Collects callback interfaces, nested and so implicitly static, that other components implement
 * to receive results or events. The ones that extend Listener_FeedDownloads each add a typed
 * downloadComplete to that shared base. A downloader can therefore hold its listener through the
 * base type and check with instanceof for the interface it expects, as Downloader_DeepLinkArticle
 * does with Listener_DeepLink. The remaining interfaces stand alone, with one to four methods
 * each, for UI, subscription, swipe, header, location and progress events.
 */
package com.sollario.mustachetest.component;

import android.location.Location;
import android.view.View;
import android.view.ViewGroup;

import com.sollario.infinitypro.component.Listeners.Listener_FeedDownloads;
import com.sollario.infinitypro.object.Article;
import com.sollario.infinitypro.object.googleanalytics.GAnalyticsProConfig;
import com.sollario.mustachetest.object.Weather;
import com.sollario.mustachetest.object.config.AppConfig_HeaderItem;
import com.sollario.mustachetest.object.tealium.TealiumProConfig;
import com.sollario.subscriptionservice.subscription.object.config.AppConfig_ProductsUnlock;

import java.util.ArrayList;
import java.util.HashMap;

public class Listeners 
{
	
	/**
	 * T fixes the result type per use, so a new kind of downloaded result can be reported without
	 * declaring another interface.
	 */
	public interface Listener_Generic <T> extends Listener_FeedDownloads
	{
		public void downloadComplete(T result);
	}
	
	public interface Listener_String extends Listener_FeedDownloads
	{
		public void downloadComplete(String newsdate);
	}
	
	public interface Listener_Tealium extends Listener_FeedDownloads
	{
		public void downloadComplete(TealiumProConfig result);
	}
	
	/**
	 * This interface and the next two declare the same GAnalyticsProConfig callback. They are
	 * still distinct types, so a downloader can tell through instanceof which of them it was
	 * given.
	 */
	public interface Listener_ATInternetTracking extends Listener_FeedDownloads
	{
		public void downloadComplete(GAnalyticsProConfig result);
	}
	
	public interface Listener_NetMetrixTracking extends Listener_FeedDownloads
	{
		public void downloadComplete(GAnalyticsProConfig result);
	}
	
	public interface Listener_FacebookTracking extends Listener_FeedDownloads
	{
		public void downloadComplete(GAnalyticsProConfig result);
	}
	
	/**
	 * 
	 * passes back the downloaded product unlock config
	 *
	 */
	public interface Listener_ProductUnlock extends Listener_FeedDownloads
	{
		public void downloadComplete(AppConfig_ProductsUnlock result);
	}
	
	/**
	 * 
	 * passes back the parsed deep link values
	 *
	 */
	public interface Listener_DeepLink extends Listener_FeedDownloads
	{
		/**
		 * Receives the map built by Parser_DeepLinkArticle.parseDeepLinkArticle.
		 * Downloader_DeepLinkArticle calls this only when that map is non-null and calls
		 * downloadFailed otherwise.
		 */
		public void downloadComplete(HashMap<String, String> deepLinkResult);
	}
	
	/**
	 * 
	 * passes back the downloaded weather
	 *
	 */
	public interface Listener_Weather extends Listener_FeedDownloads
	{
		public void downloadComplete(Weather weatherResult);
	}
	
	/**
	 * Unlike the download listeners, this one does not extend Listener_FeedDownloads, so it has no
	 * failure callback; zoneChanged takes no argument.
	 */
	public interface Listener_Zones
	{
		//passes back empty selection/zone
		public void noSelection();
		
		//passes back a selected zone data
		public void zoneChanged();
	}
	
	public interface Listener_ArticleHandler
	{
		public void articleRequested(Article passedThroughArticle);
	}
	
	public interface Listener_AdChanger
	{
		public void advertChangeRequired();
	}
	
	public interface Listener_Splash
	{
		public void doneWithSplash();
		
		public void markReady();
	}
	
	/**
	 * 
	 * added for simpler notifies to screen
	 *
	 */
	
	public interface Listener_UpdateUi
	{
		public void updateRequired();
	}
	
	public interface Listener_BooleanChecker
	{
		public void listenedResult(boolean result);
	}
	
	public interface Listener_Subscription
	{
		public void subscriptionSuccess(String message);		
		/**
		 * The failure callback carries a second string, a result code, in addition to the message
		 * that success passes.
		 */
		public void subscriptionFailure(String message, String stringResultCode);
	}
	
	public interface Listener_Interstitial
	{
		public void shown();
		public void hidden();		
	}

	public interface Listener_Swipe
	{
		public void swipeLeft();		//previous
		public void swipeRight();		//next
		public void tapped();
	}
	
	public interface Listener_HeaderChanged
	{
		/**
		 * The only data passed is a single int.
		 */
		public void headerLoaded(int seriesToPass);
	}
	

	public interface Listener_LoadedSelectedEdition
	{
		public void loaded();	
	}

	
	public interface Listener_TranslationsLoaded
	{
		public void translationsLoaded();	
	}

	public interface Listener_ProductsDone
	{
		public void ready();	
	}
	
	/**
	 * Mixes queries and notifications: getTitle and getHeaderItemListener return values to the
	 * caller, keyed for the listener by a string position id, while the other two methods only
	 * report changes.
	 */
	public interface Listener_Header
	{
		public String getTitle();
		public View.OnClickListener getHeaderItemListener(String positionId);
		public void headerContentChanged(ViewGroup layoutVgHeaderFixed, ArrayList<AppConfig_HeaderItem> contentHeader);
		public void headerItemCreated(View item, AppConfig_HeaderItem itemAsPassed);		//so can update the item when created on screen
	}
	
	public interface Listener_SearchLoginComplete
	{
		public void complete();
	}
	
	public interface Listener_MustacheAdvert
	{
		public void changePageCommand();
	}
	
	public interface Listener_NightMode
	{
		public void nightModeChanged();
	}

	public interface Listener_ReaderTools
	{
		public void pageJump(String result);
	}
	
	public interface Listener_LocationChanged
	{
		public void locationChanged(Location locationResult);		//REMEMBER TO REGISTER/UNREGISTER AS REQUIRED
	}
	
	/**
	 * Used for sending progress back to caller
	 */
	public interface ProgressListener
	{
	    /**
	     * Takes a boxed Integer; nothing in this interface limits it to 0 to 100.
	     */
	    public void updateProgress(Integer percentageCompleted);
	    /**
	     * finished and interrupted are the two alternative ends of a run reported through
	     * updateProgress.
	     */
	    public void finished();
		public void interrupted();
	}
}
