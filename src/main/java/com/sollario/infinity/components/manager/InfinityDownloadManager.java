/*
 * Queues edition downloads so that at most MAX_DOWNLOADS run at once, and relays every download
 * event to the registered EditionChangeListener objects. Each superclass callback is overridden to
 * call the superclass first and then fan the event out to the listeners. downloadAdded and
 * downloadRemoved keep the set of active edition guids and the currentDownloads counter in step.
 * When a download ends, through finish, cancel or interruption, the most recently queued edition
 * is popped and started. The guid of the edition in progress is also kept in the "DownloadState"
 * preferences, written on start and removed on finish.
 */
package com.sollario.infinity.components.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.objectified.infinity.TrackingConfig;
import com.sollario.infinity.components.objectified.infinity.TrackingEvent;
import com.sollario.infinity.components.viewmaker.minions.TrackingMinion;
import com.sollario.infinity.reader.downloads.InfinityEditionDownloader;
import com.sollario.readersdkv3.core.IndexedHashMap;
import com.sollario.readersdkv3.core.PS_NotificationHelper;
import com.sollario.readersdkv3.core.V3_Application;
import com.sollario.readersdkv3.download.PS_DownloadManager;
import com.sollario.readersdkv3.download.PS_EditionDownloader;
import com.sollario.readersdkv3.sql.models.PS_EditionModel;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Stack;
import java.util.concurrent.ConcurrentLinkedQueue;

public class InfinityDownloadManager extends PS_DownloadManager {

	/**
	 * A concurrent queue, so listeners can be added or removed while a notification loop iterates
	 * it without a ConcurrentModificationException.
	 */
	public ConcurrentLinkedQueue<Listeners.EditionChangeListener> downloadChangeListeners;
	/**
	 * Editions waiting for a free slot; being a Stack, the last one pushed is the first one
	 * started.
	 */
	public Stack<PS_Edition> mEditionsToDownload;
	
	public static final int MAX_DOWNLOADS = 1;
	/**
	 * Changed only by downloadAdded and downloadRemoved, and only when mActiveDownloads really
	 * changes, so it equals the number of distinct guids in that set.
	 */
	public int currentDownloads = 0;
	/**
	 * Guards the counter against duplicates, e.g. downloadStarted("A") followed by
	 * resumeDownload("A") still counts 1, and a cancel after a finish does not decrement twice.
	 */
	private final HashSet<String> mActiveDownloads = new HashSet<String>();
	
	public InfinityDownloadManager(V3_Application application, PS_NotificationHelper notificationhelper) {
		super(application, notificationhelper);
		try
		{
			downloadChangeListeners = new ConcurrentLinkedQueue<Listeners.EditionChangeListener>();
			mEditionsToDownload = new Stack<PS_Edition>();
		}catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

		
	/**
	 * Starts the edition only while fewer than MAX_DOWNLOADS (1) are counted as active, otherwise
	 * pushes it for later; the tracking event below is sent in both cases.
	 */
	public void downloadEdition(PS_Edition edition, Context ctx, boolean cleanFailed)
	{
		try
		{
			
			if(currentDownloads < MAX_DOWNLOADS)
			{
				super.downloadEdition(edition, ctx, cleanFailed);
			}
			else
			{
				Log.i("Jordan", "Edition waiting: " + edition.editionguid);
				mEditionsToDownload.push(edition);
			}
			// application is cast to InfinityApplication, so the manager must be built with that
			// application type for tracking to run.
			if(application!=null)
			{
				InfinityApplication appli = (InfinityApplication) application;
				if(appli.trackingConfigs!=null&&appli.trackingConfigs.size()>0)
				{
					Bundle bundle = new Bundle();
					bundle.putString("EDITIONGUID", edition.editionguid);
					bundle.putString("PUBLICATIONNAME", edition.pubName);
					bundle.putString("editionDate",edition.date);
					bundle.putString("EDITIONNAME",edition.name);
					bundle.putString("PUBLICATIONGUID",edition.pubguid);
					bundle.putString("pageCount",edition.pages);
			        // Only configs with a "download" event and a provider equal to "Google
			        // Analytics" (case ignored) send the bundle built above.
			        for(TrackingConfig tc : appli.trackingConfigs)
			        {
			        	if(tc.events!=null&&tc.events.size()>0)
			        	{
			        		TrackingEvent download = tc.events.get("download");
			        		if(download!=null)
			        		{
			        			if(tc.provider.equalsIgnoreCase("Google Analytics"))
			        			{
			        				TrackingMinion.trackSpecialOnGA(download, bundle);
			    				}
			        		}
			        	}
			        }
				}
			}
		}catch (Exception ex)
		{
			ex.printStackTrace();
		}

	}
	
	@Override
	protected PS_EditionDownloader getEditionDownloader()
	{
		// A new InfinityEditionDownloader is returned on every call, so no downloader state
		// carries over between editions.
		return new InfinityEditionDownloader();
	}
	

	public void resumeDownload(String editionGuid)
	{
		try
		{
			super.resumeDownload(editionGuid);
			for(Listeners.EditionChangeListener listener:downloadChangeListeners)
			{
				if(listener!=null)
				{
					listener.resumeDownload(editionGuid);
				}
			}
			// Counts the resumed edition as active; the set makes this a no-op if the guid was
			// already counted.
			downloadAdded(editionGuid);
			
		}catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	

	public void cancelDownload(String editionGuid)
	{
		try
		{
			
			super.cancelDownload(editionGuid);
			for(Listeners.EditionChangeListener listener:downloadChangeListeners)
			{
				if(listener!=null)
				{
					listener.cancelDownload(editionGuid);
				}
			}

			// Frees the slot and may start the next queued edition.
			downloadRemoved(editionGuid);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	

	/**
	 * Removes a previously downloaded Edition
	 * @param editionGuid
	 */
	public void deleteEdition(String editionGuid)
	{
		try
		{
			// Fetched before the superclass delete so the analytics event can still be built from
			// the stored record afterwards.
			PS_EditionModel edModel = getEditionDataSource().getEdition(editionGuid);
			
			super.deleteEdition(editionGuid);
			for(Listeners.EditionChangeListener listener:downloadChangeListeners)
			{
				if(listener!=null)
				{
					listener.deleteEdition(editionGuid);
					break;
				}
			}
			
			// The delete event is sent only when the record existed and the analytics handler and
			// its config are present.
			if(application != null && edModel!=null)
			{
				InfinityApplication appli = (InfinityApplication) application;
					
					if(appli.enableOmnitureTracking && appli.mOmnitureHandler!=null && appli.mOmnitureHandler.mOmnitureConfig!=null)
					{
						PS_Edition edition = new PS_Edition();
			
						edition.date =  edModel.date;
						edition.name =  edModel.name;
						edition.editionguid = edModel.guid;
						edition.lastmodified = edModel.lastModified;
						// pageCount is stored as an int, while PS_Edition keeps pages as a string.
						edition.pages = Integer.toString(edModel.pageCount);
						edition.pubguid = edModel.pubGuid;
						edition.pubName = edModel.pubName;
						
						HashMap<String, Object> passedData = new HashMap<String, Object>();
						passedData.put("edition",edition);
						appli.mOmnitureHandler.triggerEvent(context, "editionDelete", passedData);
					}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void pauseDownload(String editionGuid)
	{
		try
		{
			super.pauseDownload(editionGuid);
			for(Listeners.EditionChangeListener listener:downloadChangeListeners)
			{
				if(listener!=null)
				{
					listener.pauseDownload(editionGuid);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void downloadFinished(String editionGuid)
	{
		try
		{
			super.downloadFinished(editionGuid);
			for(Listeners.EditionChangeListener listener:downloadChangeListeners)
			{
				if(listener!=null)
				{
					listener.downloadFinished(editionGuid);
				}
			}
	
			downloadRemoved(editionGuid);
			
			// Clearing "EditionGuid" undoes what downloadStarted wrote, so the key names an
			// edition only while its download is running.
			SharedPreferences prefs	 = context.getSharedPreferences("DownloadState", Context.MODE_PRIVATE);
			prefs.edit().remove("EditionGuid").commit();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void downloadStarted(String editionGuid)
	{
		try
		{
			
			super.downloadStarted(editionGuid);
			for(Listeners.EditionChangeListener listener:downloadChangeListeners)
			{
				if(listener!=null)
				{
					listener.downloadStarted(editionGuid);
				}
			}
			
			downloadAdded(editionGuid);
			
			SharedPreferences prefs	 = context.getSharedPreferences("DownloadState", Context.MODE_PRIVATE);
			prefs.edit().putString("EditionGuid",editionGuid).commit();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Removes a previously downloaded Page
	 * @param pageGuid
	 */
	public void deletePage(String pageGuid)
	{
		try
		{
			super.deletePage(pageGuid);
			for(Listeners.EditionChangeListener listener:downloadChangeListeners)
			{
				if(listener!=null)
				{
					listener.deletePage(pageGuid);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Updates the Edition progress
	 * @param editionGuid
	 * @param percentage
	 */
	public void updateEditionProgress(String editionGuid, int percentage)
	{
		try
		{	
			super.updateEditionProgress(editionGuid,percentage);
			for(Listeners.EditionChangeListener listener:downloadChangeListeners)
			{
				if(listener!=null)
				{
					listener.progressUpdate(editionGuid,percentage);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Releases the guid's slot and then pops and starts the most recently queued edition, passing
	 * the application as the Context and cleanFailed as true.
	 */
	protected void downloadRemoved(String editionGuid)
	{
		try
		{
			// The decrement happens only if the guid was active, so repeated removal of the same
			// guid cannot push the counter below the real count.
			if(mActiveDownloads.remove(editionGuid))
			{
				currentDownloads--;
			}
			if(mEditionsToDownload.size()>0)
			{
				downloadEdition(mEditionsToDownload.pop(), application, true);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	protected void downloadAdded(String editionGuid)
	{
		try
		{
			if(mActiveDownloads.add(editionGuid))
			{
				currentDownloads++;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	
	@Override
	protected void downloadInterupted()
	{
		try
		{
			
			// Stays null when no downloader exists, and in that case no listener is told about a
			// cancel.
			String editionGuid = null;
			if(downloader!=null)
			{
				editionGuid = downloader.getEditionGuid();
				downloadRemoved(editionGuid);
			}
			
			super.downloadInterupted();
			
			
			if(editionGuid!=null)
			{
				for(Listeners.EditionChangeListener listener:downloadChangeListeners)
				{
					if(listener!=null)
					{
						listener.cancelDownload(editionGuid);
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
	 * Cancels the download of every stored edition
	 */
	public void cancelAllDownloads()
	{
		try
		{
			// Calls cancelDownload for every stored edition, not just the active ones; the values
			// are copied into a list first so the loop never walks the live map while each cancel
			// runs.
			IndexedHashMap<String,PS_EditionModel> editions = editionDataSource.getEditions();
			if(editions!=null&&editions.size()>0)
			{
				ArrayList<PS_EditionModel> edArray = new ArrayList<PS_EditionModel>(editions.values());
				for(PS_EditionModel model:edArray)
				{	
					cancelDownload(model.guid);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
