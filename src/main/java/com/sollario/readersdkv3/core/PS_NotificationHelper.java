/*
 * Builds and posts the edition download notifications on one low-importance channel. The edition
 * guid's hashCode is the notification id, so showDownloadProgress, showDownloadFinished and cancel
 * for the same guid all act on one notification. Each call replaces the last one. Every
 * notification opens the app's launch activity when tapped.
 */
package com.sollario.readersdkv3.core;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.sollario.readersdkv3.R;

/**
 * Shows the status bar notifications of edition downloads: one per edition, with its progress,
 * replaced by a "downloaded" notification at the end.
 */
public class PS_NotificationHelper
{
	protected static final String CHANNEL_ID = "ps_edition_downloads";

	protected Context mContext;
	protected NotificationManager mNotificationManager;

	public PS_NotificationHelper(Context context)
	{
		try
		{
			// The application context is kept when there is one, so the helper does not hold on to
			// the activity it was built from.
			mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
			mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

			// Channels exist from Android 8.0. Creating one whose id already exists only updates
			// it, so building several helpers still leaves one channel.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mNotificationManager != null)
			{
				NotificationChannel channel = new NotificationChannel(CHANNEL_ID, mContext.getString(R.string.v3_notification_channelDownloads), NotificationManager.IMPORTANCE_LOW);
				mNotificationManager.createNotificationChannel(channel);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Shows or updates the ongoing notification of an edition download.
	 * @param editionGuid
	 * @param editionName
	 * @param progress percent
	 */
	public void showDownloadProgress(String editionGuid, String editionName, int progress)
	{
		try
		{
			if (mNotificationManager != null && editionGuid != null)
			{
				NotificationCompat.Builder builder = getBuilder();
				builder.setSmallIcon(android.R.drawable.stat_sys_download);
				builder.setContentTitle(mContext.getString(R.string.v3_notification_downloading, getName(editionName)));
				builder.setContentText(mContext.getString(R.string.v3_notification_progress, progress));
				// The bar's maximum is 100, so progress is a percentage: 40 fills two fifths of
				// the bar.
				builder.setProgress(100, progress, false);
				// Ongoing keeps the user from swiping the notification away while the download
				// runs. Alert-once lets the many updates replace it without a sound or vibration
				// each time.
				builder.setOngoing(true);
				builder.setOnlyAlertOnce(true);
				mNotificationManager.notify(editionGuid.hashCode(), builder.build());
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Replaces the progress notification with one saying the edition is on the device.
	 * @param editionGuid
	 * @param editionName
	 */
	public void showDownloadFinished(String editionGuid, String editionName)
	{
		try
		{
			if (mNotificationManager != null && editionGuid != null)
			{
				NotificationCompat.Builder builder = getBuilder();
				builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
				builder.setContentTitle(mContext.getString(R.string.v3_notification_downloaded, getName(editionName)));
				// This builder is new and not ongoing, so the finished notification can be
				// dismissed, and tapping it removes it.
				builder.setAutoCancel(true);
				mNotificationManager.notify(editionGuid.hashCode(), builder.build());
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Removes the notification of an edition.
	 * @param editionGuid
	 */
	public void cancel(String editionGuid)
	{
		try
		{
			if (mNotificationManager != null && editionGuid != null)
				mNotificationManager.cancel(editionGuid.hashCode());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	protected NotificationCompat.Builder getBuilder()
	{
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID);
		// Tapping the notification brings the application to the front.
		Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
		if (launchIntent != null)
		{
			// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
			// PendingIntent. FLAG_IMMUTABLE exists from Android 6.0 and is required on Android 12
			// and later.
			int flags = PendingIntent.FLAG_UPDATE_CURRENT;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				flags |= PendingIntent.FLAG_IMMUTABLE;
			builder.setContentIntent(PendingIntent.getActivity(mContext, 0, launchIntent, flags));
		}
		return builder;
	}

	protected String getName(String editionName)
	{
		// A null or empty name falls back to a generic edition label.
		return TextUtils.isEmpty(editionName) ? mContext.getString(R.string.v3_notification_edition) : editionName;
	}
}
