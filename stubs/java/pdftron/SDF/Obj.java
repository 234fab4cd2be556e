/*
 * Stand-in for the PDFTron PDFNet SDK (not served by any registry): a PDF object. Here it is a
 * dictionary of named entries, each entry holding a name, a text string, a rectangle or another
 * dictionary.
 */
package pdftron.SDF;

import java.util.LinkedHashMap;
import java.util.Map;

import pdftron.Common.PDFNetException;

public class Obj {

    private final Map<String, Obj> mEntries = new LinkedHashMap<String, Obj>();
    private String mName;
    private String mText;
    private double[] mRect;

    /**
     * An empty dictionary.
     */
    public Obj() {
    }

    /**
     * Returns the entry under the key, or null when the dictionary has none.
     */
    public Obj findObj(String key) {
        return mEntries.get(key);
    }

    /**
     * The text of a string object.
     */
    public String getAsPDFText() throws PDFNetException {
        if (mText == null) {
            throw new PDFNetException("Obj is not a string");
        }
        return mText;
    }

    /**
     * These put methods return nothing here, whereas PDFNet's putName, putString and putRect
     * return the object they put in the dictionary.
     */
    public void putName(String key, String name) throws PDFNetException {
        Obj obj = new Obj();
        obj.mName = name;
        mEntries.put(key, obj);
    }

    public void putString(String key, String text) throws PDFNetException {
        Obj obj = new Obj();
        obj.mText = text;
        mEntries.put(key, obj);
    }

    public void putRect(String key, double x1, double y1, double x2, double y2) throws PDFNetException {
        Obj obj = new Obj();
        obj.mRect = new double[]{x1, y1, x2, y2};
        mEntries.put(key, obj);
    }
}
