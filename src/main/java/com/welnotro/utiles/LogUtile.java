/*
 * Thin wrappers over Log.d. String.valueOf turns a null message into "null", so Log.d never
 * receives null.
 */
package com.welnotro.utiles;

import android.util.Log;

public class LogUtile {

	private static final String TAG = "welnotro";

	public static void setDlog(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void setDlogN(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}
}
