/*
 * Stand-in for the PDFTron PDFNet SDK (not served by any registry): writes content elements into a
 * new form XObject, which end() returns as a PDF dictionary.
 */
package pdftron.PDF;

import java.util.ArrayList;

import pdftron.Common.PDFNetException;
import pdftron.SDF.Obj;

public class ElementWriter {

    private PDFDoc mDoc;
    private final ArrayList<Element> mElements = new ArrayList<Element>();

    public ElementWriter() {
    }

    /**
     * Starts a new form in the document.
     */
    public void begin(PDFDoc doc) throws PDFNetException {
        mDoc = doc;
        mElements.clear();
    }

    public void writeElement(Element element) throws PDFNetException {
        if (mDoc == null) {
            throw new PDFNetException("ElementWriter: writeElement before begin");
        }
        mElements.add(element);
    }

    /**
     * Finishes the form and returns it.
     */
    public Obj end() throws PDFNetException {
        if (mDoc == null) {
            throw new PDFNetException("ElementWriter: end before begin");
        }
        // The written elements are dropped: the form has no content stream, BBox or /Subtype
        // /Form, unlike the library's.
        Obj form = new Obj();
        form.putName("Type", "XObject");
        mDoc = null;
        return form;
    }

    public void destroy() {
        mDoc = null;
        mElements.clear();
    }
}
