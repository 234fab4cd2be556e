/*
 * Builds its two children in code at construction: a determinate horizontal bar sized to fill the
 * layout, then a label centred over it. Callers set the values through the public progressBar and
 * textView fields.
 */
package com.sollario.infinity.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A horizontal progress bar (0 to 100) filling the view, with a text label centred on top of it,
 * e.g. the "42%" of an edition download.
 */
public class ProgressBarTextView extends RelativeLayout {

    public ProgressBar progressBar;
    public TextView textView;

    public ProgressBarTextView(Context context) {
        super(context);
        init(context);
    }

    public ProgressBarTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ProgressBarTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    protected void init(Context context) {
        try {
            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setIndeterminate(false);
            // Progress is read out of 100, so setProgress(42) fills 42 percent of the bar.
            progressBar.setMax(100);
            RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            progressBar.setLayoutParams(barParams);
            addView(progressBar);

            textView = new TextView(context);
            textView.setGravity(Gravity.CENTER);
            RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            textView.setLayoutParams(textParams);
            // Added after the bar so it is drawn on top, since RelativeLayout draws children in
            // the order they were added.
            addView(textView);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
