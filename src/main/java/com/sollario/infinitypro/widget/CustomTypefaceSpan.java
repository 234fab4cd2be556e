/*
 * Both updateDrawState and updateMeasureState go through one static helper. The text is therefore
 * measured with the same typeface and synthetic style it is drawn with, so its measured width
 * matches what is drawn.
 */
package com.sollario.infinitypro.widget;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * A span drawing its text in a given Typeface (TypefaceSpan only takes a family name), e.g. for a
 * toolbar or menu title in the app's font. The family is kept for TypefaceSpan; the typeface wins.
 */
public class CustomTypefaceSpan extends TypefaceSpan {

    protected final Typeface mTypeface;

    public CustomTypefaceSpan(String family, Typeface typeface) {
        super(family);
        mTypeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        applyCustomTypeFace(paint, mTypeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyCustomTypeFace(paint, mTypeface);
    }

    /**
     * Keeps the bold or italic style the text already had, faking it where the typeface lacks it.
     */
    protected static void applyCustomTypeFace(Paint paint, Typeface typeface) {
        // A null typeface leaves the paint exactly as it was.
        if (typeface == null) {
            return;
        }
        int oldStyle;
        Typeface old = paint.getTypeface();
        if (old == null) {
            oldStyle = 0;
        } else {
            oldStyle = old.getStyle();
        }

        // Style bits that the text had but the new typeface lacks must be faked. For example, an
        // old BOLD_ITALIC (3) over a plain typeface (0) gives fake = 3, so both fake bold and a
        // -0.25 skew are applied; over a bold typeface only the italic is faked.
        int fake = oldStyle & ~typeface.getStyle();
        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((fake & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }
        paint.setTypeface(typeface);
    }
}
