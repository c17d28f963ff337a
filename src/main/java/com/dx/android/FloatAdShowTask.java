package com.dx.android;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

final class FloatAdShowTask implements Runnable {
	final AdFloatView floatView;

    FloatAdShowTask(AdFloatView paramAdFloatView) {
		this.floatView = paramAdFloatView;
	}

    public final void run() {
		try {
			if (this.floatView.adLoader.getImages().size() > 0) {
				this.floatView.container.setBackgroundDrawable(new BitmapDrawable((Bitmap) this.floatView.adLoader.getImages().get(0)));
				if (this.floatView.adLoader.getLink().matches("^https?://.*")) {
					this.floatView.container.setOnClickListener(new FloatAdOpenUrlListener(this));
				} else if (this.floatView.adLoader.getLink().matches("^tel:.*")) {
					this.floatView.container.setOnClickListener(new FloatAdCallListener(this));
				}
				WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
				// A TYPE_SYSTEM_ALERT window is drawn above other applications' windows and needs
				// Android's system-alert-window permission.
				localLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
				localLayoutParams.format = 1;
				localLayoutParams.flags |= (WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
				// Scale the image to fit the screen while keeping its aspect ratio
				double d1 = (double) this.floatView.contextRef.get().getResources().getDisplayMetrics().widthPixels / ((Bitmap) this.floatView.adLoader.getImages().get(0)).getWidth();
				double d2 = (double) this.floatView.contextRef.get().getResources().getDisplayMetrics().heightPixels / ((Bitmap) this.floatView.adLoader.getImages().get(0)).getHeight();
				if (d1 > d2) {
					d1 = d2;
				}
				localLayoutParams.width = ((int) (d1 * ((Bitmap) this.floatView.adLoader.getImages().get(0)).getWidth()));
				localLayoutParams.height = ((int) (d1 * ((Bitmap) this.floatView.adLoader.getImages().get(0)).getHeight()));
				localLayoutParams.gravity = Gravity.CENTER;
				this.floatView.windowManager.addView(this.floatView.container, localLayoutParams);
				// The label starts empty and gets its text from the first update the countdown
				// thread posts.
				this.floatView.countdownView = new TextView(this.floatView.contextRef.get());
				RelativeLayout.LayoutParams localLayoutParams2 = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				localLayoutParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				localLayoutParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				this.floatView.countdownView.setTextColor(Color.WHITE);
				this.floatView.container.addView(this.floatView.countdownView, localLayoutParams2);
				// With zero or negative seconds no countdown runs, so only a click that posts the
				// remove task closes the overlay.
				if (this.floatView.countdownSeconds > 0) {
					new Thread(new FloatAdCountdownTask(this)).start();
				}
				this.floatView.invalidate();
			}
		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}
}
