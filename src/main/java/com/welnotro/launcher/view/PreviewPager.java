/*
 * Draws a row of page dots centred in the view, one per page, with the dot for the current page in
 * its selected state. A single Drawable serves every dot: onDraw sets its state and bounds before
 * each draw, so the drawable must react to state_selected. setTotalItems and setDotDrawable change
 * the measured size and so request a layout, while setCurrentItem only redraws. The current index
 * is kept within 0 to total minus 1, or at 0 when there are no pages.
 */
package com.welnotro.launcher.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.welnotro.launcher.R;
import com.welnotro.launcher.bean.ThemeResource;

/**
 * Page indicator: one dot per page in a centred row, the current page's dot in its selected
 * state. The dot is a state list (pager_dots by default, or a theme's icon).
 */
public class PreviewPager extends View {

	private static final int[] STATE_SELECTED = new int[] { android.R.attr.state_selected };
	/**
	 * An empty state set clears the selected state, so the dots drawn after the current one do not
	 * keep it.
	 */
	private static final int[] STATE_NORMAL = new int[0];

	private int mTotalItems;
	private int mCurrentItem;
	private Drawable mDot;
	private final int mGap;

	public PreviewPager(Context context) {
		this(context, null);
	}

	public PreviewPager(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PreviewPager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mDot = context.getResources().getDrawable(R.drawable.pager_dots);
		// The gap is 4 dp, truncated to whole pixels; at density 1.5 it is 6 px.
		mGap = (int) (4 * context.getResources().getDisplayMetrics().density);
	}

	public void setTotalItems(int total) {
		if (total != mTotalItems) {
			mTotalItems = total;
			// Shrinking the count below the current index moves it to the last page: with 3 pages
			// and current 5 it becomes 2, and with 0 pages it becomes 0.
			if (mCurrentItem >= total) {
				mCurrentItem = Math.max(0, total - 1);
			}
			requestLayout();
			invalidate();
		}
	}

	public int getTotalItems() {
		return mTotalItems;
	}

	public void setCurrentItem(int current) {
		// Indexes outside 0 to total minus 1 are ignored and the current index stays, so the total
		// must be set before the page it should show.
		if (current != mCurrentItem && current >= 0 && current < mTotalItems) {
			mCurrentItem = current;
			invalidate();
		}
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	/**
	 * Takes the dot from the theme in use by its icon name; the one it has is kept when the theme
	 * has none.
	 */
	public void setDotDrawable(String themeIcName) {
		final Drawable d = ThemeResource.getIcDrawable(themeIcName);
		if (d != null) {
			mDot = d;
			requestLayout();
			invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int dotW = mDot.getIntrinsicWidth();
		// Width is the dots plus the gaps between them plus horizontal padding: 3 dots 10 px wide
		// with a 6 px gap give 30 + 12 = 42 px before padding.
		final int w = mTotalItems * dotW + Math.max(0, mTotalItems - 1) * mGap + getPaddingLeft()
				+ getPaddingRight();
		final int h = mDot.getIntrinsicHeight() + getPaddingTop() + getPaddingBottom();
		// resolveSize lets the parent's exact or at-most size win over the wanted one.
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final Drawable dot = mDot;
		final int dotW = dot.getIntrinsicWidth();
		final int dotH = dot.getIntrinsicHeight();
		final int total = mTotalItems;
		final int rowW = total * dotW + Math.max(0, total - 1) * mGap;
		// Centring uses the whole view and ignores padding; a row wider than the view gets a
		// negative left and is clipped on both sides.
		int left = (getWidth() - rowW) / 2;
		final int top = (getHeight() - dotH) / 2;
		for (int i = 0; i < total; i++) {
			dot.setState(i == mCurrentItem ? STATE_SELECTED : STATE_NORMAL);
			dot.setBounds(left, top, left + dotW, top + dotH);
			dot.draw(canvas);
			left += dotW + mGap;
		}
	}
}
