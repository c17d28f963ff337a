/*
 * Hosts an app widget with two additions: a long-press check done during touch interception, and
 * an edit mode with a delete badge at the top right. On ACTION_DOWN a CheckForLongPress is posted
 * after the system long-press timeout, and up, cancel or outside removes it. Once it has fired,
 * the next event is intercepted. In edit mode, touches outside the badge are intercepted so the
 * widget does not get them, and a badge click passes this host view to the delete listener.
 */
package com.welnotro.launcher.view;

import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.welnotro.launcher.R;
import com.welnotro.launcher.bean.ThemeResource;
import com.welnotro.launcher.common.widget.IDeleteView;
import com.welnotro.launcher.common.widget.OnDeleteClickListener;

public class LauncherAppWidgetHostView extends AppWidgetHostView implements IDeleteView, View.OnClickListener {
	private LayoutInflater mInflater;
	
	private CheckForLongPress mPendingCheckForLongPress;
	
	private OnDeleteClickListener mDeleteClickListener;
	private Drawable mDeleteDrawable;
	private ImageView mDeleteView;
	private boolean mInEditMode;
	
	private boolean mHasPerformedLongPress;
	/**
	 * Badge bounds in this view's coordinates, the same space as ev.getX/getY. The rect is null
	 * until the first setInEdit(true) and is refreshed on each layout.
	 */
	private Rect mDeleteRect;
	
	public LauncherAppWidgetHostView(Context context) {
		super(context);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDeleteView = new ImageView(context);
		mDeleteDrawable = ThemeResource.getIcDrawable("app_delete");
		mDeleteView.setImageDrawable(mDeleteDrawable);
	}
	
	protected void onFinishInflate() {
		super.onFinishInflate();
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mDeleteRect != null) {
			mDeleteView.getHitRect(mDeleteRect);
		}
	}
	
	@Override
	protected View getErrorView() {
		return mInflater.inflate(R.layout.appwidget_error, this, false);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean result = false;
		
		// setInEdit(true) creates mDeleteRect, so it is non-null here. A touch on the badge is not
		// intercepted and reaches the badge's click listener.
		if (mInEditMode) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			if (!mDeleteRect.contains(x, y)) {
				result = true;
			}
		} else {
			if (mHasPerformedLongPress) {
				// The event after a performed long click is taken once, so the widget does not
				// also treat the gesture as a tap.
				mHasPerformedLongPress = false;
				result = true;
			} else {
				switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					postCheckForLongClick();
					break;
				}
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_OUTSIDE: {
					mHasPerformedLongPress = false;
					if (mPendingCheckForLongPress != null) {
						removeCallbacks(mPendingCheckForLongPress);
					}
					break;
				}
				}
			}
		}
		
		return result;
	}
	
	private synchronized void postCheckForLongClick() {
		mHasPerformedLongPress = false;
		// A single runnable is reused. Removing any pending copy first keeps at most one check
		// queued per press.
		if (mPendingCheckForLongPress == null) {
			mPendingCheckForLongPress = new CheckForLongPress();
		} else {
			removeCallbacks(mPendingCheckForLongPress);
		}
		mPendingCheckForLongPress.rememberWindowAttachCount();
		postDelayed(mPendingCheckForLongPress, ViewConfiguration.getLongPressTimeout());
	}
	
	@Override
	public void cancelLongPress() {
		super.cancelLongPress();
		// Besides the parent's cancel, this clears this view's own pending check and flag.
		mHasPerformedLongPress = false;
		if (mPendingCheckForLongPress != null) {
			removeCallbacks(mPendingCheckForLongPress);
		}
	}
	
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		// 新的子视图总是插到最底层，使删除图标保持在最上层
		super.addView(child, 0, params);
	}
	
	public void setOnDeleteClickListener(OnDeleteClickListener listener) {
		mDeleteClickListener = listener;
	}
	
	@Override
	public void setInEdit(boolean inEdit) {
		if (inEdit) {
			// The badge is removed first, because a view that already has a parent cannot be added
			// again.
			if (mDeleteView.getParent() != null) {
				removeView(mDeleteView);
			}
			// FrameLayout's default params fill the parent, so they are reset to wrap the badge
			// and pinned to the top right with no margins.
			FrameLayout.LayoutParams lp = generateDefaultLayoutParams();
			lp.width = FrameLayout.LayoutParams.WRAP_CONTENT;
			lp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
			lp.gravity = Gravity.TOP | Gravity.RIGHT;
			lp.rightMargin = 0;
			lp.topMargin = 0;
			
			if (mDeleteRect == null) {
				mDeleteRect = new Rect();
			}
			
			// super.addView at the last index skips this class's override, which forces index 0,
			// so the badge is drawn over the widget.
			super.addView(mDeleteView, getChildCount(), lp);
			mDeleteView.setOnClickListener(this);
		} else {
			mDeleteView.setOnClickListener(null);
			super.removeView(mDeleteView);
		}
		mInEditMode = inEdit;
	}
	
	@Override
	public boolean isInEdit() {
		return mInEditMode;
	}
	
	@Override
	public void onClick(View v) {
		if (mDeleteClickListener != null) {
			mDeleteClickListener.onDeleteClick(this);
		}
	}
	
	@Override
	public void setDeleteDrawable(Drawable drawable) {
	}
	
	class CheckForLongPress implements Runnable {
		private int mOriginalWindowAttachCount;
		
		public void run() {
			// Fires only if the view is still attached with window focus, has not been detached
			// and re-attached since posting, and no long click has run yet.
			if (getParent() != null && hasWindowFocus() && mOriginalWindowAttachCount == getWindowAttachCount()
					&& !mHasPerformedLongPress && performLongClick()) {
				mHasPerformedLongPress = true;
			}
		}
		
		public void rememberWindowAttachCount() {
			mOriginalWindowAttachCount = getWindowAttachCount();
		}
	}
}
