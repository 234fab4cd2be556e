/*
 * Shows and toggles the app's night mode. The switch starts from mIsNightMode. A change that
 * differs from the flag calls switchNightMode and then recolours this screen with applyTheme.
 * applyTheme reads the flag again each time, so it must run after switchNightMode has flipped it.
 */
package com.sollario.mustachetest.fragment.setting;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.sollario.mustachetest.R;
import com.sollario.mustachetest.fragment.Fragment_MustacheBasic;

/**
 * Night mode setting: a switch showing whether the dark theme is on; flipping it switches the
 * theme of the whole app (MustacheApplication.switchNightMode).
 */
public class Fragment_Setting_NightMode extends Fragment_MustacheBasic {

    protected Switch mNightModeSwitch;
    protected TextView mNightModeLabel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        try {
            mNightModeSwitch = (Switch) view.findViewById(R.id.settings_nightMode_switch);
            mNightModeLabel = (TextView) view.findViewById(R.id.settings_nightMode_label);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            if (mNightModeLabel != null) {
                mNightModeLabel.setText(mMustacheApplication.getTranslatedString(R.string.settings_nightMode_title));
                mNightModeLabel.setTypeface(mMustacheApplication.mStyleHandler.mAppTypeface);
            }

            if (mNightModeSwitch != null) {
                // Set before the listener is attached, so the initial value does not trigger a
                // switch.
                mNightModeSwitch.setChecked(mMustacheApplication.mIsNightMode);
                mNightModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        try {
                            // Compares the new state with the flag so that a switch already
                            // matching the flag, for example after a setChecked to the current
                            // mode, does not flip the mode again.
                            if (isChecked != mMustacheApplication.mIsNightMode) {
                                mMustacheApplication.switchNightMode();
                                applyTheme();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
            // Colours the screen once for the current mode; the listener only recolours on later
            // changes.
            applyTheme();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void applyTheme() {
        try {
            // Uses the same black and white pair as the no-access article page. rootView must
            // already be inflated; a null one throws, and the exception is caught and printed.
            rootView.setBackgroundColor(mMustacheApplication.mIsNightMode ? Color.BLACK : Color.WHITE);
            if (mNightModeLabel != null) {
                mNightModeLabel.setTextColor(mMustacheApplication.mIsNightMode ? Color.WHITE : Color.BLACK);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_setting_nightmode;
    }
}
