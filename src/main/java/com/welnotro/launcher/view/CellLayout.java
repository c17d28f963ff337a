/*
 * Lays out one workspace screen as a fixed grid whose column and row counts come from the
 * short-axis and long-axis attributes, swapped by orientation. Each child carries a LayoutParams
 * with a top-left cell and spans. onMeasure derives the cell size from the size it is given and
 * sizes every child to its cells, and onLayout places each child from the start padding and its
 * cell. A view map, kept in step by onViewAdded, onViewRemoved and lockViewMap, records which view
 * holds each cell. findAllVacantCells copies that map into a CellInfo, which findNearestVacantArea
 * and findCellForSpan search for free areas.
 */
package com.welnotro.launcher.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.welnotro.launcher.R;

/**
 * One workspace screen: a grid of cells (columns along the short axis in portrait) whose children
 * sit at a cell and span one or more cells. A view map records which view holds each cell.
 */
public class CellLayout extends ViewGroup {

	/**
	 * Cell size in pixels. It starts from the attributes, and onMeasure replaces it whenever the
	 * size it is given is not UNSPECIFIED, so pixel-to-cell math is exact only after a measure
	 * pass.
	 */
	private int mCellWidth;
	private int mCellHeight;

	/**
	 * Paddings are named by axis, and leftPadding, topPadding and onMeasure map them to sides by
	 * orientation. The end paddings only shrink the cells and never move a child.
	 */
	private final int mLongAxisStartPadding;
	private final int mLongAxisEndPadding;
	private final int mShortAxisStartPadding;
	private final int mShortAxisEndPadding;

	private final boolean mPortrait;
	private final int mCountX;
	private final int mCountY;

	/** The view holding each cell, [x][y]; null for a vacant cell. */
	private final View[][] mViewMap;

	public CellLayout(Context context) {
		this(context, null);
	}

	public CellLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CellLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CellLayout, defStyle, 0);
		mCellWidth = a.getDimensionPixelSize(R.styleable.CellLayout_cellWidth, 80);
		mCellHeight = a.getDimensionPixelSize(R.styleable.CellLayout_cellHeight, 100);
		mLongAxisStartPadding = a.getDimensionPixelSize(R.styleable.CellLayout_longAxisStartPadding, 0);
		mLongAxisEndPadding = a.getDimensionPixelSize(R.styleable.CellLayout_longAxisEndPadding, 0);
		mShortAxisStartPadding = a.getDimensionPixelSize(R.styleable.CellLayout_shortAxisStartPadding, 0);
		mShortAxisEndPadding = a.getDimensionPixelSize(R.styleable.CellLayout_shortAxisEndPadding, 0);
		final int shortAxisCells = a.getInt(R.styleable.CellLayout_shortAxisCells, 4);
		final int longAxisCells = a.getInt(R.styleable.CellLayout_longAxisCells, 4);
		a.recycle();

		// Any orientation other than landscape, an undefined one included, counts as portrait.
		mPortrait = context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
		// Example: shortAxisCells 4 and longAxisCells 5 give a 4 by 5 grid in portrait and a 5 by
		// 4 grid in landscape.
		mCountX = mPortrait ? shortAxisCells : longAxisCells;
		mCountY = mPortrait ? longAxisCells : shortAxisCells;
		mViewMap = new View[mCountX][mCountY];
		setAlwaysDrawnWithCacheEnabled(false);
	}

	public int getCountX() {
		return mCountX;
	}

	public int getCountY() {
		return mCountY;
	}

	private int leftPadding() {
		return mPortrait ? mShortAxisStartPadding : mLongAxisStartPadding;
	}

	private int topPadding() {
		return mPortrait ? mLongAxisStartPadding : mShortAxisStartPadding;
	}

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		// The new child takes over its cells even if another view already holds them. The earlier
		// view keeps any cells it does not share.
		markCells(child, child);
	}

	@Override
	public void onViewRemoved(View child) {
		super.onViewRemoved(child);
		// Only cells that still point at this child are cleared, so a cell that a later child was
		// marked over stays with that child. Negative indices are skipped inside the loop.
		final LayoutParams lp = (LayoutParams) child.getLayoutParams();
		for (int x = lp.cellX; x < lp.cellX + lp.cellHSpan && x < mCountX; x++) {
			for (int y = lp.cellY; y < lp.cellY + lp.cellVSpan && y < mCountY; y++) {
				if (x >= 0 && y >= 0 && mViewMap[x][y] == child) {
					mViewMap[x][y] = null;
				}
			}
		}
	}

	/**
	 * Writes value into every cell the span covers, clipped to the grid: a cellX of -1 with span 2
	 * marks only column 0. It reads the params as they are at the call, so editing a child's
	 * params later leaves the map out of date until lockViewMap runs.
	 */
	private void markCells(View child, View value) {
		final LayoutParams lp = (LayoutParams) child.getLayoutParams();
		for (int x = Math.max(0, lp.cellX); x < lp.cellX + lp.cellHSpan && x < mCountX; x++) {
			for (int y = Math.max(0, lp.cellY); y < lp.cellY + lp.cellVSpan && y < mCountY; y++) {
				mViewMap[x][y] = value;
			}
		}
	}

	/**
	 * Rebuilds the view map from the children where they stand now, a later child over an earlier
	 * one in a shared cell: after an item is put into a cell that a dragged view still holds, the
	 * cell stays the new item's when the dragged view leaves.
	 */
	public void lockViewMap() {
		// Clearing first drops cells held by views whose params have since moved. Marking in child
		// order then lets the later child win a shared cell.
		for (int x = 0; x < mCountX; x++) {
			for (int y = 0; y < mCountY; y++) {
				mViewMap[x][y] = null;
			}
		}
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			markCells(child, child);
		}
	}

	/**
	 * The view holding cell x, y, or null.
	 */
	public View getChildAt(int x, int y) {
		// Coordinates outside the grid return null instead of throwing. This overloads
		// ViewGroup.getChildAt(int), which onMeasure and onLayout call with a child index.
		if (x < 0 || y < 0 || x >= mCountX || y >= mCountY) {
			return null;
		}
		return mViewMap[x][y];
	}

	/**
	 * A snapshot of the vacant cells. occupiedCells, if given, is the occupation to use (index
	 * y * countX + x); otherwise the view map is used, with ignoreView's cells counted vacant.
	 */
	public CellInfo findAllVacantCells(boolean[] occupiedCells, View ignoreView) {
		// The result is a copy, so later changes to the view map or to occupiedCells do not reach
		// it.
		final CellInfo info = new CellInfo(mCountX, mCountY);
		for (int x = 0; x < mCountX; x++) {
			for (int y = 0; y < mCountY; y++) {
				if (occupiedCells != null) {
					// The flat array is row-major: with countX 4, cell x 1, y 2 reads index 2 * 4
					// + 1 = 9.
					info.occupied[x][y] = occupiedCells[y * mCountX + x];
				} else {
					final View v = mViewMap[x][y];
					// Counting ignoreView's cells as vacant lets a view's own cells count as free
					// when searching a place for that same view.
					info.occupied[x][y] = v != null && v != ignoreView;
				}
			}
		}
		return info;
	}

	/**
	 * The top-left cell of the vacant spanX by spanY area nearest to pixel x, y (in this layout's
	 * coordinates), or null when none is free.
	 */
	public int[] findNearestVacantArea(int pixelX, int pixelY, int spanX, int spanY,
			CellInfo vacant, int[] recycle) {
		// recycle is written only when a free area is found; otherwise it keeps its old contents
		// and null is returned.
		int[] best = recycle != null ? recycle : new int[2];
		double bestDistance = Double.MAX_VALUE;
		boolean found = false;
		// The loop bounds keep every candidate area inside the grid, which isFree relies on.
		for (int x = 0; x + spanX <= mCountX; x++) {
			for (int y = 0; y + spanY <= mCountY; y++) {
				if (!vacant.isFree(x, y, spanX, spanY)) {
					continue;
				}
				// Distance is measured to the centre of the candidate area. With 80 by 100 cells
				// and no padding, a 2 by 1 area at cell 1, 0 has its centre at 160, 50.
				final double cx = leftPadding() + (x + spanX / 2.0) * mCellWidth;
				final double cy = topPadding() + (y + spanY / 2.0) * mCellHeight;
				final double d = Math.hypot(cx - pixelX, cy - pixelY);
				// Strict less-than keeps the first area found among equal distances, scanning
				// column by column.
				if (d < bestDistance) {
					bestDistance = d;
					best[0] = x;
					best[1] = y;
					found = true;
				}
			}
		}
		return found ? best : null;
	}

	/**
	 * The cell under pixel x, y (clamped to the grid).
	 */
	public void pointToCell(int x, int y, int[] result) {
		// Integer division truncates toward zero, and the clamp pulls points past either edge back
		// into the grid. With cell width 80 and no padding, x 250 gives column 3.
		result[0] = Math.max(0, Math.min(mCountX - 1, (x - leftPadding()) / Math.max(1, mCellWidth)));
		result[1] = Math.max(0, Math.min(mCountY - 1, (y - topPadding()) / Math.max(1, mCellHeight)));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Horizontal padding is the short-axis pair in portrait and the long-axis pair in
		// landscape, matching leftPadding and topPadding.
		final int hPadding = mPortrait ? mShortAxisStartPadding + mShortAxisEndPadding
				: mLongAxisStartPadding + mLongAxisEndPadding;
		final int vPadding = mPortrait ? mLongAxisStartPadding + mLongAxisEndPadding
				: mShortAxisStartPadding + mShortAxisEndPadding;
		// UNSPECIFIED keeps the cell size and grows the layout to fit it. Any other mode, AT_MOST
		// included, fits the cells to the given size: width 480 with no padding and 4 columns
		// gives cells 120 wide, and any remainder goes unused.
		if (widthMode == MeasureSpec.UNSPECIFIED) {
			width = mCellWidth * mCountX + hPadding;
		} else {
			mCellWidth = (width - hPadding) / mCountX;
		}
		if (heightMode == MeasureSpec.UNSPECIFIED) {
			height = mCellHeight * mCountY + vPadding;
		} else {
			mCellHeight = (height - vPadding) / mCountY;
		}
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			final LayoutParams lp = (LayoutParams) child.getLayoutParams();
			// Each child gets exactly its spanned cells less its margins, clamped at 0. The width
			// and height in its params are not used.
			final int w = lp.cellHSpan * mCellWidth - lp.leftMargin - lp.rightMargin;
			final int h = lp.cellVSpan * mCellHeight - lp.topMargin - lp.bottomMargin;
			child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, w), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(Math.max(0, h), MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			final LayoutParams lp = (LayoutParams) child.getLayoutParams();
			final int left = leftPadding() + lp.cellX * mCellWidth + lp.leftMargin;
			final int top = topPadding() + lp.cellY * mCellHeight + lp.topMargin;
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Only this class's LayoutParams pass. Children added with other params go through
		// generateLayoutParams and get cell 0, 0 with a 1 by 1 span.
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(0, 0, 1, 1);
	}

	/**
	 * Where a child sits: its top-left cell and how many cells it spans.
	 */
	public static class LayoutParams extends ViewGroup.MarginLayoutParams {
		/**
		 * These public fields may hold values outside the grid: markCells clips them, and onLayout
		 * uses them as given.
		 */
		public int cellX;
		public int cellY;
		public int cellHSpan = 1;
		public int cellVSpan = 1;

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}

		public LayoutParams(int cellX, int cellY, int cellHSpan, int cellVSpan) {
			super(MATCH_PARENT, MATCH_PARENT);
			this.cellX = cellX;
			this.cellY = cellY;
			// Spans below 1 become 1 here. The other constructors keep the default of 1, though
			// callers can still overwrite the public fields.
			this.cellHSpan = Math.max(1, cellHSpan);
			this.cellVSpan = Math.max(1, cellVSpan);
		}
	}

	/**
	 * Which cells of a screen are taken, as found by findAllVacantCells.
	 */
	public static final class CellInfo {
		/**
		 * Indexed [x][y] like the view map, not by the row-major flat index that
		 * findAllVacantCells reads.
		 */
		final boolean[][] occupied;
		final int countX;
		final int countY;

		CellInfo(int countX, int countY) {
			this.countX = countX;
			this.countY = countY;
			occupied = new boolean[countX][countY];
		}

		/**
		 * Precondition: the area lies inside the grid. Both callers keep it there through their
		 * loop bounds.
		 */
		boolean isFree(int x, int y, int spanX, int spanY) {
			for (int i = x; i < x + spanX; i++) {
				for (int j = y; j < y + spanY; j++) {
					if (occupied[i][j]) {
						return false;
					}
				}
			}
			return true;
		}

		/**
		 * Finds the first free spanX by spanY area, row by row; true and its top-left cell in
		 * cellXY when there is one.
		 */
		public boolean findCellForSpan(int[] cellXY, int spanX, int spanY) {
			// Rows are the outer loop, so the topmost free area wins, then the leftmost within
			// that row. In an empty 4 by 4 grid a 2 by 2 span lands at 0, 0.
			for (int y = 0; y + spanY <= countY; y++) {
				for (int x = 0; x + spanX <= countX; x++) {
					if (isFree(x, y, spanX, spanY)) {
						cellXY[0] = x;
						cellXY[1] = y;
						return true;
					}
				}
			}
			return false;
		}
	}
}
