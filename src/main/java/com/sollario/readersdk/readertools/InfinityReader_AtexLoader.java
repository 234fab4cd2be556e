/*
 * Draws interactive overlay objects onto the pages of a PDF document held in a PDFViewCtrl. load
 * stores the object list for the current pnum and starts a worker thread. The worker queues each
 * object and fetches bitmaps for the picture types. It marks objects ready and, once every object
 * on the page is ready, moves the page's queue into one shared render queue. tryRenderObject
 * drains that queue one object at a time while holding the document lock, and retries through the
 * handler when the lock is busy. Each object becomes a URI link, plus a rubber-stamp image or
 * tinted squares. Pages are tracked by number in the SparseArrays. doc, context, handler and pnum
 * must be set before load, and cancel stops further drawing.
 */
package com.sollario.readersdk.readertools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.sollario.readersdk.R;
import com.sollario.readersdk.components.Consts;
import com.sollario.readersdk.components.Listeners;
import com.sollario.readersdkv3.download.PS_AtexBitmapRetriever;
import com.sollario.readersdkv3.xml.atex.PS_AtexHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import pdftron.Common.Matrix2D;
import pdftron.Common.PDFNetException;
import pdftron.PDF.Action;
import pdftron.PDF.Annot;
import pdftron.PDF.Annots.Link;
import pdftron.PDF.Annots.RubberStamp;
import pdftron.PDF.Annots.Square;
import pdftron.PDF.ColorPt;
import pdftron.PDF.Element;
import pdftron.PDF.ElementBuilder;
import pdftron.PDF.ElementWriter;
import pdftron.PDF.Image;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.PDFViewCtrl;
import pdftron.PDF.Page;
import pdftron.PDF.Rect;
import pdftron.SDF.Obj;

public class InfinityReader_AtexLoader {

    public PDFDoc doc;
    public Context context;
    public PDFViewCtrl viewCtrl;
    public String customColour = "#000000";
    public String customTransparency = "";
    /**
     * Needed only when the document lock is busy, to schedule the 200 ms retry of tryRenderObject.
     */
    public Handler handler;
    /**
     * Page number for the next load; processList copies it when it starts, so changing it
     * afterwards affects only later loads.
     */
    public int pnum;

    public Listeners.RenderingFinishedListener renderingFinishedListener;

    /**
     * Set only by cancel; checked by the worker, tryRenderObject and renderObject before any
     * drawing.
     */
    protected boolean isFinished = false;
    /**
     * True while the shared queue is being drained, so the first empty-queue pass refreshes the
     * view once and resets it.
     */
    protected boolean renderInProgress = false;
    /**
     * Per page, the objects waiting until the whole page is ready; each worker run replaces the
     * page's queue.
     */
    protected SparseArray<LinkedList<PS_AtexHandler.AtexObject>> objectQueues = new SparseArray<LinkedList<PS_AtexHandler.AtexObject>>();
    /**
     * Per page, every object that renderObject has drawn, appended from separate threads.
     */
    protected SparseArray<ArrayList<PS_AtexHandler.AtexObject>> adServeList = new SparseArray<ArrayList<PS_AtexHandler.AtexObject>>();
    /**
     * Latest object list per page, read by the worker and scanned for readiness.
     */
    protected SparseArray<List<PS_AtexHandler.AtexObject>> objectMap = new SparseArray<List<PS_AtexHandler.AtexObject>>();
    /**
     * Marked true for a page when its worker starts processing it.
     */
    protected SparseBooleanArray renderFlags = new SparseBooleanArray();
    /**
     * Decoded bitmaps keyed by file path, so a file is read once; OLINK entries are stored after
     * their white pixels have been erased.
     */
    protected HashMap<String, Bitmap> atexBitmaps = new HashMap<String, Bitmap>();
    /**
     * Shared FIFO across all pages; renderPage appends to it and tryRenderObject removes from its
     * head.
     */
    protected LinkedList<PS_AtexHandler.AtexObject> objectRenderQueue = new LinkedList<PS_AtexHandler.AtexObject>();


    public void load(List<PS_AtexHandler.AtexObject> _objects) {
        try {
            // Replaces any earlier list for the same page. The worker thread keeps the pnum set
            // when it was started.
            objectMap.put(pnum, _objects);
            processList();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void processList() {
        Thread t = new Thread(new Runnable() {
            // Captured when the thread is created, so a later change to the outer pnum cannot
            // redirect this run.
            final int pnum = InfinityReader_AtexLoader.this.pnum;

            @Override
            public void run() {
                try {
                    // Stops before any work if cancel was called, no document is set, or no list
                    // was loaded for this page.
                    if (!isFinished && (doc != null) && (objectMap.get(pnum) != null)) {
                        try {
                            renderFlags.put(pnum, true);

                            List<PS_AtexHandler.AtexObject> objects = objectMap.get(pnum);
                            objectQueues.put(pnum, new LinkedList<PS_AtexHandler.AtexObject>());

                            LinkedList<PS_AtexHandler.AtexObject> objectQueue = objectQueues.get(pnum);

                            for (final PS_AtexHandler.AtexObject object : objects) {

                                // Each object is queued before it is ready, so renderPage later
                                // moves the page's full list at once.
                                objectQueue.add(object);

                                // These four types need a downloaded bitmap before they count as
                                // ready. IMAGE is fetched too, but renderObject draws only the
                                // link for it.
                                if (object.type.equals("OVIDEO") || object.type.equals("OGALLERY") || object.type.equals("OLINK") || object.type.equals("IMAGE")) {
                                    final String resourceID = getFileName(object);
                                    final int pagePnum = pnum;

                                    // The finished callback marks this object ready. A cancelled
                                    // retrieval leaves it not ready, and no later scan finds that
                                    // page complete.
                                    new PS_AtexBitmapRetriever(context, resourceID, object.fileExt, new PS_AtexBitmapRetriever.AtexBitmapRetrieverListener() {

                                        @Override
                                        public void finished(String _file) {

                                            try {

                                                object.pnum = pagePnum;
                                                object.bitmapFile = _file;
                                                object.readyToRender = true;
                                                boolean readyToRender = true;
                                                // Whichever step finds every object ready triggers
                                                // the render. For a list [LINK, OLINK], the LINK
                                                // step stops at the OLINK if that one is not yet
                                                // ready, and the OLINK callback then renders the
                                                // page. renderPage can run again for the same page,
                                                // and it then finds the page queue already empty.
                                                for (PS_AtexHandler.AtexObject atexObject : objects) {
                                                    if (!atexObject.readyToRender) {
                                                        readyToRender = false;
                                                        break;
                                                    }
                                                }

                                                if (readyToRender) {
                                                    renderPage(pagePnum);
                                                }
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void cancelled() {
                                        }
                                    }).execute();
                                } else {
                                    // Objects with no bitmap are ready at once, but the whole page
                                    // is drawn only if all other objects on it are ready too.
                                    object.pnum = pnum;
                                    object.readyToRender = true;
                                    //get if ready to render
                                    boolean readyToRender = true;
                                    for (PS_AtexHandler.AtexObject atexObject : objects) {
                                        if (!atexObject.readyToRender) {
                                            readyToRender = false;
                                            break;
                                        }
                                    }

                                    //check if the whole page is ready, if so try loading the page
                                    if (readyToRender) {
                                        renderPage(pnum);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        t.start();
    }

    protected synchronized void renderPage(int _pnum) {
        try {
            // The page queue must exist; a missing entry throws and is caught, and nothing is
            // queued.
            LinkedList<PS_AtexHandler.AtexObject> objectQueue = objectQueues.get(_pnum);

            while (objectQueue.size() > 0) {
                objectRenderQueue.add(objectQueue.removeFirst());
            }

            // Draining starts right away, even if another page's objects are still ahead in the
            // shared queue.
            tryRenderObject();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected synchronized void tryRenderObject() {

        try {

            // Reached when cancelled or out of objects. The view gets one update per drain, but
            // the finished listener fires on every such pass.
            if (isFinished || objectRenderQueue.size() == 0) {
                if (renderInProgress) {
                    if (viewCtrl != null) {
                        viewCtrl.update();
                    }
                    renderInProgress = false;
                }

                if (renderingFinishedListener != null) {
                    renderingFinishedListener.renderingFinished();
                }
            } else {

                renderInProgress = true;

                try {
                    // Lock the doc
                    final PDFDoc lockedDoc = doc;
                    if (lockedDoc != null) {
                        // tryLock does not block. On success one object is drawn, the lock is
                        // released, and the method calls itself for the next object.
                        if (lockedDoc.tryLock()) {
                            renderObject(objectRenderQueue.removeFirst());
                            lockedDoc.unlock();
                            // cancel() can null doc while an object is being drawn; then the next
                            // call is skipped.
                            if (doc != null) {
                                tryRenderObject();
                            }
                        } else {
                            // The lock is busy, so the head object stays queued and this method
                            // runs again 200 ms later on the handler's thread.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        tryRenderObject();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }, 200);
                        }
                    }
                } catch (PDFNetException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void renderObject(final PS_AtexHandler.AtexObject object) {
        try {
            if (!isFinished && (doc != null)) {

                try {
                    try {
                        // object.pnum was set by the worker, so the annotation lands on the page
                        // the object was loaded for.
                        Page page = doc.getPage(object.pnum);

                        if (page != null) {

                            Rect rect = null;

                            double distPageLeftX = 0.0;
                            double distPageBottomY = 0.0;
                            double distPageRightX = 0.0;
                            double distPageTopY = 0.0;

                            double pageWidth = page.getPageWidth();
                            double pageHeight = page.getPageHeight();

                            double propDistLeft = object.xpos;

                            // Positions and sizes are percentages of the page. For a 600x800 page
                            // with xpos 10, ypos 20, width 30 and height 25: left is 6*10=60 and
                            // bottom is 8*(100-45)=440. Right is 60+180=240 and top is
                            // 440+200=640.
                            distPageLeftX = (pageWidth / 100.0) * propDistLeft;

                            // Object positions are percentages from the top; PDF coordinates start at the bottom
                            double propDistBottmy = 100.0 - (object.ypos + object.height);

                            distPageBottomY = (pageHeight / 100.0) * propDistBottmy;

                            double propWidth = object.width;

                            double distPageWidth = (pageWidth / 100.0) * propWidth;

                            distPageRightX = distPageLeftX + distPageWidth;

                            double propHeight = object.height;

                            double distPageHeight = (pageHeight / 100.0) * propHeight;

                            distPageTopY = distPageBottomY + distPageHeight;

                            rect = new Rect(distPageLeftX, distPageBottomY, distPageRightX, distPageTopY);

                            // The URI comes from the object's toString, and tapping the link area
                            // fires it.
                            Action action = Action.createURI(doc, object.toString());
                            Link _link = Link.create(doc, rect, action);
                            _link.setHighlightingMode(0);

                            // These three types show a bitmap as a rubber stamp filling the same
                            // rectangle as the link.
                            if (object.type.equals("OVIDEO") || object.type.equals("OGALLERY") || object.type.equals("OLINK")) {

                                Bitmap thisBitmap = atexBitmaps.get(object.bitmapFile);

                                if (thisBitmap == null) {

                                    File file = new File(object.bitmapFile);
                                    // Reads the file path stored by the bitmap retriever; a
                                    // missing file ends with the FileNotFoundException handler,
                                    // with no stamp and no link.
                                    FileInputStream fis = new FileInputStream(file);

                                    BitmapFactory.Options bfOptions = new BitmapFactory.Options();
                                    bfOptions.inDither = true;//Enable dithering
                                    bfOptions.inPurgeable = true;//Tell to gc that whether it needs free memory, the Bitmap can be cleared
                                    bfOptions.inInputShareable = true;//Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future

                                    thisBitmap = BitmapFactory.decodeStream(fis, null, bfOptions);
                                    fis.close();

                                    // Only OLINK bitmaps have pure white turned transparent before
                                    // caching.
                                    if (object.type.equalsIgnoreCase("OLINK")) {
                                        thisBitmap = eraseBG(thisBitmap, Color.WHITE);
                                    }

                                    atexBitmaps.put(object.bitmapFile, thisBitmap);
                                }

                                // The bitmap becomes a PDF image, wrapped in a form appearance
                                // that the stamp shows.
                                Image img = Image.create(doc, thisBitmap);

                                RubberStamp _stamp = RubberStamp.create(doc, rect);

                                _stamp.setAppearance(CreateImageAppearance(doc, img));

                                page.annotPushBack(_stamp);

                            } else if (object.type.equals("LINK")) {

                                // Empty alpha strings count as 0, which means nothing is drawn for
                                // that part.
                                double borderAlpha = 0.0;
                                if (!TextUtils.isEmpty(object.borderAlpha)) {
                                    borderAlpha = Double.parseDouble(object.borderAlpha);
                                }

                                double bgAlpha = 0.0f;
                                if (!TextUtils.isEmpty(object.bgAlpha)) {
                                    bgAlpha = Double.parseDouble(object.bgAlpha);
                                }

                                ColorPt color = getColor(object.bgColour);
                                ColorPt borderColor = getColor(object.borderColour);

                                // With unequal alphas the fill and the border get separate
                                // squares, each with its own opacity. The border square appears
                                // only when object.border is true. For example, bg 0.5 and border
                                // 1.0 give two squares; bg 0.3 and border 0.3 give one square with
                                // both colours at 0.3.
                                if (bgAlpha != borderAlpha) {

                                    if (bgAlpha > 0.0f) {

                                        Square _square = Square.create(doc, rect);
                                        _square.setInteriorColor(color, 3);
                                        _square.setOpacity(bgAlpha);

                                        page.annotPushBack(_square);
                                    }

                                    if (borderAlpha > 0.0f && object.border) {

                                        Square _square = Square.create(doc, rect);
                                        _square.setColor(borderColor, 3);
                                        _square.setOpacity(borderAlpha);

                                        page.annotPushBack(_square);
                                    }

                                } else {

                                    if (bgAlpha > 0.0f) {

                                        Square _square = Square.create(doc, rect);
                                        _square.setInteriorColor(color, 3);
                                        _square.setColor(borderColor, 3);
                                        _square.setOpacity(bgAlpha);

                                        page.annotPushBack(_square);
                                    }
                                }
                            }

                            // The link itself gets a zero-width border, so only the stamp or
                            // squares are visible.
                            Annot.BorderStyle bs = _link.getBorderStyle();
                            bs.setWidth(0);
                            _link.setBorderStyle(bs);

                            // The link is added after the stamp or squares, so it comes later in
                            // the page's annotation list.
                            page.annotPushBack(_link);

                            // Recording the served object runs on its own thread, apart from the
                            // locked draw.
                            Thread _serveCheckThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ArrayList<PS_AtexHandler.AtexObject> pageList = adServeList.get(object.pnum);
                                        if (pageList == null) {
                                            pageList = new ArrayList<PS_AtexHandler.AtexObject>();
                                            adServeList.put(object.pnum, pageList);
                                        }

                                        pageList.add(object);
                                        onAtexObjectServed(context, object);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });

                            _serveCheckThread.start();
                        }

                    } catch (FileNotFoundException e1) {
                        e1.printStackTrace();
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    protected static Obj CreateImageAppearance(PDFDoc doc, Image img) {
        // Stays null if doc is null or building fails, and callers pass it straight to
        // setAppearance.
        Obj form = null;

        if (doc != null) {
            try {

                try {
                    ElementBuilder builder = new ElementBuilder();
                    ElementWriter writer = new ElementWriter();
                    writer.begin(doc); // begin writing to the PDF document
                    // Draw image
                    Element element = builder.createImage(img, new Matrix2D());
                    Rect bbox = element.getBBox();
                    element.getGState().setFillOpacity(1);
                    writer.writeElement(element);
                    form = writer.end(); // save changes to the output stream

                    writer.destroy();
                    builder.destroy();

                    // The BBox and Form subtype are set on the stream that writer.end returns,
                    // which makes it usable as a form XObject appearance.
                    form.putRect("BBox", bbox.getX1(), bbox.getY1(), bbox.getX2(), bbox.getY2());
                    form.putName("Subtype", "Form");
                } catch (PDFNetException e) {

                    e.printStackTrace();
                    form = null;
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                form = null;
            }
        }
        return form;
    }

    protected static Bitmap eraseBG(Bitmap src, int color) {
        Bitmap myBitmap = null;
        try {
            int width = src.getWidth();
            int height = src.getHeight();
            // Makes a mutable ARGB_8888 copy so pixels can be made transparent; the pixel data is
            // read from src.
            myBitmap = src.copy(Bitmap.Config.ARGB_8888, true);
            myBitmap.setHasAlpha(true);
            int[] pixels = new int[width * height];
            src.getPixels(pixels, 0, width, 0, 0, width, height);
            for (int i = 0; i < width * height; i++) {
                // Only an exact match is cleared. For example, with Color.WHITE a pixel of
                // 0xFFFFFFFF becomes 0 (transparent), while 0xFFFEFEFE stays.
                if (pixels[i] == color) {
                    pixels[i] = 0;
                }
            }
            myBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        } catch (Exception ex) {
            ex.printStackTrace();
            myBitmap = null;
        }
        return myBitmap;
    }

    protected static String getFileName(PS_AtexHandler.AtexObject _object) {
        String _returnFile = null;
        try {
            // Uses the first two characters of the name as folders. For source "s", file "abc" and
            // extension "png", the result is "s/a/b/abc.png". A name shorter than two characters
            // throws, and null is returned.
            _returnFile = _object.source + "/" + _object.file.charAt(0) + "/" + _object.file.charAt(1) + "/" + _object.file + "." + _object.fileExt;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return _returnFile;
    }

    protected ColorPt getColor(String hexString) {

        try {
            if (Consts.isDebug) {
                Log.d("Jordan", "Link Colour: " + hexString);
            }

            // When the use_red_links string resource is "yes", every colour is a fixed dark red
            // and the hex value is ignored.
            if ((context != null) && (context.getString(R.string.use_red_links).equalsIgnoreCase("yes"))) {
                return new ColorPt(0.7, 0, 0);
            } else {
                if (hexString != null) {
                    // Zeros are added at the front up to six characters before the '#' is added.
                    // For example, "FF" becomes "#0000FF", which is ColorPt(0, 0, 1).
                    while (hexString.length() < 6) {
                        hexString = "0" + hexString;
                    }

                    if (!hexString.startsWith("#")) {
                        hexString = "#" + hexString;
                    }

                    int _col = Color.parseColor(hexString);
                    double r = Color.red(_col);
                    double g = Color.green(_col);
                    double b = Color.blue(_col);
                    return new ColorPt(r / 255.0, g / 255.0, b / 255.0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null input and parse failures both give null.
        return null;
    }

    public static void onAtexObjectServed(final Context _context, final PS_AtexHandler.AtexObject _object) {
        try {
            // Only advert objects are examined, and only for a pubName containing the prefix in
            // one of two casings.
            if (_object.isAdvert) {
                if (_object.pubName.contains("App - ")) {
                    _object.pubName.replace("App - ", "");
                } else if (_object.pubName.contains("app - ")) {
                    _object.pubName.replace("app - ", "");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void cancel() {
        // The flag stops queued draws and new worker runs. Nulling doc ends the tryRenderObject
        // chain, while the queues and the bitmap cache keep their contents.
        this.isFinished = true;
        this.viewCtrl = null;
        this.doc = null;
    }
}
