/*
 * Full-screen intro shown as six image pages in a ViewFlipper, moved by horizontal flings that the
 * GestureDetector reports to onFling. The last page has a button that starts the home screen,
 * finishes this activity and writes GuidePageIndex = 1 into the LauncherPREFERENCES file. Back and
 * Home are swallowed in onKeyDown, so that button is the way out. On older platforms
 * onAttachedToWindow changes the window type so Home reaches onKeyDown. The other gesture
 * callbacks do nothing.
 */
package com.welnotro.launcher;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

/**
 * 分屏导航
 */
public class GuidePage extends Activity implements GestureDetector.OnGestureListener {
	private ViewFlipper flipper;
	private static final String LauncherPREFERENCES = "LauncherPREFERENCES";
	private boolean flag = true;
	private GestureDetector detector;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		// This activity is both the detector's context and its listener; onTouchEvent feeds it the
		// touches this activity receives.
		detector = new GestureDetector(this);
		flipper = new ViewFlipper(this);
		flipper.setBackgroundColor(Color.WHITE);
		// The count of 6 matches cases 0 to 5 in getIntrView; any other index would yield a blank
		// page.
		for (int i = 0; i < 6; i++) {
			flipper.addView(getIntrView(i));
		}
		setContentView(flipper);
	}

	private View getIntrView(int i) {
		LinearLayout output = new LinearLayout(this);
		output.setOrientation(LinearLayout.VERTICAL);
		// Bottom gravity puts the last page's button at the foot of the screen.
		output.setGravity(Gravity.BOTTOM);
		Button btn;
		View view;
		Drawable dabg;
		switch (i) {
		case 0:

			dabg = getResources().getDrawable(R.drawable.introduction1);
			output.setBackgroundDrawable(dabg);
			break;
		case 1:
			
			dabg = getResources().getDrawable(R.drawable.introduction2);
			output.setBackgroundDrawable(dabg);
			break;
		case 2:
		    
			dabg = getResources().getDrawable(R.drawable.introduction3);
			output.setBackgroundDrawable(dabg);
			break;
		case 3:
			
			dabg = getResources().getDrawable(R.drawable.introduction4);
			output.setBackgroundDrawable(dabg);
			break;
		case 4:
			
			dabg = getResources().getDrawable(R.drawable.introduction5);
			output.setBackgroundDrawable(dabg);
			break;
		case 5:
			
			dabg = getResources().getDrawable(R.drawable.introduction6);
			btn = new Button(this);
			btn.setText("进入主题");
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_HOME);
					startActivity(intent);
					finish();
					// finish only requests teardown, so this write still runs after it.
					setGuidePageIndex();
				}
			});
			view = new LinearLayout(this);
			output.addView(btn);
			output.setBackgroundDrawable(dabg);
			break;
		}
		return output;
	}

	public void setGuidePageIndex() {
		SharedPreferences preferences = getSharedPreferences(
				LauncherPREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor settingEditor = preferences.edit();
		// clear wipes every other key in this file, so afterwards it holds only GuidePageIndex.
		settingEditor.clear();
		settingEditor.putInt("GuidePageIndex", 1);
		settingEditor.commit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Returning true consumes the key, so Back does not close the guide.
		case KeyEvent.KEYCODE_BACK:

			return true;
		case KeyEvent.KEYCODE_HOME:
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * flag is never set to false here, so the window type is changed wherever the platform allows
	 * it: from 4.0 on the window manager refuses a type change once the window is added.
	 */
	@Override
	public void onAttachedToWindow() {
		if (flag && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// keyguard window type, so the home key reaches onKeyDown
			this.getWindow().setType(2004);
		}
		super.onAttachedToWindow();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		return detector.onTouchEvent(event);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		boolean boolval = false;
		// A fling needs more than 120 px of horizontal travel. Going from x=400 to x=250 gives
		// 150, so showNext runs; from 250 to 400 gives -150, so showPrevious runs. A 100 px fling
		// does nothing and returns false. The flipper wraps from the last page to the first and
		// back.
		if (e1.getX() - e2.getX() > 120) {
			flipper.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.left_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.left_out));
			flipper.showNext();
			boolval = true;
		} else if (e1.getX() - e2.getX() < -120) {
			flipper.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.right_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.right_out));
			flipper.showPrevious();
			boolval = true;
		}
		return boolval;

	}

	@Override
	public boolean onDown(MotionEvent e) {
        
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
        
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
        
		return false;
	}
}
