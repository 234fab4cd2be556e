package com.sollario.infinity.reader.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.sollario.infinity.R;
import com.sollario.readersdkv3.activities.sections.reader.V3_PDFViewCtrl;
import com.sollario.readersdkv3.core.V3_Application;
import com.sollario.readersdkv3.xml.links.PS_Link;

import java.util.ArrayList;

import pdftron.Common.PDFNetException;
import pdftron.PDF.Action;
import pdftron.PDF.Annot;
import pdftron.PDF.Annots.Circle;
import pdftron.PDF.Annots.Link;
import pdftron.PDF.Annots.Square;
import pdftron.PDF.ColorPt;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.Page;
import pdftron.PDF.Rect;

/**
 * Adds the given links to a page of the viewer's document as
 * link annotations with a visible shape.
 * 
 */
public class Infinity_LinkLoader {
	/**
	 * Adds the given links to one page of the viewer's document as link annotations, each drawn
	 * with a visible shape.
	 */
	private V3_PDFViewCtrl mPDFView;
	private Context context;
	private ArrayList<PS_Link> links;
	private String customColour;
	private String customTransparency;
	

	/**
	 * Constructor
	 * 
	 * @param _context
	 * @param _links
	 * @param pdfView
	 */
	public Infinity_LinkLoader(Context _context, ArrayList<PS_Link> _links, V3_PDFViewCtrl pdfView) {
		this.context = _context;
		links = _links;
		mPDFView = pdfView;
		
		// Keeps only the RGB part of the colour resource. Example: 0xFF000000 gives "#000000".
		customColour = String.format("#%06X", (0xFFFFFF & context.getResources().getColor(R.color.reader_customLinkColour)));
		
		// An empty string means each link keeps its own transparency.
		customTransparency = context.getString(R.string.reader_customTransparency);
	}

	/**
	 * Inserts all links into the left or right page
	 * 
	 * @param isLeft
	 */
	public synchronized void processPage(boolean isLeft) {

		PDFDoc doc = mPDFView.getDoc();

		if (doc == null) {
			return;
		}

		try {
			doc.lock();

			int pageNumber = 1;

			// if the doc has more than one page and this isn't the left
			// page then use the second page
			if (doc.getPageCount() > 1 && !isLeft) {
				pageNumber = 2;
			}

			Page page = doc.getPage(pageNumber);

			for (PS_Link xlink : links) {
				this.insertLink(xlink, doc, page, null);
			}

			// insertLink catches its own exceptions, so a bad link no longer skips the unlock.
			doc.unlock();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Inserts a link into the document, placing a pdf annotation on the page
	 * with a uri action.
	 * 
	 * @param link
	 * @param doc
	 * @param page
	 */
	protected void insertLink(PS_Link link, PDFDoc doc, Page page, Bitmap bitmap) {
		try {
			double pageHeight = page.getPageHeight();
			double x = link.x;
			double y = link.y;
			double w = link.w;
			double h = link.h;

			// Create a Rect to define the link location, action and
			// target. Note we have to flip the y coordinate as PDF's
			// coordinate system starts at the left bottom corner and
			// moves up.

			Rect rect = new Rect(x, (pageHeight - y), x + w, (pageHeight - y - h));
			Link linkAnnot = Link.create(doc, rect, Action.createURI(doc, link.url));

			// The link itself gets no highlight and no border; only the shape added below is seen.
			linkAnnot.setHighlightingMode(0);

			Annot.BorderStyle bs = linkAnnot.getBorderStyle();

			bs.setWidth(0);

			linkAnnot.setBorderStyle(bs);

			// Create a shape for the link
			if (link.isRect) {

				Square square = Square.create(doc, rect);

				ColorPt interiorColor = null;
				ColorPt borderColor = null;
				
				// Annotate the link with a shape and then enable the display of
                // it.
				if (Color.parseColor(customColour) == Color.BLACK) {
					interiorColor = getColor(link.color);
					borderColor = getColor(link.borderColor);
				} else {
					interiorColor = getColor(customColour);
					borderColor = getColor(customColour);
				}
				
				if (link.showBorder) {
					square.setColor(borderColor, 3);
				}

				square.setInteriorColor(interiorColor, 3);

				// A non-empty transparency string must parse as a double, or the
				// link is skipped.
				square.setOpacity(customTransparency.equalsIgnoreCase("") ? link.tran : Double.parseDouble(customTransparency));
				
				page.annotPushBack(square);
			} else {
				Circle circle = Circle.create(doc, rect);

				ColorPt interiorColor = null;
				ColorPt borderColor = null;
				
				// Annotate the link with a circle then enable the display of
                // it.
				if (Color.parseColor(customColour) == Color.BLACK) {
					interiorColor = getColor(link.color);
					borderColor = getColor(link.borderColor);
				} else {
					interiorColor = getColor(customColour);
					borderColor = getColor(customColour);
				}
				
				if (link.showBorder) {
					circle.setColor(borderColor, 3);
				}

				circle.setInteriorColor(interiorColor, 3);

				circle.setOpacity(customTransparency.equalsIgnoreCase("") ? link.tran : Double.parseDouble(customTransparency));

				page.annotPushBack(circle);

			}
			// The link goes in after its shape, so it sits on top of the shape.
			page.annotPushBack(linkAnnot);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns ColorPt from string hex code
	 * 
	 * @param col
	 * @return
	 */
	private ColorPt getColor(String col) {
		try {

			// The use_red_links setting overrides every colour with red (0.7, 0, 0).
			if (context.getString(R.string.use_red_links).equalsIgnoreCase("yes")) {
				return new ColorPt((double) 0.7, (double) 0, (double) 0);
			}

			// Any non-null useRedLinks value forces red, whatever its content.
			if (context != null && context.getApplicationContext() != null && ((V3_Application) context.getApplicationContext()) != null && ((V3_Application) context.getApplicationContext()).getAppSettingsManager() != null && ((V3_Application) context.getApplicationContext()).getAppSettingsManager().getAppSettings() != null && ((V3_Application) context.getApplicationContext()).getAppSettingsManager().getAppSettings().useRedLinks != null) { return new ColorPt((double) 0.7, (double) 0, (double) 0); }

			if (col != null) {
				// Pads short hex on the left with zeros. Example: "ff" becomes "#0000ff".
				while (col.length() < 6) {
					col = "0" + col;
				}

				if (!col.startsWith("#")) {
					col = "#" + col;
				}

				int c = Color.parseColor(col);
				double r = Color.red(c);
				double g = Color.green(c);
				double b = Color.blue(c);
				// Converts 0..255 channel values to the 0..1 range that ColorPt expects.
				return new ColorPt(r / 255, g / 255, b / 255);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// A null or unparsable colour returns null.
		return null;
	}

	/**
	 * Clean up
	 */
	public void destroy() {
		this.context = null;
		this.mPDFView = null;
	}
}
