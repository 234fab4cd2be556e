/*
 * Turns ViewPager's horizontal paging into vertical paging. Before ViewPager sees a touch event,
 * its x and y are swapped in proportion to the view's size, so an upward swipe reads as a leftward
 * one. The page transformer set in init cancels ViewPager's horizontal page offset and puts a
 * vertical one in its place. Interception swaps the event back before returning, so child views
 * get their real coordinates, while events this view handles itself keep the swapped ones.
 */
package com.sollario.readersdk.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * ViewPager that pages up and down: touch events are handed to ViewPager with x and y swapped,
 * and each page is drawn shifted so it slides in vertically.
 */
public class VerticalViewPager extends ViewPager {

    public VerticalViewPager(Context context) {
        super(context);
        init();
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    protected void init() {
        setPageTransformer(true, new VerticalPageTransformer());
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    /**
     * Swaps the coordinates scaled to the view, so a vertical swipe reads as a horizontal one.
     */
    protected MotionEvent swapXY(MotionEvent ev) {
        // Example: on a 400 by 800 view, a touch at (100, 600) becomes (600/800*400, 100/400*800)
        // = (300, 200). Swapping again gives (200/800*400, 300/400*800) = (100, 600), so a second
        // call undoes the first.
        float width = getWidth();
        float height = getHeight();
        // Before layout the size is 0; the event is then left unchanged rather than divided by
        // zero.
        if (width > 0 && height > 0) {
            float newX = (ev.getY() / height) * width;
            float newY = (ev.getX() / width) * height;
            ev.setLocation(newX, newY);
        }
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            // swapXY changes ev in place and returns the same object, so ViewPager is handed this
            // very event.
            boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
            // Put the event back as it was for the child views.
            swapXY(ev);
            return intercepted;
        } catch (IllegalArgumentException ex) {
            // An IllegalArgumentException from ViewPager's touch handling is only printed, and the
            // event is treated as not intercepted.
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            // Unlike onInterceptTouchEvent, the swapped coordinates stay in the event after
            // ViewPager has handled it.
            return super.onTouchEvent(swapXY(ev));
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    protected static class VerticalPageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View view, float position) {
            // position is the page's offset from the current page in page widths: 0 is centred, -1
            // is one page to the left and 1 is one page to the right.
            if (position < -1 || position > 1) {
                // Off screen
                view.setAlpha(0);
            } else {
                view.setAlpha(1);
                // Cancel the horizontal slide and slide vertically instead.
                view.setTranslationX(view.getWidth() * -position);
                // Example: at position 0.5 a page 400 wide and 800 high is shifted x by -200,
                // which cancels ViewPager's own half-page horizontal offset, and y by 400, which
                // is half a page down.
                view.setTranslationY(position * view.getHeight());
            }
        }
    }
}
