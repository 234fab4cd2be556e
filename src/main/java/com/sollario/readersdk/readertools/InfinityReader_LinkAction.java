/*
 * Runs when a single tap on a link is confirmed. The link's action is read under the viewer's
 * document lock: a GoTo is carried out right there, and a URI is only taken out as text. After the
 * lock is released the URI goes to handleUri. handleUri unwraps an overlay object if the text is
 * one, then passes the target to uriClickHandler or opens it through an ACTION_VIEW intent.
 */
package com.sollario.readersdk.readertools;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.sollario.readersdk.components.Listeners;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdkv3.activities.sections.reader.tools.PS_LinkAction;
import com.sollario.readersdkv3.xml.atex.PS_AtexHandler;

import pdftron.PDF.Action;
import pdftron.PDF.PDFViewCtrl;
import pdftron.SDF.Obj;

/**
 * Link tool of the reader: a tapped URI link goes to uriClickHandler (or straight to the system
 * when there is none) and uriHandledChecker is told, so the same tap does not also count as a tap
 * on the page. GoTo links are carried out inside the viewer.
 */
public class InfinityReader_LinkAction extends PS_LinkAction {

    public Listeners.UriClickHandler uriClickHandler;
    public Listeners.UriHandledChecker uriHandledChecker;
    public EditionStub mEdition;

    public InfinityReader_LinkAction(PDFViewCtrl pdfView) {
        super(pdfView);
    }

    @Override
    public void onPostSingleTapConfirmed() {
        try {
            mNextToolMode = 1;
            if (getmLink() != null) {
                String uri = null;
                // The link's action can only be read under the document lock, which is given back
                // before the link is followed.
                mPDFView.docLock(true);
                try {
                    // A link with no action follows nothing, but the view is still redrawn below.
                    Action action = getmLink().getAction();
                    if (action != null) {
                        int type = action.getType();
                        if (type == Action.e_URI) {
                            // A URI action keeps its address in the URI entry of its dictionary.
                            Obj uriObject = action.getSDFObj().findObj("URI");
                            if (uriObject != null) {
                                uri = uriObject.getAsPDFText();
                            }
                        } else if (type == Action.e_GoTo) {
                            mPDFView.executeAction(action);
                        }
                    }
                } finally {
                    mPDFView.docUnlock();
                }

                if (!TextUtils.isEmpty(uri)) {
                    // Told before handleUri runs, and only when a non-empty URI was read; GoTo
                    // links never call it.
                    if (uriHandledChecker != null) {
                        uriHandledChecker.uriHasBeenHandled(true);
                    }
                    handleUri(uri);
                }
                mPDFView.invalidate();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Links drawn for page overlays carry the whole overlay object; its target is what is opened,
     * unless it has none, in which case the handler gets the object itself.
     */
    protected void handleUri(String uri) {
        try {
            String target = uri;
            PS_AtexHandler.AtexObject atexObject = PS_AtexHandler.AtexObject.fromString(uri);
            if (atexObject != null && !TextUtils.isEmpty(atexObject.target) && !atexObject.target.equals("http://")) {
                target = atexObject.target;
            }

            if (uriClickHandler != null) {
                uriClickHandler.handleUri(target);
            } else {
                if (!target.startsWith("http://") && !target.startsWith("https://") && !target.startsWith("tel:") && !target.startsWith("sms:") && !target.startsWith("mailto:")) {
                    target = "http://" + target;
                }
                Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
                // The view's context need not be an activity, so the intent starts in a new task.
                view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mPDFView.getContext().startActivity(view);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
