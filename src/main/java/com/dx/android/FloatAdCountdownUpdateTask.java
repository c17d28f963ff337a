/*
 * Runnable that rewrites the float view's countdown label with the seconds left.
 */
package com.dx.android;

final class FloatAdCountdownUpdateTask implements Runnable {
	private AdFloatView floatView;

    FloatAdCountdownUpdateTask(AdFloatView paramAdFloatView) {
		this.floatView = paramAdFloatView;
	}

    public final void run() {
		try {
			// The seconds left are countdownSeconds minus elapsedSeconds, so 10 and 3 show 7.
			this.floatView.countdownView.setText("广告还有" + (this.floatView.countdownSeconds - this.floatView.elapsedSeconds) + "秒.");
		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}
}
