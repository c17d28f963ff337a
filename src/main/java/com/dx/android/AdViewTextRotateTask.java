package com.dx.android;

import android.widget.TextSwitcher;

import java.util.ArrayList;

final class AdViewTextRotateTask implements Runnable {
	private AdView adView;

	AdViewTextRotateTask(AdView paramAdView) {
		this.adView = paramAdView;
	}



	public final void run() {
		try {
			if ((this.adView.adData.getTexts() != null) && (this.adView.adData.getTexts().size() > 0)) {
				// Wraps to 0 past the end, then post-increments. With 2 texts the order is 0, 1,
				// 0.
				if (this.adView.textIndex >= this.adView.adData.getTexts().size()) {
					this.adView.textIndex = 0;
				}
				TextSwitcher localTextSwitcher = this.adView.textSwitcher;
				ArrayList localArrayList = this.adView.adData.getTexts();
				AdView localAdView1 = this.adView;
				int i = localAdView1.textIndex;
				localAdView1.textIndex = (i + 1);
				localTextSwitcher.setText((CharSequence) localArrayList.get(i));
			}
		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}
}
