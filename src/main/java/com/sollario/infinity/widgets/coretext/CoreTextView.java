/*
 * Flows a text string around bitmaps drawn inside the view. On each draw, onDraw paints every
 * bitmap at a side inset and records a padded rectangle for it. buildLineMap then turns those
 * rectangles into one free horizontal span per text line, down to the lowest rectangle. The text
 * is broken with TextPaint.breakText to fit each span, and lines past the map use the full width.
 * The resulting text height is kept in mHeight for onMeasure, a layout pass is requested when the
 * text outgrows the view, and any registered listener is told when the draw ends.
 */
package com.sollario.infinity.widgets.coretext;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.sollario.infinity.reader.Listeners;

import java.util.ArrayList;

public class CoreTextView extends RelativeLayout {
	
	private String mText;
	private float mSpacingMult = 1.0f;
	private float mSpacingAdd = 0.0f;
	private float mTextsize = 20;
	private TextPaint mTextPaint;
	/**
	 * Text height from the last draw (one past the last line times line height); starts at 100 so
	 * onMeasure uses its own sizing before any text is drawn.
	 */
	private int mHeight = 100;
	private ArrayList<Box> boxes = new ArrayList<Box>();
	/**
	 * Entry i covers the band from i*lineHeight to (i+1)*lineHeight; rebuilt on every draw by
	 * buildLineMap.
	 */
	private ArrayList<Line> lines = new ArrayList<Line>();

	private ArrayList<BitmapSpec> bitmaps = new ArrayList<BitmapSpec>();

	public CoreTextView(Context context) {
		super(context);
		init(context);
	}

	public CoreTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CoreTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		mTextPaint.density = getResources().getDisplayMetrics().density;
		mTextPaint.setTextSize(mTextsize);
		mTextPaint.setColor(0xFF000000);

		this.setBackgroundColor(Color.WHITE);
	}
	
	// don't call this unless you're prepared for an immediate redraw!
	public void setTextSize(float textSize) {
		mTextsize = textSize;
		mTextPaint.setTextSize(mTextsize);
		this.invalidate();
	}
	
	// triggers an immediate redraw, like setTextSize
	public void setTextColor(int colour) {
		mTextPaint.setColor(colour);
		this.invalidate();
	}
	
	/**
	 * Unlike the colour and size setters this does not invalidate, so the new typeface appears on
	 * whatever draw comes next.
	 */
	public void setTypeface(Typeface typeface) {
		mTextPaint.setTypeface(typeface);
	}
	
	/**
	 * Throws on every call.
	 */
	public void setHint(String hint) throws Exception {
		throw new Exception("Not implemented yet!");
	}

	/**
	 * Called at the end of every onDraw, including draws with no text set.
	 */
	public Listeners.RenderingFinishedListener mRenderingListener;
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Log.i("CoreText", "onDraw");

		int viewWidth = this.getWidth();
		int lowestYCoord = 0;

		boxes.clear();

		Bitmap thisBitmap;
		BitmapSpec thisSpec;
		int bmXOffset, bmYOffset;
		Box box;

		// Build pseudo-lines taking into account the location of bitmaps (and thereby not available space)

		for (BitmapSpec spec: bitmaps) {
			thisSpec = spec;
			thisBitmap = thisSpec.bitmap;
			if (thisSpec.alignLeft)
				bmXOffset = 10;
			else
				bmXOffset = viewWidth - thisBitmap.getWidth() - 10;

			bmYOffset = thisBitmap.getHeight() + thisSpec.yOffset;
			canvas.drawBitmap(thisBitmap, bmXOffset, thisSpec.yOffset, mTextPaint);
			
			box = new Box();
			box.topLeftx = bmXOffset - thisSpec.mPadding;
			box.topLefty = thisSpec.yOffset - thisSpec.mPadding;
			box.bottomRightx = thisBitmap.getWidth() + bmXOffset + thisSpec.mPadding;
			box.bottomRighty = bmYOffset + thisSpec.mPadding;
			// Copied so buildLineMap knows which side of the box is free.
			box.alignLeft = thisSpec.alignLeft;
			
			boxes.add(box);

			// Uses the padded bottom, so lines touching the padding below a bitmap still get a
			// bounded span.
			if (box.bottomRighty > lowestYCoord) {
				lowestYCoord = box.bottomRighty;

			}
		}

		int yOffset, xOffset, thisLineHeight, thisLineWidth, lineHeight, lineCount, length;
		String t, thisChunk;
		Line thisLine = null;

		// With the default multiplier 1.0 and add 0.0 this is the font's own line spacing.
		lineHeight = getLineHeight();

		// Every line reaching the lowest padded bitmap bottom gets a bounded span, e.g. bottom 250
		// with line height 24 gives 11 lines; later lines use full width.
		lineCount = (lowestYCoord + lineHeight - 1) / lineHeight;

		buildLineMap(lineCount, lineHeight, viewWidth);


		// With no text only the bitmaps are drawn and mHeight keeps its previous value.
		if (mText != null) {
			t = mText;
			yOffset = 1;
			int boundedLineCount = lines.size();

			while (t.length() > 0) {
				thisLine = null;

				// yOffset counts lines from 1, so line n reads map entry n-1; lines past the map
				// fall back to the full width.
				if (yOffset-1 < boundedLineCount)
					thisLine = lines.get(yOffset-1);

				if (thisLine != null) {
					xOffset = thisLine.leftBound;
					thisLineWidth = thisLine.rightBound - thisLine.leftBound;

				} else {
					xOffset = 0;
					thisLineWidth = viewWidth;
				}

				length = mTextPaint.breakText(t, true, thisLineWidth, null);
				// If not even one character fits the span, that line is left empty and the text
				// moves to the next line.
				if (length > 0) {
					thisChunk = t.substring(0, length);
					thisLineHeight = yOffset * lineHeight;
					canvas.drawText(thisChunk, xOffset, thisLineHeight, mTextPaint);
					t = t.substring(length);
				}
				yOffset++;
			} 
			mHeight = yOffset * lineHeight;	
			// The relayout lets onMeasure report the larger mHeight, which triggers another draw.
			if (mHeight > getHeight())
				requestLayout();
		}
		
		if (mRenderingListener != null) {
			mRenderingListener.renderingFinished();
		}
	}

	/**
	 * With line height 24 and a right-aligned box from y 20 to 120 with left edge 360 on width
	 * 480, bands 0 to 5 get span 0..360 (band 5 starts at 120 and touches the box), and band 6
	 * from 144 is full width.
	 */
	private void buildLineMap(int lineCount, int lineHeight, int viewWidth) {
		lines.clear();

		int lineY1 = 0;
		Line line;
		Box box;

		for (int i=0; i < lineCount; i++) {

			// determine the free horizontal span of this line
			line = new Line();
			for (int k=0; k < boxes.size(); k++) {
				box = boxes.get(k);

				// Inclusive on both ends, so a box that only touches a band's edge still narrows
				// it.
				if (( (box.topLefty <= lineY1 + lineHeight)
						&& (box.bottomRighty >= lineY1)) ) {

					// A left-aligned box leaves the space to its right free; a right-aligned box
					// leaves the space to its left.
					if (box.alignLeft) {
						line.rightBound = viewWidth;
						line.leftBound = box.bottomRightx;

					} else {
						line.leftBound = 0;
						line.rightBound = box.topLeftx;
					}
					
					// The first overlapping box in list order decides the span; later boxes are
					// not checked for this line.
					break;

				} else {
					// Full width stays unless a later box overlaps.
					line.leftBound = 0;
					line.rightBound = viewWidth;
				}
			}

			lines.add(line);

			lineY1 = lineY1 + lineHeight;
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mHeight <= 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			View v = (View) getParent();
			// Height never drops below 2000, and the width is the parent's current width, not the
			// measure spec.
			setMeasuredDimension(v.getWidth(), Math.max(mHeight, 2000));
		}
	}
	
	public int getLineHeight() {
		// getFontMetricsInt(null) returns the recommended line spacing, which is scaled, offset
		// and rounded to whole pixels.
		return Math.round(mTextPaint.getFontMetricsInt(null) * mSpacingMult
				+ mSpacingAdd);
	}

	public void setText(String text) {
		mText = text;
	}

	/**
	 * Only takes effect on the next draw, since nothing here invalidates.
	 */
	public void addImage(Bitmap bitmap, boolean alignLeft, int yOffset, int padding) {
		BitmapSpec spec = new BitmapSpec(bitmap, alignLeft, yOffset, padding);
		bitmaps.add(spec);
	}

	/**
	 * Returns the live list, so changes made through it are seen on the next draw.
	 */
	public ArrayList<BitmapSpec> getBitmaps() {
		return bitmaps;
	}

	public void setBitmaps(ArrayList<BitmapSpec> bitmaps) {
		this.bitmaps = bitmaps;
	}

	private class Line {
		public int leftBound;
		public int rightBound;
	}

	private class Box {
		public boolean alignLeft;
		public int topLeftx;
		public int topLefty;
		public int bottomRightx;
		public int bottomRighty;
	}

	public class BitmapSpec {
		public Bitmap bitmap;
		public boolean alignLeft;
		public int yOffset;
		public int mPadding = 10;

		public BitmapSpec(Bitmap bitmap, boolean alignLeft, int yOffset, int padding) {
			this.bitmap = bitmap;
			this.alignLeft = alignLeft;
			this.yOffset = yOffset;
			this.mPadding = padding;
		}
	}
}
