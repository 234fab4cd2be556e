/*
 * Stand-in for the PDFTron PDFNet SDK (not served by any registry): one page of a PDFDoc, with the
 * size the file gives it and the annotations added to it.
 */
package pdftron.PDF;

import java.util.ArrayList;
import java.util.List;

import pdftron.Common.PDFNetException;

public class Page {

    private final int mNumber;
    private final double mWidth;
    private final double mHeight;
    private final ArrayList<Annot> mAnnots = new ArrayList<Annot>();

    Page(int number, double width, double height) {
        mNumber = number;
        mWidth = width;
        mHeight = height;
    }

    /**
     * Width in points.
     */
    public double getPageWidth() throws PDFNetException {
        return mWidth;
    }

    /**
     * Height in points.
     */
    public double getPageHeight() throws PDFNetException {
        return mHeight;
    }

    /**
     * Adds the annotation on top of the page's others.
     */
    public void annotPushBack(Annot annot) throws PDFNetException {
        synchronized (mAnnots) {
            mAnnots.add(annot);
        }
    }

    int getNumber() {
        return mNumber;
    }

    double getWidth() {
        return mWidth;
    }

    double getHeight() {
        return mHeight;
    }

    /**
     * The page's annotations, bottom one first.
     */
    List<Annot> getAnnots() {
        synchronized (mAnnots) {
            return new ArrayList<Annot>(mAnnots);
        }
    }
}
