/*
 * ThemeManager is a process-wide singleton that holds the list of known themes and one ThemeConfig
 * assigning themes to categories. Themes are looked up by passing the package name to the list's
 * indexOf and contains. apply only notifies the one registered listener and does not change the
 * config itself.
 */
package com.welnotro.launcher.common.theme;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.welnotro.launcher.common.MyArrayList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ThemeManager {

	private static ThemeManager sInstance = null;
	private Context mContext;
	private ThemeListener mListener;
	private ArrayList<Theme> mThemes;
	private final ThemeConfig mThemeConfig;
	
	
	/**
	 * Only the first Context given is kept; later calls return the same instance and ignore their
	 * argument.
	 */
	public static synchronized ThemeManager getInstance(Context c) {
		if (sInstance == null) {
			sInstance = new ThemeManager(c);
		}
		return sInstance;
	}

	private ThemeManager(Context c) {
		mContext = c;
		mThemes = new MyArrayList<Theme>();
		mThemeConfig = new ThemeConfig();
	}

	public void addThemes(List<Theme> themes) {
		
	}

	public void addTheme(Theme theme) {
		mThemes.add(theme);
	}
	
	public boolean removeTheme(Theme theme){
		return mThemes.remove(theme);
	}
	
	public Theme removeTheme(String packageName){
		Theme theme = null;
		try{
			// An unknown name gives index -1, so remove throws and the catch returns null.
			theme = mThemes.remove(mThemes.indexOf(packageName));
		}catch (Exception e) {
		}
		return theme;
	}
	
	public void clearConfigs() {
		mThemeConfig.clear();
	}

	public void clearThemes() {
		mThemes.clear();
	}

	public void apply() {
		if(mListener!=null){
			mListener.onThemeChanged();
		}
	}

	public ThemeConfig getThemeConfig() {

		return mThemeConfig;
	}

	public void setTheme(int configType, Theme theme) {
		mThemeConfig.setTheme(configType, theme);
	}
	
	public void setTheme(int configType,String packagename) {
		// If no theme has this name, null is stored under the category.
		Theme theme = getTheme(packagename);
		setTheme(configType, theme);
	}
	
	public void setTheme(Theme theme) {
		mThemeConfig.setTheme(theme);
		 
	}
	
	public void setTheme(String packagename) {
		// An unknown name puts null under categories 1, 2 and 3.
		setTheme(getTheme(packagename));
	}


	public int getCount() {
		return mThemes.size();
	}

	public List<Theme> getThemes() {
		return mThemes;
	}

	public Theme getTheme(int position) {
		return mThemes.get(position);
	}

	public Theme getTheme(String packagename) {
		int index = mThemes.indexOf(packagename);
		return index!=-1?mThemes.get(index):null;
	}
	
	public boolean contains(String packagename) {
		return mThemes.contains(packagename);
	}
	
	public int getThemeIndex(int configtype) {
		return -1;
	}

	/**
	 * Opens the system installer view for the APK file; the install happens outside this class.
	 */
	public void installTheme(String apkpath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(apkpath)),
				"application/vnd.android.package-archive");
		mContext.startActivity(intent);
	}
	
	public void uninstallTheme(String packageName) {
		Uri uri = Uri.parse("package:" + packageName);
		// Starts the system uninstall screen for the package; mThemes is not updated here.
		Intent intent = new Intent(Intent.ACTION_DELETE, uri);
		mContext.startActivity(intent);
	}

	public void setThemeListener(ThemeListener themeListener) {
		this.mListener  =  themeListener;
	}
}
