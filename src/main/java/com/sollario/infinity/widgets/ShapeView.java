/*
 * Adds no drawing, measuring or constructor logic to View; it exists to carry these public fields
 * between the code that sets them and the code that draws the view.
 */
package com.sollario.infinity.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A template shape (circle, rounded rectangle or keyline). The drawing is done by whoever creates
 * it (ObjectMinion overrides onDraw); this view only carries the values the template's states
 * bind to it. Empty or null values mean "not set", so the template's default state is used.
 */
public class ShapeView extends View {

    public String foregroundColour;
    public String foregroundOpacity;
    public String backgroundColour;
    /**
     * Primitive, so it defaults to 0 and has no "not set" value like the String fields and
     * keepAspectRatio.
     */
    public float cornerRadius;
    /**
     * Boxed so that null can mean "not set by a state".
     */
    public Boolean keepAspectRatio;
    public String opacity;
    public String objectOpacity;
    public String currentStateName;

    public ShapeView(Context context) {
        super(context);
    }

    public ShapeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShapeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
