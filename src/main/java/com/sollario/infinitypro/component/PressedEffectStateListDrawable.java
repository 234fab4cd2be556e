/*
 * Keeps one mutated icon in every state slot and re-tints it whenever the view's state changes,
 * using the pressed colour when the state includes pressed or focused.
 */
package com.sollario.infinitypro.component;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Shows one drawable tinted with pressedColour while pressed (or focused) and with normalColour
 * otherwise, so a single icon gives feedback without a second image.
 */
public class PressedEffectStateListDrawable extends StateListDrawable {

    protected int mPressedColour;
    protected int mNormalColour;

    public PressedEffectStateListDrawable(Drawable drawable, int pressedColour, int normalColour) {
        super();
        mPressedColour = pressedColour;
        mNormalColour = normalColour;
        try {
            // The same drawable stands for every state; only the tint changes.
            Drawable icon = drawable.mutate();
            addState(new int[]{android.R.attr.state_pressed}, icon);
            addState(new int[]{android.R.attr.state_focused}, icon);
            // The empty state set matches anything, and StateListDrawable picks the first entry
            // that fits, so this entry must stay last.
            addState(new int[]{}, icon);
            icon.setColorFilter(mNormalColour, PorterDuff.Mode.SRC_ATOP);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected boolean onStateChange(int[] states) {
        boolean isPressed = false;
        try {
            for (int state : states) {
                if (state == android.R.attr.state_pressed || state == android.R.attr.state_focused) {
                    isPressed = true;
                    break;
                }
            }
            // The filter is set on the StateListDrawable itself, which applies it to the icon it
            // shows; super's result, telling whether the selected entry changed, is what is
            // returned.
            setColorFilter(isPressed ? mPressedColour : mNormalColour, PorterDuff.Mode.SRC_ATOP);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return super.onStateChange(states);
    }

    @Override
    public boolean isStateful() {
        // Returning true makes the view pass its state changes on, which onStateChange needs in
        // order to re-tint.
        return true;
    }
}
