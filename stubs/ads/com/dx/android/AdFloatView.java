package com.dx.android;

import android.content.Context;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Stand-in for the ad service's floating ad (the ad library's core is not in the project): it
 * loads one ad (FloatAdLoadTask), shows its picture over the screen (FloatAdShowTask), counts
 * countdownSeconds down and removes itself (FloatAdRemoveTask).
 */
public class AdFloatView extends RelativeLayout {
	WeakReference<Context> contextRef;
	AdLoader adLoader;
	AdManager adManager;
	Handler handler = new Handler();
	WindowManager windowManager;
	RelativeLayout container;
	TextView countdownView;
	int countdownSeconds;
	int elapsedSeconds;
	Runnable showTask = new FloatAdShowTask(this);
	Runnable removeTask = new FloatAdRemoveTask(this);
	Runnable countdownUpdateTask = new FloatAdCountdownUpdateTask(this);

	public AdFloatView(Context context, AdManager adManager, int countdownSeconds) {
		super(context);
		this.contextRef = new WeakReference<Context>(context);
		this.adManager = adManager;
		this.countdownSeconds = countdownSeconds;
		this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		this.container = this;
		new Thread(new FloatAdLoadTask(this)).start();
	}
}
