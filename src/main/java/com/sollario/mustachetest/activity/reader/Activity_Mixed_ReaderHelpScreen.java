/*
 * Builds a full-screen help list. onCreate makes a tap on the root view finish the activity, then
 * asks getHelpEntries for string resources and adds one styled line per entry to
 * R.id.readerHelp_container. The list always starts with the page hint and ends with the close
 * hint, and application flags decide the tool lines between them. addHelpLine resolves each text
 * itself, so the view's own translation is switched off.
 */
package com.sollario.mustachetest.activity.reader;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.sollario.mustachetest.R;
import com.sollario.mustachetest.activity.Activity_Basic;
import com.sollario.mustachetest.widget.TranslatedTextView;

import java.util.ArrayList;

/**
 * Help over the page reader: one line per reader tool the build has switched on (sections,
 * bookmarks, sharing, today's paper, downloading) after the page navigation hints. The texts are
 * translated and upper-cased when the build asks for it; a tap anywhere closes the screen.
 */
public class Activity_Mixed_ReaderHelpScreen extends Activity_Basic
{
    protected LinearLayout mHelpContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            mHelpContainer = (LinearLayout) findViewById(R.id.readerHelp_container);

            // The added lines are plain text views without listeners, so taps on them also reach
            // this handler.
            mRootView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        finish();
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            });

            // Without the container no lines are added, but tap-to-close still works.
            if (mHelpContainer != null)
            {
                for (int resId : getHelpEntries())
                {
                    addHelpLine(resId);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * The list order is the on-screen order. With every flag false it holds eight entries: pages,
     * spread, sections, bookmarks, share, today's paper, download and close. With every tool
     * disabled, only pages and close remain.
     */
    protected ArrayList<Integer> getHelpEntries()
    {
        ArrayList<Integer> entries = new ArrayList<Integer>();
        entries.add(R.string.reader_help_pages);
        // The single page help leaves out the double page spread hint.
        if (!mApplication.mUsesSinglePageReaderHelp && !mApplication.mReaderHideToggleDps)
            entries.add(R.string.reader_help_dps);
        if (!mApplication.mDisableReaderSections)
            entries.add(R.string.reader_help_sections);
        if (!mApplication.mDisableReaderBookmarks)
            entries.add(R.string.reader_help_bookmarks);
        if (!mApplication.mDisableReaderSharing)
            entries.add(R.string.reader_help_share);
        if (!mApplication.mDisableReaderTodaysPaper)
            entries.add(R.string.reader_help_todaysPaper);
        if (!mApplication.mDisableReaderDownloadEdition)
            entries.add(R.string.reader_help_download);
        entries.add(R.string.reader_help_close);
        return entries;
    }

    protected void addHelpLine(int resId)
    {
        TranslatedTextView line = new TranslatedTextView(this);
        line.loadTypeface(getString(R.string.customFonts_regular));
        // Uses the translations helper when one exists and the plain resource string otherwise.
        String text = mApplication.mTranslationsHelper != null ? mApplication.mTranslationsHelper.getTranslation(resId) : getString(resId);
        // toUpperCase follows the device's default locale.
        if (mApplication.mReaderCapitaliseHelp)
            text = text.toUpperCase();
        // The text is already resolved above, so the view's own translation is turned off before
        // setText.
        line.mDoTranslate = false;
        line.setText(text);
        line.setTextColor(Color.WHITE);
        // Sized in sp, so the text follows the user's font-size setting.
        line.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        line.setPadding(mApplication.fullMargin, mApplication.halfMargin, mApplication.fullMargin, mApplication.halfMargin);
        mHelpContainer.addView(line);
    }

    @Override
    protected int getLayout()
    {
        return R.layout.activity_mixed_readerhelp;
    }
}
