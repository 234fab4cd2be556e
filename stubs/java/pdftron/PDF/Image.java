/*
 * Stand-in for the PDFTron PDFNet SDK (not served by any registry): an image added to a document,
 * made from an Android bitmap.
 */
package pdftron.PDF;

import android.graphics.Bitmap;

import pdftron.Common.PDFNetException;

public class Image {

    private final int mWidth;
    private final int mHeight;

    private Image(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /**
     * Throws PDFNetException for a missing bitmap. Also declares InterruptedException: the callers
     * catch it around this call (InfinityReader_AtexLoader, InfinityNewsdayReader_AtexLoader), and
     * javac accepts that catch only if a call inside the try declares it.
     */
    public static Image create(PDFDoc doc, Bitmap bitmap) throws PDFNetException, InterruptedException {
        if (bitmap == null) {
            throw new PDFNetException("Image: no bitmap");
        }
        // Only the size is kept; the library embeds the bitmap's pixels as an image in the
        // document.
        return new Image(bitmap.getWidth(), bitmap.getHeight());
    }
}
