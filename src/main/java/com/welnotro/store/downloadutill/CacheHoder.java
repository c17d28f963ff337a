/*
 * Static state shared across the store's screens and download threads; the class has no instances.
 * Maps and sets are concurrent or synchronized collections so the UI thread and download threads
 * can read and change them without extra locking. NotifyDownloadListener, for one, clears a task's
 * entries in downloadId and downloaded_progress when it finishes or is cancelled.
 */
package com.welnotro.store.downloadutill;

import com.welnotro.store.model.Resource;
import com.welnotro.store.model.ResourceSubclass;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 商店各页面共用的状态
 */
public class CacheHoder {

	// 没有SD卡时的下载目录
	public static String appCache;
	public static int cacheResourceId;
	public static Resource cacheResource;
	public static int cacheZhuantiId;
	public static String current_zhuanti;
	// 点击的预览图序号
	public static int clickPreview;
	public static String StartId = "";
	public static String startIdFomart = "";
	public static boolean initFinish;
	public static int ThemeTotal;
	public static int PlugsTotal;

	// 分类, 以classId为键
	public static Map<String, ResourceSubclass> themeMap = new ConcurrentHashMap<String, ResourceSubclass>();
	public static Map<String, ResourceSubclass> plugMap = new ConcurrentHashMap<String, ResourceSubclass>();
	public static Map<String, ResourceSubclass> lockMap = new ConcurrentHashMap<String, ResourceSubclass>();

	// 已安装的包名
	public static Set<String> AllinstallRes = Collections.synchronizedSet(new HashSet<String>());
	// 已下载的apk名(不带.apk)
	public static Set<String> Alldownloaded = Collections.synchronizedSet(new HashSet<String>());

	public static Map<Integer, Resource> installRes = new ConcurrentHashMap<Integer, Resource>();
	public static Map<Integer, Resource> downloaded = new ConcurrentHashMap<Integer, Resource>();
	public static Map<Integer, Resource> downloadingResource = new ConcurrentHashMap<Integer, Resource>();
	// 正在下载或暂停的任务
	public static Map<Integer, SoftDownload> downloadId = new ConcurrentHashMap<Integer, SoftDownload>();
	/**
	 * Holds the last reported percent per download id. onProgress writes it, and onDownStart reads
	 * it so that a resumed notification continues from there.
	 */
	public static Map<Integer, Integer> downloaded_progress = new ConcurrentHashMap<Integer, Integer>();
	/**
	 * This is a copy-on-write list, so iteration never sees concurrent changes, at the cost of a
	 * copy on every add or remove.
	 */
	public static List<SoftDownload> currentDownloads = new CopyOnWriteArrayList<SoftDownload>();
}
