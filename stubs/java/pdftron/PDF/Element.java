/*
 * Stand-in for the PDFTron PDFNet SDK (not served by any registry): a content element (here only
 * the image elements that ElementBuilder makes), with its bounding box and graphics state.
 */
package pdftron.PDF;

import pdftron.Common.PDFNetException;

public class Element {

    /**
     * There is no getType here, unlike the library's Element.
     */
    private final Image mImage;
    private final Rect mBBox;
    private final GState mGState = new GState();

    Element(Image image, Rect bbox) {
        mImage = image;
        mBBox = bbox;
    }

    public Rect getBBox() throws PDFNetException {
        return mBBox;
    }

    public GState getGState() throws PDFNetException {
        return mGState;
    }
}
