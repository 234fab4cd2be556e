/*
 * Inflates a fixed layout into this view and exposes its icon and its text child as public fields
 * for callers to fill. Every constructor ends in init, so the fields are set whether the view is
 * created from code or from XML.
 */
package com.sollario.readersdk.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollario.readersdk.R;

/**
 * Action view for a reader menu item that shows an icon with a text label beside it.
 */
public class ReaderActionView extends LinearLayout {

    public ImageView mMenuItemIcon;
    public TextView mMenuItemText;

    public ReaderActionView(Context context) {
        super(context);
        init(context);
    }

    public ReaderActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ReaderActionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * With attachToRoot true the layout's children become children of this view, which is why
     * findViewById finds them here. If inflation or a cast throws, the error is only printed and
     * both fields stay null.
     */
    protected void init(Context context) {
        try {
            LayoutInflater.from(context).inflate(R.layout.readersdk_view_reader_action, this, true);
            mMenuItemIcon = (ImageView) findViewById(R.id.readerAction_icon);
            mMenuItemText = (TextView) findViewById(R.id.readerAction_text);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
