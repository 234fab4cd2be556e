/*
 * Stand-in for the PDFTron PDFNet SDK (not served by any registry): an action that a link runs. The
 * callers create URI actions; the action's PDF dictionary holds the URI under the key "URI".
 */
package pdftron.PDF;

import pdftron.Common.PDFNetException;
import pdftron.SDF.Obj;

public class Action {

    public static final int e_GoTo = 0;
    public static final int e_URI = 5;

    private final int mType;
    private final Obj mSDFObj;

    private Action(int type, Obj sdfObj) {
        mType = type;
        mSDFObj = sdfObj;
    }

    /**
     * An action that opens the given URI.
     */
    public static Action createURI(PDFDoc doc, String uri) throws PDFNetException {
        // The document is ignored; the library creates the dictionary as an object of that
        // document.
        Obj dict = new Obj();
        dict.putName("Type", "Action");
        dict.putName("S", "URI");
        dict.putString("URI", uri);
        return new Action(e_URI, dict);
    }

    public int getType() throws PDFNetException {
        return mType;
    }

    /**
     * The action's PDF dictionary.
     */
    public Obj getSDFObj() {
        return mSDFObj;
    }
}
