/*
 * Turns connectivity broadcasts into calls on a single ConnectionChangeListener, checking the
 * active network at the moment each broadcast arrives.
 */
package com.sollario.readersdkv3.components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Receiver for "android.net.conn.CONNECTIVITY_CHANGE" that tells its listener whether the device
 * is now connected or not. The caller registers and unregisters it.
 */
public class ConnectionChangedReceiver extends BroadcastReceiver
{
	public interface ConnectionChangeListener
	{
		public void connected();

		public void disconnected();
	}

	protected ConnectionChangeListener mListener;

	public void setListener(ConnectionChangeListener listener)
	{
		mListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			// With no listener set, the broadcast is dropped without asking the system anything.
			if (mListener == null)
				return;

			boolean isConnected = false;
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager != null)
			{
				NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
				// No connectivity service or no active network counts as disconnected. Every
				// broadcast ends in exactly one listener call, even when the state is the same as
				// at the last one.
				isConnected = (networkInfo != null && networkInfo.isConnected());
			}

			if (isConnected)
				mListener.connected();
			else
				mListener.disconnected();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
