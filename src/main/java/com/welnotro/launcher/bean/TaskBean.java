/*
 * Lists apps that have live processes and also a running task or started service, and kills or
 * locks them. getRunningTasks first maps each package to the pids hosting it, then uses that map
 * both as a filter and as the pid source for TaskInfo entries. killTaskIfUnlock consults the
 * TaskLocker before calling killTask, and lockApp and unlockApp change what it finds. init must
 * run before any instance method, since the managers and the locker are null until then.
 */
package com.welnotro.launcher.bean;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Message;
import android.util.Log;

import com.welnotro.launcher.LauncherModel;
import com.welnotro.launcher.model.TaskInfo;
import com.welnotro.launcher.model.TaskLocker;
import com.welnotro.launcher.view.MyLauncherSettings;
import com.welnotro.utiles.LogUtile;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TaskBean {
	public static interface OnTaskLoad {
		public void onAdd(Object item);
	}

	private static final String LAUNCHER_PACKAGE = "com.welnotro.launcher";
	private static final String SCREENLOCK_PACKAGE = "com.lxf";

	private ActivityManager sActivityManager;
	private PackageManager sPackageManager;

	private static TaskBean sInstance = null;
	private TaskLocker sTaskLocker;
	private int SDK_VER;
	/**
	 * Lazily creates the shared instance; its fields stay null until init is called on it.
	 */
	public static TaskBean get() {
		if (sInstance == null)
			sInstance = new TaskBean();
		return sInstance;
	}

	private TaskBean() {
		sInstance = this;
	}

	public final void init(Context context) {
		sTaskLocker = new TaskLocker(context);
		sActivityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		sPackageManager = context.getPackageManager();
		SDK_VER = Build.VERSION.SDK_INT;
	}

	/**
	 * Returns one entry per package with a live process and a running task or started service; the
	 * launcher and screen-lock packages never enter the pid map, so they are never listed.
	 */
	@SuppressWarnings("deprecation")
	public final ArrayList<TaskInfo> getRunningTasks(
			final Context context, final OnTaskLoad onTaskLoad) {
		
		List<RunningAppProcessInfo> processInfos = sActivityManager
				.getRunningAppProcesses();
		final PackageManager pm = sPackageManager;
		HashMap<String, ArrayList<Integer>> pkgList = new HashMap<String, ArrayList<Integer>>();
		final ArrayList<TaskInfo> applist = new ArrayList<TaskInfo>(
				processInfos != null ? processInfos.size() : 0);

		if (processInfos != null) {
			for (RunningAppProcessInfo processInfo : processInfos) {
				// A pid 0 entry has no real process to record.
				if (processInfo.pid == 0)
					continue;
				String[] pkgs = processInfo.pkgList;
				for (String pkg : pkgs) {
					if (pkg.equals(LAUNCHER_PACKAGE)
							|| pkg.equals(SCREENLOCK_PACKAGE))
						continue;
					try {
						// Each package collects every pid that lists it, so a package listed by
						// processes 120 and 344 ends up with [120, 344], and killTask later kills
						// both.
						if (!pkgList.containsKey(pkg)) {
							ArrayList<Integer> pids = new ArrayList<Integer>();
							pids.add(processInfo.pid);
							pkgList.put(pkg, pids);
						} else {
							ArrayList<Integer> pids = pkgList.get(pkg);
							pids.add(processInfo.pid);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		// At most 150 tasks are examined; one whose base package has no live process in the map is
		// ignored.
		for (RunningTaskInfo rInfo : sActivityManager.getRunningTasks(150)) {
			if (rInfo.numActivities == 0 && rInfo.numRunning == 0) {
				continue;
			}
			ComponentName componentName = rInfo.baseActivity;
			String pkg = componentName.getPackageName();

			if (pkgList.containsKey(pkg)) {

				try {
					PackageInfo packageInfo = pm.getPackageInfo(pkg,
							PackageManager.GET_ACTIVITIES);
					ApplicationInfo appInfo = packageInfo.applicationInfo;

					TaskInfo info = new TaskInfo();
					info.iconDrawable = LauncherModel.getAppIcon(componentName);
					info.title = appInfo.loadLabel(pm);
					info.pids = pkgList.get(pkg);
					info.componentName = componentName;
					// List.remove matches by TaskInfo.equals, so an entry equal to one already
					// present replaces it at the end instead of appearing twice, including a
					// service entry for an app already added from a task.
					applist.remove(info);
					applist.add(info);

				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		}

		List<RunningServiceInfo> serviceList = sActivityManager
				.getRunningServices(150);
		for (RunningServiceInfo sInfo : serviceList) {
			if (sInfo.pid == 0 || !sInfo.started)
				continue;
			ComponentName componentName = sInfo.service;
			String pkg = componentName.getPackageName();
			if (pkgList.containsKey(pkg)) {
				try {

					TaskInfo info = new TaskInfo();
					PackageInfo packageInfo = pm.getPackageInfo(
							sInfo.service.getPackageName(),
							PackageManager.GET_ACTIVITIES);
					// The first declared activity supplies the icon, label and component; a
					// package with no declared activities throws here and is skipped by the catch
					// below.
					ActivityInfo appInfo = packageInfo.activities[0];
					ComponentName launcherComponentName = new ComponentName(
							appInfo.packageName, appInfo.name);

					info.iconDrawable = LauncherModel
							.getAppIcon(launcherComponentName);
					info.title = appInfo.loadLabel(pm);
					info.pids = pkgList.get(pkg);
					info.componentName = launcherComponentName;
					applist.remove(info);
					applist.add(info);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return applist;
	}

	public MemoryInfo getMemoryInfo(final Context context) {
		MemoryInfo mi = new MemoryInfo();
		sActivityManager.getMemoryInfo(mi);
		return mi;
	}

	/***
	 * 获取系统内存总量 - 以M为单位
	 * 
	 * @return
	 */
	public static int getTotalMemory() {
		int totalMem = -1;
		try {
			Process process = Runtime.getRuntime().exec("cat /proc/meminfo");
			BufferedReader br = new BufferedReader(new InputStreamReader(
					process.getInputStream()));
			// The first line of /proc/meminfo holds the total in kB; removing every non-digit run
			// leaves the number, so "MemTotal: 2048000 kB" becomes 2048000 and then 2000 MB. Any
			// failure leaves the result at -1.
			String memStr = br.readLine().replaceAll("[^\\d]+", "");
			br.close();
			totalMem = Integer.parseInt(memStr) / 1024; // Kb -> Mb
		} catch (Exception e) {
			e.printStackTrace();
		}
		return totalMem;
	}

	public boolean isAppLock(String packageName) {
		return sTaskLocker.isLock(packageName);
	}

	public TaskLocker getTaskLocker() {
		return sTaskLocker;
	}

	/**
	 * 判断当前app 是否锁定，没有锁定则关闭程序
	 * */
	public final boolean killTaskIfUnlock(final TaskInfo taskInfo) {
		String pkg = taskInfo.componentName.getPackageName();
		// Locked packages are left running and yield false.
		if (!sTaskLocker.isLock(pkg)) {
			killTask(pkg, taskInfo.pids);
			LogUtile.setDlog("taskInfo.packageName=" + pkg);
			// 如果关闭的是锁屏程序（com.lxf），发送handler
			if (pkg.equals("com.lxf")) {
				if (MyLauncherSettings.handler != null) {
					Message msg = new Message();
					msg.arg1 = 5;
					MyLauncherSettings.handler.sendMessage(msg);
				}
			}

			return true;
		}

		return false;
	}

	public final void killTask(final String packageName, final ArrayList<Integer> pids) {
		// Below API level 8 restartPackage is used; otherwise killBackgroundProcesses is reached
		// by reflection, and a failure there is only printed, so the per-pid kills below still
		// run.
		if (SDK_VER < 8) {
			sActivityManager.restartPackage(packageName);
		} else {
			try {
				Method method = ActivityManager.class.getMethod(
						"killBackgroundProcesses", String.class);
				method.invoke(sActivityManager, packageName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Each recorded pid is killed in turn; an empty list leaves only the package-level call
		// above.
		for (Integer terminatingPid : pids) {
			Log.i("pack", packageName + "");
			android.os.Process.killProcess(terminatingPid);
			String p = packageName;
			sActivityManager.killBackgroundProcesses(p);  
		}
	}

	public final void lockApp(final String packageName) {
		sTaskLocker.addLock(packageName);
	}

	public final void unlockApp(final String packageName) {
		sTaskLocker.removeLock(packageName);
	}

}
