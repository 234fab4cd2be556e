/*
 * onReceive checks the action, reads the download id from the extras, looks that id up in the
 * DownloadManager and dispatches on its status. mDownloadManager and mSollaRioDownloadManager are
 * public fields that the registering code must set; while either is null, broadcasts are ignored.
 */
package com.sollario.readersdk.components.downloads.manager;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.sollario.httputils.DownloaderException;

/**
 * Receives DownloadManager.ACTION_DOWNLOAD_COMPLETE and passes the outcome of the finished job to
 * the SollarioDownloadManager that registered it. The broadcast comes for failed jobs too, so the
 * status decides between completion and failure.
 */
public class DownloadManagerReceiver extends BroadcastReceiver {

    public DownloadManager mDownloadManager;
    public SollarioDownloadManager mSollaRioDownloadManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        Cursor cursor = null;
        try {
            if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                return;
            }
            // -1 is the default when the extra is missing, and such a broadcast is dropped.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (downloadId == -1 || mDownloadManager == null || mSollaRioDownloadManager == null) {
                return;
            }

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            cursor = mDownloadManager.query(query);
            // If the row no longer exists, for example because the download was removed, nothing
            // is reported.
            if (cursor != null && cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                String uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    // The listeners open the file by its uri, through the content resolver
                    mSollaRioDownloadManager.downloadComplete(downloadId, localUri, uri);
                } else if (status == DownloadManager.STATUS_FAILED) {
                    // A failed job goes through cancelDownload, keyed by its remote uri, with an
                    // EXCEPTION error; other statuses are ignored here.
                    mSollaRioDownloadManager.cancelDownload(uri, new DownloaderException(DownloaderException.ERROR.EXCEPTION));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs on every path, including early exits after the query and exceptions.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
