package com.dx.android;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.RelativeLayout;

import java.util.ArrayList;

final class AdViewImageRotateTask implements Runnable {
	private AdView adView;

	AdViewImageRotateTask(AdView paramAdView) {
		this.adView = paramAdView;
	}



	public final void run() {
		try {
			if ((this.adView.adData.getImages() != null) && (this.adView.adData.getImages().size() > 0)) {
				// Wraps to the first image once the index passes the end. This also covers a new
				// ad that has fewer images than the old index.
				if (this.adView.imageIndex >= this.adView.adData.getImages().size()) {
					this.adView.imageIndex = 0;
				}
				RelativeLayout localRelativeLayout = this.adView.container;
				ArrayList localArrayList = this.adView.adData.getImages();
				AdView localAdView1 = this.adView;
				int i = localAdView1.imageIndex;
				// Post-increment shows the image at i and leaves the stored index pointing past
				// it. With 3 images the order is 0, 1, 2, 0.
				localAdView1.imageIndex = (i + 1);
				localRelativeLayout.setBackgroundDrawable(new BitmapDrawable((Bitmap)localArrayList.get(i)));
			}
		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}
}
