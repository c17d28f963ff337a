package com.dx.android;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.lang.ref.WeakReference;
import java.util.TimerTask;

/**
 * Stand-in for the ad service's banner view (the ad library's core is not in the project). It
 * loads an ad at once and again every AdManager refresh interval (AdViewLoadTask), shows it
 * (AdViewSetupTask) and turns its pictures and texts; loading stops when it leaves the window.
 */
public class AdView extends RelativeLayout implements ViewSwitcher.ViewFactory {
	WeakReference<Context> contextRef;
	AdLoader adData;
	AdLoader previousAd;
	AdManager adManager;
	RelativeLayout container;
	TextSwitcher textSwitcher;
	Handler handler = new Handler();
	int imageIndex;
	int textIndex;
	TimerTask imageTimer;
	TimerTask textTimer;
	Runnable imageRotateTask = new AdViewImageRotateTask(this);
	Runnable textRotateTask = new AdViewTextRotateTask(this);
	Runnable setupTask = new AdViewSetupTask(this);

	public AdView(Context context, AdManager adManager) {
		super(context);
		this.contextRef = new WeakReference<Context>(context);
		this.adManager = adManager;
		this.container = this;
		new Thread(new AdViewLoadTask(this)).start();
	}

	public View makeView() {
		TextView text = new TextView(getContext());
		text.setTextColor(Color.WHITE);
		text.setGravity(Gravity.CENTER);
		return text;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		contextRef.clear();
		if (imageTimer != null) {
			imageTimer.cancel();
		}
		if (textTimer != null) {
			textTimer.cancel();
		}
	}
}
