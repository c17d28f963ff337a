/*
 * Records in the launcher_profile preferences which wallpaper name is current. A SET_WALLPAPER
 * broadcast stores a name and sets a flag in statics. The next wallpaper-changed broadcast writes
 * that name and clears the flag, so it applies once. A change with no flag set writes an empty
 * name.
 */
package com.welnotro.launcher.context;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class CommonReceiver extends BroadcastReceiver{

	private static boolean mSetFromWallpaperChooser;
	private static String mWallpaperName;
	
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_WALLPAPER_CHANGED)) {
			SharedPreferences sp = context.getSharedPreferences("launcher_profile", 0);
			if (!mSetFromWallpaperChooser) {
				sp.edit().putString("wallpaper_name", "").commit();
			} else {
				sp.edit().putString("wallpaper_name", mWallpaperName).commit();
				mSetFromWallpaperChooser = false;
			}
		} else if (action.equals("com.welnotro.launcher.action.SET_WALLPAPER")) {
			mSetFromWallpaperChooser = true;
			mWallpaperName = intent.getStringExtra("wallpaper_name");
		}
	}

}
