/*
 * Mirrors TabLayout's tabs in the public mTabs list by overriding add and remove. It styles each
 * tab's title TextView as the tab is added, and restyles all tabs whenever the typeface or text
 * size changes. Styling finds the title by walking the view tree: the layout's first child is
 * taken as the tab strip, and the strip's child at the tab's position as the tab view. Both
 * settings are optional; when unset, the tab keeps the theme's look.
 */
package com.sollario.infinitypro.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * TabLayout whose tab titles use a given typeface and text size, and which keeps its tabs in
 * mTabs so they can be looked up and selected by the screen.
 */
public class TypefaceTabLayout extends TabLayout {

    /**
     * Kept in step with TabLayout's own tabs only through the overridden add and remove methods
     * below.
     */
    public ArrayList<Tab> mTabs = new ArrayList<Tab>();

    protected Typeface mTypeface;
    protected float mTextSize = 0;

    public TypefaceTabLayout(Context context) {
        super(context);
    }

    public TypefaceTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TypefaceTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTypeface(Typeface typeface) {
        mTypeface = typeface;
        styleTabs();
    }

    /**
     * Text size in pixels; 0 keeps the theme's size.
     */
    public void setTextSize(float textSize) {
        mTextSize = textSize;
        styleTabs();
    }

    @Override
    public void addTab(@NonNull Tab tab, int position, boolean setSelected) {
        super.addTab(tab, position, setSelected);
        try {
            // super.addTab runs first, so the tab view already exists when styleTab looks for it.
            // A negative position, or one past the end, is appended here: adding at 5 with 3 tabs
            // puts the tab at index 3.
            if (position >= 0 && position <= mTabs.size()) {
                mTabs.add(position, tab);
            } else {
                mTabs.add(tab);
            }
            styleTab(tab);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void removeAllTabs() {
        super.removeAllTabs();
        mTabs.clear();
    }

    @Override
    public void removeTabAt(int position) {
        super.removeTabAt(position);
        try {
            // Out-of-range positions leave mTabs alone, even though super.removeTabAt has already
            // run.
            if (position >= 0 && position < mTabs.size()) {
                mTabs.remove(position);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void styleTabs() {
        for (Tab tab : mTabs) {
            styleTab(tab);
        }
    }

    /**
     * The title is the TextView inside the tab's view (the tab strip's child at the tab's
     * position).
     */
    protected void styleTab(Tab tab) {
        try {
            // Assumes the first child is the tab strip. If the strip is missing or the position
            // falls outside its children, the tab is skipped without an error.
            ViewGroup tabStrip = (ViewGroup) getChildAt(0);
            if (tabStrip == null || tab.getPosition() < 0 || tab.getPosition() >= tabStrip.getChildCount()) {
                return;
            }
            View tabView = tabStrip.getChildAt(tab.getPosition());
            if (tabView instanceof ViewGroup) {
                ViewGroup tabGroup = (ViewGroup) tabView;
                for (int i = 0; i < tabGroup.getChildCount(); i++) {
                    View child = tabGroup.getChildAt(i);
                    if (child instanceof TextView) {
                        // Typeface.NORMAL is passed so that TextView fakes no bold or italic on
                        // top of the given typeface.
                        if (mTypeface != null) {
                            ((TextView) child).setTypeface(mTypeface, Typeface.NORMAL);
                        }
                        // The size is applied in raw pixels (COMPLEX_UNIT_PX), not sp. Negative
                        // sizes are ignored like 0.
                        if (mTextSize > 0) {
                            ((TextView) child).setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
