/*
 * Lays out a vertical column built in init: a Volley NetworkImageView that takes all the height
 * left over, and a single-line label under it sized to its text. Callers fill both through the
 * public fields.
 */
package com.sollario.infinity.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

/**
 * One button of a tab bar: the tab's icon above its name. It takes an equal share of the bar's
 * width; its tag is the Tab it opens.
 */
public class TabViewButton extends LinearLayout {

    public TextView textView;
    public NetworkImageView imageView;

    public TabViewButton(Context context) {
        super(context);
        init(context);
    }

    public TabViewButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    protected void init(Context context) {
        try {
            setOrientation(LinearLayout.VERTICAL);
            setGravity(Gravity.CENTER);
            setClickable(true);
            // Width 0 with weight 1 has a horizontal LinearLayout parent divide its width among
            // the buttons by weight, so four buttons each get a quarter.
            setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

            imageView = new NetworkImageView(context);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Height 0 with weight 1 gives the image whatever height the label leaves.
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
            imageView.setLayoutParams(imageParams);
            addView(imageView);

            textView = new TextView(context);
            textView.setGravity(Gravity.CENTER);
            textView.setSingleLine(true);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textView.setLayoutParams(textParams);
            addView(textView);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
