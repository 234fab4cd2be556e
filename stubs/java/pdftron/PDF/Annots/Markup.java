/*
 * Stand-in for the PDFTron PDFNet SDK (not served by any registry): the base of the markup
 * annotations (square, circle, rubber stamp), adding the interior colour and the opacity.
 */
package pdftron.PDF.Annots;

import pdftron.Common.PDFNetException;
import pdftron.PDF.Annot;
import pdftron.PDF.ColorPt;
import pdftron.PDF.Rect;

public class Markup extends Annot {

    private ColorPt mInteriorColor;
    private int mInteriorColorComponents;
    private double mOpacity = 1.0;

    protected Markup(Rect rect) {
        super(rect);
    }

    public void setInteriorColor(ColorPt color, int components) throws PDFNetException {
        mInteriorColor = color;
        mInteriorColorComponents = components;
    }

    public void setOpacity(double opacity) throws PDFNetException {
        // Only stored; the library writes it as the annotation's CA entry.
        mOpacity = opacity;
    }
}
