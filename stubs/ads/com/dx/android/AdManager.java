package com.dx.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Stand-in for the ad service's AdManager (the ad library's core is not in the project): it holds
 * the ad server's address and the refresh interval, and tells whether requests go through the
 * carrier's WAP gateway (the active network's APN is cmwap).
 */
public class AdManager {
	private static boolean proxy;
	final String serverUrl;
	private final long refreshInterval;

	/** serverUrl: where AdLoader posts its requests; refreshInterval: ms between banner loads. */
	public AdManager(Context context, String serverUrl, long refreshInterval) {
		this.serverUrl = serverUrl;
		this.refreshInterval = refreshInterval;
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		proxy = info != null && "cmwap".equalsIgnoreCase(info.getExtraInfo());
	}

	static boolean useProxy() {
		return proxy;
	}

	long getRefreshInterval() {
		return refreshInterval;
	}
}
