/*
 * A grid whose items can be swapped by dragging. A long press records the item's position and view
 * and dims the view. Later moves shift that view by the finger's offset from the recorded down
 * point. On release the view is restored and the adapter's exchange is called with the start and
 * drop positions. While no drag is active, touches get the grid's normal handling.
 */
package com.welnotro.appwidgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 * SwitchDialog的开关网格：长按一项后拖动，松手处的开关与它交换位置
 */
public class DragGridView extends GridView implements AdapterView.OnItemLongClickListener {
	/**
	 * INVALID_POSITION means no drag is in progress. onTouchEvent tests this before it touches
	 * dragView.
	 */
	private int dragPosition = INVALID_POSITION;// 正在拖动的项
	private View dragView;
	/**
	 * Both touch handlers record the down point, so it is set whichever of them sees the gesture
	 * first.
	 */
	private float downX, downY;

	public DragGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemLongClickListener(this);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		dragPosition = position;
		dragView = view;
		dragView.setAlpha(0.5f);
		// Returning true consumes the long press, so no item click follows it.
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
		}
		if (dragPosition == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// 拖动的图标跟着手指走
			dragView.setTranslationX(ev.getX() - downX);
			dragView.setTranslationY(ev.getY() - downY);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int from = dragPosition;
			// pointToPosition gives INVALID_POSITION when the finger is over no item, and then no
			// exchange happens.
			int to = pointToPosition((int) ev.getX(), (int) ev.getY());
			dragView.setTranslationX(0);
			dragView.setTranslationY(0);
			dragView.setAlpha(1f);
			dragView = null;
			dragPosition = INVALID_POSITION;
			// A cancel only restores the view. Dropping back on the starting item leaves the order
			// as it was.
			if (ev.getAction() == MotionEvent.ACTION_UP && to != INVALID_POSITION && to != from) {
				((SwitchDialog.SingleOnOffAdapter) getAdapter()).exchange(from, to);
			}
			break;
		}
		return true;
	}
}
