/*
 * A page container that only holds children; measuring and placing them is left to the paging view
 * that fills it.
 */
package com.welnotro.launcher.view;

import android.content.Context;
import android.view.View;

/**
 * 分页滑动视图的一页。子项由 BaseFolderSlidingView.makePage 逐个测量并摆放，所以这里不再布局；
 * addViewInLayout 在这里重新声明，让同一个包里的分页视图可以直接把子项加进来。
 */
public class HolderLayout extends android.view.ViewGroup {

	public HolderLayout(Context context) {
		super(context);
	}

	/**
	 * Overridden only to widen access within the package; the behaviour is the framework's.
	 */
	@Override
	protected boolean addViewInLayout(View child, int index, LayoutParams params,
			boolean preventRequestLayout) {
		return super.addViewInLayout(child, index, params, preventRequestLayout);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// children keep the places makePage gave them
	}
}
