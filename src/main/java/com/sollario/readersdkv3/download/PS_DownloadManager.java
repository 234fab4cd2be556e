/*
 * Coordinates edition downloads so that at most one runs at a time. The data source acts as the
 * queue, holding one row with a state per edition, and the downloader field marks the running one.
 * Whenever that download finishes, fails, is paused, cancelled or deleted, startNextQueued picks
 * the first row still queued. Downloader reports reach the manager through EditionProgressListener
 * on the main thread, where states and notifications change. tryResumeDownloads picks up rows left
 * over from an earlier run.
 */
package com.sollario.readersdkv3.download;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sollario.readersdkv3.components.V3_Listeners;
import com.sollario.readersdkv3.core.IndexedHashMap;
import com.sollario.readersdkv3.core.PS_NotificationHelper;
import com.sollario.readersdkv3.core.V3_Application;
import com.sollario.readersdkv3.sql.PS_EditionDataSource;
import com.sollario.readersdkv3.sql.models.PS_EditionModel;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import java.io.File;

/**
 * Downloads editions one at a time. Every edition asked for is stored in the
 * {@link PS_EditionDataSource} (queued, paused, downloading, failed or downloaded, with its
 * progress); the edition being fetched is handed to the {@link PS_EditionDownloader} that
 * {@link #getEditionDownloader()} gives, and the next queued edition starts when it ends.
 */
public class PS_DownloadManager
{
	protected V3_Application application;
	/**
	 * Starts as the application and is replaced by the context given to downloadEdition or
	 * tryResumeDownloads. New downloaders and deletePage use the latest one.
	 */
	protected Context context;
	protected PS_NotificationHelper notificationHelper;
	protected PS_EditionDataSource editionDataSource;
	/**
	 * The running download, null when none runs.
	 */
	protected PS_EditionDownloader downloader;
	/**
	 * Bound to the main looper, so every report that changes downloader or the stored states runs
	 * on the main thread.
	 */
	protected Handler mMainHandler;

	public PS_DownloadManager(V3_Application application, PS_NotificationHelper notificationHelper)
	{
		this.application = application;
		this.context = application;
		this.notificationHelper = notificationHelper;
		this.editionDataSource = new PS_EditionDataSource(application);
		this.mMainHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * The downloader that fetches an edition's files. The SDK has none of its own; an application
	 * that downloads editions returns its downloader here.
	 */
	protected PS_EditionDownloader getEditionDownloader()
	{
		return null;
	}

	public PS_EditionDataSource getEditionDataSource()
	{
		return editionDataSource;
	}

	/**
	 * The stored state of the edition being downloaded, or null when none is.
	 */
	public PS_EditionModel getCurrentdownload()
	{
		PS_EditionModel result = null;
		try
		{
			// Reads the row again from the data source, so the result carries the last stored
			// progress.
			if (downloader != null)
				result = editionDataSource.getEdition(downloader.getEditionGuid());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}

	public void downloadEdition(PS_Edition edition, Context ctx)
	{
		downloadEdition(edition, ctx, false);
	}

	/**
	 * Stores the edition and downloads it, or queues it while another edition downloads. An
	 * edition already on the device, or already downloading, is left as it is.
	 * @param edition
	 * @param ctx
	 * @param cleanFailed true drops the stored record of an earlier paused or failed download of
	 * this edition so that it starts again from nothing
	 */
	public void downloadEdition(PS_Edition edition, Context ctx, boolean cleanFailed)
	{
		try
		{
			if (edition == null || TextUtils.isEmpty(edition.editionguid))
				return;

			String guid = edition.editionguid;
			// A non-null context replaces the stored one and goes to the next downloader started.
			if (ctx != null)
				context = ctx;

			PS_EditionModel model = editionDataSource.getEdition(guid);
			if (model != null)
			{
				// Asking again for a downloaded or running edition changes nothing, so repeated
				// requests cannot start it twice.
				if (model.download_state == PS_EditionModel.STATE_DOWNLOADED || isCurrentDownload(guid))
					return;

				// Without cleanFailed, an earlier paused or failed row is kept and only queued
				// again below, so its progress is kept.
				if (cleanFailed && (model.download_state == PS_EditionModel.STATE_FAILED || model.download_state == PS_EditionModel.STATE_PAUSED))
				{
					editionDataSource.deleteEdition(guid);
					model = null;
				}
			}

			if (model == null)
			{
				int pageCount = 0;
				try
				{
					// A page count such as " 12 " is trimmed to 12. Text that is not a number
					// leaves 0.
					if (!TextUtils.isEmpty(edition.pages))
						pageCount = Integer.parseInt(edition.pages.trim());
				}
				catch (NumberFormatException nfe)
				{
					nfe.printStackTrace();
				}
				String name = TextUtils.isEmpty(edition.name) ? edition.date : edition.name;
				editionDataSource.createEdition(guid, edition.pubguid, pageCount, name, edition.date, edition.pubName, edition.lastmodified);
			}
			else
			{
				// An existing row that is queued, paused or failed goes back to queued.
				editionDataSource.setDownloadState(guid, PS_EditionModel.STATE_QUEUED);
			}

			if (downloader == null)
			{
				// Only when idle. The row is read back so the downloader gets the stored model,
				// including the progress of an edition that was begun before.
				if (startDownloader(editionDataSource.getEdition(guid)))
					downloadStarted(guid);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Continues a paused or failed download, or queues it while another edition downloads.
	 * @param editionGuid
	 */
	public void resumeDownload(String editionGuid)
	{
		try
		{
			PS_EditionModel model = editionDataSource.getEdition(editionGuid);
			if (model == null || model.download_state == PS_EditionModel.STATE_DOWNLOADED || isCurrentDownload(editionGuid))
				return;

			if (downloader == null)
			{
				// When idle, starts at once from the stored row and its progress.
				startDownloader(model);
			}
			else
			{
				editionDataSource.setDownloadState(editionGuid, PS_EditionModel.STATE_QUEUED);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Starts the stored downloads that did not end, such as those cut off when the application was
	 * last closed, when nothing downloads at the moment.
	 * @param activity
	 */
	public void tryResumeDownloads(Activity activity)
	{
		try
		{
			if (activity != null)
				context = activity;

			if (downloader == null)
			{
				IndexedHashMap<String, PS_EditionModel> editions = editionDataSource.getEditions();
				PS_EditionModel first = null;
				// The loop both resets stale rows and remembers the first queued row in the map's
				// order, so a row just reset can be the one started.
				for (PS_EditionModel model : editions.values())
				{
					// A row still marked as downloading belongs to a download that no longer runs.
					if (model.download_state == PS_EditionModel.STATE_DOWNLOADING)
					{
						editionDataSource.setDownloadState(model.guid, PS_EditionModel.STATE_QUEUED);
						model.download_state = PS_EditionModel.STATE_QUEUED;
					}
					if (first == null && model.download_state == PS_EditionModel.STATE_QUEUED)
						first = model;
				}

				if (first != null && startDownloader(first))
					downloadStarted(first.guid);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Stops and forgets a download that has not finished. An edition already on the device is not
	 * touched.
	 * @param editionGuid
	 */
	public void cancelDownload(String editionGuid)
	{
		try
		{
			PS_EditionModel model = editionDataSource.getEdition(editionGuid);
			// A downloaded edition is refused here. deleteEdition is the call that removes those.
			if (model != null && model.download_state == PS_EditionModel.STATE_DOWNLOADED)
				return;

			// Stopping first clears downloader, so the stopped task's late reports are dropped and
			// the next edition can start. The row is then removed whether or not it was running.
			boolean wasCurrent = stopDownloader(editionGuid);
			editionDataSource.deleteEdition(editionGuid);
			notificationHelper.cancel(editionGuid);

			if (wasCurrent)
				startNextQueued();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Removes the stored record of an edition, stopping its download if it runs. The edition's
	 * files are left to the caller.
	 * @param editionGuid
	 */
	public void deleteEdition(String editionGuid)
	{
		try
		{
			boolean wasCurrent = stopDownloader(editionGuid);
			editionDataSource.deleteEdition(editionGuid);
			notificationHelper.cancel(editionGuid);

			if (wasCurrent)
				startNextQueued();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Stops a download and keeps it, with its progress, to be resumed later.
	 * @param editionGuid
	 */
	public void pauseDownload(String editionGuid)
	{
		try
		{
			PS_EditionModel model = editionDataSource.getEdition(editionGuid);
			if (model == null || model.download_state == PS_EditionModel.STATE_DOWNLOADED)
				return;

			boolean wasCurrent = stopDownloader(editionGuid);
			// PAUSED keeps the row and its progress but out of startNextQueued's reach, until
			// resumeDownload or downloadEdition queues it again.
			editionDataSource.setDownloadState(editionGuid, PS_EditionModel.STATE_PAUSED);
			notificationHelper.cancel(editionGuid);

			if (wasCurrent)
				startNextQueued();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Removes the downloaded file of one page, files/pdfs/&lt;publication&gt;/&lt;edition&gt;/&lt;page&gt;,
	 * from every edition folder that holds it.
	 * @param pageGuid
	 */
	public void deletePage(String pageGuid)
	{
		try
		{
			// A name with '/' or '..' is refused, so only a direct child of an edition folder can
			// be deleted.
			if (TextUtils.isEmpty(pageGuid) || pageGuid.contains("/") || pageGuid.contains(".."))
				return;

			File pdfsDir = new File(context.getFilesDir(), "pdfs");
			// listFiles gives null when the folder is missing or not a directory, so the loops are
			// then skipped.
			File[] publications = pdfsDir.listFiles();
			if (publications != null)
			{
				for (File publication : publications)
				{
					File[] editions = publication.listFiles();
					if (editions != null)
					{
						for (File edition : editions)
						{
							File page = new File(edition, pageGuid);
							if (page.isFile())
								page.delete();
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

	public void downloadStarted(String editionGuid)
	{
		try
		{
			// Sets the state again after startDownloader did and shows the stored progress. An
			// edition resumed at 40 shows 40 at once, so the notification starts from there.
			editionDataSource.setDownloadState(editionGuid, PS_EditionModel.STATE_DOWNLOADING);
			PS_EditionModel model = editionDataSource.getEdition(editionGuid);
			if (model != null)
				notificationHelper.showDownloadProgress(editionGuid, model.name, model.downloadProgress);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Stores the progress of an edition and shows it.
	 * @param editionGuid
	 * @param percentage
	 */
	public void updateEditionProgress(String editionGuid, int percentage)
	{
		try
		{
			// Progress is always stored, but the notification is updated only while the row is
			// downloading. A report arriving after a pause or cancel therefore shows nothing.
			editionDataSource.setDownloadProgress(editionGuid, percentage);
			PS_EditionModel model = editionDataSource.getEdition(editionGuid);
			if (model != null && model.download_state == PS_EditionModel.STATE_DOWNLOADING)
				notificationHelper.showDownloadProgress(editionGuid, model.name, percentage);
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
			editionDataSource.notifyDownloadFinished(editionGuid);
			PS_EditionModel model = editionDataSource.getEdition(editionGuid);
			notificationHelper.showDownloadFinished(editionGuid, model != null ? model.name : null);

			// Only the running edition frees the slot. A finish for any other guid just updates
			// its row and notification.
			if (isCurrentDownload(editionGuid))
			{
				downloader = null;
				startNextQueued();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * The running download stopped before the end: it is kept as failed, to be resumed or
	 * started again, and the next queued edition starts.
	 */
	protected void downloadInterupted()
	{
		try
		{
			if (downloader != null)
			{
				String editionGuid = downloader.getEditionGuid();
				// Cleared first so that startNextQueued below sees the manager idle.
				downloader = null;

				if (!TextUtils.isEmpty(editionGuid))
				{
					// FAILED keeps the row out of both startNextQueued and tryResumeDownloads, so
					// it waits for resumeDownload or downloadEdition.
					editionDataSource.setDownloadState(editionGuid, PS_EditionModel.STATE_FAILED);
					notificationHelper.cancel(editionGuid);
				}

				// Without a connection the next edition would fail the same way; it stays queued
				// for tryResumeDownloads.
				if (application == null || application.isNetworkAvailable())
					startNextQueued();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Starts the first queued edition, announcing it through downloadStarted.
	 */
	protected void startNextQueued()
	{
		try
		{
			if (downloader == null)
			{
				IndexedHashMap<String, PS_EditionModel> editions = editionDataSource.getEditions();
				for (PS_EditionModel model : editions.values())
				{
					if (model.download_state == PS_EditionModel.STATE_QUEUED)
					{
						if (startDownloader(model))
							downloadStarted(model.guid);
						// Only one row is tried per call. If it cannot start, it is marked failed
						// and the rest stay queued for the next call.
						break;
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
	 * Hands a stored edition to a new downloader and starts it. Returns false when there is no
	 * downloader; the edition is then kept as failed.
	 */
	protected boolean startDownloader(PS_EditionModel model)
	{
		boolean started = false;
		try
		{
			if (model != null)
			{
				PS_EditionDownloader editionDownloader = getEditionDownloader();
				if (editionDownloader == null)
				{
					editionDataSource.setDownloadState(model.guid, PS_EditionModel.STATE_FAILED);
					return false;
				}

				// The downloader is fully set up before execute, including a listener bound to
				// this exact instance.
				editionDownloader.setEdition(model);
				editionDownloader.setEditionDataSource(editionDataSource);
				editionDownloader.setContext(context);
				editionDownloader.setApplication(application);
				editionDownloader.setProgressListener(new EditionProgressListener(editionDownloader, model.guid));

				// Assigned before execute, so that even a report that comes back at once on the
				// main thread passes the downloader == mDownloader check.
				downloader = editionDownloader;
				editionDataSource.setDownloadState(model.guid, PS_EditionModel.STATE_DOWNLOADING);
				editionDownloader.execute();
				started = true;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return started;
	}

	/**
	 * Cancels the running downloader when it fetches this edition. Returns whether it did.
	 */
	protected boolean stopDownloader(String editionGuid)
	{
		if (isCurrentDownload(editionGuid))
		{
			// Cleared first, so that the downloader's own report of the interruption is ignored.
			PS_EditionDownloader stopped = downloader;
			downloader = null;
			try
			{
				stopped.doCancel(true);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			return true;
		}
		return false;
	}

	protected boolean isCurrentDownload(String editionGuid)
	{
		// A null guid never matches, so stop calls with null do nothing.
		return downloader != null && editionGuid != null && editionGuid.equals(downloader.getEditionGuid());
	}

	/**
	 * Passes one downloader's reports to the manager on the main thread, as long as that
	 * downloader is still the running one.
	 */
	protected class EditionProgressListener implements V3_Listeners.ProgressListener
	{
		/**
		 * Compared by identity with downloader. After a stop or a newer start the field holds
		 * something else, so this downloader's reports are dropped.
		 */
		protected PS_EditionDownloader mDownloader;
		protected String mEditionGuid;

		public EditionProgressListener(PS_EditionDownloader editionDownloader, String editionGuid)
		{
			mDownloader = editionDownloader;
			mEditionGuid = editionGuid;
		}

		@Override
		public void updateProgress(final Integer progress)
		{
			runOnMainThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (downloader == mDownloader && progress != null)
						updateEditionProgress(mEditionGuid, progress);
				}
			});
		}

		@Override
		public void interupted()
		{
			runOnMainThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (downloader == mDownloader)
						downloadInterupted();
				}
			});
		}

		@Override
		public void finished()
		{
			runOnMainThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (downloader == mDownloader)
						downloadFinished(mEditionGuid);
				}
			});
		}

		protected void runOnMainThread(Runnable runnable)
		{
			try
			{
				// On the main thread the runnable runs at once. Otherwise it is posted, and its
				// identity check runs when it is handled, against whatever downloader is current
				// at that time.
				if (Looper.myLooper() == Looper.getMainLooper())
					runnable.run();
				else
					mMainHandler.post(runnable);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
}
