/*
 * Customises the PDF viewer's tool manager for the reader. It hides the built-in page number
 * indicator and pan-mode toolbar, and passes scale, scroll, tap and double-tap-end events to an
 * optional change listener. One-finger drags are swallowed while the zoom is at or below 1.0, and
 * long presses are ignored. Link taps go to a custom link action that carries the reader fragment
 * and URI handler.
 */
package com.sollario.infinity.reader.tools;

import android.view.MotionEvent;

import com.sollario.infinity.reader.Listeners;
import com.sollario.infinity.reader.fragments.ReaderFragment;

import pdftron.PDF.PDFViewCtrl;
import pdftron.PDF.Tools.LinkAction;
import pdftron.PDF.Tools.ToolManager;

public class InfinityToolManager extends ToolManager {
    /**
     * Only onMove reads this value. It stays 1.0 unless something outside this class assigns it.
     */
    public double calculatedZoom = 1.0D;
    public ReaderFragment readerFragment;
    public Listeners.PDFChangeListener changeListener;
    public Listeners.UriClickHandler uriClickHandler;

    public InfinityToolManager(PDFViewCtrl pdfViewCtrl, ReaderFragment _readerFragment) {
        this(pdfViewCtrl);
        readerFragment = _readerFragment;
    }

    public InfinityToolManager(PDFViewCtrl pdfViewCtrl) {
        super(pdfViewCtrl);
        this.setBuiltInPageNumberIndicatorVisible(false);
        this.setBuiltInPanModeToolbarEnable(false);
    }

    public boolean onMove(MotionEvent e1, MotionEvent e2, float xDistance, float yDistance) {
        // Returns true without calling super when the zoom is at most 1.0 and exactly one pointer
        // is down. For example, zoom 1.0 with one finger never reaches the base pan logic, while
        // zoom 1.5 or a two-finger move does.
        return this.calculatedZoom <= 1.0D && e2.getPointerCount() == 1 ? true : super.onMove(e1, e2, xDistance, yDistance);
    }

    public void onPageTurning(int arg0, int arg1) {

    }

    public boolean onScale(float x, float y) {
        // The listener is optional, so every notification in this class is guarded by a null
        // check.
        if (changeListener != null)
            changeListener.scaleChange();
        return super.onScale(x, y);
    }

    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The base scroll handling runs first, and only then is the listener told about the move.
        super.onScrollChanged(l, t, oldl, oldt);
        if (changeListener != null)
            changeListener.moved();
    }

    public boolean onSingleTapUp(MotionEvent e) {
        return super.onSingleTapUp(e);
    }

    public void onPostSingleTapConfirmed() {
        if (changeListener != null)
            changeListener.tapped();
        super.onPostSingleTapConfirmed();
    }

    public boolean onDoubleTap(MotionEvent e) {
        return super.onDoubleTap(e);
    }

    public void onDoubleTapEnd(MotionEvent e) {
        super.onDoubleTapEnd(e);
        if (changeListener != null)
            changeListener.scaleChange();
    }

    protected LinkAction getLinkAction() {
        // Builds a new link action on each call. readerFragment is null when the one-argument
        // constructor was used.
        return new Infinity_LinkAction(getPDFViewCtrl(), readerFragment, uriClickHandler);
    }

    @Override
    public boolean onLongPress(MotionEvent event) {
        // Returns false without calling super, so the base long-press behaviour never runs.
        return false;
    }

}
