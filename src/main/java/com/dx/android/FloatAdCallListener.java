/*
 * Click listener for the floating ad that places a phone call from the ad link, closes the float
 * view, then requests the link's second part asynchronously.
 */
package com.dx.android;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class FloatAdCallListener implements View.OnClickListener {
	private FloatAdShowTask task;

    FloatAdCallListener(FloatAdShowTask paramFloatAdShowTask) {
		this.task = paramFloatAdShowTask;
	}

    public final void onClick(View paramView) {
		try {
			// The link holds the phone URI and a URL to request, separated by '|'
            String [] arrayOfString = this.task.floatView.adLoader.getLink().split("\\|");
			Intent localIntent = new Intent();
			// ACTION_CALL dials at once instead of opening the dialer, and needs the CALL_PHONE
			// permission.
			localIntent.setAction(Intent.ACTION_CALL);
			localIntent.setData(Uri.parse(arrayOfString[0]));
			this.task.floatView.contextRef.get().startActivity(localIntent);
			this.task.floatView.handler.post(this.task.floatView.removeTask);
			// A link without '|' fails here, after the call and removal have already started, and
			// the empty catch hides the error.
			HttpUtils.fetchAsync(arrayOfString[1], AdManager.useProxy());
		} catch (Exception localException) {
		}
	}
}
