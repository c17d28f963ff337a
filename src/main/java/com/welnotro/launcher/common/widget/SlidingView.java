/*
 * Adapter-backed grid cut into pages of columns times rows cells; the pages sit side by side and
 * the view scrolls by page widths. Changes to the adapter, grid shape, aspect ratio or size set
 * mDirty, and the next onLayout rebuilds every page in layoutPages. onInterceptTouchEvent decides
 * between a page drag and a tap or long press on the item under the finger. onTouchEvent then
 * drags, flings or clicks, and the Scroller, stepped in computeScroll, animates the snap to a
 * page. dispatchDraw paints one dot per page in the bottom strip.
 */
package com.welnotro.launcher.common.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Scroller;

/**
 * 分页滑动的网格：每页 mNumColumns x mNumRows 个子项，一页一个 ViewGroup，横向排开，
 * 左右滑动翻页，底部 paginatorSpace 高度内画页码点。
 */
public class SlidingView extends AdapterView<SlidingAdapter> implements AdapterView.OnItemLongClickListener {

	/**
	 * Fling speed in pixels per second, the unit given by computeCurrentVelocity(1000, ...). A
	 * drag released faster than this turns to the adjacent page.
	 */
	private static final int SNAP_VELOCITY = 1000;
	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_DOWN = 1;
	private static final int TOUCH_STATE_SCROLLING = 2;
	/**
	 * The states are ordered: interception returns true for SCROLLING and anything above it, so a
	 * long press also keeps the gesture from the children.
	 */
	private static final int TOUCH_STATE_LONG_PRESSED = 3;

	protected int mCurrentScreen;
	protected Rect mTempRect = new Rect();
	/** 底部留给页码点的高度 */
	protected int paginatorSpace;
	protected float mLastMotionX;
	protected float mLastMotionY;
	/** 1: 正在滚动 */
	protected int mLayoutMode;
	protected int mPageWidth;
	/**
	 * Number of pages, the item count divided by cells per page and rounded up; 0 when there is no
	 * adapter or no items.
	 */
	protected int mTotalScreens;

	private SlidingAdapter mAdapter;
	private int mNumColumns = 3;
	private int mNumRows = 3;
	private float mAspectRatio;
	private int mSelectedPosition = -1;
	/**
	 * True when the pages must be rebuilt on the next layout; it starts true so that the first
	 * layout builds them.
	 */
	private boolean mDirty = true;
	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mTouchState = TOUCH_STATE_REST;
	private int mTouchSlop;
	private int mMaximumVelocity;
	/**
	 * Child under the finger at ACTION_DOWN; cleared when the finger moves vertically past the
	 * slop, which cancels the click on release.
	 */
	private View mMotionView;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDirty = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	private final Runnable mCheckForLongPress = new Runnable() {
		public void run() {
			View v = mMotionView;
			// Acts only while the finger is still down and not scrolling, and only if the view was
			// not dropped by a vertical move.
			if (mTouchState == TOUCH_STATE_DOWN && v != null) {
				int position = getPositionForView(v);
				if (position >= 0 && performLongPress(v, position)) {
					// Entering LONG_PRESSED means the release will not also click, since the click
					// on ACTION_UP requires state DOWN.
					mTouchState = TOUCH_STATE_LONG_PRESSED;
				}
			}
		}
	};

	public SlidingView(Context context) {
		super(context);
		init();
	}

	public SlidingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SlidingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mScroller = new Scroller(getContext());
		ViewConfiguration configuration = ViewConfiguration.get(getContext());
		mTouchSlop = configuration.getScaledTouchSlop();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
		paginatorSpace = (int) (20 * getResources().getDisplayMetrics().density);
		setWillNotDraw(false);
		// The view's own listener returns false, so until another listener is set a long press
		// leaves the state at DOWN and the release still clicks.
		setOnItemLongClickListener(this);
	}

	@Override
	public SlidingAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(SlidingAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		mObserver.onChanged();
	}

	@Override
	public View getSelectedView() {
		return getViewAtPosition(mSelectedPosition);
	}

	@Override
	public void setSelection(int position) {
		mSelectedPosition = position;
		if (position >= 0) {
			// Turns the position into its page, e.g. position 20 in a 3x3 grid is page 2; the snap
			// is skipped if an animation is still running.
			snapToScreen(position / (mNumColumns * mNumRows));
		}
	}

	public void setNumColumns(int numColumns) {
		mNumColumns = numColumns;
		mObserver.onChanged();
	}

	public void setNumRows(int numRows) {
		mNumRows = numRows;
		mObserver.onChanged();
	}

	/** 子项的宽高比（宽/高），0 表示填满格子 */
	public void setAspectRatio(float ratio) {
		mAspectRatio = ratio;
		mObserver.onChanged();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		return false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
		if (mPageWidth != width) {
			mPageWidth = width;
			mDirty = true;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mDirty = true;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mDirty) {
			layoutPages();
		}
	}

	/** 按适配器重建所有页面 */
	private void layoutPages() {
		mDirty = false;
		// Pages are emptied first so that any item view the adapter hands back again is free to
		// join a new page.
		for (int i = getChildCount() - 1; i >= 0; i--) {
			((ViewGroup) getChildAt(i)).removeAllViewsInLayout();
		}
		removeAllViewsInLayout();
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		int perPage = mNumColumns * mNumRows;
		mTotalScreens = (count + perPage - 1) / perPage;
		int width = getWidth();
		int height = getHeight();
		int cellWidth = (width - getPaddingLeft() - getPaddingRight()) / mNumColumns;
		int cellHeight = (height - getPaddingTop() - getPaddingBottom() - paginatorSpace) / mNumRows;
		// Worked case: 720x1000 px, no padding, a 40 px dot strip and a 3x3 grid give cells of
		// 240x320, a gap of 12 and items of 216x296.
		int gap = Math.min(cellWidth, cellHeight) / 20;
		int itemWidth = Math.max(0, cellWidth - gap * 2);
		int itemHeight = Math.max(0, cellHeight - gap * 2);
		if (mAspectRatio > 0 && !Float.isInfinite(mAspectRatio)) {
			// Fits the ratio inside the item box: with ratio 1 the 216x296 box becomes 216x216,
			// and a wider ratio that would overflow the height shrinks the width instead.
			if (itemWidth / mAspectRatio <= itemHeight) {
				itemHeight = (int) (itemWidth / mAspectRatio);
			} else {
				itemWidth = (int) (itemHeight * mAspectRatio);
			}
		}
		for (int page = 0; page < mTotalScreens; page++) {
			Page holder = new Page(getContext());
			for (int i = 0; i < perPage && page * perPage + i < count; i++) {
				View child = mAdapter.getView(page * perPage + i, null, this);
				if (child.getParent() != null) {
					((ViewGroup) child.getParent()).removeViewInLayout(child);
				}
				holder.add(child, new ViewGroup.LayoutParams(itemWidth, itemHeight));
				child.measure(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
				// Each item is centred in its cell, e.g. offset (240-216)/2 = 12 horizontally;
				// coordinates are relative to the page, not to this view.
				int left = getPaddingLeft() + (i % mNumColumns) * cellWidth + (cellWidth - itemWidth) / 2;
				int top = getPaddingTop() + (i / mNumColumns) * cellHeight + (cellHeight - itemHeight) / 2;
				child.layout(left, top, left + itemWidth, top + itemHeight);
			}
			addViewInLayout(holder, -1, new ViewGroup.LayoutParams(width, height), true);
			holder.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			// Page n spans n*width to (n+1)*width, so a scrollX of n*width shows it, e.g. page 1
			// at 720..1440.
			holder.layout(page * width, 0, (page + 1) * width, height);
		}
		// When the pages shrank, the current page is pulled back to the last one that exists, or
		// to 0.
		if (mCurrentScreen > mTotalScreens - 1) {
			mCurrentScreen = Math.max(0, mTotalScreens - 1);
		}
		// Jumps to the current page only when no snap is animating, so a running animation is not
		// cut short.
		if (mScroller.isFinished()) {
			scrollTo(mCurrentScreen * width, 0);
		}
		invalidate();
	}

	public View getViewAtPosition(int position) {
		int perPage = mNumColumns * mNumRows;
		if (position < 0 || position / perPage >= getChildCount()) {
			return null;
		}
		return ((ViewGroup) getChildAt(position / perPage)).getChildAt(position % perPage);
	}

	@Override
	public int getPositionForView(View view) {
		int perPage = mNumColumns * mNumRows;
		for (int page = 0; page < getChildCount(); page++) {
			ViewGroup holder = (ViewGroup) getChildAt(page);
			int index = holder.indexOfChild(view);
			if (index >= 0) {
				return page * perPage + index;
			}
		}
		return INVALID_POSITION;
	}

	/**
	 * 返回当前页中包含该点（本控件坐标）的可见子项，并把它的区域（页内坐标）留在 mTempRect 中。
	 */
	public View pointToView(int x, int y) {
		if (mCurrentScreen >= getChildCount()) {
			return null;
		}
		ViewGroup holder = (ViewGroup) getChildAt(mCurrentScreen);
		// Converts to page coordinates by adding the scroll offset and subtracting the page's left
		// edge, e.g. x 100 with scrollX 720 on page 1 (left 720) gives 100.
		int px = x + getScrollX() - holder.getLeft();
		int py = y + getScrollY() - holder.getTop();
		for (int i = 0; i < holder.getChildCount(); i++) {
			View child = holder.getChildAt(i);
			if (child.getVisibility() == VISIBLE) {
				child.getHitRect(mTempRect);
				if (mTempRect.contains(px, py)) {
					return child;
				}
			}
		}
		return null;
	}

	public void snapToScreen(int whichScreen) {
		// Requests made during an animation are dropped, which is why snapToDestination forces the
		// scroller to finish first.
		if (!mScroller.isFinished()) {
			return;
		}
		whichScreen = Math.max(0, Math.min(whichScreen, mTotalScreens - 1));
		if (whichScreen != mCurrentScreen) {
			mLayoutMode = 1;
		}
		mCurrentScreen = whichScreen;
		int delta = whichScreen * mPageWidth - getScrollX();
		// The duration in ms equals the distance in pixels, at least 1, e.g. 360 px takes 360 ms.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.max(1, Math.abs(delta)));
		invalidate();
	}

	private void snapToDestination() {
		if (mPageWidth > 0) {
			mScroller.forceFinished(true);
			// Rounds to the nearest page: scrollX 1000 with width 720 gives (1000+360)/720 = 1.
			snapToScreen((getScrollX() + mPageWidth / 2) / mPageWidth);
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		} else {
			mLayoutMode = 0;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_MOVE && mTouchState >= TOUCH_STATE_SCROLLING) {
			return true;
		}
		float x = ev.getX();
		float y = ev.getY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = x;
			mLastMotionY = y;
			// A touch during an animation stops it and takes over as a drag, so the page can be
			// caught mid-flight.
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
				mTouchState = TOUCH_STATE_SCROLLING;
			} else {
				mTouchState = TOUCH_STATE_DOWN;
				mMotionView = pointToView((int) x, (int) y);
				removeCallbacks(mCheckForLongPress);
				if (mMotionView != null && isLongClickable()) {
					postDelayed(mCheckForLongPress, ViewConfiguration.getLongPressTimeout());
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			checkMove(x, y);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(mCheckForLongPress);
			mTouchState = TOUCH_STATE_REST;
			break;
		}
		// True steals the rest of the gesture from the children and routes it to onTouchEvent.
		return mTouchState >= TOUCH_STATE_SCROLLING;
	}

	/** 横向移动超过 touch slop 开始滚动，纵向超过则取消长按 */
	private void checkMove(float x, float y) {
		if (mTouchState == TOUCH_STATE_DOWN) {
			// Horizontal movement is checked first, so a diagonal move past the slop on both axes
			// becomes a scroll.
			if (Math.abs(x - mLastMotionX) > mTouchSlop) {
				removeCallbacks(mCheckForLongPress);
				mTouchState = TOUCH_STATE_SCROLLING;
				mLastMotionX = x;
			} else if (Math.abs(y - mLastMotionY) > mTouchSlop) {
				removeCallbacks(mCheckForLongPress);
				mMotionView = null;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		float x = ev.getX();
		float y = ev.getY();
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
				mTouchState = TOUCH_STATE_SCROLLING;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			checkMove(x, y);
			if (mTouchState == TOUCH_STATE_SCROLLING) {
				scrollBy((int) (mLastMotionX - x), 0);
				mLastMotionX = x;
			}
			break;
		case MotionEvent.ACTION_UP:
			removeCallbacks(mCheckForLongPress);
			if (mTouchState == TOUCH_STATE_SCROLLING) {
				mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
				int velocityX = (int) mVelocityTracker.getXVelocity();
				// Positive velocity means the finger moved right, which goes to the previous page;
				// a slower release snaps to whichever page is nearest.
				if (velocityX > SNAP_VELOCITY && mCurrentScreen > 0) {
					snapToScreen(mCurrentScreen - 1);
				} else if (velocityX < -SNAP_VELOCITY && mCurrentScreen < mTotalScreens - 1) {
					snapToScreen(mCurrentScreen + 1);
				} else {
					snapToDestination();
				}
			} else if (mTouchState == TOUCH_STATE_DOWN && mMotionView != null
					&& mMotionView == pointToView((int) x, (int) y)) {
				// Reached only when the finger stayed in DOWN state and is released over the same
				// item it went down on.
				int position = getPositionForView(mMotionView);
				performItemClick(mMotionView, position, mAdapter.getItemId(position));
			}
			endTouch();
			break;
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(mCheckForLongPress);
			if (mTouchState == TOUCH_STATE_SCROLLING) {
				snapToDestination();
			}
			endTouch();
			break;
		}
		return true;
	}

	private void endTouch() {
		mTouchState = TOUCH_STATE_REST;
		mMotionView = null;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	private boolean performLongPress(View child, int position) {
		OnItemLongClickListener listener = getOnItemLongClickListener();
		return listener != null && listener.onItemLongClick(this, child, position, mAdapter.getItemId(position));
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mTotalScreens > 1 && paginatorSpace > 0) {
			float radius = paginatorSpace / 6f;
			// The radius is a sixth of the strip and centres are four radii apart, so starting
			// 2*(n-1) radii left of centre centres the row. Adding scrollX keeps the dots fixed on
			// screen while the pages scroll.
			float cx = getScrollX() + getWidth() / 2f - (mTotalScreens - 1) * radius * 2;
			float cy = getHeight() - getPaddingBottom() - paginatorSpace / 2f;
			for (int i = 0; i < mTotalScreens; i++) {
				mPaint.setColor(i == mCurrentScreen ? 0xFFFFFFFF : 0x80FFFFFF);
				canvas.drawCircle(cx + i * radius * 4, cy, radius, mPaint);
			}
		}
	}

	/** 一页子项的容器，子项由 SlidingView 摆放 */
	private static class Page extends ViewGroup {
		Page(Context context) {
			super(context);
		}

		void add(View child, ViewGroup.LayoutParams params) {
			addViewInLayout(child, -1, params, true);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			// 子项已由 SlidingView.layoutPages 摆放
		}
	}
}
