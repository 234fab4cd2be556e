/*
 * Turns touch events into Listener_Swipe calls. The GestureDetector that owns it calls onDown,
 * onSingleTapUp and onFling. This class only reports through mListener and holds no other state.
 */
package com.sollario.mustachetest.component;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns flings into Listener_Swipe calls: a mostly horizontal fling that is long and fast enough
 * counts as a swipe (finger moving right = swipeRight), a single tap as tapped.
 */
public class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener
{
	protected static final int SWIPE_MIN_DISTANCE = 120;
	protected static final int SWIPE_MAX_OFF_PATH = 250;
	protected static final int SWIPE_THRESHOLD_VELOCITY = 200;

	protected Listeners.Listener_Swipe mListener;

	public SwipeGestureDetector(Listeners.Listener_Swipe listener)
	{
		mListener = listener;
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		// Must return true, otherwise the detector never sees the rest of the gesture.
		return true;
	}

	/**
	 * Returns false when there is no listener, so the tap is not consumed and the view can still
	 * handle it. An exception thrown by tapped() is printed and also yields false.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		try
		{
			if (mListener != null)
			{
				mListener.tapped();
				return true;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		try
		{
			// On some platform versions e1 can be null for a fling, so the gesture is ignored
			// rather than measured.
			if (e1 == null || e2 == null || mListener == null)
				return false;

			// Too much vertical travel means a scroll, not a swipe.
			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
				return false;

			float distanceX = e2.getX() - e1.getX();
			// Both limits must be exceeded. For example, a fling from x=100 to x=300 with
			// velocityX 500 and 50 px of vertical travel gives distance 200 > 120 and 500 > 200,
			// so swipeRight is called. The same move at velocity 150 is ignored.
			if (Math.abs(distanceX) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
			{
				if (distanceX > 0)
				{
					mListener.swipeRight();
				}
				else
				{
					mListener.swipeLeft();
				}
				return true;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return false;
	}
}
