/*
 * Shows one child at a time and advances on tap: each constructor installs a click listener that
 * calls flip. flip rotates the whole layout around its vertical axis in two timed halves and
 * switches children at the edge-on midpoint. mDisplayedChild holds the visible index, and
 * mIsFlipping blocks a second flip until the second half ends. addView applies the visibility
 * again, so a child added later is hidden unless it is the shown one.
 */
package com.sollario.infinity.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * A small flip card (PSLMiniFlip): it shows one of its child views at a time, and a tap turns it
 * over to the next child (after the last comes the first again).
 */
public class MiniFlipView extends RelativeLayout {

    /**
     * Milliseconds for each half turn, so a full flip takes 300 ms.
     */
    protected static final long HALF_FLIP_DURATION = 150;

    protected int mDisplayedChild = 0;
    protected boolean mIsFlipping = false;

    public MiniFlipView(Context context) {
        super(context);
        init();
    }

    public MiniFlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MiniFlipView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected void init() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    flip();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    public void addView(View child, int index, android.view.ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        try {
            showOnly(mDisplayedChild);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Turns the card halfway, swaps to the next child and turns the rest of the way.
     */
    public void flip() {
        // Ignoring taps while a flip runs keeps the two-stage animation from overlapping; with
        // zero or one child there is nothing to turn to.
        if (mIsFlipping || getChildCount() < 2) {
            return;
        }
        mIsFlipping = true;
        animate().rotationY(90f).setDuration(HALF_FLIP_DURATION).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                try {
                    // At 90 degrees the card is edge-on, so the swap is not seen. With three
                    // children the index goes 0, 1, 2 and then (2 + 1) % 3 = 0.
                    mDisplayedChild = (mDisplayedChild + 1) % getChildCount();
                    showOnly(mDisplayedChild);
                    // Starting the second half from -90 rather than 90 makes the card keep turning
                    // the same way onto its new face.
                    setRotationY(-90f);
                    animate().rotationY(0f).setDuration(HALF_FLIP_DURATION).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mIsFlipping = false;
                        }
                    });
                } catch (Exception ex) {
                    // Clearing the flag here keeps a failed swap from blocking every later tap.
                    mIsFlipping = false;
                    ex.printStackTrace();
                }
            }
        });
    }

    protected void showOnly(int index) {
        int count = getChildCount();
        // An index past the end, for example after children were removed, falls back to the first
        // child and resets mDisplayedChild to match.
        if (index >= count) {
            index = 0;
            mDisplayedChild = 0;
        }
        for (int i = 0; i < count; i++) {
            getChildAt(i).setVisibility(i == index ? View.VISIBLE : View.GONE);
        }
    }
}
