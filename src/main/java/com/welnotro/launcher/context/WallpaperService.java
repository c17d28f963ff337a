/*
 * Sets the system wallpaper from a started intent, then stops itself and ends its process. Without
 * the chooser flag, it looks up a drawable by name in the package given in the intent and installs
 * it as a bitmap. With the flag, it passes a resource id of this app to WallpaperManager.
 */
package com.welnotro.launcher.context;

import android.app.Service;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.os.Process;

import com.welnotro.launcher.R;
import com.welnotro.launcher.common.Utilities;

import java.io.IOException;

public class WallpaperService extends Service{
	
	public static final String TAG_WALLPAPER = "wallpaper";
	public static final String TAG_WALLPAPER_ID = "wallpaper_id";
	
	public static final String TAG_PACKAGE = "pkg";
	public static final String TAG_FROM_CHOOSER = "from_chooser";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        
        // A missing extra defaults to false, so the by-name path is used.
        boolean fromChooser = intent.getBooleanExtra(TAG_FROM_CHOOSER, false);
        if(!fromChooser){
        	try {
    			String pkg = intent.getStringExtra(TAG_PACKAGE);
    			Context context = createPackageContext(pkg, Context.CONTEXT_IGNORE_SECURITY);
    			Resources mRes = context.getResources();
    			String wallpaper = intent.getStringExtra(TAG_WALLPAPER);
    			// getIdentifier returns 0 when the package has no drawable by that name.
    			int resid = mRes.getIdentifier(wallpaper, "drawable", pkg);
    			Drawable drawable = context.getResources().getDrawable(resid);
    			Utilities.setWallpaper(this, Utilities.drawable2Bitmap(drawable));
            } catch (PackageManager.NameNotFoundException e) {
            	e.printStackTrace();
            }
        } else {
    		// If no id extra is given, this app's own default wallpaper drawable is used.
    		int id = intent.getIntExtra(TAG_WALLPAPER_ID, R.drawable.wallpaper);
    		WallpaperManager wpm = (WallpaperManager) getSystemService(WALLPAPER_SERVICE);
    		try {
    			wpm.setResource(id);
    		} catch (IOException e) {
    			e.printStackTrace();
    		}	
        }
        
        this.stopSelf();
        // Killing the current pid ends the whole process hosting this service, including any other
        // component running in it.
        Process.killProcess(Process.myPid());
    }
}
