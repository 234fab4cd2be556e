/*
 * Settings screen for background refresh: an on/off switch and an interval spinner with an apply
 * button, both saved to the "prefsFile" shared preferences and passed on to the application's
 * background refresh handler. setupViews looks up the widgets, and setupComponents builds the
 * spinner adapter and the listeners and then restores the saved switch state. applyTheme reads the
 * app typeface and font colour into fields. The spinner adapter reads those fields each time it
 * builds a row, so rows drawn after applyTheme pick up the theme.
 */
package com.sollario.infinitypro.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.sollario.infinitypro.R;

public class Activity_Settings_BackgroundRefresh extends Activity_BasicTitleToolbar {

    protected SwitchCompat mEnableSwitch;
    protected TextView mHintText;
    protected ViewGroup mUpdateControls;
    protected Spinner mUpdateInterval;
    protected Button mUpdateButton;

    /**
     * Typeface and colour copied from the style handler in applyTheme; the spinner adapter reads
     * them whenever a row view is built.
     */
    protected Typeface mCustomTypeface;
    protected int mCustomFontColour;

    protected ArrayAdapter<String> mIntervalAdapter;

    protected View.OnClickListener mUpdateClickListener;
    protected CompoundButton.OnCheckedChangeListener mSwitchListener;

    @Override
    protected int getLayout() {
        return R.layout.activity_settings_background_refresh;
    }

    @Override
    protected void setupViews() {
        super.setupViews();

        try{
            mEnableSwitch = findViewById(R.id.backgroundRefresh_switch);
            mHintText = findViewById(R.id.backgroundRefresh_hintText);
            mUpdateControls = findViewById(R.id.backgroundRefresh_updateControls);
            mUpdateInterval = findViewById(R.id.backgroundRefresh_updateInterval);
            mUpdateButton = findViewById(R.id.backgroundRefresh_updateButton);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void setupComponents() {
        super.setupComponents();

        try{
            // Both overrides cast the row to TextView, so the root of widget_spinner_custom must
            // be a TextView or every row build throws.
            mIntervalAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.widget_spinner_custom, getResources().getStringArray(R.array.backgroundRefresh_updateIntervals)) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    ((TextView) v).setTypeface(mCustomTypeface);
                    ((TextView) v).setTextColor(mCustomFontColour);
                    return v;
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View v = super.getDropDownView(position, convertView, parent);
                    ((TextView) v).setTypeface(mCustomTypeface);
                    ((TextView) v).setTextColor(mCustomFontColour);
                    return v;
                }
            };
            mUpdateInterval.setAdapter(mIntervalAdapter);

            mUpdateClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        // The selected item comes from the same string array, so exactly one
                        // branch below matches its entry. Exceptions here are only printed, so
                        // nothing is saved.
                        String selectedInterval = (String) mUpdateInterval.getSelectedItem();
                        String[] intervals = getResources().getStringArray(R.array.backgroundRefresh_updateIntervals);

                        // The spinner position picks a fixed value: the first entry gives 300000
                        // and the seventh gives 86400000, with each later entry larger. A string
                        // that matches no entry leaves 0, and 0 is then saved and applied.
                        long interval = 0;
                        if(selectedInterval.equalsIgnoreCase(intervals[0])){
                            interval = 300000;
                        } else if(selectedInterval.equalsIgnoreCase(intervals[1])){
                            interval = 600000;
                        } else if(selectedInterval.equalsIgnoreCase(intervals[2])){
                            interval = 1200000;
                        } else if(selectedInterval.equalsIgnoreCase(intervals[3])){
                            interval = 1800000;
                        } else if(selectedInterval.equalsIgnoreCase(intervals[4])){
                            interval = 3600000;
                        } else if(selectedInterval.equalsIgnoreCase(intervals[5])){
                            interval = 7200000;
                        } else if(selectedInterval.equalsIgnoreCase(intervals[6])){
                            interval = 86400000;
                        }

                        SharedPreferences sharedPreferences = getSharedPreferences("prefsFile", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putLong("updateInterval", interval);
                        // commit writes synchronously, so the stored value is on disk before the
                        // handler is told to reschedule.
                        editor.commit();

                        // The largest value, 86400000, fits in an int, so the cast does not
                        // overflow for any listed choice.
                        proApplication.mBackgroundRefreshHandler.updateBackgroundRefresh((int)interval);
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            };
            mUpdateButton.setOnClickListener(mUpdateClickListener);

            // Turns the refresh on or off, greys out the interval controls to match and saves the
            // switch state.
            mSwitchListener = new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    try{
                        // Only direct children of the controls group are enabled or disabled;
                        // views nested deeper keep their own state.
                        int length = mUpdateControls.getChildCount();
                        for(int i = 0; i < length; i++){
                            View child = mUpdateControls.getChildAt(i);
                            child.setEnabled(isChecked);
                        }

                        proApplication.mBackgroundRefreshHandler.toggleBackgroundRefresh(isChecked);

                        SharedPreferences sharedPreferences = getSharedPreferences("prefsFile", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("updateEnabled", isChecked);
                        editor.commit();
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            };
            mEnableSwitch.setOnCheckedChangeListener(mSwitchListener);

            SharedPreferences sharedPreferences = getSharedPreferences("prefsFile", Context.MODE_PRIVATE);
            // Refresh counts as enabled when the preference has never been written.
            boolean isEnabled = sharedPreferences.getBoolean("updateEnabled", true);
            mEnableSwitch.setChecked(isEnabled);

            // setChecked fires the listener only when the checked state actually changes. This
            // direct call makes the control enabling, the handler toggle and the saved value match
            // the stored state even when the switch already showed it. buttonView is null here,
            // and the listener never reads it.
            mSwitchListener.onCheckedChanged(null, isEnabled);

        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();

        try{
            //Font
            mCustomTypeface = proApplication.mStyleHandler.mAppTypeface;
            // With no app typeface set, the button and hint keep their layout font, while the
            // colour below is always applied.
            if(mCustomTypeface != null){
                mUpdateButton.setTypeface(mCustomTypeface);
                mHintText.setTypeface(mCustomTypeface);
            }

            //Colours
            mCustomFontColour = proApplication.mStyleHandler.mAppFontColour;
            mHintText.setTextColor(mCustomFontColour);

            //Views
            proApplication.mStyleHandler.applyBackground(mUpdateButton, true, false);

            int mainColour = proApplication.mStyleHandler.getTintColour();
            int secondaryColour = proApplication.mStyleHandler.getInvertedTintColour();

            // The button text colour is a selector built from the inverted and normal tint
            // colours.
            mUpdateButton.setTextColor(proApplication.mStyleHandler.selectorText(secondaryColour, mainColour));

            ColorStateList colorStateList = proApplication.mStyleHandler.selectorText(secondaryColour, mainColour, mainColour);
            // mutate gives this switch its own thumb drawable state, so the tint does not spread
            // to other views that share the same drawable resource.
            DrawableCompat.setTintList(DrawableCompat.wrap(mEnableSwitch.getThumbDrawable().mutate()), colorStateList);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
