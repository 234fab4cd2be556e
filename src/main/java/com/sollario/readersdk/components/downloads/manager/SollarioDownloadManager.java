/*
 * Wraps the Android system DownloadManager so that several callers asking for the same source URI
 * share one system download. That download is tracked in mCurrentDownloads with its listeners and
 * zip stubs, and each download is recorded through a local SQLite helper. Requests, completions
 * and cancellations are posted to the supplied Handler. Progress and failures arrive through a
 * content observer on the downloads provider, and completion through a broadcast receiver that
 * calls downloadComplete. A daemon Timer compares start times in mTimestamps against a failure
 * timeout and cancels running downloads that exceed it, switching to a longer timeout once the
 * connection is flagged slow.
 */
package com.sollario.readersdk.components.downloads.manager;

import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.app.DownloadManager.Request;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.DownloaderException.ERROR;
import com.sollario.readersdk.components.Consts;
import com.sollario.readersdk.components.Listeners;
import com.sollario.readersdk.components.downloads.db.DownloadDbHelper;
import com.sollario.readersdk.components.objects.DownloadStub;
import com.sollario.readersdk.components.objects.ManagedDownloadStub;
import com.sollario.readersdk.components.objects.ZipDownloadStub;
import com.sollario.readersdk.components.statics.NetworkHandler;
import com.sollario.readersdk.components.statics.ReaderManager;
import com.sollario.readersdk.utils.StaticUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Most public methods catch and print their own exceptions, so failures show up only as stack
 * traces, null or -1 returns, or downloadFailed callbacks rather than throws.
 */
public class SollarioDownloadManager {
	protected DownloadDbHelper mDbHelper;

	/**
	 * Keyed by the source URI string, so repeated requests for one URI reuse a single system
	 * download; each value holds the system download id plus the listeners and zip stubs to
	 * notify.
	 */
	public ConcurrentHashMap<String, ManagedDownloadStub> mCurrentDownloads;
	protected DownloadManager mDownloadManager;
	protected DownloadObserver mDownloadObserver;
	protected DownloadManagerReceiver mDownloadReceiver;
	/**
	 * Runs the posted bookkeeping runnables and delivers receiver and observer callbacks; the
	 * timer task and cancelAllDownloads reach the map from other threads.
	 */
	protected Handler mHandler;

	/**
	 * Enqueue time in milliseconds per source URI, filled only for downloads started with
	 * enableTimeout; the timer task cancels only URIs present here.
	 */
	public HashMap<String, Long> mTimestamps;
	protected Timer mTimer;
	/**
	 * Elapsed milliseconds after which a running timed download is cancelled; it is raised to
	 * slowFailureTimeOut after the first timeout.
	 */
	protected long failureTimeOut = 5000;
	/**
	 * Threshold used once the first timeout has flagged NetworkHandler as slow.
	 */
	protected long slowFailureTimeOut = 60000;
	protected TimerTask timerTask;
	protected Listeners.NetworkListener mNetworkListener;

	/**
	 * Order matters here: the map, system service and database helper must exist before
	 * checkForMissingDownloads runs at the end. An exception anywhere is caught and printed,
	 * leaving later fields null.
	 */
	public SollarioDownloadManager(Context context, Handler handler) {
		try {
			mHandler = handler;
			mTimestamps = new HashMap<String, Long>();
			// Daemon timer, so it does not keep the process alive; the task is created first
			// because scheduleAtFixedRate reads timerTask.
			mTimer = new Timer("DownloadChecker", true);
			createTimerTask();
			// First check after 5000 ms, then every 5000 ms; later calls to setFailureTimeOut
			// change the threshold but not this period.
			mTimer.scheduleAtFixedRate(timerTask, failureTimeOut, failureTimeOut);

			mCurrentDownloads = new ConcurrentHashMap<String, ManagedDownloadStub>();

			mDownloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

			mDownloadReceiver = new DownloadManagerReceiver();
			mDownloadReceiver.mDownloadManager = mDownloadManager;
			mDownloadReceiver.mSollaRioDownloadManager = this;
			// Delivering the broadcast on mHandler keeps completion handling on the same thread as
			// the posted runnables.
			context.registerReceiver(mDownloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), null, mHandler);

			mDownloadObserver = new DownloadObserver(mHandler);
			mDownloadObserver.mDownloadManager = mDownloadManager;
			// Each callback fans out to every listener for every stub: with 2 listeners and 3
			// stubs, one progress tick makes 6 progressUpdate calls.
			mDownloadObserver.mProgressListener = new Listeners.DownloadProgressListener() {
				@Override
				public void progressUpdate(long id, int percent, String uri) {
					try {
						if (Consts.isDebug) {
							Log.w("Marlow", "[" + percent + "] Progress: " + uri);
						}
						ManagedDownloadStub packet = mCurrentDownloads.get(uri);
						if (packet != null) {
							ArrayList<Listeners.ManagedDownloadListener> listeners = packet.mManagedDownloadListeners;
							for (Listeners.ManagedDownloadListener listener : listeners) {
								if (listener != null) {
									ArrayList<ZipDownloadStub> packets = packet.mZipDownloadStubs;
									for (ZipDownloadStub zipDownloadStub : packets) {
										listener.progressUpdate(percent, zipDownloadStub);
									}
								}
							}
						} else{
							if(Consts.isDebug){
								Log.e("Marlow", "Packet null for: " + uri);
							}
						}
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				@Override
				public void failed(long id, String uri) {
					try {
						//removal of packet is monitored in file no longer needed
						ManagedDownloadStub packet = mCurrentDownloads.get(uri);
						if (packet != null) {
							// Drops the timestamp under the same lock the timer task holds for its
							// whole pass, so a later pass does not cancel this download again.
							synchronized (mTimestamps) {
								mTimestamps.remove(uri);
								ArrayList<Listeners.ManagedDownloadListener> listeners = packet.mManagedDownloadListeners;
								for (Listeners.ManagedDownloadListener listener : listeners) {
									if (listener != null) {
										ArrayList<ZipDownloadStub> packets = packet.mZipDownloadStubs;
										for (ZipDownloadStub zipDownloadStub : packets) {
											listener.downloadFailed(zipDownloadStub, new DownloaderException(ERROR.EXCEPTION));
										}
									}
								}
							}
						}
						// Runs even when no packet was found; it removes the map entry and the
						// system download but leaves the database row.
						fileNoLongerNeeded(uri);
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};
			// Observing descendants as well, so changes to individual download rows under this URI
			// reach the observer.
			Uri downloadsUri = Uri.parse("content://downloads/my_downloads");
			context.getContentResolver().registerContentObserver(downloadsUri, true, mDownloadObserver);

			//Database Helper
			mDbHelper = new DownloadDbHelper(context);


			mNetworkListener = new Listeners.NetworkListener() {
				@Override
				public void networkSlow(boolean isSlow) {
				}
			};
			// The registered networkSlow does nothing; in this class the slow flag is set by the
			// timer task through NetworkHandler.setSlowConnection.
			NetworkHandler.mListeners.add(mNetworkListener);
			
			//Pick up downloads already queued in the system download manager
			checkForMissingDownloads();

		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Convenience overload with no cookies and timeout enforcement on.
	 */
	public void download(final String uri, final String description, final String filename, final Listeners.ManagedDownloadListener listener, final ZipDownloadStub packet) {
		download(uri, description, filename, null, listener, packet, true);
	}

	/**
	 * Returns at once, and the work runs on mHandler. A first request for a URI enqueues a system
	 * download and stores a new entry. Later requests for the same URI only append their listener
	 * and stub, so all of them receive that one download's callbacks.
	 */
	public void download(final String uri, final String description, final String filename, final ArrayList<String> cookies, final Listeners.ManagedDownloadListener listener,
			final ZipDownloadStub zipDownloadStub, final boolean enableTimeout) {
		try {
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					try {
						ManagedDownloadStub packet = mCurrentDownloads.get(uri);
						long downloadId;
						ArrayList<Listeners.ManagedDownloadListener> listeners;
						ArrayList<ZipDownloadStub> packets;
						if (Consts.isDebug) {
							Log.w("Marlow", "Download packet: " + packet);
						}
						if (packet == null) {
							Request request = new Request(Uri.parse(uri));
							request.setDescription(description);
							request.setTitle(filename);
							request.setVisibleInDownloadsUi(false);
							if (cookies != null && cookies.size() > 0) {
								// Joins the cookies with semicolons into one Cookie header:
								// ["a=1", "b=2"] becomes "a=1;b=2".
								String dataCookie = "";
								int length = cookies.size();
								for (int i = 0; i < length; i++) {
									if (i == 0) {
										dataCookie = cookies.get(i);
									} else {
										dataCookie += ";" + cookies.get(i);
									}
								}
								request.addRequestHeader("Cookie", dataCookie);
							}

							request.setNotificationVisibility(Request.VISIBILITY_HIDDEN);

							// Below API 21 the file goes into the public Downloads directory;
							// otherwise the system default destination is kept. The substring
							// starts at the last slash, so "books/x.zip" is passed as "/x.zip".
							if (Build.VERSION.SDK_INT < 21) {
								String name = filename;
								if (name.contains("/")) {
									name = name.substring(name.lastIndexOf("/"));
								}
								request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
							}

							if (enableTimeout) {
								if (Consts.isDebug) {
									Log.w("Marlow", "Enforcing timeout for: " + uri);
								}
								// Recorded before enqueue, so the elapsed time the timer measures
								// includes the enqueue call itself.
								mTimestamps.put(uri, System.currentTimeMillis());
							}

							// The returned id is what cancellation, status queries and the
							// database rows rely on.
							downloadId = mDownloadManager.enqueue(request);
							
							//Save initial entry into database
							mDbHelper.savedDownloadEntry(downloadId, uri, "", "", DownloadManager.STATUS_PENDING, "downloadmanager");
							
							packet = new ManagedDownloadStub();
							packet.mDownloadId = downloadId;
							listeners = new ArrayList<Listeners.ManagedDownloadListener>();
							packets = new ArrayList<ZipDownloadStub>();
						} else {
							listeners = packet.mManagedDownloadListeners;
							packets = packet.mZipDownloadStubs;
						}

						// A null listener or stub is simply not added; the entry is still stored,
						// so isDownloading reports true.
						if (listener != null) {
							listeners.add(listener);
							listeners.trimToSize();
						}
						packet.mManagedDownloadListeners = listeners;

						if (zipDownloadStub != null) {
							packets.add(zipDownloadStub);
							packets.trimToSize();
						}
						packet.mZipDownloadStubs = packets;
						// Stored only after a successful enqueue; if enqueue throws, the catch
						// below reports the failure to this caller's listener alone.
						mCurrentDownloads.put(uri, packet);
					}
					catch (Exception ex) {
						ex.printStackTrace();
						if (listener != null) {
							listener.downloadFailed(zipDownloadStub, new DownloaderException(ERROR.EXCEPTION));
						}
					}
				}
			};
			mHandler.post(runnable);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Posted, so it runs on mHandler in order after any download() runnables already queued there.
	 */
	public void downloadComplete(final long downloadId, final String localUri, final String downloadUri) {
		try {
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					try {
						ManagedDownloadStub packet = mCurrentDownloads.get(downloadUri);
						// An untracked URI, such as one already cancelled, gets no database write
						// and no callbacks.
						if (packet != null) {
							//Record completed download in database
							mDbHelper.savedDownloadEntry(downloadId, downloadUri, localUri, "", 7, "downloadmanager");

							//Remove timestamp
							synchronized (mTimestamps) {
								if (mTimestamps.containsKey(downloadUri)) {
									mTimestamps.remove(downloadUri);
								}
							}

							ArrayList<Listeners.ManagedDownloadListener> listeners = packet.mManagedDownloadListeners;
							if (listeners != null && listeners.size() > 0) {
								for (Listeners.ManagedDownloadListener listener : listeners) {
									if (listener != null) {
										ArrayList<ZipDownloadStub> packets = packet.mZipDownloadStubs;
										for (ZipDownloadStub zipDownloadStub : packets) {
											// Each listener is called once per stub with the same
											// id and local URI.
											listener.downloadComplete(downloadId, localUri, zipDownloadStub);
										}
									}
								}

							}
						}
						mCurrentDownloads.remove(downloadUri);
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}

			};
			mHandler.post(runnable);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Posted to mHandler and a no-op for an unknown URI. The map entry is removed before listeners
	 * run, so isDownloading already reports false inside them. removeDownload also deletes the
	 * database row, and each listener gets downloadFailed with the given exception once per stub.
	 */
	public void cancelDownload(final String uri, final DownloaderException exception) {
		try {
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					try {
						ManagedDownloadStub packet = mCurrentDownloads.get(uri);
						if (packet != null) {
							mCurrentDownloads.remove(uri);
							long downloadId = packet.mDownloadId;
							mDownloadManager.remove(downloadId);
							removeDownload(downloadId);
							ArrayList<Listeners.ManagedDownloadListener> listeners = packet.mManagedDownloadListeners;
							for (Listeners.ManagedDownloadListener listener : listeners) {
								if (listener != null) {
									ArrayList<ZipDownloadStub> packets = packet.mZipDownloadStubs;
									for (ZipDownloadStub zipDownloadStub : packets) {
										listener.downloadFailed(zipDownloadStub, exception);
									}
								}
							}
						}
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};
			mHandler.post(runnable);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Runs synchronously on the caller's thread and removes only the system downloads; map entries
	 * and database rows stay, and no listener is notified.
	 */
	public void cancelAllDownloads() {
		try {
			Set<Entry<String, ManagedDownloadStub>> entrySet = mCurrentDownloads.entrySet();
			for (Entry<String, ManagedDownloadStub> entry : entrySet) {
				ManagedDownloadStub packet = (ManagedDownloadStub) entry.getValue();
				mDownloadManager.remove(packet.mDownloadId);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * ConcurrentHashMap.remove hands back the entry atomically, so two callers cannot both remove
	 * the same system download through this path.
	 */
	public void fileNoLongerNeeded(String downloadUri) {
		try {
			ManagedDownloadStub packet = mCurrentDownloads.remove(downloadUri);
			if (packet != null) {
				mDownloadManager.remove(packet.mDownloadId);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * True for any tracked URI, including ones adopted by checkForMissingDownloads, whatever their
	 * system status.
	 */
	public boolean isDownloading(String uri) {
		return mCurrentDownloads.containsKey(uri);
	}

	/**
	 * Attaches only a stub, not a listener, so the stub is reported through the listeners already
	 * on that entry; does nothing for an untracked URI.
	 */
	public void addDownloadListener(String uri, ZipDownloadStub zipDownloadStub) {
		try {
			ManagedDownloadStub packet = mCurrentDownloads.get(uri);
			if (packet != null) {
				ArrayList<ZipDownloadStub> packets = packet.mZipDownloadStubs;
				packets.add(zipDownloadStub);
				packets.trimToSize();
				packet.mZipDownloadStubs = packets;
				mCurrentDownloads.put(uri, packet);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the tracked URIs whose system status is STATUS_RUNNING, leaving out pending, paused,
	 * failed, successful and unknown (-1) ones. Returns null when nothing is tracked or on an
	 * exception. The timer task calls it while holding the mTimestamps lock.
	 */
	public ArrayList<String> findActiveDownloads() {
		try {
			if (mCurrentDownloads != null) {
				synchronized (mCurrentDownloads) {
					if (mCurrentDownloads.size() > 0) {
						Set<String> keySet = mCurrentDownloads.keySet();
						if (keySet != null && keySet.size() > 0) {
							ArrayList<String> liveDownloads = new ArrayList<String>();
							for (String value : keySet) {
								int downloadStatus = getDownloadStatus(value);
								if (downloadStatus != -1) {
									switch (downloadStatus) {
										case DownloadManager.STATUS_RUNNING:
											liveDownloads.add(value);
											break;
										case DownloadManager.STATUS_FAILED:
										case DownloadManager.STATUS_PAUSED:
										case DownloadManager.STATUS_PENDING:
										case DownloadManager.STATUS_SUCCESSFUL:
											break;
										default:
											break;
									}
								}
							}
							liveDownloads.trimToSize();
							return liveDownloads;
						} else {
							// With an empty key set it re-adopts unfinished system downloads and
							// the method then returns null.
							checkForMissingDownloads();
						}
					}
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the system COLUMN_STATUS for the stored download id, or -1 when the URI is
	 * untracked, no row exists or the query throws.
	 */
	public int getDownloadStatus(String uri) {
		try {
			ManagedDownloadStub packet = mCurrentDownloads.get(uri);
			if (packet != null) {
				long downloadId = packet.mDownloadId;
				Query query = new Query();
				query.setFilterById(downloadId);
				Cursor cursor = mDownloadManager.query(query);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
						int status = cursor.getInt(columnIndex);
						cursor.close();
						return status;
					}
					cursor.close();
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return -1;
	}

	/**
	 * Adopts system downloads that match the reader name prefix, are not yet tracked and have not
	 * succeeded, so status checks and cancellation work for them. Adopted entries have no
	 * listeners, stubs or timestamp, so the timer never cancels them and their completion notifies
	 * nobody.
	 */
	protected void checkForMissingDownloads() {
		try {
			Query query = new Query();
			Cursor cursor = mDownloadManager.query(query);
			if (cursor != null)
			{
				while (cursor.moveToNext())
				{
					String title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
					int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
					// download() uses the filename as the title, so only downloads whose filename
					// begins with ReaderManager.getName() match here.
					if(title.startsWith(ReaderManager.getName()))
					{
						String uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));

						// Failed rows are adopted too, since only STATUS_SUCCESSFUL is excluded.
						if(!isDownloading(uri) && (status != DownloadManager.STATUS_SUCCESSFUL ))
						{
							String description = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
							long downloadId = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
							ManagedDownloadStub packet = new ManagedDownloadStub();
							ArrayList<Listeners.ManagedDownloadListener> listeners = new ArrayList<Listeners.ManagedDownloadListener>();
							ArrayList<ZipDownloadStub> packets = new ArrayList<ZipDownloadStub>();
							packet.mDownloadId = downloadId;
							packet.mManagedDownloadListeners = listeners;
							packet.mZipDownloadStubs = packets;
							
							//Save initial entry into database
							mDbHelper.savedDownloadEntry(downloadId, uri, "", "", DownloadManager.STATUS_PENDING, "downloadmanager");

							mCurrentDownloads.put(uri, packet);
						}
					}
				}
				cursor.close();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Maps the system download id to a DownloadStub for each matching row that has not failed.
	 * Failed rows are left out and handed to cancelDownload, which drops them from tracking only
	 * if their URI is tracked. Returns null on a null cursor or an exception.
	 */
	public HashMap<Long, DownloadStub> queryExistingDownloads() {
		try {
			Query query = new Query();
			Cursor cursor = mDownloadManager.query(query);
			if (cursor != null) {
				HashMap<Long, DownloadStub> downloads = new HashMap<Long, DownloadStub>();
				while (cursor.moveToNext()) {
					long id;
					String uri;
					String description;
					String fileName;
					String localUri;
					int status;
					String title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
					status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
					if (title.startsWith(ReaderManager.getName())) {
						// Read with getInt and widened to long for the map key.
						id = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
						uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
						if(status != DownloadManager.STATUS_FAILED)
						{
						description = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
						fileName = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
						localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
						if (Consts.isDebug) {
							Log.w(getClass().getSimpleName(), "[" + id + "][" + title + "][" + uri + "][" + description + "][" + fileName + "][" + localUri + "][" + StaticUtils.getStatus(status)+"]");
						}
						DownloadStub stub = new DownloadStub();
						stub.id = id;
						stub.uri = uri;
						stub.description = description;
						stub.fileName = fileName;
						stub.localUri = localUri;
						stub.status = status;
						stub.title = title;
						downloads.put(id, stub);
						}
						else{
							if(Consts.isDebug){
								Log.w("Marlow", "Download failed for: ["+title+"]["+uri+"]["+status+"]");
							}
							if(status == DownloadManager.STATUS_FAILED){
								DownloaderException ex = new DownloaderException(ERROR.EXCEPTION);
								// Posted to mHandler, so the cancellation and its downloadFailed
								// callbacks happen after this method returns.
								cancelDownload(uri, ex);
							}
						}
					}
				}
				cursor.close();
				return downloads;
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads every row of the local entry table and keeps those whose downloadtype equals the
	 * argument, so "downloadmanager" returns rows written by this class. Rows with a null or empty
	 * type never match. Returns an empty list when nothing matches and null if the cursor is null
	 * or the read throws.
	 */
	public ArrayList<DownloadStub> queryForWaitingDownloads(String downloadType){
		try {
			//Find stored downloads of the given type
			final SQLiteDatabase mDb = mDbHelper.getReadableDatabase();
			Cursor cursor = null;
			cursor = mDb.query("entry", null, null, null, null, null, null);
			if(cursor != null){
				long id;
				String uri;
				String fileName;
				String description;
				int status;
				String dlType;
				ArrayList<DownloadStub> downloads = new ArrayList<DownloadStub>();
				while(cursor.moveToNext()){
					id = cursor.getInt(cursor.getColumnIndex("_id"));
					uri = cursor.getString(cursor.getColumnIndex("uri"));
					fileName = cursor.getString(cursor.getColumnIndex("fileName"));
					description = cursor.getString(cursor.getColumnIndex("description"));
					status = cursor.getInt(cursor.getColumnIndex("status"));
					dlType = cursor.getString(cursor.getColumnIndex("downloadtype"));
					if(Consts.isDebug){
						Log.i(getClass().getSimpleName(), "["+id+"]["+uri+"]["+fileName+"]["+description+"]["+StaticUtils.getStatus(status)+"]["+dlType+"]");
					}
					if(!TextUtils.isEmpty(dlType) && dlType.equals(downloadType))
					{
						DownloadStub stub = new DownloadStub();
						stub.id = id;
						stub.uri = uri;
						stub.fileName = fileName;
						stub.description = description;
						stub.status = status;
						downloads.add(stub);
					}
				}
				cursor.close();
				downloads.trimToSize();
				return downloads;
			}
			else{
				if(Consts.isDebug){
					Log.e(getClass().getSimpleName(), "Error - cursor was null");
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * The removed count only feeds the debug log, so the database row is deleted even when the
	 * system had nothing to remove.
	 */
	public void removeDownload(long id) {
		try {
			if (mDownloadManager != null) {
				int removed = mDownloadManager.remove(id);
				mDbHelper.deleteDownloadEntry(id);
				if (Consts.isDebug) {
					if (removed > 0) {
						Log.w("Marlow", "Successfully removed: " + id);
					} else {
						Log.e("Marlow", "Could not remove: " + id);
					}
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Skips silently when the helper is null, which happens if the constructor threw before
	 * creating it.
	 */
	public void saveDataToDatabase(long id, String uri, String destination, String description, int status, String downloadType){
		try {
			if(mDbHelper != null)
			{
				mDbHelper.savedDownloadEntry(id, uri, destination, description, status, downloadType);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void deleteDataFromDatabase(long id){
		try {
			if(mDbHelper != null)
			{
				mDbHelper.deleteDownloadEntry(id);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Set the timeout period
	 * @param timeout - timeout in milliseconds
	 */
	public void setFailureTimeOut(long timeout){
		try {
			// Takes effect at the timer task's next comparison; the timer's schedule does not
			// change.
			failureTimeOut = timeout;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Creates the task that cancels running downloads which exceed the failure timeout.
	 */
	protected void createTimerTask(){
		 try {
			 // Must run before the constructor schedules the timer, since the task object is
			 // created here.
			 timerTask = new TimerTask() {

					@Override
					public void run() {
						try {
							if(mCurrentDownloads != null && mCurrentDownloads.size() > 0){
								// Held for the whole pass so the failed callback cannot remove an
								// entry mid-iteration; findActiveDownloads then also locks
								// mCurrentDownloads, always in that order on this path.
								synchronized (mTimestamps) {
									if (Consts.isDebug) {
										Log.w("Marlow", "Checking download status - mTimestamps: " + mTimestamps.size());
									}
									ArrayList<String> activeDownloads = findActiveDownloads();
									if (activeDownloads != null && activeDownloads.size() > 0) {
										DownloaderException exception;
										// Chosen once per pass before the flag can change below,
										// so the first timeout gets REQUEST_TIMEOUT_SLOW and later
										// passes, with the flag set, get REQUEST_TOO_SLOW.
										if (NetworkHandler.isSlowConnection) {
											exception = new DownloaderException(ERROR.REQUEST_TOO_SLOW);
										} else {
											exception = new DownloaderException(ERROR.REQUEST_TIMEOUT_SLOW);
										}
										if (Consts.isDebug) {
											Log.w("Marlow", "FailureTimeOut: " + failureTimeOut);
										}
										for (String uri : activeDownloads) {
											if (mTimestamps.containsKey(uri)) {
												Long timestamp = mTimestamps.get(uri);
												long elapsedTime = System.currentTimeMillis() - timestamp;
												// Example: a download enqueued 3 s after
												// construction shows 2 s elapsed at the 5 s check
												// and 7 s at the 10 s check, over 5000, so it is
												// cancelled. The threshold then becomes 60000, which
												// also applies to the remaining URIs of the same
												// pass.
												if (elapsedTime > failureTimeOut) {
													if (Consts.isDebug) {
														Log.w("Marlow", "Attempting to cancel: " + uri);
													}
													//If we haven't yet been flagged as slow, flag it and switch to the slow timeout
													if (!NetworkHandler.isSlowConnection) {
														NetworkHandler.setSlowConnection(true);
														setFailureTimeOut(slowFailureTimeOut);
													}
													// cancelDownload is posted, so its callbacks run
													// later on mHandler; the timestamp is dropped now so
													// the next pass does not cancel it twice.
													cancelDownload(uri, exception);
													mTimestamps.remove(uri);
												}
											}
										}
									}
								}									
							}

						}
						catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					
				};
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
