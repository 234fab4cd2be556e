/*
 * Draws each registered bitmap onto the canvas and records a padded rectangle around it. It then
 * rebuilds a child layout as a stack of randomly coloured TextView strips: full-width strips fill
 * the gaps, and narrower strips sit level with each rectangle. onDraw runs the whole cycle each
 * time (clear the rectangles, buildBoxes, then buildTextViews), so both the rectangles and the
 * strips are rebuilt on every draw. Bitmaps are queued with addImage, or the whole list is swapped
 * with setBitmaps, before a draw.
 */
package com.sollario.infinity.widgets.coretext;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Random;

public class CoreTextBlocks extends RelativeLayout {
    /**
     * Holds the generated strips; it is emptied and refilled on every draw, so any view added to
     * it from elsewhere is gone after the next onDraw.
     */
    private RelativeLayout container;

    private String mText;
    private float mSpacingMult = 1.0f;
    private float mSpacingAdd = 0.0f;
    private int mTextsize = 20;
    private TextPaint mTextPaint;
    private int mHeight = 100;
    private ArrayList<Box> boxes = new ArrayList<Box>();
    private ArrayList<Line> lines = new ArrayList<Line>();

    /**
     * Largest unpadded bitmap bottom edge found by the last buildBoxes call; onDraw resets it to 0
     * first.
     */
    private int lowestYCoord;

    private ArrayList<BitmapSpec> bitmaps = new ArrayList<BitmapSpec>();

    public CoreTextBlocks(Context context) {
        super(context);
        init(context);
    }

    public CoreTextBlocks(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CoreTextBlocks(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Shared by all three constructors; the container is added as a child here, so the strips it
     * later receives are laid out inside this view.
     */
    private void init(Context context) {
        container = new RelativeLayout(context);
        mTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        mTextPaint.density = getResources().getDisplayMetrics().density;
        mTextPaint.setTextSize(mTextsize);
        mTextPaint.setColor(0xFF000000);

        this.setBackgroundColor(Color.WHITE);

        addView(container);
    }

    // don't call this unless you're prepared for an immediate redraw!
    public void setTextSize(int textSize) {
        mTextsize = textSize;
        mTextPaint.setTextSize(mTextsize);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Log.i("CoreText", "onDraw");

        lowestYCoord = 0;
        boxes.clear();

        // Must run before buildTextViews, which reads the rectangles this call puts in boxes.
        buildBoxes(canvas);

        buildTextViews();
    }

    private void buildTextViews() {
        boolean generatingTextViews = true;
        int yPos = 0;
        int stripHeight;

        // Strips from the previous draw are dropped, so each draw leaves exactly one set.
        container.removeAllViews();

        try {
            int boxNumber = 0;
            Box currentBox;
            TextView textView;
            Log.d("Simon", "lowestYcoords:" + lowestYCoord);
            while (generatingTextViews) {
                Log.d("Simon", "Generating box");
                // With no bitmaps the list is empty, so get(0) throws; the catch prints the trace
                // and the container stays empty.
                currentBox = boxes.get(boxNumber);

                textView = new TextView(getContext());

                Random rnd = new Random();

                int color = Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));

                textView.setBackgroundColor(color);
                textView.setLeft(50);

                // One box with top 40 and bottom 160: first pass yPos 0 < 40 gives a full-width
                // strip of height 40; second pass yPos 40 >= 40 gives a strip of height 120 at top
                // 40, then boxNumber becomes 1 and the loop stops with yPos 160.
                if (yPos >= currentBox.topLefty) {
                    textView.setWidth(currentBox.topLeftx);
                    stripHeight = currentBox.bottomRighty - currentBox.topLefty;
                    textView.setHeight(stripHeight);
                    textView.setTop(currentBox.topLefty);
                    // boxNumber moves past the last index after the last box, so the size check
                    // below ends the loop.
                    if (boxNumber < boxes.size()) {
                        boxNumber++;
                    }
                } else {
                    textView.setWidth(this.getWidth());
                    stripHeight = currentBox.topLefty - yPos;
                    textView.setHeight(stripHeight);
                    textView.setTop(yPos);
                }

                // Exits once boxNumber exceeds the last index.
                if (boxNumber + 1 > boxes.size()) {
                    generatingTextViews = false;
                }


                container.addView(textView);


                // The new TextView is not laid out yet, so the height set above is used.
                yPos += stripHeight;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With width 480, a right-aligned 100x80 bitmap at yOffset 30 with padding 10 is drawn at x
     * 370, giving a box from (360, 20) to (480, 120), and lowestYCoord becomes 110.
     */
    private void buildBoxes(Canvas canvas) {
        // Draw each bitmap and record the area it occupies (and thereby not available space)
        Bitmap thisBitmap;
        BitmapSpec thisSpec;
        int bmXOffset;

        int bmYOffset;
        Box box;
        for (BitmapSpec spec : bitmaps) {
            thisSpec = spec;
            thisBitmap = thisSpec.bitmap;
            if (thisSpec.alignLeft) {
                bmXOffset = 10;
            } else {
                bmXOffset = this.getWidth() - thisBitmap.getWidth() - 10;
            }

            // Holds the bitmap's bottom edge in view coordinates rather than an offset; the
            // padding is added only for the box.
            bmYOffset = thisBitmap.getHeight() + thisSpec.yOffset;
            canvas.drawBitmap(thisBitmap, bmXOffset, thisSpec.yOffset, mTextPaint);

            box = new Box();
            box.topLeftx = bmXOffset - thisSpec.mPadding;
            box.topLefty = thisSpec.yOffset - thisSpec.mPadding;
            box.bottomRightx = thisBitmap.getWidth() + bmXOffset + thisSpec.mPadding;
            box.bottomRighty = bmYOffset + thisSpec.mPadding;

            boxes.add(box);

            if (bmYOffset > lowestYCoord) {
                lowestYCoord = bmYOffset;

            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // mHeight is set only in its declaration, to 100, so this class always reports the
        // parent's current width and a height of 2000.
        if (mHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            View v = (View) getParent();
            setMeasuredDimension(v.getWidth(), 2000);
        }
    }

    public void setText(String text) {
        mText = text;
    }

    /**
     * BitmapSpec is an inner class, so it needs this view as its enclosing instance; the spec only
     * shows up at the next draw.
     */
    public void addImage(Bitmap bitmap, boolean alignLeft, int yOffset, int padding) {
        BitmapSpec spec = new BitmapSpec(bitmap, alignLeft, yOffset, padding);
        bitmaps.add(spec);
    }

    /**
     * Returns the live list, so changes made through it take effect on the next draw.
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
        public int topLeftx;
        public int topLefty;
        public int bottomRightx;
        public int bottomRighty;
    }

    /**
     * Position and padding of one bitmap; mPadding widens its box on all four sides.
     */
    public class BitmapSpec {
        public Bitmap bitmap;
        public boolean alignLeft;
        public int yOffset;
        public int mPadding = 10;

        public BitmapSpec(Bitmap bitmap, boolean alignLeft, int yOffset, int mPadding) {
            this.bitmap = bitmap;
            this.alignLeft = alignLeft;
            this.yOffset = yOffset;
            this.mPadding = mPadding;
        }
    }
}
