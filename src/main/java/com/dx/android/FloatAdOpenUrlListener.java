package com.dx.android;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class FloatAdOpenUrlListener implements View.OnClickListener {
	private FloatAdShowTask task;

    FloatAdOpenUrlListener(FloatAdShowTask paramFloatAdShowTask) {
		this.task = paramFloatAdShowTask;
	}

    public final void onClick(View paramView) {
		try {
			Intent localIntent = new Intent();
			localIntent.setAction(Intent.ACTION_VIEW);
			localIntent.setData(Uri.parse(this.task.floatView.adLoader.getLink()));
			this.task.floatView.contextRef.get().startActivity(localIntent);
			// Removal is posted only after startActivity returns, so if starting the activity
			// throws, the overlay stays.
			this.task.floatView.handler.post(this.task.floatView.removeTask);
		} catch (Exception localException) {
		}
	}
}
