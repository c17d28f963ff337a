/*
 * Runs one drag at a time over the whole window. startDrag records where the finger holds the
 * source view and builds a DragView; from then on onInterceptTouchEvent routes every event to
 * onTouchEvent. onTouchEvent moves the picture, tracks the target under the finger with enter,
 * over and exit calls, and on release asks it to accept the item. The source is then told the
 * outcome, and endDrag clears the state and notifies the listeners. Every touch updates the last
 * motion point, so startDrag, called from a long press, knows where the finger is.
 */
package com.welnotro.launcher.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * The launcher's root layout. It runs every drag: once a source calls startDrag during a long
 * press, it takes the touch, draws the dragged picture, finds the DropTarget under the finger
 * among its descendants and hands it the item on release, with no onDragExit first: the target
 * keeps what it prepared while hovering for onDrop.
 */
public class DragLayer extends FrameLayout implements DragController {

	private final ArrayList<DragListener> mListeners = new ArrayList<DragListener>();

	private boolean mDragging;
	private int mLastMotionX;
	private int mLastMotionY;

	private View mOriginator;
	private DragSource mDragSource;
	private Object mDragInfo;
	private DragView mDragView;
	private int mTouchOffsetX;
	private int mTouchOffsetY;

	private DropTarget mLastDropTarget;
	private RectF mDeleteRegion;

	/**
	 * Shared by moveDrag, drop and exitTarget. findDropTarget writes the point in the target's own
	 * coordinates here, and exitTarget reports the last point found.
	 */
	private final int[] mDropCoordinates = new int[2];
	private final int[] mLocation = new int[2];
	private final Rect mHitRect = new Rect();
	private final Rect mDirty = new Rect();

	public DragLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addDragListener(DragListener l) {
		if (!mListeners.contains(l)) {
			mListeners.add(l);
		}
	}

	public void removeDragListener(DragListener l) {
		mListeners.remove(l);
	}

	public boolean isDraging() {
		return mDragging;
	}

	/**
	 * region is in screen coordinates; null when the delete zone is hidden.
	 */
	public void setDeleteRegion(RectF region) {
		mDeleteRegion = region;
	}

	@Override
	public void startDrag(View v, DragSource source, Object dragInfo, int dragAction) {
		// A second drag while one is running is ignored, so the first source keeps the drag.
		if (mDragging) {
			return;
		}
		offsetOf(v, mLocation);
		// Example: a finger at 150, 300 over a view at 120, 260 gives an offset of 30, 40, and the
		// picture keeps that point under the finger.
		mTouchOffsetX = mLastMotionX - mLocation[0];
		mTouchOffsetY = mLastMotionY - mLocation[1];
		mDragView = new DragView(v, mTouchOffsetX, mTouchOffsetY);
		mDragView.move(mLastMotionX, mLastMotionY);
		mOriginator = v;
		mDragSource = source;
		mDragInfo = dragInfo;
		mLastDropTarget = null;
		mDragging = true;
		v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		// Calling a copy of the list lets listeners add or remove listeners during the callback.
		for (DragListener l : new ArrayList<DragListener>(mListeners)) {
			l.onDragStart(v, source, dragInfo, dragAction);
		}
		invalidate();
	}

	@Override
	public View getDragView() {
		return mOriginator;
	}

	@Override
	public void setDragView(View v) {
		mOriginator = v;
	}

	/**
	 * The position of v's top-left corner in this layer's coordinates.
	 */
	private void offsetOf(View v, int[] out) {
		int x = 0;
		int y = 0;
		View view = v;
		// Walks up to this layer, adding each view's position and subtracting the scroll of every
		// ancestor below the layer.
		while (view != null && view != this) {
			x += view.getLeft();
			y += view.getTop();
			final ViewParent parent = view.getParent();
			view = parent instanceof View ? (View) parent : null;
			if (view != null && view != this) {
				x -= view.getScrollX();
				y -= view.getScrollY();
			}
		}
		out[0] = x;
		out[1] = y;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		// Before a drag, and on every down, the position is only recorded and the event goes on to
		// the children. Returning mDragging takes over the gesture as soon as a drag has started.
		if (action == MotionEvent.ACTION_DOWN || !mDragging) {
			mLastMotionX = (int) ev.getX();
			mLastMotionY = (int) ev.getY();
		} else {
			// The first touch after the long press only takes the touch from the pressed view and
			// reaches no onTouchEvent: it moves or ends the drag here.
			return onTouchEvent(ev);
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mDragging) {
			return super.onTouchEvent(ev);
		}
		final int x = (int) ev.getX();
		final int y = (int) ev.getY();
		mLastMotionX = x;
		mLastMotionY = y;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			moveDrag(x, y);
			break;
		case MotionEvent.ACTION_UP:
			moveDrag(x, y);
			drop(x, y);
			endDrag();
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture exits the hovered target and reports a failed drop with no
			// target to the source.
			if (mLastDropTarget != null) {
				exitTarget(mLastDropTarget, null);
			}
			mDragSource.onDropCompleted(null, false);
			endDrag();
			break;
		}
		return true;
	}

	private void moveDrag(int x, int y) {
		// The union of the old and new bounds redraws both the area the picture left and the area
		// it now covers.
		mDirty.set(mDragView.getBounds());
		mDragView.move(x, y);
		if (mDeleteRegion != null) {
			// The delete region is in screen coordinates, so the layer's screen position is added
			// to the layer-relative point.
			getLocationOnScreen(mLocation);
			mDragView.setTinted(mDeleteRegion.contains(x + mLocation[0], y + mLocation[1]));
		} else {
			mDragView.setTinted(false);
		}
		mDirty.union(mDragView.getBounds());
		invalidate(mDirty);

		final int[] coordinates = mDropCoordinates;
		final DropTarget target = findDropTarget(this, x, y, coordinates);
		// When the target changes, the old one learns which target comes next and the new one
		// learns which it came from, before any onDragOver.
		if (target != mLastDropTarget) {
			if (mLastDropTarget != null) {
				exitTarget(mLastDropTarget, target);
			}
			if (target != null) {
				target.onDragEnter(mDragSource, mLastDropTarget, coordinates[0], coordinates[1],
						mTouchOffsetX, mTouchOffsetY, mDragInfo);
			}
			mLastDropTarget = target;
		}
		if (target != null) {
			target.onDragOver(mDragSource, coordinates[0], coordinates[1], mTouchOffsetX,
					mTouchOffsetY, mDragInfo);
		}
	}

	private void exitTarget(DropTarget target, DropTarget next) {
		final int[] coordinates = mDropCoordinates;
		target.onDragExit(mDragSource, coordinates[0], coordinates[1], mTouchOffsetX,
				mTouchOffsetY, mDragInfo, next);
	}

	private void drop(int x, int y) {
		final int[] coordinates = mDropCoordinates;
		// The target is searched again at the release point. When nothing is found, the hovered
		// target gets onDragExit and the source gets a failed completion with no target.
		final DropTarget target = findDropTarget(this, x, y, coordinates);
		if (target == null) {
			if (mLastDropTarget != null) {
				exitTarget(mLastDropTarget, null);
			}
			mDragSource.onDropCompleted(null, false);
			return;
		}
		boolean success = false;
		// acceptDrop is asked again before onDrop, and success is whatever onDrop returns. The
		// target is passed as a View because it was found in the view tree.
		if (target.acceptDrop(mDragSource, coordinates[0], coordinates[1], mTouchOffsetX,
				mTouchOffsetY, mDragInfo)) {
			success = target.onDrop(mDragSource, coordinates[0], coordinates[1], mTouchOffsetX,
					mTouchOffsetY, mDragInfo);
		}
		mDragSource.onDropCompleted((View) target, success);
	}

	private void endDrag() {
		mDragging = false;
		mLastDropTarget = null;
		// mOriginator is left set, so getDragView still answers after the drop. The picture's
		// bitmap is recycled.
		if (mDragView != null) {
			mDragView.recycle();
			mDragView = null;
		}
		mDragSource = null;
		mDragInfo = null;
		for (DragListener l : new ArrayList<DragListener>(mListeners)) {
			l.onDragEnd();
		}
		invalidate();
	}

	/**
	 * The visible DropTarget under x, y of container (in its scrolled coordinates) that takes the
	 * item, the deepest and topmost first; out gets the point in the target's own coordinates.
	 */
	private DropTarget findDropTarget(ViewGroup container, int x, int y, int[] out) {
		final Rect r = mHitRect;
		// Children are tried from last to first, so the one drawn on top wins. A group is searched
		// before it is tried itself, so a nested target wins over its container.
		for (int i = container.getChildCount() - 1; i >= 0; i--) {
			final View child = container.getChildAt(i);
			if (child.getVisibility() != VISIBLE) {
				continue;
			}
			child.getHitRect(r);
			if (!r.contains(x, y)) {
				continue;
			}
			final int cx = x - child.getLeft();
			final int cy = y - child.getTop();
			if (child instanceof ViewGroup) {
				// Before descending, the point is moved into the child group's scrolled content
				// coordinates.
				final DropTarget target = findDropTarget((ViewGroup) child, cx + child.getScrollX(),
						cy + child.getScrollY(), out);
				if (target != null) {
					return target;
				}
			}
			// acceptDrop also runs during the search, so a target that refuses the item is skipped
			// and one behind it can be found.
			if (child instanceof DropTarget && ((DropTarget) child).acceptDrop(mDragSource, cx, cy,
					mTouchOffsetX, mTouchOffsetY, mDragInfo)) {
				out[0] = cx;
				out[1] = cy;
				return (DropTarget) child;
			}
		}
		return null;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// The picture is drawn after the children so that it stays above them.
		if (mDragging && mDragView != null) {
			mDragView.draw(canvas);
		}
	}
}
