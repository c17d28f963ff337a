/*
 * Wraps an inflated widget layout and adds edit-mode deletion plus its own long-press detection.
 * The given layout is always child 0. setInEdit(true) adds a delete icon at the top-right corner,
 * and clicking it calls the delete listener. In edit mode onInterceptTouchEvent takes every touch
 * outside the icon's hit rect. Outside edit mode, ACTION_DOWN posts a delayed CheckForLongPress,
 * and ACTION_UP or ACTION_CANCEL removes it. Once a long click has been performed, the next
 * intercepted event is taken from the child.
 */
package com.welnotro.launcher.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.welnotro.launcher.bean.ThemeResource;
import com.welnotro.launcher.common.widget.IDeleteView;
import com.welnotro.launcher.common.widget.OnDeleteClickListener;

public class BrWidgetHostView extends FrameLayout implements IDeleteView, View.OnClickListener {
	
	private LayoutInflater mInflater;
	private boolean mInEditMode;
	private ImageView mDeleteView;
	private Rect mDeleteRect;
	private Drawable mDeleteDrawable;
	private OnDeleteClickListener mDeleteClickListener;
	private CheckForLongPress mPendingCheckForLongPress;
	/**
	 * Set when the delayed check performs a long click. It is cleared on the next intercepted
	 * event, on up or cancel, and when a new check is posted.
	 */
	private boolean mHasPerformedLongPress;
	
	class CheckForLongPress implements Runnable {

        private int mOriginalWindowAttachCount;

        @Override
        public void run() {
           // Skips the long click if the view has been detached, has lost window focus, was
           // reattached since posting (the attach count changed) or has already performed one.
           if ((getParent() != null) && hasWindowFocus() && mOriginalWindowAttachCount == getWindowAttachCount()
                    && !mHasPerformedLongPress) {
                if (performLongClick()) {
                    mHasPerformedLongPress = true;
                }
            }
        }

        public void rememberWindowAttachCount() {
            mOriginalWindowAttachCount = getWindowAttachCount();
        }
    }
	
	public static interface IBrWidgetView {
		public void updateUi();
	}
	
	public BrWidgetHostView(Context context,int widgetLayout) {
		super(context);
		mInflater = LayoutInflater.from(context);
		View view = mInflater.inflate(widgetLayout,null);
		// The inflated widget sits at index 0, which getContentView returns; the delete icon is
		// added after it.
		addViewInLayout(view, 0, generateDefaultLayoutParams(), true);
		
		mDeleteView = new ImageView(context);
		
		mDeleteDrawable = ThemeResource.getIcDrawable("app_delete");
		mDeleteView.setImageDrawable(mDeleteDrawable);
		
		setFocusable(true);
		setFocusableInTouchMode(true);
		setClickable(true);
		setLongClickable(true);
	}
	
	public View getContentView() {
		return getChildAt(0);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b){
		super.onLayout(changed, l, t, r, b);
		// mDeleteRect exists only after the first setInEdit(true). It is refreshed on every layout
		// so that it follows the icon.
		if(mDeleteRect != null) {
			mDeleteView.getHitRect(mDeleteRect);
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean result = false;
		
		if(mInEditMode) {
			final int x = (int)ev.getX();
	        final int y = (int)ev.getY();
	        
	        // Touches outside the delete icon are taken by this view, so the widget content does
	        // not react in edit mode. Before the first layout the rect is empty, so every touch is
	        // taken.
	        if(!mDeleteRect.contains(x, y)) {
	        	result = true;
	        }
		}else {
			// After a long click, the next event is intercepted once, so the child receives a
			// cancel instead of completing a tap.
			if(mHasPerformedLongPress){
				mHasPerformedLongPress = false;
				result = true;
			}else {
				switch (ev.getAction()) {
	            case MotionEvent.ACTION_DOWN: {
                    postCheckForLongClick();
	            }
                break;

	            case MotionEvent.ACTION_UP:
	            case MotionEvent.ACTION_CANCEL: {
	                mHasPerformedLongPress = false;

	                if (mPendingCheckForLongPress != null) {
	                    removeCallbacks(mPendingCheckForLongPress);
	                }
	                
	            }
	            break;
	        }
			}
		}
		
		return result;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		// Removing the check here also covers gestures where onInterceptTouchEvent is not
		// consulted, such as after this view has taken the event stream.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				&& mPendingCheckForLongPress != null) {
			removeCallbacks(mPendingCheckForLongPress);
		}
		return super.dispatchTouchEvent(ev);
	}
	
	private void postCheckForLongClick() {
        mHasPerformedLongPress = false;

        if (mPendingCheckForLongPress == null) {
            mPendingCheckForLongPress = new CheckForLongPress();
        }

        // One runnable is reused; recording the attach count now lets run() ignore it after a
        // detach and reattach.
        mPendingCheckForLongPress.rememberWindowAttachCount();
        postDelayed(mPendingCheckForLongPress, ViewConfiguration.getLongPressTimeout());
    }
	
	@Override
	public void cancelLongPress() {
		super.cancelLongPress();
		
		mHasPerformedLongPress = false;

        if (mPendingCheckForLongPress != null) {
            removeCallbacks(mPendingCheckForLongPress);
        }
	}
	
	@Override
	public void setOnDeleteClickListener(OnDeleteClickListener listener) {
		mDeleteClickListener = listener;
	}
	
	@Override
	public void setInEdit(boolean inEdit) {
		if(inEdit) {
			// Removing the icon first lets setInEdit(true) be called repeatedly, since addView
			// rejects a view that already has a parent.
			if(mDeleteView.getParent() != null){
				removeView(mDeleteView);
			}
			
			FrameLayout.LayoutParams deleteLayoutParams = generateDefaultLayoutParams();
			
			deleteLayoutParams.width = LayoutParams.WRAP_CONTENT;
			deleteLayoutParams.height = LayoutParams.WRAP_CONTENT;
			deleteLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
			deleteLayoutParams.rightMargin = 0;
			deleteLayoutParams.topMargin = 0;
						
			if(mDeleteRect == null){
				mDeleteRect = new Rect();
			}
			
			// Added as the last child so it draws above the widget content.
			super.addView(mDeleteView,getChildCount(),deleteLayoutParams);
			
			mDeleteView.setOnClickListener(this);
			
		}else {
			mDeleteView.setOnClickListener(null);
			
			super.removeView(mDeleteView);
		}
		
		mInEditMode = inEdit;
	}
	
	@Override
	public void setDeleteDrawable(Drawable drawable) {
	}
	
	@Override
	public boolean isInEdit() {
		return mInEditMode;
	}

	@Override
	public void onClick(View v) {
		if(mDeleteClickListener != null){
			mDeleteClickListener.onDeleteClick(this);
		}
	}
}
