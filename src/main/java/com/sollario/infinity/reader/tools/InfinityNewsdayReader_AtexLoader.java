/*
 * Overlays interactive objects onto one page of a PDFTron document. load stores the page's object
 * list, and processList, on a new thread, queues each object and fetches a bitmap for the
 * image-bearing types. Once every object is ready, renderPage moves the page queue into the shared
 * render queue and tryRenderObject draws objects one at a time under the document lock. Each drawn
 * object gets a link annotation, plus for some types a stamp or coloured square, and is recorded
 * per page. cancel stops further work by setting isFinished and dropping the document and view.
 */
package com.sollario.infinity.reader.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.reader.Listeners;
import com.sollario.readersdkv3.download.PS_AtexBitmapRetriever;
import com.sollario.readersdkv3.xml.atex.PS_AtexHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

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

public class InfinityNewsdayReader_AtexLoader {
    public Context context;
    /**
     * Page that the next load call targets; processList copies it when creating its worker, so a
     * later change does not redirect work already started.
     */
    public int pnum;
    public PDFViewCtrl viewCtrl;
    public PDFDoc doc;
    /**
     * Used to retry drawing after 200 ms when the document lock is busy; posted retries run on
     * this handler's thread.
     */
    public Handler handler;
    public Listeners.RenderingFinishedListener renderingFinishedListener;
    /**
     * Set by cancel; checked before processing a page, before drawing each object and in the
     * render loop.
     */
    protected boolean isFinished = false;
    /**
     * Marks that objects were drawn since the last view refresh, so the empty-queue branch
     * refreshes the view only once per pass.
     */
    protected boolean renderInProgress = false;

    /**
     * Per-page queues holding objects until every object on that page is ready; renderPage drains
     * one into objectRenderQueue.
     */
    protected SparseArray<LinkedList<PS_AtexHandler.AtexObject>> objectQueues = new SparseArray<LinkedList<PS_AtexHandler.AtexObject>>();
    /**
     * Per-page record of every object drawn, appended from a separate thread after each draw.
     */
    protected SparseArray<ArrayList<PS_AtexHandler.AtexObject>> adServeList = new SparseArray<ArrayList<PS_AtexHandler.AtexObject>>();
    /**
     * Object lists passed to load, keyed by page number.
     */
    protected SparseArray<List<PS_AtexHandler.AtexObject>> objectMap = new SparseArray<List<PS_AtexHandler.AtexObject>>();
    /**
     * Marks pages whose processing has begun.
     */
    protected SparseBooleanArray renderFlags = new SparseBooleanArray();
    /**
     * Decoded bitmaps keyed by downloaded file path, so objects sharing a file decode it only
     * once.
     */
    protected HashMap<String, android.graphics.Bitmap> atexBitmaps = new HashMap<String, android.graphics.Bitmap>();
    /**
     * Objects ready to draw across all pages, consumed from the front by tryRenderObject.
     */
    protected LinkedList<PS_AtexHandler.AtexObject> objectRenderQueue = new LinkedList<PS_AtexHandler.AtexObject>();
    protected Stack<Integer> renderQueue = new Stack<Integer>();
    public String customColour = "#000000";
    public String customTransparency = "";
    
    /**
     * Replaces any earlier list for the current pnum and starts processing; pnum must be set
     * first, and without doc the worker returns at once.
     */
    public void load(List<PS_AtexHandler.AtexObject> objectList){    	
		objectMap.put(pnum, objectList);		
		processList();
		
    }


    protected void processList(){
    	try{
    	new Thread(new Runnable(){
			// Copied when the Runnable is built, so the worker uses the page number current at the
			// processList call.
			final int pnum = InfinityNewsdayReader_AtexLoader.this.pnum;
			public void run(){
				try{			
    	// Stops silently if cancelled, without a document, or with no list for this page.
    	if (isFinished) return;
    	if (doc == null) return;
    	if (objectMap.get(pnum) == null) return;
    	        	
    	try{
    		renderFlags.put(pnum, true);
    		final List<PS_AtexHandler.AtexObject> objects = objectMap.get(pnum);
    		// A fresh queue on each run, so a second load of the same page replaces any objects
    		// still waiting in the old one.
    		objectQueues.put(pnum, new LinkedList<PS_AtexHandler.AtexObject>());
    		LinkedList<PS_AtexHandler.AtexObject> objectQueue = objectQueues.get(pnum);

    		try{
    			for (final PS_AtexHandler.AtexObject o:objects){
    				objectQueue.add(o);
    				// These types become ready only after their image file has been downloaded.
    				if (o.type.equals("OVIDEO") || o.type.equals("OGALLERY") || o.type.equals("OLINK") || o.type.equals("IMAGE")){


    					String src = getFileName(o);

    					// The retriever reports the local file path asynchronously; only then is
    					// the object marked ready and given its page.
    					new PS_AtexBitmapRetriever(context, src, o.fileExt, new PS_AtexBitmapRetriever.AtexBitmapRetrieverListener(){
							public void finished(String bitmapFile) {

								o.pnum = pnum;
								o.bitmapFile = bitmapFile;
								o.readyToRender = true;

								// The whole list is rechecked, including objects this loop has not
								// reached yet, so the page goes to renderPage only when a check
								// finds every object ready, whatever order downloads finish in.
								boolean isReady = true;
								for (PS_AtexHandler.AtexObject obj:objects){
									if (!obj.readyToRender){
										isReady = false;
										break;
									}
								}
								
								if (isReady){                                        
									renderPage(pnum);                                        
								}
							}
							public void cancelled(){}
    					}).execute();
    				}else{
    					// Objects needing no image are ready at once; the same full-list check
    					// means a page of only LINK objects renders when the loop reaches its last
    					// object.
    					o.pnum = pnum;
    					o.readyToRender = true;
    					boolean isReady = true;
    					for (PS_AtexHandler.AtexObject obj:objects){
    						if (!obj.readyToRender){
    							isReady = false;
    							break;
    						}
    					}

    					if (isReady){                                        
    						renderPage(pnum);                                        
    					}
    				}
    			}
    		}catch(Exception ex){
    			ex.printStackTrace();
    		}
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    	
    			}catch(Exception ex){ex.printStackTrace();}
    	    		   }
    					}).start();
    	}catch(Exception ex){ex.printStackTrace();}
    }

    /**
     * Synchronized with tryRenderObject so queue transfers and draws do not interleave; moves this
     * page's objects, in list order, onto the shared queue and starts drawing.
     */
    protected synchronized void renderPage(int pageNum){
        try{
        	LinkedList<PS_AtexHandler.AtexObject> objectQueue = objectQueues.get(pageNum);
        	while(objectQueue.size() > 0){
        		 objectRenderQueue.add(objectQueue.removeFirst());
        	}

            tryRenderObject();
        }catch(Exception ex){ex.printStackTrace();}
    }

    /**
     * Draws one queued object per call and recurses until the queue is empty, then refreshes the
     * view if anything was drawn and notifies the listener. After cancel it takes the empty
     * branch, so the listener is still told rendering finished.
     */
    protected synchronized void tryRenderObject(){
    	try{
        if (!isFinished && objectRenderQueue.size() > 0){
            renderInProgress = true;
			try {
				PDFDoc lockedDoc = doc;
				if (lockedDoc != null){
                    // tryLock avoids blocking while the viewer holds the document; recursion then
                    // drains the rest of the queue. cancel() may null doc meanwhile, so the lock
                    // taken is the one released.
                    if (lockedDoc.tryLock()){
                        renderObject(objectRenderQueue.removeFirst());
                        // Released before recursing, so each object takes the lock separately and
                        // the viewer can get in between draws.
                        lockedDoc.unlock();
						tryRenderObject();
                    }else{
                    	// document busy, retry shortly
                    	handler.postDelayed(new Runnable(){
							public void run(){
								tryRenderObject();
							}
                    	}, 200);
                    }
					
				}
			} catch (PDFNetException e) {
				e.printStackTrace();
			}
        }else{

            // Only a pass that drew something refreshes the view.
            if (renderInProgress){
                if (viewCtrl != null){
                    viewCtrl.update();
                }
                renderInProgress = false;
            }

            if (renderingFinishedListener != null){
                renderingFinishedListener.renderingFinished();
            }
        }
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    }

    /**
     * Adds annotations for one object to its page: a borderless link whose action URI is the
     * object's string form, plus an image stamp for OVIDEO, OGALLERY and OLINK, or a translucent
     * square for LINK. Failures are printed and skip the rest of this object.
     */
    protected void renderObject(final PS_AtexHandler.AtexObject o){
    	
    	try{
    	if (isFinished) return;
    	
		try {	
			if (doc != null){
				
					try {
						// Uses o.pnum set in processList, not this.pnum, so objects queued from
						// earlier loads land on their own pages.
						Page page = doc.getPage(o.pnum);
						if (page != null){
							double pageW = page.getPageWidth();
							double pageH = page.getPageHeight();

							// object positions are percentages of the page, y measured from the top
							double x = o.xpos;
				            // PDF y runs up from the bottom, so the bottom edge is 100 minus top
				            // minus height. Example: ypos 10 and height 20 on a 792-point page
				            // give y 70, yStart 554.4 and yEnd 712.8.
				            double y = 100 - (o.ypos + o.height);
				            double xStart = (pageW / 100) * x;
				            double yStart = (pageH / 100) * y;
				            double width = (pageW / 100) * o.width;
				            double height = (pageH / 100) * o.height;
				            double xEnd = xStart + width;
				            double yEnd = yStart + height;
				            Rect paddedRect = new Rect(xStart, yStart, xEnd, yEnd);
				            Action a = Action.createURI(doc, o.toString());
							Link bookMark = Link.create(doc, paddedRect, a);
							bookMark.setHighlightingMode(0);
							if (o.type.equals("OVIDEO") || o.type.equals("OGALLERY") || o.type.equals("OLINK")){
								// Bitmaps are cached by file path; OLINK images are cached after
								// background removal, so later hits reuse the processed image.
								Bitmap thisBitmap = atexBitmaps.get(o.bitmapFile);
								if (thisBitmap == null){
									File file = new File(o.bitmapFile);
									FileInputStream fis = new FileInputStream(file);
									BitmapFactory.Options bfOptions = new BitmapFactory.Options();
									bfOptions.inDither = true;
									bfOptions.inPurgeable = true;
									bfOptions.inInputShareable = true;
									thisBitmap = BitmapFactory.decodeStream(fis, null, bfOptions);
									if (o.type.equalsIgnoreCase("OLINK")){
										// -1 is opaque white (0xFFFFFFFF), so pure white pixels
										// become transparent.
										thisBitmap = eraseBG(thisBitmap, -1);
									}
									atexBitmaps.put(o.bitmapFile, thisBitmap);
								}
								
								Image img = Image.create(doc, thisBitmap);
								
								// The stamp covers the same rect as the link and shows the image
								// through the appearance built by CreateImageAppearance.
								RubberStamp stamp = RubberStamp.create(doc, paddedRect);
								Obj appearance = CreateImageAppearance(doc, img);
								stamp.setAppearance(appearance);
								page.annotPushBack(stamp);
							}else if (o.type.equals("LINK")){
								Square square = Square.create(doc, paddedRect);
								ColorPt c_bgColour = getColor(o.bgColour);
								
								ColorPt c_borderColour = getColor(o.borderColour);
									
								// 3 is the number of colour components, matching the RGB ColorPt
								// from getColor.
								square.setColor(c_borderColour, 3);
								square.setInteriorColor(c_bgColour, 3);
								
								// Opacity defaults to 0.3; a non-numeric bgAlpha throws here,
								// which skips the square and the link for this object.
								double opacity = 0.3;
								if (!TextUtils.isEmpty(o.bgAlpha)){
									opacity = Double.parseDouble(o.bgAlpha);
								}
															
								square.setOpacity(opacity);
								
								page.annotPushBack(square);
							}

							// Pushed after any stamp or square, so the link sits above them in the
							// page's annotation order.
							Annot.BorderStyle bs = bookMark.getBorderStyle();
							bs.setWidth(0);
							bookMark.setBorderStyle(bs);                                                                
							page.annotPushBack(bookMark);
							// Recording the served object and cleaning its publication name run on
							// a separate thread, off the drawing path.
							Thread parseTask = new Thread(new Runnable(){
								public void run(){
								try{
	                                  ArrayList<PS_AtexHandler.AtexObject> pageList = adServeList.get(o.pnum);
	                                  if (pageList == null) {
	                                      pageList = new ArrayList<PS_AtexHandler.AtexObject>();
	                                      adServeList.put(o.pnum, pageList);
	                                  }

	                                  pageList.add(o);
	                          
	                                  onAtexObjectServed(context, o);
	                              
								}catch(Exception ex){ex.printStackTrace();}
								}});
							parseTask.start();
						}
                   } catch (FileNotFoundException e) {
                	   e.printStackTrace();
                   } catch (InterruptedException e) {
                	   e.printStackTrace();
                   }
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	}catch(Exception ex){ex.printStackTrace();}
    }

    /**
     * Builds a form XObject that draws the image with the identity matrix, for use as an
     * annotation appearance. Under that matrix the image fills the unit square, so its bounding
     * box becomes BBox and PDF viewers stretch the form to the annotation's rect. Returns null for
     * a null document or on failure.
     */
    protected static Obj CreateImageAppearance(PDFDoc doc, Image img) {
    	
    	if (doc != null){
    		try{
	        try {
				ElementBuilder builder = new ElementBuilder();
				
				ElementWriter writer = new ElementWriter();
				writer.begin(doc);
	
				Element element = builder.createImage(img, new Matrix2D());
				Rect bbox = element.getBBox();
				
				element.getGState().setFillOpacity(1.0);
				writer.writeElement(element);
	
				// end() returns the written content as a stream object, which serves as the form
				// once BBox and Subtype are set on it.
				Obj _obj = writer.end();
				writer.destroy();
				builder.destroy();
				 
				Obj appearance = _obj;
				appearance.putRect("BBox", bbox.getX1(), bbox.getY1(), bbox.getX2(), bbox.getY2());
				appearance.putName("Subtype", "Form");
				return appearance;
			} catch (PDFNetException e) {
				e.printStackTrace();
			}
    		}catch(Exception ex){ex.printStackTrace();}
    	}

        return null;
    }

    /**
     * Returns a mutable ARGB_8888 copy in which every pixel exactly equal to color becomes fully
     * transparent (0); near matches are kept. Any failure, including a null src, returns null.
     */
    protected static android.graphics.Bitmap eraseBG(android.graphics.Bitmap src, int color) {
        android.graphics.Bitmap bitmap = null;
        try {
            int width = src.getWidth();
            int height = src.getHeight();

            bitmap = src.copy(android.graphics.Bitmap.Config.ARGB_8888, true);

            bitmap.setHasAlpha(true);
            // One int per pixel: a 1000 by 1000 bitmap needs a million ints, about 4 MB.
            int[] pixels = new int[width * height];
            // get pixel array from source
            src.getPixels(pixels, 0, width, 0, 0, width, height);
            // make pixels of the given colour transparent
            for (int i = 0; i < width * height; i++){
                if (pixels[i] == color){
                    pixels[i] = 0;
                }
            }

            // write pixels into the bitmap
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        } catch (Exception ex) {
            ex.printStackTrace();
            bitmap = null;
        }
        
        return bitmap;
    }

    /**
     * Builds the download path from source, the first two characters of file as nested folders,
     * then file.ext. Example: source s, file abc12 and extension jpg give s/a/b/abc12.jpg. file
     * must have at least two characters or charAt throws.
     */
    protected static String getFileName(PS_AtexHandler.AtexObject o) {
        String url = o.source + "/" + o.file.charAt(0) + "/" + o.file.charAt(1) + "/" + o.file + "." + o.fileExt;
        return url;
    }

    /**
     * Red links take priority: the use_red_links resource set to yes, or any non-null useRedLinks
     * app setting, returns dark red 0.70, 0, 0 whatever strColour holds. Otherwise strColour is
     * parsed as a hex colour; null or unparsable input gives null.
     */
    protected ColorPt getColor(String strColour){
    	try{
        ColorPt color = null;

        if (context != null){
            if (context.getString(R.string.use_red_links).equalsIgnoreCase("yes")){
                return new ColorPt(0.70, 0.00, 0.00);
            }else{
                if ((context.getApplicationContext() != null) && ((InfinityApplication)context.getApplicationContext()) != null){
                    if (((InfinityApplication)context.getApplicationContext()).getAppSettingsManager() != null){
                        if (((InfinityApplication) context.getApplicationContext()).getAppSettingsManager().getAppSettings() != null){
                            if (((InfinityApplication) context.getApplicationContext()).getAppSettingsManager().getAppSettings().useRedLinks != null){
                                return new ColorPt(0.70, 0.00, 0.00);
                            }
                        }
                    }
                }
            }
        }

        if (strColour != null){
            // Padding happens before the # is added, so a short value gains leading zeros: ff
            // becomes 0000ff, then #0000ff, pure blue (0, 0, 1).
            while (strColour.length() < 6){
                strColour = "0" + strColour;
            }

            try{
            	strColour = (strColour.startsWith("#") ? "" : "#") + strColour;
            	
                int c = android.graphics.Color.parseColor(strColour);

                // Channels from 0 to 255 are divided by 255 into PDFTron's 0 to 1 range.
                double r = android.graphics.Color.red(c);
                double g = android.graphics.Color.green(c);
                double b = android.graphics.Color.blue(c);

                color = new ColorPt(r / 255, g / 255, b / 255);
            }catch(Exception ex){ex.printStackTrace();}
        }

        return color;
    	}catch(Exception ex){ex.printStackTrace();}
    	return null;
    }

    /**
     * For adverts only, strips the publication prefix: every occurrence of the capitalised form is
     * removed, and the lower-case form is removed only when the capitalised one is absent. Errors
     * such as a null pubName are printed and leave the object unchanged.
     */
    public static void onAtexObjectServed(Context context, PS_AtexHandler.AtexObject o){
    	try{    		    		
    		if (o.isAdvert){
    			if (o.pubName.contains("App - ")){
    				o.pubName = o.pubName.replace("App - ", "");
    			}else if (o.pubName.contains("app - ")){
    				o.pubName = o.pubName.replace("app - ", "");
    			}
    		}
    	}catch(Exception ex){ex.printStackTrace();}
    }
    
    /**
     * Workers check isFinished, and a null doc makes later processing and drawing return early.
     * Queues, cached bitmaps and the per-page record are not cleared.
     */
    public void cancel(){
    	isFinished = true;
    	viewCtrl = null;
    	doc = null;
    }
}
