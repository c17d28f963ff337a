/*
 * Static helpers for the system status bar and network state; none of them hold state.
 */
package com.welnotro.store.downloadutill;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.lang.reflect.Method;

public class Utils {

	/**
	 * Looks up a collapse method on the status bar service by reflection and calls it; if the
	 * service or method is missing, the exception is printed and nothing else happens.
	 */
	public static void closeStatusbar(Context context) {
		try {
			Object statusbarService = context.getSystemService("statusbar");
			if (statusbarService != null) {
				Method collapse = statusbarService.getClass().getMethod(
						"collapse");
				collapse.invoke(statusbarService);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * <p>
	 * Title: getActiveNetwork
	 * </p>
	 * <p>
	 * Description: 获取当前可用网络配置
	 * </p>
	 * 
	 * @param context
	 * @return NetworkInfo 当前网络配置
	 */
	public static NetworkInfo getActiveNetwork(Context context) {
		// Returns null when the context or connectivity manager is null or when no network is
		// active; NetChange treats null as offline.
		if (context != null) {
			ConnectivityManager mConnMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (mConnMgr != null) {
				NetworkInfo aActiveInfo = mConnMgr.getActiveNetworkInfo(); // 获取活动网络连接信息
				return aActiveInfo;
			}
		}
		return null;
	}

	
	/**
	 * 判断是否有网络
	 * 
	 * 
	 * @return
	 */
	public static boolean haveInternet(Activity ac) {
		// Gives false when there is no active network or it is not connected, and true otherwise.
		boolean isFlag = true;

		ConnectivityManager conManager=(ConnectivityManager)ac.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
		
		if (networkInfo == null || !networkInfo.isConnected()) {
			return isFlag = false;
		}
		if (!((networkInfo == null) || !networkInfo.isConnected())) {
			return isFlag = networkInfo.isConnected();
		}

		return isFlag;
	}
	/**
	 * 判断是否有网络
	 */
	public static void showInternet(Context context) {
		
		haveInternet((Activity)context);
	}
	
}
