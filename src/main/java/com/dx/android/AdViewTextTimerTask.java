/*
 * Timer task that, on each tick, hands the text-rotation runnable of the setup task's ad view to
 * that view's handler.
 */
package com.dx.android;

import java.util.TimerTask;

final class AdViewTextTimerTask extends TimerTask {
	private AdViewSetupTask task;

	AdViewTextTimerTask(AdViewSetupTask paramAdViewSetupTask) {
		this.task = paramAdViewSetupTask;
	}
	public final void run() {
		try {
			// The rotation is posted rather than run here, so it runs on the handler's thread
			// instead of the timer's.
			this.task.adView.handler.post(this.task.adView.textRotateTask);
		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}
}
