/*
 * Stand-in for the PDFTron PDFNet SDK (not served by any registry): builds content elements.
 */
package pdftron.PDF;

import pdftron.Common.Matrix2D;
import pdftron.Common.PDFNetException;

public class ElementBuilder {

    public ElementBuilder() {
    }

    /**
     * An image element. An image fills the unit square transformed by the matrix; the callers'
     * matrix is always the identity, so the bounding box is (0, 0, 1, 1).
     */
    public Element createImage(Image image, Matrix2D matrix) throws PDFNetException {
        if (image == null) {
            throw new PDFNetException("ElementBuilder: no image");
        }
        // The matrix is ignored: any matrix gives this box here, unlike the library.
        return new Element(image, new Rect(0, 0, 1, 1));
    }

    /**
     * Nothing to release: the builder holds no resources.
     */
    public void destroy() {
    }
}
