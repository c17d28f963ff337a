package com.dx.android;


final class AdViewLoadTask implements Runnable {
	private AdView adView;

	AdViewLoadTask(AdView paramAdView) {
		this.adView = paramAdView;
	}

	public final void run() {
		while (this.adView.contextRef.get() != null) {
			AdLoader localAdLoader = new AdLoader();
			if (localAdLoader.load(this.adView.contextRef.get(), this.adView.adManager, 1)) {
				if (this.adView.imageTimer != null) {
					this.adView.imageTimer.cancel();
					this.adView.imageTimer = null;
				}
				if (this.adView.textTimer != null) {
					this.adView.textTimer.cancel();
					this.adView.textTimer = null;
				}
				// Keeps the old ad so the setup task can release it after the new ad is on screen.
				this.adView.previousAd = this.adView.adData;
				this.adView.adData = localAdLoader;
				this.adView.handler.post(this.adView.setupTask);
			}
			try {
				Thread.sleep(this.adView.adManager.getRefreshInterval());
			} catch (Exception localException) {
				localException.printStackTrace();
			}
		}
	}
}
