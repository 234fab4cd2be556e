/*
 * Stand-in for the PDFTron PDFNet SDK (not served by any registry): the tool that runs a tapped
 * link. The ToolManager puts the tapped link in mLink and then calls onPostSingleTapConfirmed,
 * which here runs the link's action in the view; subclasses override it.
 */
package pdftron.PDF.Tools;

import pdftron.Common.PDFNetException;
import pdftron.PDF.Action;
import pdftron.PDF.Annots.Link;
import pdftron.PDF.PDFViewCtrl;

public class LinkAction {

    // tool modes
    public static final int e_pan = 1;
    public static final int e_link_action = 2;

    protected PDFViewCtrl mPDFView;
    // the tool the view goes back to after this one
    protected int mNextToolMode = e_link_action;
    // the link that was tapped
    protected Link mLink;

    public LinkAction(PDFViewCtrl pdfViewCtrl) {
        mPDFView = pdfViewCtrl;
    }

    protected Link getmLink() {
        return mLink;
    }

    public void onPostSingleTapConfirmed() {
        mNextToolMode = e_pan;
        if (mLink == null || mPDFView == null) {
            return;
        }
        try {
            mPDFView.docLock(true);
            try {
                Action action = mLink.getAction();
                if (action != null) {
                    mPDFView.executeAction(action);
                }
            } finally {
                mPDFView.docUnlock();
            }
        } catch (PDFNetException ex) {
            ex.printStackTrace();
        }
    }
}
