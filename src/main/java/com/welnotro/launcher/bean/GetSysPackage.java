/*
 * Collects the names of system or updated-system packages whose names suggest clock, calendar,
 * calculator, radio or FM apps, and appends them to the caller's list. Packages with no version
 * name are skipped. Names containing widget, providers or google are excluded before the system
 * flags are checked.
 */
package com.welnotro.launcher.bean;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class GetSysPackage {
	private ArrayList<String> pagList;
	private Context context;

	public GetSysPackage(ArrayList<String> pagList, Context context) {
		this.pagList = pagList;
		this.context = context;
	}

	public ArrayList<String> getListPackages() {
		ArrayList<PInfo> apps = getInstalledApps();

		int max = apps.size();
		// For example, "com.android.deskclock" matches clock with no excluded word and is added if
		// flagged as system. "com.android.providers.calendar" matches calendar but also contains
		// providers, so it is skipped. The "fm" test matches any name containing those two
		// letters.
		for (int i = 0; i < max; i++) {
			// Check these apps are clock,calender,calculator, FM, or other
			// system_app
			if ((apps.get(i).packageName.indexOf("clock") != -1 || apps.get(i).packageName
					.indexOf("calendar") != -1)
					|| (apps.get(i).packageName.indexOf("calculator") != -1)
					|| (apps.get(i).packageName.indexOf("radio") != -1 || apps
							.get(i).packageName.indexOf("fm") != -1)) {
				if (apps.get(i).packageName.indexOf("widget") != -1
						|| apps.get(i).packageName.indexOf("providers") != -1
						|| apps.get(i).packageName.indexOf("google") != -1) {
					// Remove not in use package
				} else {
					// A package that can no longer be looked up is skipped silently.
					try {
						PackageInfo pInfo = context.getPackageManager()
								.getPackageInfo(apps.get(i).packageName, 0);
						if (isSystemApp(pInfo) || isSystemUpdateApp(pInfo)) {
							// Appends to the list passed in the constructor and returns that same
							// list, so each further call adds the matches again.
							pagList.add(apps.get(i).packageName);
						}
					} catch (Exception e) {
					}
				}
			}
		}
		return pagList;
	}

	private ArrayList<PInfo> getInstalledApps() {
		ArrayList<PInfo> res = new ArrayList<PInfo>();
		List<PackageInfo> packs = context.getPackageManager()
				.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		for (int i = 0; i < packs.size(); i++) {
			PackageInfo p = packs.get(i);
			// Packages without a version name are left out of every later check.
			if (p.versionName == null) {
				continue;
			}
			PInfo newInfo = new PInfo();
			newInfo.packageName = p.packageName;

			res.add(newInfo);
		}
		return res;
	}

	public boolean isSystemApp(PackageInfo pInfo) {
		return ((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
	}

	public boolean isSystemUpdateApp(PackageInfo pInfo) {
		return ((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
	}

	class PInfo {
		private String packageName = "";
	}

}
