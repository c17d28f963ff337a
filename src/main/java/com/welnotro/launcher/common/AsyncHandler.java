package com.welnotro.launcher.common;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * A Handler whose messages run on one background thread.
 */
public class AsyncHandler extends Handler {

	private static HandlerThread sThread;

	public AsyncHandler() {
		super(getWorkerLooper());
	}

	private static synchronized Looper getWorkerLooper() {
		if (sThread == null) {
			sThread = new HandlerThread("AsyncHandler");
			sThread.start();
		}
		return sThread.getLooper();
	}
}
