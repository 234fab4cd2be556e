/*
 * Setters change a paint or a value and then call invalidate. onDraw recomputes the square bounds
 * from size and padding on every draw, so no geometry is cached between frames. Both paints always
 * share one stroke width. The remaining colour is always derived from the progress colour.
 */
package com.sollario.infinity.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A progress ring: an arc from twelve o'clock, clockwise, for progress out of max, drawn over a
 * faint full circle for the remaining part unless setShowRemaining(false).
 */
public class CircularProgressBar extends View {

    protected Paint mProgressPaint;
    protected Paint mRemainingPaint;
    protected RectF mBounds = new RectF();
    protected int mMax = 100;
    protected float mProgress = 0;
    /**
     * In pixels, not dp; init copies it into both paints, so later changes must go through
     * setStrokeWidth to reach them.
     */
    protected int mStrokeWidth = 10;
    protected boolean mShowRemaining = true;

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircularProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected void init() {
        mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mProgressPaint.setStrokeWidth(mStrokeWidth);
        mProgressPaint.setColor(Color.parseColor("#0099ff"));

        mRemainingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRemainingPaint.setStyle(Paint.Style.STROKE);
        mRemainingPaint.setStrokeWidth(mStrokeWidth);
        mRemainingPaint.setColor(remainingColour(mProgressPaint.getColor()));
    }

    /**
     * The colour at a quarter of its alpha, for the remaining part of the ring.
     */
    protected int remainingColour(int colour) {
        // Integer division floors: an opaque colour with alpha 255 gives 255 / 4 = 63.
        return Color.argb(Color.alpha(colour) / 4, Color.red(colour), Color.green(colour), Color.blue(colour));
    }

    public void setColor(int colour) {
        mProgressPaint.setColor(colour);
        mRemainingPaint.setColor(remainingColour(colour));
        invalidate();
    }

    public void setStrokeWidth(int strokeWidth) {
        mStrokeWidth = strokeWidth;
        mProgressPaint.setStrokeWidth(strokeWidth);
        mRemainingPaint.setStrokeWidth(strokeWidth);
        invalidate();
    }

    public void setMax(int max) {
        // A max of zero or below becomes 1, which keeps the division in onDraw away from zero;
        // progress is not re-clamped when max changes.
        mMax = max > 0 ? max : 1;
        invalidate();
    }

    public int getMax() {
        return mMax;
    }

    /**
     * Clamped to 0..max. A float so an ObjectAnimator can animate "progress".
     */
    public void setProgress(float progress) {
        // With max 100, 150 becomes 100 and -5 becomes 0.
        mProgress = Math.max(0, Math.min(progress, mMax));
        invalidate();
    }

    public float getProgress() {
        return mProgress;
    }

    public void setShowRemaining(boolean showRemaining) {
        mShowRemaining = showRemaining;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on its path, so half its width is inset on every side to keep the
        // ring inside the square.
        float inset = mStrokeWidth / 2f;
        // The side is the smaller padded dimension, which keeps the ring round in a view that is
        // not square.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        // Centres the square: a 200 by 100 view without padding gives size 100, left 50 and top 0.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        mBounds.set(left + inset, top + inset, left + size - inset, top + size - inset);

        if (mShowRemaining) {
            canvas.drawOval(mBounds, mRemainingPaint);
        }
        // Progress 25 of 100 gives a 90 degree sweep, a quarter ring.
        float sweep = 360f * mProgress / mMax;
        if (sweep > 0) {
            // Android angles run clockwise from three o'clock, so -90 is twelve o'clock; useCenter
            // false draws an open arc, not a wedge.
            canvas.drawArc(mBounds, -90f, sweep, false, mProgressPaint);
        }
    }
}
