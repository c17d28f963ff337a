/*
 * Lays its children out as equal-width cells in one row, each as tall as the view. Measuring and
 * layout both split the width by the child count with integer division, so any leftover pixels
 * stay empty at the right end.
 */
package com.welnotro.launcher.common.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * One page of the dock: its cells side by side in a row, each as wide as the page divided by the
 * number of cells and as high as the page. The dock hands measure() plain pixel sizes.
 */
public class LineLayout extends ViewGroup {

	public LineLayout(Context context) {
		super(context);
	}

	/**
	 * Made public so a caller can add cells without triggering a new layout request.
	 */
	@Override
	public boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params,
			boolean preventRequestLayout) {
		return super.addViewInLayout(child, index, params, preventRequestLayout);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);
		final int count = getChildCount();
		if (count > 0) {
			// E.g. 481 px over 4 cells gives 120 px each and leaves 1 px unused.
			final int cellWidth = width / count;
			for (int i = 0; i < count; i++) {
				getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			}
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int count = getChildCount();
		if (count == 0) {
			return;
		}
		final int cellWidth = (r - l) / count;
		for (int i = 0; i < count; i++) {
			// Positions are relative to this view, so the row starts at 0 whatever l and t are.
			getChildAt(i).layout(i * cellWidth, 0, (i + 1) * cellWidth, b - t);
		}
	}
}
