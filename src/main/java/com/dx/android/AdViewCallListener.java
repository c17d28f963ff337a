/*
 * Handles a tap on a banner whose link starts with "tel:". It starts a phone call to the part of
 * the link before '|' and sends a background request to the part after it; any failure is only
 * printed.
 */
package com.dx.android;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class AdViewCallListener implements View.OnClickListener {
	private AdViewSetupTask task;

	AdViewCallListener(AdViewSetupTask paramAdViewSetupTask) {
		this.task = paramAdViewSetupTask;
	}

	public final void onClick(View paramView) {
		try {
			// The link holds the phone URI and a URL to request, separated by '|'
			String[] arrayOfString = this.task.adView.adData.getLink().split("\\|");
			Intent localIntent = new Intent();
			localIntent.setAction(Intent.ACTION_CALL);
			localIntent.setData(Uri.parse(arrayOfString[0]));
			this.task.adView.contextRef.get().startActivity(localIntent);
			// The request runs on its own thread, so the click returns without waiting for a
			// response.
			HttpUtils.fetchAsync(arrayOfString[1], AdManager.useProxy());
		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}
}
