package com.sollario.infinitypro.activity;

import android.content.pm.ActivityInfo;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.sollario.infinitypro.R;

/**
 * The reader's help, shown over the reader: how to turn, zoom and save pages and use the
 * thumbnails. A tap anywhere, or back, closes it.
 */
public class Activity_HelpScreen_Reader extends Activity_Basic {

    protected View mRoot;
    protected TextView mHelpText;
    protected TextView mCloseText;

    @Override
    protected int getLayout() {
        return R.layout.activity_helpscreen_reader;
    }

    @Override
    protected void setRotationLock() {
        // Follows the reader, which may be in either orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        try {
            mRoot = findViewById(R.id.readerHelp_root);
            mHelpText = (TextView) findViewById(R.id.readerHelp_text);
            mCloseText = (TextView) findViewById(R.id.readerHelp_close);

            mHelpText.setText(Html.fromHtml(proApplication.getTranslatedString(R.string.help_reader_text)));
            mCloseText.setText(proApplication.getTranslatedString(R.string.help_reader_close));

            mRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void setupComponents() {
    }

    @Override
    protected void applyTheme() {
        try {
            if (proApplication.mStyleHandler.mAppTypeface != null) {
                mHelpText.setTypeface(proApplication.mStyleHandler.mAppTypeface);
                mCloseText.setTypeface(proApplication.mStyleHandler.mAppTypeface);
            }
            mCloseText.setTextColor(proApplication.mStyleHandler.getTintColour());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void trackPage() {
    }
}
