/*
 * Reports whether the device has a connected network right now, by asking the connectivity service
 * for its active network.
 */
package com.welnotro.launcher.context;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionListener {

	/** 是否有连上的网络 */
	public static Boolean detectConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service and no active network both count as not connected.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
