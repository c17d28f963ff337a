package com.dx.android;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class AdViewOpenUrlListener implements View.OnClickListener {
	private AdViewSetupTask task;

	AdViewOpenUrlListener(AdViewSetupTask paramAdViewSetupTask) {
		this.task = paramAdViewSetupTask;
	}



	public final void onClick(View paramView) {
		try {
			Intent localIntent = new Intent();
			localIntent.setAction(Intent.ACTION_VIEW);
			// The link is read when the tap happens, so it belongs to whichever ad is current
			// then.
			localIntent.setData(Uri.parse(this.task.adView.adData.getLink()));
			this.task.adView.contextRef.get().startActivity(localIntent);
		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}
}
