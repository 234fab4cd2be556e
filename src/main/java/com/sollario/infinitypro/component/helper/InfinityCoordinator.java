/*
 * Runs push setup in two steps that the activity must connect. checkForPushPermissions either
 * registers at once or asks the system for the permission. The activity must then pass its
 * permission result to onRequestPermissionsResult, which registers on a grant and stores a false
 * push preference on a refusal. Registration records the preference as true, hands the work to the
 * application, and shows the push SDK's success or failure text as a toast.
 */
package com.sollario.infinitypro.component.helper;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.sollario.infinity.push.InfinityPushSDK;
import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.pushsdk.Interfaces;

/**
 * Coordinates the app with the Infinity push service: asks for the accounts permission push
 * registration needs, then registers the device and records that the user wants pushes.
 */
public class InfinityCoordinator {

    /**
     * This request code ties a permission answer back to this class; answers carrying any other
     * code are ignored by onRequestPermissionsResult.
     */
    public static final int REQUEST_PERMISSION_PUSH = 190;

    protected InfinityProApplication mApplication;

    public InfinityCoordinator(InfinityProApplication application) {
        mApplication = application;
    }

    /**
     * Registers for pushes straight away when the permission is there, otherwise asks for it; the
     * answer comes back through onRequestPermissionsResult.
     */
    public void checkForPushPermissions(Activity activity) {
        try {
            // Below Android M permissions are granted at install time, so no runtime check is made
            // there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
                registerForPush(activity);
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.GET_ACCOUNTS}, REQUEST_PERMISSION_PUSH);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        try {
            if (requestCode == REQUEST_PERMISSION_PUSH) {
                // An empty result array, as when the request was interrupted, counts as a refusal;
                // only the first entry is read because only one permission is requested.
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    registerForPush(activity);
                } else {
                    InfinityPushSDK.setUserPreference(activity, false);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void registerForPush(final Activity activity) {
        try {
            // The preference is set before the registration outcome is known, so it stays true
            // even if registration fails.
            InfinityPushSDK.setUserPreference(activity, true);
            mApplication.registerForPush(activity, new Interfaces.SuccessListener() {
                @Override
                public void success() {
                    showMessage(activity, InfinityPushSDK.mRegisterSuccessful);
                }

                @Override
                public void failure() {
                    showMessage(activity, InfinityPushSDK.mRegisterFailed);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void showMessage(final Activity activity, final String message) {
        try {
            // Toasts need a looper thread; posting through runOnUiThread lets the listener call
            // back from any thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
