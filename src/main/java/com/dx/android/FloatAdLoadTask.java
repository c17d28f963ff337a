/*
 * Runnable that gives the float view a fresh ad loader and loads an ad with the view's context and
 * manager.
 */
package com.dx.android;


final class FloatAdLoadTask implements Runnable {
	private AdFloatView floatView;

    FloatAdLoadTask(AdFloatView paramAdFloatView) {
		this.floatView = paramAdFloatView;
	}

    public final void run() {
		try {
			this.floatView.adLoader = new AdLoader();
			// Only a successful load posts the show task, and a failed load still leaves the new
			// loader set.
			if (this.floatView.adLoader.load(this.floatView.contextRef.get(), this.floatView.adManager, 3)) {
				this.floatView.handler.post(this.floatView.showTask);
			}
		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}
}
