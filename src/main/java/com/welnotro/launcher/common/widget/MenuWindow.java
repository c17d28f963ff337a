/*
 * Shows a popup menu either along the bottom of the activity window or as a drop-down under a
 * view, from an inflated layout or a supplied LinearLayout. Both constructors make it full width,
 * focusable and closable by an outside touch, with a transparent background and the menu
 * animation. mShowing tracks visibility; is_main_menu marks the bottom main menu, after which
 * dismissal fades the activity's openDeskMenu view back in.
 */
package com.welnotro.launcher.common.widget;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.welnotro.launcher.R;

public class MenuWindow extends PopupWindow implements View.OnKeyListener {
	private boolean mShowing;
	private boolean is_main_menu = true;
	private Activity mContext;
	
	public MenuWindow(Activity context, int RId) {
		super(context);
		mContext = context;
        View contentView = LayoutInflater.from(context).inflate(RId, null);
        // The content must be able to take focus to receive keys through onKey.
        contentView.setFocusableInTouchMode(true);
        
        setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        
        super.setContentView(contentView);
        setBackgroundDrawable(new ColorDrawable(0x00000000));
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
        contentView.setOnKeyListener(this);
        setAnimationStyle(R.style.MenuAnimation);
	}
	
	public MenuWindow(Activity context, LinearLayout mLayout) {
		super(context);
		
		mContext = context;
		
        setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mLayout.setFocusableInTouchMode(true);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        
        super.setContentView(mLayout);
        setBackgroundDrawable(new ColorDrawable(0x00000000));
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
        mLayout.setOnKeyListener(this);
        setAnimationStyle(R.style.MenuAnimation);
	}

	public void show() {
		showAtLocation(mContext.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		mShowing = true;
		is_main_menu = true;
	}
	
	public void runningAppShow() {
		showAtLocation(mContext.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		mShowing = true;
		is_main_menu = false;
	}
	
	public void appMenuShow(View v) {
		
		// Switches to wrap-content before the drop-down, 5 px below the anchor; show() does not
		// switch back.
		setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		showAsDropDown(v, 0, 5);
		mShowing = true;
		is_main_menu = false;
	}
	
	public void resMenuShow(View v) {
		
		setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		showAsDropDown(v, -10, 5);
		mShowing = true;
		is_main_menu = false;
	}
	
	@Override
	public void dismiss() {
		// The real dismissal runs 100 ms later on the content view's queue; mShowing and
		// is_main_menu are read and reset only then.
		getContentView().postDelayed(new Runnable() {
			@Override
			public void run() {
				MenuWindow.super.dismiss();
				if(is_main_menu){
					mContext.findViewById(R.id.openDeskMenu).startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_in_fast));
				}
				mShowing = false;
			}
		}, 100);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// A Menu key release closes a showing menu and consumes the key; otherwise the event is
		// only recorded in mShowing and left unconsumed.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				if (mShowing) {
					dismiss();
					mShowing = false;
					return true;
				} else {
					mShowing = true;
				}
			}
		}
		return false;
	}
}
