/*
 * Builds the push setting. onCreateView finds the switch, title and description. onActivityCreated
 * fills the texts and sets the switch from InfinityPushSDK.isDeviceRegistered before attaching the
 * listener, so the initial state triggers nothing. Turning the switch on calls the application's
 * requestContactsPermission, but only when the device is not registered yet. Turning it off stores
 * a false user preference and asks the application to unregister.
 */
package com.sollario.mustachetest.fragment.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.sollario.infinity.push.InfinityPushSDK;
import com.sollario.mustachetest.R;
import com.sollario.mustachetest.fragment.Fragment_MustacheBasic;

/**
 * Push notifications setting: the switch is on while this device is registered for pushes.
 * Turning it on registers (as accepting the start-up prompt does); turning it off records the
 * opt-out and unregisters the device. Inside the settings screen (mIsLoadedAsFragment) the
 * setting shows its own title, since there is no toolbar title for it.
 */
public class Fragment_Setting_Notifications extends Fragment_MustacheBasic {

    /**
     * Must be set by the caller before onActivityCreated; it only decides whether mTitle is shown.
     */
    public boolean mIsLoadedAsFragment = false;

    protected Switch mPushSwitch;
    protected TextView mTitle;
    protected TextView mDescription;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        try {
            mPushSwitch = (Switch) view.findViewById(R.id.settings_notifications_switch);
            mTitle = (TextView) view.findViewById(R.id.settings_notifications_title);
            mDescription = (TextView) view.findViewById(R.id.settings_notifications_description);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            if (mTitle != null) {
                mTitle.setText(mMustacheApplication.getTranslatedString(R.string.settings_notifications_title));
                // Uses GONE rather than INVISIBLE, so the hidden title takes no space.
                mTitle.setVisibility(mIsLoadedAsFragment ? View.VISIBLE : View.GONE);
            }
            if (mDescription != null) {
                mDescription.setText(mMustacheApplication.getTranslatedString(R.string.str_push_preference));
            }

            if (mPushSwitch != null) {
                // Registration is read fresh from the SDK each time the screen is created; this
                // fragment keeps no copy of it.
                mPushSwitch.setChecked(InfinityPushSDK.isDeviceRegistered(getActivity()));
                mPushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        try {
                            if (isChecked) {
                                // Checked again at tap time, since registration may have completed
                                // after the screen opened; an already registered device is left
                                // alone.
                                if (!InfinityPushSDK.isDeviceRegistered(buttonView.getContext())) {
                                    mMustacheApplication.requestContactsPermission(getActivity());
                                }
                            } else {
                                // The preference is stored before unregistering, and both calls go
                                // through the application context rather than the activity.
                                InfinityPushSDK.setUserPreference(mMustacheApplication, false);
                                mMustacheApplication.unregisterPush(mMustacheApplication, null);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_setting_notifications;
    }
}
