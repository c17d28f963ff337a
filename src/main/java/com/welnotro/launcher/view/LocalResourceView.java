/*
 * Shows an adapter's items as swipeable pages of equal cells. The view takes every touch:
 * horizontal drags scroll it, a release snaps to a page through the Scroller and computeScroll,
 * and performClickAt turns a tap into an item position. onLayout rebuilds the children whenever
 * mDirty is set, which data, adapter, grid and page changes all do. Page dots are drawn after the
 * children.
 */
package com.welnotro.launcher.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Scroller;

import com.welnotro.launcher.R;

/**
 * 功能表图片、音乐、视频标签的分页网格：每页 列数 x 行数 个格子，左右滑动翻页，底部留出
 * pager_height_new 的高度画页码点。触摸全部由自己处理，点击格子时回调 OnItemClickListener。
 * 只有当前页和左右两页的格子被创建。
 */
public class LocalResourceView extends AdapterView<BaseAdapter> {

	private BaseAdapter mAdapter;
	private int mNumColumns = 3;
	private int mNumRows = 3;
	private int mCurrentPage;
	private final int mPagerHeight;
	private final Drawable mDotNormal;
	private final Drawable mDotSelected;
	private final Scroller mScroller;
	private final int mTouchSlop;
	private float mDownX;
	private float mLastX;
	private boolean mScrolling;
	/** 数据、页或格数变了，下次布局重建格子 */
	private boolean mDirty = true;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// A smaller data set can leave the current page past the end, in which case the view
			// jumps back to the first page without animation.
			if (mCurrentPage >= getPageCount()) {
				mCurrentPage = 0;
				scrollTo(0, 0);
			}
			mDirty = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public LocalResourceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LocalResourceView);
		mPagerHeight = a.getDimensionPixelSize(R.styleable.LocalResourceView_pager_height_new, 0);
		a.recycle();
		mDotNormal = getResources().getDrawable(R.drawable.func_pagedot_normal);
		mDotSelected = getResources().getDrawable(R.drawable.func_pagedot_selected);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setWillNotDraw(false);
	}

	@Override
	public BaseAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(BaseAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(mObserver);
		}
		mCurrentPage = 0;
		scrollTo(0, 0);
		mDirty = true;
		requestLayout();
	}

	public void setNumColumns(int numColumns) {
		mNumColumns = numColumns;
		mDirty = true;
		requestLayout();
	}

	public void setNumRows(int numRows) {
		mNumRows = numRows;
		mDirty = true;
		requestLayout();
	}

	private int getPageSize() {
		return mNumColumns * mNumRows;
	}

	public int getPageCount() {
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		// Rounds up: 20 items in a 3 by 3 grid give (20 + 8) / 9 = 3 pages. With no adapter or no
		// items the count is 0.
		return (count + getPageSize() - 1) / getPageSize();
	}

	public int getCurrentPage() {
		return mCurrentPage;
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
		// Scrolls to the page holding the position: in a 3 by 3 grid, position 10 is on page 1.
		snapToPage(position / getPageSize());
	}

	/**
	 * 在格子里找 tag 相同的那一项（缩略图加载完成时用）
	 */
	public View findViewWithTag2(Object tag) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// tag must not be null. Only the built cells, those on the current and neighbouring
			// pages, are searched.
			if (tag.equals(child.getTag())) {
				return child;
			}
		}
		return null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes whatever size it is given; children are measured in onLayout instead.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
				MeasureSpec.getSize(heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// A pass with neither a size change nor the dirty flag keeps the existing cells.
		if (!mDirty && !changed) {
			return;
		}
		mDirty = false;
		removeAllViewsInLayout();
		if (mAdapter == null) {
			return;
		}
		final int width = getWidth();
		final int cellWidth = width / mNumColumns;
		final int cellHeight = (getHeight() - mPagerHeight) / mNumRows;
		final int count = mAdapter.getCount();
		// Example: on page 2 of the 3-page case above, first is 9 and last is min(20, 36) = 20, so
		// positions 9 to 19 are built.
		final int first = Math.max(0, mCurrentPage - 1) * getPageSize();
		final int last = Math.min(count, (mCurrentPage + 2) * getPageSize());
		for (int position = first; position < last; position++) {
			int page = position / getPageSize();
			int index = position % getPageSize();
			// Every rebuild asks for a new view for each position, since no convertView is passed.
			View child = mAdapter.getView(position, null, this);
			LayoutParams lp = child.getLayoutParams();
			if (lp == null) {
				lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			}
			// Passing true adds the child without requesting another layout from inside this one.
			addViewInLayout(child, -1, lp, true);
			child.measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
			// Pages sit side by side, each one view width wide. In a 3 by 3 grid, position 13 is
			// index 4 on page 1, which is column 1, row 1 of the second page.
			int left = page * width + index % mNumColumns * cellWidth;
			int top = index / mNumColumns * cellHeight;
			child.layout(left, top, left + cellWidth, top + cellHeight);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		final int pages = getPageCount();
		if (pages > 1 && mPagerHeight > 0) {
			final int size = mDotNormal.getIntrinsicWidth();
			// Dots are spaced two dot widths apart and centred in the bottom strip. Adding the
			// scroll offset keeps the row fixed on screen while the pages move.
			int left = getScrollX() + (getWidth() - pages * size * 2) / 2;
			final int top = getHeight() - (mPagerHeight + size) / 2;
			for (int i = 0; i < pages; i++) {
				Drawable dot = i == mCurrentPage ? mDotSelected : mDotNormal;
				dot.setBounds(left, top, left + size, top + size);
				dot.draw(canvas);
				left += size * 2;
			}
		}
	}

	public void snapToPage(int page) {
		// Clamped to the existing pages. With no pages the upper bound is -1, and the max turns it
		// into 0.
		page = Math.max(0, Math.min(page, getPageCount() - 1));
		boolean changed = page != mCurrentPage;
		mCurrentPage = page;
		// Scrolls from the current offset, so a partial drag finishes from where it stands within
		// 300 ms.
		mScroller.startScroll(getScrollX(), 0, page * getWidth() - getScrollX(), 0, 300);
		// Cells are rebuilt only when the page actually changes, so snapping back keeps them.
		if (changed) {
			mDirty = true;
			requestLayout();
		}
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			invalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Children never receive touches, so taps reach items only through performClickAt.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = x;
			mScrolling = false;
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mScrolling || Math.abs(x - mDownX) > mTouchSlop) {
				mScrolling = true;
				// Past the slop the view follows the finger from the last point, so the slop
				// distance itself is never scrolled.
				scrollBy((int) (mLastX - x), 0);
				mLastX = x;
			}
			break;
		// Example: with width 480 and scroll 730, a drag snaps to (730 + 240) / 480 = 2. A tap
		// that lands while the page is still off its resting offset settles the page instead of
		// clicking.
		case MotionEvent.ACTION_UP:
			if (mScrolling) {
				// 滑过半页以上翻页
				snapToPage((getScrollX() + getWidth() / 2) / Math.max(1, getWidth()));
			} else if (getScrollX() != mCurrentPage * getWidth()) {
				snapToPage(mCurrentPage);
			} else {
				performClickAt((int) x + getScrollX(), (int) event.getY());
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			snapToPage(mCurrentPage);
			break;
		}
		return true;
	}

	private void performClickAt(int x, int y) {
		if (mAdapter == null || getWidth() == 0) {
			return;
		}
		// x is in content coordinates, so the page offset is removed before scaling to a column.
		// With width 480 and 3 columns, content x 700 on page 1 gives (700 - 480) * 3 / 480 = 1.
		// Rows are scaled over the height above the dot strip.
		int col = (x - mCurrentPage * getWidth()) * mNumColumns / getWidth();
		int row = y * mNumRows / Math.max(1, getHeight() - mPagerHeight);
		if (col < 0 || col >= mNumColumns || row < 0 || row >= mNumRows) {
			return;
		}
		int position = mCurrentPage * getPageSize() + row * mNumColumns + col;
		// A tap on an empty cell of the last page does nothing.
		if (position < mAdapter.getCount()) {
			View child = null;
			for (int i = 0; i < getChildCount(); i++) {
				View v = getChildAt(i);
				// Cell bounds are in content coordinates, like x. If no built cell contains the
				// point, performItemClick gets null.
				if (v.getLeft() <= x && x < v.getRight() && v.getTop() <= y && y < v.getBottom()) {
					child = v;
				}
			}
			performItemClick(child, position, mAdapter.getItemId(position));
		}
	}
}
