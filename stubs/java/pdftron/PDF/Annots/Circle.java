/*
 * Stand-in for the PDFTron PDFNet SDK (not served by any registry): a circle (ellipse) annotation.
 */
package pdftron.PDF.Annots;

import pdftron.Common.PDFNetException;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.Rect;

public class Circle extends Markup {

    protected Circle(Rect rect) {
        super(rect);
    }

    /**
     * A new annotation over the rectangle; it shows on a page once page.annotPushBack adds it.
     */
    public static Circle create(PDFDoc doc, Rect rect) throws PDFNetException {
        // Ignores the document, in which the library creates the annotation.
        return new Circle(rect);
    }
}
