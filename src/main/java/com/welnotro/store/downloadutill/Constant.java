/*
 * Process-wide store settings held in static fields, all computed when the class first loads: the
 * server address, folders under the external storage root, device model data, login values and
 * screen size.
 */
package com.welnotro.store.downloadutill;

import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;

/**
 * 商店的设置: 服务器地址, 下载和缓存目录, 机型参数, 登录信息
 */
public class Constant {

	// 服务器地址, 所有请求都用它
	public static String URL = System.getProperty("store.url", "http://127.0.0.1:8765");

	/**
	 * The storage root is resolved once, so a later change of storage location is not picked up.
	 */
	private static final String ROOT = Environment.getExternalStorageDirectory() + "/welnotro/";
	// 主题下载目录
	public static String PATH = ROOT + "theme/";
	// 插件和其它下载目录
	public static String PATHPlug = ROOT + "plug/";
	public static String otherCache = ROOT + "other/";
	public static String iconCache = ROOT + "cache/icon/";
	public static String picCache = ROOT + "cache/pic/";
	public static String zhuantiPicCache = ROOT + "cache/zhuanti/";

	public static String mType = Build.MODEL;
	public static String mPhoneType = Build.MANUFACTURER;
	public static String mSDk = Build.VERSION.SDK;
	public static String mName = "themeslist";
	public static String sessionid = "";

	// 登录后由会员页设置, 为null时未登录
	public static String UID;
	public static String uid;
	/**
	 * PhoneClient.json sends null as "", so a user who has not signed in sends empty UID, uid and
	 * session values.
	 */
	public static String session;

	/**
	 * The size comes from the system resources, i.e. the whole display in pixels.
	 */
	public static int screen_width = Resources.getSystem().getDisplayMetrics().widthPixels;
	public static int screen_height = Resources.getSystem().getDisplayMetrics().heightPixels;
}
