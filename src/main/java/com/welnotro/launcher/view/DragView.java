/*
 * Draws a view into a bitmap once, then draws that bitmap semi-transparent, and tinted when asked,
 * wherever move puts it. The drag layer reads getBounds to invalidate the old and new areas.
 */
package com.welnotro.launcher.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.view.View;

/**
 * The picture of a dragged view that follows the finger, drawn by the drag layer above its
 * children. It is tinted red while it is over the delete region.
 */
public class DragView {

	private final Bitmap mBitmap;
	private final int mRegistrationX;
	private final int mRegistrationY;
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Rect mBounds = new Rect();
	private boolean mTinted;

	/**
	 * touchX and touchY are where the finger holds the view, in the view's own coordinates.
	 */
	public DragView(View v, int touchX, int touchY) {
		// Sizes of at least 1 keep createBitmap from failing on a view that has not been laid out.
		final int w = Math.max(1, v.getWidth());
		final int h = Math.max(1, v.getHeight());
		mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		final Canvas c = new Canvas(mBitmap);
		// Undoing the view's scroll puts its visible content at the bitmap origin.
		c.translate(-v.getScrollX(), -v.getScrollY());
		v.draw(c);
		mRegistrationX = touchX;
		mRegistrationY = touchY;
		mPaint.setAlpha(200);
	}

	/**
	 * Puts the finger's point of the picture at x, y of the drag layer.
	 */
	public void move(int x, int y) {
		// Example: registration 30, 40 and a finger at 150, 300 put the picture's top-left corner
		// at 120, 260.
		final int left = x - mRegistrationX;
		final int top = y - mRegistrationY;
		mBounds.set(left, top, left + mBitmap.getWidth(), top + mBitmap.getHeight());
	}

	public Rect getBounds() {
		return mBounds;
	}

	public void setTinted(boolean tinted) {
		// The filter is rebuilt only when the state flips, because moveDrag calls this on every
		// move.
		if (mTinted != tinted) {
			mTinted = tinted;
			mPaint.setColorFilter(tinted ? new PorterDuffColorFilter(Color.argb(160, 255, 0, 0),
					PorterDuff.Mode.SRC_ATOP) : null);
		}
	}

	public void draw(Canvas canvas) {
		canvas.drawBitmap(mBitmap, mBounds.left, mBounds.top, mPaint);
	}

	public void recycle() {
		// After this the bitmap cannot be drawn; DragLayer drops its reference right after calling
		// it.
		mBitmap.recycle();
	}
}
