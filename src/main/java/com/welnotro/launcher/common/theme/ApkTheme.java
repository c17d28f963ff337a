/*
 * ApkTheme reads theme resources from another installed package. It builds that package's Context
 * and resolves each name with getIdentifier against the package's Resources. Most lookups that
 * miss return null or -1 instead of throwing; getColor lets Resources.NotFoundException through.
 * Two ApkThemes are equal when their package names match, and a String equal to the package name
 * also counts as equal.
 */
package com.welnotro.launcher.common.theme;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ApkTheme implements Theme {
	private Context mContext;
	private Resources mResources;
	private String mPackageName;
	private static PackageManager sPackageManager;

	public ApkTheme(Context context, String packagename)
			throws PackageManager.NameNotFoundException {
		if(sPackageManager==null){
			sPackageManager = context.getPackageManager();
		}
		// Throws NameNotFoundException when the package is not installed, so no theme is built for
		// it.
		mContext = context.createPackageContext(packagename,Context.CONTEXT_IGNORE_SECURITY);
		this.mPackageName = packagename;
		mResources = mContext.getResources();
	}

	@Override
	public Drawable getDrawable(String resname) {
		int resid = mResources.getIdentifier(resname,
				Theme.TYPE_DRAWABLE, mPackageName);
		// getIdentifier returns 0 for a name that does not exist, which gives null without a
		// lookup.
		if (resid != 0) {
			try {
				return mResources.getDrawable(resid);
			} catch (Resources.NotFoundException e) {
			}
		}

		return null;
	}

	@Override
	public Drawable getDrawablePreventOverflow(String name) {
		
		int id = mResources.getIdentifier(name, TYPE_DRAWABLE, mPackageName);
		if(id!=0){
			Resources res = mResources;
			TypedValue value = new TypedValue();
			//读取资源的density信息
			InputStream is = res.openRawResource(id, value);
			// The stream is opened only to fill value with the resource's density, so it is closed
			// right away and the bitmap is decoded separately below.
			try {
				is.close();
			} catch (IOException e) {
			}
			
			BitmapFactory.Options opts = new BitmapFactory.Options();
			Bitmap b = null;
			int i = 0;
			int density = value.density;
			// Setting inDensity makes the decoder scale from the resource's own density to
			// inTargetDensity.
			opts.inDensity = density;
			// 内存不足时逐步降低目标密度重试，最多5次
			while (b == null && i++ < 5) {
				try {
					// The loop test has already incremented i, so the tries use 90%, 80% and so on
					// down to 50% of the source density: 480 becomes 432, then 384, and 240 on the
					// fifth try.
					int targetDensity = (int)(density * (1-0.10*i));
					opts.inTargetDensity = targetDensity;
					b = BitmapFactory.decodeResource(res, id, opts);
				} catch (OutOfMemoryError oom) {
					oom.printStackTrace();
				}
			}
			if(b!=null){
				return new BitmapDrawable(b);
			}
		}
		return null;
	}
	@Override
	public String getThemeName() {
		return getString("app_name");
	}

	@Override
	public String getPackageName() {
		return mPackageName;
	}

	@Override
	public Drawable getThemeCover() {
		return getDrawable("preview_1");
	}

	@Override
	public ArrayList<Drawable> getPreviews() {
		// Previews are numbered from preview_1, and the listing stops at the first missing number,
		// so preview_1, preview_2 and preview_4 give two drawables.
		int no = 1;
		boolean end = false;
		ArrayList<Drawable> drawables = new ArrayList<Drawable>(5);
		while (!end) {
			int id = mResources.getIdentifier("preview_" + no++,
					Theme.TYPE_DRAWABLE, mPackageName);
			if (id == 0) {
				end = true;
			} else {
				drawables.add(mResources.getDrawable(id));
			}
		}
		return drawables;
	}

	@Override
	public String getString(String name) {
		int id = mResources.getIdentifier(name, Theme.TYPE_STRING, mPackageName);
		if(id!=0){
			try {
				return mResources.getString(id);
			} catch (Exception e) {
			}
		}
		return null;
	}

	@Override
	public boolean equals(Object o) {
		if(this==o) return true;
		if(o==null) return false;
		
		if(o instanceof String){
			// A String argument matches by package name, so a list of themes can be searched with
			// just the name.
			return mPackageName!=null?o.equals(mPackageName):false;
		}else{
			if (getClass() != o.getClass()) return false;
			ApkTheme theme= (ApkTheme) o;
			if (mPackageName== null) {
				if (theme.mPackageName != null)
					return false;
			} else if (!mPackageName.equals(theme.mPackageName))
				return false;
			return true;
		}
	}

	@Override
	public int getBoolean(String name) {
		// The result is 1 or 0 for the bool resource, or -1 when the lookup or read fails, which
		// includes an absent name.
		int res = -1;
		try {
			res =mResources.getBoolean(
					mResources.getIdentifier(name, "bool", mPackageName)) ? 1 : 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return res;
	}

	@Override
	public int getColor(String name) throws Resources.NotFoundException{
		// An absent name gives id 0, and getColor throws Resources.NotFoundException to the
		// caller.
		return mResources.getColor(mResources.getIdentifier(name, Theme.TYPE_COLOR, mPackageName));
	}

	@Override
	public int getInteger(String name) {
		int res = -1;
		try {
			res = mResources.getInteger(mResources.getIdentifier(name, Theme.TYPE_INT,
					mPackageName));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return res;
	}
	@Override
	public boolean existRes(String type, String name) {
		int id = mResources.getIdentifier(name, type, mPackageName);
		return id!=0;
	}
	@Override
	public ColorStateList getColorStateList(String name) {
		ColorStateList colorStateList = null;
		try {
			colorStateList = mResources.getColorStateList(mResources.getIdentifier(name, Theme.TYPE_COLOR,
					mPackageName));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return colorStateList;
	}

}
