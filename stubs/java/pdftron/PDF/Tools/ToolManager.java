/*
 * Stand-in for the PDFTron PDFNet SDK (not served by any registry): the tool manager that a
 * PDFViewCtrl hands its gestures to. Each gesture hook is overridable; the base hooks leave every
 * gesture to the view (return false), except the single tap: onPostSingleTapConfirmed runs the
 * link under the tap through the LinkAction that getLinkAction() makes.
 */
package pdftron.PDF.Tools;

import android.view.MotionEvent;

import pdftron.PDF.Annot;
import pdftron.PDF.Annots.Link;
import pdftron.PDF.PDFViewCtrl;

public class ToolManager {

    private final PDFViewCtrl mPDFViewCtrl;
    private boolean mPageNumberIndicatorVisible = true;
    private boolean mPanModeToolbarEnabled = true;
    // where the last single tap went up, in view coordinates
    private float mTapX = -1;
    private float mTapY = -1;

    public ToolManager(PDFViewCtrl pdfViewCtrl) {
        mPDFViewCtrl = pdfViewCtrl;
    }

    public PDFViewCtrl getPDFViewCtrl() {
        return mPDFViewCtrl;
    }

    /**
     * The stand-in draws no page number indicator; the setting is kept only.
     */
    public void setBuiltInPageNumberIndicatorVisible(boolean visible) {
        mPageNumberIndicatorVisible = visible;
    }

    /**
     * The stand-in has no pan-mode toolbar; the setting is kept only.
     */
    public void setBuiltInPanModeToolbarEnable(boolean enable) {
        mPanModeToolbarEnabled = enable;
    }

    /**
     * The tool that handles a tap on a link.
     */
    protected LinkAction getLinkAction() {
        return new LinkAction(mPDFViewCtrl);
    }

    /**
     * A one-finger move; true means it is used here and the view does not pan.
     */
    public boolean onMove(MotionEvent e1, MotionEvent e2, float xDistance, float yDistance) {
        // PDFNet's ToolManager hands each gesture to its current tool, which may take it; this one
        // has no current tool, so moves, pinches, double taps and long presses are always left to
        // the view.
        return false;
    }

    /**
     * A pinch starts; true means it is taken here and the view does not zoom.
     */
    public boolean onScaleBegin(float x, float y) {
        return false;
    }

    /**
     * A pinch step; true means it is used here and the view does not zoom.
     */
    public boolean onScale(float x, float y) {
        return false;
    }

    /**
     * The view has scrolled.
     */
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
    }

    /**
     * The view moved from one page to another.
     */
    public void onPageTurning(int oldPage, int currentPage) {
    }

    /**
     * A finger went up after a tap; keeps where, for onPostSingleTapConfirmed.
     */
    public boolean onSingleTapUp(MotionEvent e) {
        mTapX = e.getX();
        mTapY = e.getY();
        return false;
    }

    /**
     * The tap is a single tap: runs the link under it, if any.
     */
    public void onPostSingleTapConfirmed() {
        if (mPDFViewCtrl == null || mTapX < 0 || mTapY < 0) {
            return;
        }
        Annot annot = mPDFViewCtrl.getAnnotationAt((int) mTapX, (int) mTapY);
        mTapX = -1;
        mTapY = -1;
        if (annot instanceof Link) {
            LinkAction linkAction = getLinkAction();
            if (linkAction != null) {
                linkAction.mLink = (Link) annot;
                linkAction.onPostSingleTapConfirmed();
            }
        }
    }

    /**
     * A double tap; true means it is used here and the view does not zoom.
     */
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    /**
     * The view has finished the double tap's zoom.
     */
    public void onDoubleTapEnd(MotionEvent e) {
    }

    /**
     * A long press; true means it is used here.
     */
    public boolean onLongPress(MotionEvent e) {
        return false;
    }
}
