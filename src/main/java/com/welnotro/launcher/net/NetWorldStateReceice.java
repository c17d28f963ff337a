/*
 * Broadcast receiver that records in a static flag whether any network is active, whatever its
 * type. Each broadcast saves its context statically, so getNetworkState can be called later
 * without one.
 */
package com.welnotro.launcher.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welnotro.utiles.LogUtile;

public class NetWorldStateReceice extends BroadcastReceiver {
	public static boolean isWifiState = false;// 是否有可用的网络连接
	private static Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		NetWorldStateReceice.context = context;
		getNetworkState();
	}

	public static String NET_WIFI = "WIFI";

	/**
	 * Before the first broadcast the stored context is null; the exception is swallowed, nInfo
	 * stays null and the result is false.
	 */
	public static Boolean getNetworkState() {
		NetworkInfo nInfo = null;
		try {
			ConnectivityManager cManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			nInfo = cManager.getActiveNetworkInfo();
		} catch (Exception e) {
		}

		if(nInfo!=null){
			isWifiState = true;
		}else{
			isWifiState = false;
		}
		LogUtile.setDlog("isWifiState=" + isWifiState);
		return isWifiState;
	}

}
