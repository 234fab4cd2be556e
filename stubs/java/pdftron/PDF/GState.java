/*
 * Stand-in for the PDFTron PDFNet SDK (not served by any registry): the graphics state of a page
 * element; the callers set its fill opacity.
 */
package pdftron.PDF;

import pdftron.Common.PDFNetException;

public class GState {

    private double mFillOpacity = 1.0;

    GState() {
    }

    public void setFillOpacity(double opacity) throws PDFNetException {
        // Only stored; the library applies it when the element is drawn.
        mFillOpacity = opacity;
    }
}
