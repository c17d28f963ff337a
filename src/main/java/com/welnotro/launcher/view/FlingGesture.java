/*
 * Classifies a finished touch by its release velocity. Events are fed one at a time, and the
 * result goes to the listener on up or cancel.
 */
package com.welnotro.launcher.view;

import android.view.MotionEvent;
import android.view.VelocityTracker;

/**
 * Tells at the end of a touch which way it was flung: 1 right and 2 left (horizontal), 4 down
 * and 3 up (vertical), 0 when it was too slow to be a fling.
 */
public class FlingGesture {

	public interface FlingListener {
		void OnFling(int Direction);
	}

	private static final int SNAP_VELOCITY = 600;

	private FlingListener mListener;
	private VelocityTracker mVelocityTracker;

	public FlingGesture() {
	}

	public void setListener(FlingListener listener) {
		mListener = listener;
	}

	public void ForwardTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		// A down starts a fresh tracker. A tracker is also created when events arrive after a
		// previous gesture has ended.
		if (action == MotionEvent.ACTION_DOWN || mVelocityTracker == null) {
			if (mVelocityTracker != null) {
				mVelocityTracker.recycle();
			}
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		// Cancel reports 0 without measuring.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			int direction = 0;
			if (action == MotionEvent.ACTION_UP) {
				// Velocity is in pixels per second, and horizontal wins when its speed is at least
				// the vertical speed. Examples: vx -800 with vy 300 gives 2, and vx 200 with vy
				// 700 gives 4.
				mVelocityTracker.computeCurrentVelocity(1000);
				final float vx = mVelocityTracker.getXVelocity();
				final float vy = mVelocityTracker.getYVelocity();
				if (Math.abs(vx) > SNAP_VELOCITY && Math.abs(vx) >= Math.abs(vy)) {
					direction = vx > 0 ? 1 : 2;
				} else if (Math.abs(vy) > SNAP_VELOCITY) {
					direction = vy > 0 ? 4 : 3;
				}
			}
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			if (mListener != null) {
				mListener.OnFling(direction);
			}
		}
	}
}
