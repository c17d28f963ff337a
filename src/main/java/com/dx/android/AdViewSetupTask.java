package com.dx.android;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;

import java.util.Timer;

final class AdViewSetupTask implements Runnable {
	final AdView adView;

	AdViewSetupTask(AdView paramAdView) {
		this.adView = paramAdView;
	}



	public final void run() {
		try {
			// Clearing first means no part of the previous ad stays visible when the new ad has
			// fewer parts.
			this.adView.container.removeAllViews();
			this.adView.container.setBackgroundDrawable(null);
			// A link that matches neither pattern gets no new listener here.
			if (this.adView.adData.getLink().matches("^https?://.*")) {
				this.adView.container.setOnClickListener(new AdViewOpenUrlListener(this));
			} else if (this.adView.adData.getLink().matches("^tel:.*")) {
				this.adView.container.setOnClickListener(new AdViewCallListener(this));
			}
			if (this.adView.adData.getTexts().size() > 0) {
				AdView localAdView = this.adView;
				TextSwitcher localTextSwitcher = new TextSwitcher(this.adView.contextRef.get());
				localAdView.textSwitcher = localTextSwitcher;
				RelativeLayout.LayoutParams localLayoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				localLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				Animation localAnimation1 = AnimationUtils.loadAnimation(
						this.adView.contextRef.get(), android.R.anim.fade_in);
				Animation localAnimation2 = AnimationUtils.loadAnimation(
						this.adView.contextRef.get(), android.R.anim.fade_out);
				this.adView.textSwitcher.setInAnimation(localAnimation1);
				this.adView.textSwitcher.setOutAnimation(localAnimation2);
				// The AdView itself acts as the factory that creates the switcher's child views.
				this.adView.textSwitcher.setFactory(this.adView);
				this.adView.container.addView(this.adView.textSwitcher, localLayoutParams);
				this.adView.textTimer = new AdViewTextTimerTask(this);
				Timer localTimer1 = new Timer();
				// The index is reset before scheduling, so the first run (delay 0) shows the first
				// text.
				this.adView.textIndex = 0;
				localTimer1.schedule(this.adView.textTimer, 0L, 10000L);
			}
			// Rotation is needed only for more than one image, and its period comes from the ad
			// data. One image is set once, and no images leaves the background cleared.
			if (this.adView.adData.getImages().size() > 1) {
				this.adView.imageTimer = new AdViewImageTimerTask(this);
				Timer localTimer2 = new Timer();
				this.adView.imageIndex = 0;
				localTimer2.schedule(this.adView.imageTimer, 0L, this.adView.adData.getImageInterval());
			} else if (this.adView.adData.getImages().size() == 1) {
				this.adView.container.setBackgroundDrawable(new BitmapDrawable((Bitmap) this.adView.adData.getImages().get(0)));
			}
			if (this.adView.previousAd != null) {
				this.adView.previousAd.release();
			}
		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}
}
