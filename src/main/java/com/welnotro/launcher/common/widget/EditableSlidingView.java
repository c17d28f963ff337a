/*
 * Adds drag-to-reorder to a paged grid (SlidingView). A long press on any item except the last
 * lifts a scaled, translucent snapshot into its own window and hides the original and the last
 * item. Move events slide the snapshot and call onDragOver2, which flips pages near the side edges
 * or animates the items in between one cell over and moves the dragged item in the adapter.
 * mPostLock blocks further reorders until onAnimationEnd clears it. Lifting or cancelling removes
 * the snapshot, restores both views and reports the old and new index to an OnItemChangedListener.
 */
package com.welnotro.launcher.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.welnotro.launcher.common.Utilities;

public class EditableSlidingView extends SlidingView implements Runnable, AnimationListener{
    
    private static final int SLOP = 30;
    private static final String TAG = "EditableSlidingView";

    /**
     * Width in pixels of the side edge zones that trigger a page flip, derived from SLOP.
     */
    private int MOVE_ZONE;
    private boolean mInEdit;
    private View mOriginalView;
    private int mOriginalIndex;
    private DragView mDragView;
    private Rect mRect = new Rect();
    private int mLastX, mLastY;
    private View mLastHoverView;
    private int mLastHoverIndex;
    /**
     * Set while a shift animation runs, so hover events can't start another reorder until
     * onAnimationEnd releases it.
     */
    private boolean mPostLock;
    /**
     * Index the dragged item currently occupies in the adapter. It is updated only after the shift
     * animation finishes.
     */
    private int mLastIndex;
    /**
     * Latest target index. Compared with mOriginalIndex on release to decide whether to notify the
     * listener.
     */
    private int mNewIndex;
    private OnItemChangedListener mChangedListener;

    public EditableSlidingView(Context context) {
        super(context);
        MOVE_ZONE = Utilities.getSizeWithDensity(getContext(), SLOP);
    }

    public EditableSlidingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        MOVE_ZONE = Utilities.getSizeWithDensity(getContext(), SLOP);
    }

    public EditableSlidingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        MOVE_ZONE = Utilities.getSizeWithDensity(getContext(), SLOP);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
            long id) {
        // The adapter's last position is never draggable and is hidden for the length of the drag.
        // Returning true for every position consumes the long press either way.
        if (position != getAdapter().getCount() - 1) {
            // Turns off the adapter's change notification while dragging; onAnimationEnd calls
            // notifyDataSetChanged explicitly.
            getAdapter().setNotifyOnChange(false);
            v.getHitRect(mRect);
            v.setPressed(false);
            // Offsets are the touch point minus the item's centre, so DragView can place the
            // snapshot centred on the item and keep that distance from the finger.
            mDragView = new DragView(getContext(), v, (int) mLastMotionX
                    - mRect.centerX(), (int) mLastMotionY - mRect.centerY());
            mDragView.show((int) mLastMotionX, (int) mLastMotionY);
            mInEdit = true;
            v.setVisibility(View.INVISIBLE);
            mOriginalView = v;
            mLastIndex = position;
            mOriginalIndex = position;
            mNewIndex = position;
            mPostLock = false;
            getViewAtPosition(getAdapter().getCount() - 1).setVisibility(GONE);
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Ends the drag here as well as in onTouchEvent, whichever sees the up or cancel first.
        // Nulling mDragView makes the second pass skip the cleanup.
        switch (ev.getAction()) {
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            if (mDragView != null) {
                mDragView.dismiss();
                mDragView = null;
                mOriginalView.setVisibility(VISIBLE);
                // The listener hears about the drag only if the item ended at a different index
                // from where it started.
                if (mOriginalIndex != mNewIndex) {
                    invokeItemChangedListener(mOriginalView, mOriginalIndex, mNewIndex);
                }
                getViewAtPosition(getAdapter().getCount() - 1).setVisibility(VISIBLE);
                mOriginalView = null;
            }
            mInEdit = false;
            break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mInEdit) {
            switch (ev.getAction()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (mDragView != null) {
                    mDragView.dismiss();
                    mDragView = null;
                    mOriginalView.setVisibility(VISIBLE);
                    if (mOriginalIndex != mNewIndex) {
                        invokeItemChangedListener(mOriginalView, mOriginalIndex, mNewIndex);
                    }
                    getViewAtPosition(getAdapter().getCount() - 1).setVisibility(VISIBLE);
                    mOriginalView = null;
                }
                mInEdit = false;
                break;
            case MotionEvent.ACTION_MOVE:
                int x = (int) ev.getX();
                int y = (int) ev.getY();
                // The window snapshot follows the raw finger position, while the hit test below
                // uses the item-centre point from getRealXy.
                mDragView.move(x, y);
                xy[0] = x;
                xy[1] = y;
                mDragView.getRealXy(xy);
                onDragOver2(xy[0], xy[1]);
                break;
            }
        }
        return super.onTouchEvent(ev);
    }
    
    private final int[] xy = new int[2];

    private synchronized void onDragOver2(int x, int y) {
        // Layout mode 1 disables page flipping and reordering during a drag.
        if (mLayoutMode == 1) {
            return;
        }
        // Near the left or right edge the grid flips one page, if one exists in that direction,
        // instead of reordering.
        if (x < MOVE_ZONE && mCurrentScreen > 0) {
            snapToScreen(mCurrentScreen - 1);
        } else if (mPageWidth - x < MOVE_ZONE && mCurrentScreen < mTotalScreens - 1) {
            snapToScreen(mCurrentScreen + 1);
        } else {
            View view = pointToView(x, y);
            if (view != null && view != mOriginalView && !mPostLock) {
                int hoverIndex = getPositionForView(view);
                view.getHitRect(mRect);
                int realIndex = hoverIndex;
                // Dragging backwards shifts every item from hoverIndex up to mLastIndex - 1 one
                // cell forward in a 3-column grid. Items in column 2 wrap to column 0 of the next
                // row, so they move two cells left and one row down. For example, with mLastIndex
                // 5 and hoverIndex 1, items 1, 3 and 4 slide right and item 2 wraps.
                if (hoverIndex < mLastIndex) {
                    TranslateAnimation animRight1 = null;
                    TranslateAnimation animRight2 = null;
                    for (int i = hoverIndex; i < mLastIndex; i++) {
                        int col = i % 3;
                        if (col == 2) {
                            if (animRight2 == null) {
                                animRight2 = new TranslateAnimation(
                                        Animation.RELATIVE_TO_SELF, 0,
                                        Animation.RELATIVE_TO_SELF, -2.0f,
                                        Animation.RELATIVE_TO_SELF, 0,
                                        Animation.RELATIVE_TO_SELF, 1);
                                animRight2.setDuration(300);
                                animRight2.setFillAfter(true);
                            }
                            getViewAtPosition(i).startAnimation(animRight2);
                        } else {
                            if (animRight1 == null) {
                                animRight1 = new TranslateAnimation(
                                        Animation.RELATIVE_TO_SELF, 0,
                                        Animation.RELATIVE_TO_SELF, 1,
                                        Animation.RELATIVE_TO_SELF, 0,
                                        Animation.RELATIVE_TO_SELF, 0);
                                animRight1.setDuration(300);
                                animRight1.setFillAfter(true);
                            }
                            getViewAtPosition(i).startAnimation(animRight1);
                        }
                    }
                    // All views share one animation per direction, and the listener goes on only
                    // one of them. That single end callback releases the lock.
                    if (animRight1 != null) {
                        animRight1.setAnimationListener(this);
                        mPostLock = true;
                    } else if (animRight2 != null) {
                        animRight2.setAnimationListener(this);
                        mPostLock = true;
                    }
                    if (realIndex != mLastIndex) {
                        // Moves the dragged item's data, found through its tag, to the hovered
                        // slot while the views animate.
                        getAdapter().moveItem(mOriginalView.getTag(), realIndex);
                    }
                } else {
                    // Dragging forwards shifts items mLastIndex + 1 through realIndex one cell
                    // back. Items in column 0 wrap to column 2 of the previous row, two cells
                    // right and one row up. When hoverIndex equals mLastIndex, the loop is empty,
                    // so nothing animates and the lock stays off.
                    TranslateAnimation animLeft1 = null;
                    TranslateAnimation animLeft2 = null;
                    for (int i = mLastIndex + 1; i < realIndex + 1; i++) {
                        int col = i % 3;
                        if (col == 0) {
                            if (animLeft2 == null) {
                                animLeft2 = new TranslateAnimation(
                                        Animation.RELATIVE_TO_SELF, 0,
                                        Animation.RELATIVE_TO_SELF, 2.0f,
                                        Animation.RELATIVE_TO_SELF, 0,
                                        Animation.RELATIVE_TO_SELF, -1);
                                animLeft2.setDuration(300);
                                animLeft2.setFillAfter(true);
                            }
                            getViewAtPosition(i).startAnimation(animLeft2);
                        } else {
                            if (animLeft1 == null) {
                                animLeft1 = new TranslateAnimation(
                                        Animation.RELATIVE_TO_SELF, 0,
                                        Animation.RELATIVE_TO_SELF, -1,
                                        Animation.RELATIVE_TO_SELF, 0,
                                        Animation.RELATIVE_TO_SELF, 0);
                                animLeft1.setDuration(300);
                                animLeft1.setFillAfter(true);
                            }
                            getViewAtPosition(i).startAnimation(animLeft1);
                        }
                    }
                    if (animLeft1 != null) {
                        animLeft1.setAnimationListener(this);
                        mPostLock = true;
                    } else if (animLeft2 != null) {
                        animLeft2.setAnimationListener(this);
                        mPostLock = true;
                    }
                    if (realIndex != mLastIndex) {
                        getAdapter().moveItem(mOriginalView.getTag(), realIndex);
                    }
                }
                mLastHoverView = view;
                mLastHoverIndex = hoverIndex;
                mNewIndex = realIndex;
            } else {
                mLastHoverView = null;
                mLastHoverIndex = -1;
            }
        }
    }
    
    private void onDragOver(int x, int y) {
        if (Math.abs(x - mLastX) <= SLOP && Math.abs(y - mLastY) <= SLOP) {
            if (!mPostLock) {
                mPostLock = true;
                View view = pointToView(x, y);
                if (view != null) {
                    Log.d(TAG, view.toString());
                }
                if (view != null && view != mOriginalView) {
                    int index = getPositionForView(view);
                    view.getHitRect(mRect);
                    int otherX = mRect.centerX();
                    mLastHoverView = view;
                    mLastHoverIndex = index;
                } else {
                    mLastHoverView = null;
                    mLastHoverIndex = -1;
                }
            }
        } else {
            removeCallbacks(this);
            mPostLock = false;
            mLastX = x;
            mLastY = y;
        }
    }

    @Override
    public void run() {
        mPostLock = true;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Rebinds the views to the reordered data, then turns notification off again so later
        // moveItem calls in the same drag stay quiet.
        getAdapter().notifyDataSetChanged();
        getAdapter().setNotifyOnChange(false);
        // After a 50ms delay the new position becomes the base for the next shift and hovering can
        // reorder again.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                mLastIndex = mNewIndex;
                mPostLock = false;
            }
        }, 50);

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }
    
    public void setOnItemChangedListener(OnItemChangedListener listener) {
        mChangedListener = listener;
    }
    
    private void invokeItemChangedListener(View view, int oldIndex, int newIndex) {
        if (mChangedListener != null) {
            mChangedListener.onChanged(view, oldIndex, newIndex);
        }
    }

    /**
     * Floating copy of the pressed item. It lives in a separate WindowManager window, so it can
     * move freely over the grid while the original stays hidden. show must run before move or
     * dismiss, because it creates mLayoutParams and adds the window.
     */
    public class DragView {
        private final float SCALE = 1.1f;

        private View mOriginalView;
        private Bitmap mOriginalBitmap;
        private int mTouchOffsetX, mTouchOffsetY;
        private int mHalfWidth, mHalfHeight;
        private WindowManager.LayoutParams mLayoutParams;
        private WindowManager mWindowManager;
        private ImageView mDragView;

        public DragView(Context context, View originalView, int touchOffsetX,
                int touchOffsetY) {
            mOriginalView = originalView;
            mOriginalBitmap = Utilities.getViewBitmap(mOriginalView);
            mTouchOffsetX = touchOffsetX;
            mTouchOffsetY = touchOffsetY;
            Matrix m = new Matrix();
            m.setScale(SCALE, SCALE);
            // Scales the snapshot by 1.1, and the half sizes come from the scaled bitmap so
            // positioning centres the enlarged image.
            mOriginalBitmap = Bitmap.createBitmap(mOriginalBitmap, 0, 0,
                    mOriginalBitmap.getWidth(), mOriginalBitmap.getHeight(), m,
                    true);
            mHalfWidth = mOriginalBitmap.getWidth() / 2;
            mHalfHeight = mOriginalBitmap.getHeight() / 2;
            mDragView = new ImageView(context);
            // Image alpha 213 out of 255 makes the snapshot about 84% opaque.
            mDragView.setAlpha(213);
            mDragView.setImageBitmap(mOriginalBitmap);
            mWindowManager = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
        }

        public void show(int x, int y) {
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            // Example: touch (120, 200) with item centre (100, 180) gives offsets (20, 20). With a
            // 110px scaled bitmap, x = 120 - 20 - 55 = 45, so the image's centre sits at 100, over
            // the item.
            lp.x = x - mTouchOffsetX - mHalfWidth;
            lp.y = y - mTouchOffsetY - mHalfHeight;
            // The window can't take focus, so key input stays with the grid, and it may extend
            // past the screen edges.
            lp.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            lp.format = PixelFormat.TRANSPARENT;
            mWindowManager.addView(mDragView, lp);
            mLayoutParams = lp;
        }

        /**
         * Turns a finger position into the position of the dragged item's centre, in place in the
         * given array.
         */
        public void getRealXy(int[] xy) {
            xy[0] -= mTouchOffsetX;
            xy[1] -= mTouchOffsetY;
        }

        public void move(int x, int y) {
            mLayoutParams.x = x - mTouchOffsetX - mHalfWidth;
            mLayoutParams.y = y - mTouchOffsetY - mHalfHeight;
            mWindowManager.updateViewLayout(mDragView, mLayoutParams);
        }

        public void dismiss() {
            mWindowManager.removeView(mDragView);
        }

    }
    
    /**
     * Called once per drag, on release, when the final index differs from the starting one.
     */
    public interface OnItemChangedListener {
        void onChanged(View view, int oldIndex, int newIndex);
    }
}
