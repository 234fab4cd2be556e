/*
 * onChange queries every download the DownloadManager still lists as pending, running, paused or
 * failed, and walks all the rows. It sends failed() once per failed id, and sends progressUpdate()
 * whenever an id's whole percentage changes. The two collections remember what was already
 * reported across calls; nothing here ever clears them. Successful downloads are left out of the
 * query and so are never reported here.
 */
package com.sollario.readersdk.components.downloads.manager;

import android.app.DownloadManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;

import com.sollario.readersdk.components.Listeners;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Watches the app's rows in the download provider and turns each change into a progress report
 * (percent of bytes so far) or a failure report for the affected download.
 */
public class DownloadObserver extends ContentObserver {

    public DownloadManager mDownloadManager;
    public Listeners.DownloadProgressListener mProgressListener;

    /**
     * Last percentage reported per download id, so an unchanged value is not reported again.
     */
    protected HashMap<Long, Integer> mLastProgress = new HashMap<Long, Integer>();
    /**
     * Failures are reported once per download id.
     */
    protected HashSet<Long> mReportedFailures = new HashSet<Long>();

    public DownloadObserver(Handler handler) {
        super(handler);
    }

    @Override
    public void onChange(boolean selfChange) {
        Cursor cursor = null;
        try {
            if (mDownloadManager == null || mProgressListener == null) {
                return;
            }
            DownloadManager.Query query = new DownloadManager.Query();
            // The status constants are bit flags, so joining them with OR matches any of the four
            // states.
            query.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_FAILED);
            cursor = mDownloadManager.query(query);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                    String uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                    if (status == DownloadManager.STATUS_FAILED) {
                        // A failed job stays in the query results, so without this set it would be
                        // reported again on every change.
                        if (!mReportedFailures.contains(id)) {
                            mReportedFailures.add(id);
                            mProgressListener.failed(id, uri);
                        }
                    } else {
                        long soFar = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        long total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        // The total is -1 until the server has sent it; no percentage exists then.
                        if (total > 0) {
                            // The product is taken in long, so large files do not overflow; for
                            // example 1,500,000 of 6,000,000 bytes gives 25.
                            int percent = (int) ((soFar * 100) / total);
                            Integer last = mLastProgress.get(id);
                            // The first reading for an id is always reported, even 0; after that
                            // only a changed percentage is sent.
                            if (last == null || last != percent) {
                                mLastProgress.put(id, percent);
                                mProgressListener.progressUpdate(id, percent, uri);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
