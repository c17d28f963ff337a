/*
 * ThemeFactory builds a theme from a package name and checks whether a package offers the theme
 * action.
 */
package com.welnotro.launcher.common.theme;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

public class ThemeFactory {

	public static final Theme loadTheme(Context context, String packageName) {
		Theme skin = null;
		// Names that start with "/" get no theme, and a package that is not installed also gives
		// null.
		if (!packageName.startsWith("/")) {
			try {
				skin = new ApkTheme(context, packageName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace(); 
			}
		} 
		return skin;
	}

	public static final boolean isTheme(Context context,String packageName) {
		boolean res = false;
		try {
			PackageManager manager = context.getPackageManager();
			Intent intent = new Intent("com.baoruan.launcher.ACTION_THEME");
			intent.setPackage(packageName);
			// A package counts as a theme only if it has an activity matching the action under
			// MATCH_DEFAULT_ONLY; any exception gives false.
			ResolveInfo info = manager
					.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
			if (info != null) {
				res = true;
			}
		} catch (Exception e) {
		}
		return res;
	}
}
