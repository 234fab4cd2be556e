/*
 * Both touch entry points of ViewPager are wrapped in a catch of IllegalArgumentException only;
 * any other exception still propagates.
 */
package com.sollario.readersdk.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Horizontal pager of the reader. Zoomable PDF pages inside it hand over multi-touch gestures
 * half way through, which makes ViewPager throw "pointerIndex out of range"; those events are
 * dropped instead of crashing the reader.
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        // False leaves the event with the children instead of the pager taking over the gesture.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        // The dropped event counts as not handled by the pager, and the next event is passed in as
        // usual.
        return false;
    }
}
