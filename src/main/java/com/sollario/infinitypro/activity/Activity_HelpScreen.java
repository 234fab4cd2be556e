package com.sollario.infinitypro.activity;

import android.text.Html;
import android.widget.TextView;

import com.sollario.infinitypro.R;

/**
 * The app's help, reached from the settings: how to read, save and refresh content.
 */
public class Activity_HelpScreen extends Activity_BasicTitleToolbar {

    protected TextView mHelpText;

    @Override
    protected int getLayout() {
        return R.layout.activity_helpscreen;
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        try {
            mHelpText = (TextView) findViewById(R.id.helpScreen_text);
            mHelpText.setText(Html.fromHtml(proApplication.getTranslatedString(R.string.help_text)));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        try {
            if (mTitle != null) {
                mTitle.setText(proApplication.getTranslatedString(R.string.help_title));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        try {
            if (mHelpText != null) {
                mHelpText.setTextColor(proApplication.mStyleHandler.mAppFontColour);
                if (proApplication.mStyleHandler.mAppTypeface != null) {
                    mHelpText.setTypeface(proApplication.mStyleHandler.mAppTypeface);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
