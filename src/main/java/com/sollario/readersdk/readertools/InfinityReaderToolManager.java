/*
 * Controls how one PDF view reacts to gestures and builds the link action for taps on links. It
 * hides the built-in page indicator and pan toolbar. Scale, scroll, move, double-tap and tap
 * events are forwarded to an optional PDFChangeListener. Each link action it builds gets the URI
 * handlers and edition held here. A shared uriHandledChecker lets a link action report that it
 * handled a tap, and the next confirmed single tap is then kept from reaching the listener.
 */
package com.sollario.readersdk.readertools;

import android.view.MotionEvent;

import com.sollario.readersdk.components.Listeners;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdkv3.activities.sections.reader.tools.PS_ToolsManager;

import pdftron.PDF.PDFViewCtrl;
import pdftron.PDF.Tools.LinkAction;

public class InfinityReaderToolManager extends PS_ToolsManager {

    /**
     * Set by uriHandledChecker and cleared on the next confirmed single tap, so one handled link
     * tap swallows exactly one tap notification.
     */
    public boolean additionalClickOccured = false;
    /**
     * Only read here, in onMove, where a value of 1.0 or less blocks single-finger panning; other
     * code sets it.
     */
    public double calculatedZoom = 1.0f;
    public double previousZoom = -1;
    public Listeners.UriClickHandler uriClickHandler;
    public Listeners.UriHandledChecker uriHandledChecker;

    public EditionStub mEdition;

    public Listeners.PDFChangeListener changeListener;

    public InfinityReaderToolManager(PDFViewCtrl _viewctrl){
        super(_viewctrl);
        try {
            this.setBuiltInPageNumberIndicatorVisible(false);
            this.setBuiltInPanModeToolbarEnable(false);
            // Built once, so every link action from getLinkAction writes the same
            // additionalClickOccured flag.
            uriHandledChecker = new Listeners.UriHandledChecker() {
                @Override
                public void uriHasBeenHandled(boolean _handled) {
                    additionalClickOccured = _handled;
                }
            };
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected LinkAction getLinkAction(){
        InfinityReader_LinkAction _returnAction = null;
        try{
            // A new action is made on every call and receives the handler and edition references
            // held at that moment. Later changes to these fields reach only actions built
            // afterwards.
            _returnAction = new InfinityReader_LinkAction(getPDFViewCtrl());
            _returnAction.uriClickHandler = uriClickHandler;
            _returnAction.uriHandledChecker = uriHandledChecker;
            _returnAction.mEdition = mEdition;
        }catch(Exception ex){
            ex.printStackTrace();
            // Any failure while building the action yields null instead of a partly set action.
            _returnAction = null;
        }
        return _returnAction;
    }

    @Override
    public boolean onMove(MotionEvent e1, MotionEvent e2, float x_distance, float y_distance) {
        // At a zoom of 1.0 or below, one finger returns true and skips the base. Otherwise a
        // listener's own result replaces the base handling. The base runs only when there is no
        // listener or the listener call throws. For example, with calculatedZoom 1.0, a two-finger
        // move goes to the listener.
        boolean _result = true;
        try {
            // Single-finger moves at base zoom are consumed without panning
            if((calculatedZoom <= 1.0f) && (e2.getPointerCount() == 1)) {
                return _result;
            }
            if (changeListener != null) {
                return changeListener.onMove();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        _result = super.onMove(e1, e2, x_distance, y_distance);
        return _result;
    }

    @Override
    public boolean onScaleBegin(float x, float y) {

        try {
            if (changeListener != null) {
                // The listener hears of the pinch before the base starts scaling.
                changeListener.scaleBegin();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return super.onScaleBegin(x, y);
    }

    @Override
    public boolean onScale(float x, float y) {
        try {
            if (changeListener != null) {
                // False marks a pinch step, while onDoubleTapEnd passes true.
                changeListener.scaleChange(false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return super.onScale(x, y);
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {

        // The base scroll handling runs first, so the listener sees the view after it has moved.
        super.onScrollChanged(l, t, oldl, oldt);

        try {
            if (changeListener != null) {
                changeListener.moved();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onLongPress(MotionEvent e) {
        // Always reports the long press as unhandled and never calls the base.
        return false;
    }

    @Override
    public void onPostSingleTapConfirmed() {
        super.onPostSingleTapConfirmed();
        try {
            // If a link already handled this tap, the flag is cleared and the listener is not
            // told.
            if (additionalClickOccured) {
                additionalClickOccured = false;
            } else {
                if (changeListener != null) {
                    changeListener.tapped();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDoubleTapEnd(MotionEvent e) {
        super.onDoubleTapEnd(e);
        try {
            if (changeListener != null) {
                changeListener.scaleChange(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
