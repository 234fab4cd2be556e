/*
 * Stand-in for the PDFTron PDFNet SDK (not served by any registry): a link annotation, a tappable
 * area of the page that carries an action.
 */
package pdftron.PDF.Annots;

import pdftron.Common.PDFNetException;
import pdftron.PDF.Action;
import pdftron.PDF.Annot;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.Rect;

public class Link extends Annot {

    private final Action mAction;
    private int mHighlightingMode = 1;

    protected Link(Rect rect, Action action) {
        super(rect);
        mAction = action;
    }

    /**
     * A new link over the rectangle that runs the action when tapped; it is on a page once
     * page.annotPushBack adds it.
     */
    public static Link create(PDFDoc doc, Rect rect, Action action) throws PDFNetException {
        // Ignores the document, in which the library creates the link's dictionary.
        return new Link(rect, action);
    }

    public Action getAction() throws PDFNetException {
        return mAction;
    }

    /**
     * How the link shows while pressed (0 = no highlight).
     */
    public void setHighlightingMode(int mode) throws PDFNetException {
        mHighlightingMode = mode;
    }
}
