/*
 * Sends one registration request per call. It first checks the device and app ids. It then builds
 * a URL from two string resources and fills in the ids, key, secret, operating system and package
 * name. The URL goes to InfinityPushSDK.PushRequestTask, whose success or failure callback shows a
 * toast and passes the result on to the caller's listener, which may be null.
 */
package com.sollario.infinity.push;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.sollario.infinity.R;
import com.sollario.pushsdk.Interfaces;

/**
 * Registers this device with the push-suite server of the app (app id, key and secret from the
 * root config's "pushSuite" block).
 */
public class InfinityPushSuiteSDK {

	/**
	 * A device without an id cannot be registered and is reported as unsupported. On success the
	 * registration is kept, so InfinityPushSDK.isDeviceRegistered becomes true.
	 */
	public static void registerDevice(final Context context, String operatingSystem, final String key, final String secret, final String appId, final String deviceId, final Interfaces.SuccessListener listener) {
		try {
			// Only the two ids are checked here, so an empty key or secret still goes into the URL
			// and on to the server.
			if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(appId)) {
				Toast.makeText(context, InfinityPushSDK.mUnsupported, Toast.LENGTH_SHORT).show();
				if (listener != null) {
					listener.failure();
				}
				return;
			}

			String url = context.getString(R.string.dns_root) + context.getString(R.string.infinity_pushSuite_registerPath);
			url = InfinityPushSDK.fillUrl(url, appId, key, secret, deviceId, operatingSystem, context.getPackageName());

			new InfinityPushSDK.PushRequestTask(url, new Interfaces.SuccessListener() {
				@Override
				public void success() {
					try {
						// Saved before the caller's success runs, so the listener already sees the
						// device as registered when it is called.
						InfinityPushSDK.saveRegistration(context, deviceId, appId, key, secret);
						Toast.makeText(context, InfinityPushSDK.mRegisterSuccessful, Toast.LENGTH_SHORT).show();
						if (listener != null) {
							listener.success();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				@Override
				public void failure() {
					try {
						Toast.makeText(context, InfinityPushSDK.mRegisterFailed, Toast.LENGTH_SHORT).show();
						if (listener != null) {
							listener.failure();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}).execute();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
