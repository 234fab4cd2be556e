/*
 * Stand-in for the PDFTron PDFNet SDK (not served by any registry): a rectangle in PDF page
 * coordinates (points, origin at the bottom left of the page).
 */
package pdftron.PDF;

public class Rect {

    private final double mX1;
    private final double mY1;
    private final double mX2;
    private final double mY2;

    public Rect(double x1, double y1, double x2, double y2) {
        mX1 = x1;
        mY1 = y1;
        mX2 = x2;
        mY2 = y2;
    }

    public double getX1() {
        return mX1;
    }

    public double getY1() {
        return mY1;
    }

    public double getX2() {
        return mX2;
    }

    public double getY2() {
        return mY2;
    }

    /**
     * True when the point lies inside the rectangle, whichever way round its corners were given.
     */
    boolean contains(double x, double y) {
        // Package-private here, whereas PDFNet's Rect offers contains publicly, so only classes of
        // this package can call it.
        return x >= Math.min(mX1, mX2) && x <= Math.max(mX1, mX2) && y >= Math.min(mY1, mY2) && y <= Math.max(mY1, mY2);
    }
}
