/*
 * Runnable that detaches the float view from its window manager and releases its ad loader.
 */
package com.dx.android;

final class FloatAdRemoveTask implements Runnable {
	private AdFloatView floatView;

    FloatAdRemoveTask(AdFloatView paramAdFloatView) {
		this.floatView = paramAdFloatView;
	}

    public final void run() {
		try {
			if (this.floatView.adLoader != null) {
				this.floatView.windowManager.removeView(this.floatView);
				this.floatView.adLoader.release();
				// Clearing the loader makes any later run skip removal, since the view is already
				// detached.
				this.floatView.adLoader = null;
			}
		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}
}
