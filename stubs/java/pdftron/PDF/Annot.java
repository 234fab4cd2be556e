/*
 * Stand-in for the PDFTron PDFNet SDK (not served by any registry): the base of the page
 * annotations. It keeps the annotation's rectangle, border style, colour and appearance; the
 * viewer stand-in draws none of them, it only uses the rectangle to find the link under a tap.
 */
package pdftron.PDF;

import pdftron.Common.PDFNetException;
import pdftron.SDF.Obj;

public class Annot {

    private final Rect mRect;
    private BorderStyle mBorderStyle = new BorderStyle(1);
    private ColorPt mColor;
    private int mColorComponents;
    private Obj mAppearance;

    protected Annot(Rect rect) {
        mRect = rect;
    }

    public Rect getRect() throws PDFNetException {
        return mRect;
    }

    /**
     * Returns a copy of the border style; setBorderStyle applies a changed copy.
     */
    public BorderStyle getBorderStyle() throws PDFNetException {
        return new BorderStyle(mBorderStyle.mWidth);
    }

    public void setBorderStyle(BorderStyle borderStyle) throws PDFNetException {
        mBorderStyle = new BorderStyle(borderStyle.mWidth);
    }

    /**
     * The border colour; components is the colour's number of components (3 for RGB).
     */
    public void setColor(ColorPt color, int components) throws PDFNetException {
        mColor = color;
        mColorComponents = components;
    }

    /**
     * The appearance is only kept here; the library writes it into the annotation's AP entry, so
     * the page shows it.
     */
    public void setAppearance(Obj appearance) throws PDFNetException {
        mAppearance = appearance;
    }

    public static class BorderStyle {

        private double mWidth;

        public BorderStyle(double width) {
            mWidth = width;
        }

        public void setWidth(double width) throws PDFNetException {
            mWidth = width;
        }
    }
}
