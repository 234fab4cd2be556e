/*
 * Relative layout that fades out by itself a while after it becomes visible, when fading has been
 * turned on. Each setVisibility(VISIBLE) with canFade set queues runner four seconds later; runner
 * posts fader, which runs a 500 ms alpha animation from 0.6 to 0 and then makes the view
 * INVISIBLE. stopTimer removes the queued runnables and, if a fade has begun, fades back to full
 * opacity and visibility. startTimer and setCanFade both start the cycle again through
 * setVisibility(VISIBLE).
 */
package com.sollario.infinity.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.RelativeLayout;

public class VisibilityStateAwareRelativeLayout extends RelativeLayout {

    /**
     * False by default, so nothing fades until setCanFade(true) is called.
     */
    private boolean canFade;
    /**
     * Set when the fade animation starts and cleared when cancelFade begins its restore; stopTimer
     * reads it to decide whether to restore.
     */
    private boolean isFading = false;

    public VisibilityStateAwareRelativeLayout(Context context) {
        super(context);
    }

    public VisibilityStateAwareRelativeLayout(Context context, AttributeSet atts) {
        super(context, atts);
    }

    public VisibilityStateAwareRelativeLayout(Context context, AttributeSet atts, int defStyleAttr) {
        super(context, atts, defStyleAttr);
    }

    public void setCanFade(boolean canFade) {
        this.canFade = canFade;
        setVisibility(Button.VISIBLE);
    }


    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Earlier queued runs are not removed here, so every VISIBLE call with canFade set queues
        // its own four-second wait.
        if (visibility == Button.VISIBLE && canFade) {
            postDelayed(runner, 4000);
        }
    }

    public void startTimer() {
        setVisibility(Button.VISIBLE);
    }

    public void stopTimer() {
        removeCallbacks(runner);
        removeCallbacks(fader);
        if (isFading) {
            cancelFade();
        }
    }

    private Runnable fader = new Runnable() {
        @Override
        public void run() {
            AlphaAnimation anim = new AlphaAnimation(0.6f, 0);
            anim.setDuration(500);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    isFading = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setVisibility(Button.INVISIBLE);
                }


            });
            startAnimation(anim);
        }
    };

    private Runnable runner = new Runnable() {
        @Override
        public void run() {
            // Four seconds after a VISIBLE call, the fade is posted to the message queue instead
            // of being run here.
            post(fader);
        }
    };

    private void cancelFade() {
        float finalAlpha = getAlpha();

        clearAnimation();
        AlphaAnimation anim = new AlphaAnimation(finalAlpha, 1);
        anim.setDuration(200);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // With canFade set, this VISIBLE call queues a new four-second fade as well.
                setVisibility(Button.VISIBLE);
            }
        });
        startAnimation(anim);
        isFading = false;
    }
}
