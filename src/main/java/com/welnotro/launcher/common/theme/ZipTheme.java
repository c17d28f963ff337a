/*
 * ZipTheme fulfils Theme with fixed answers and reads no resources. Object lookups give null,
 * getBoolean gives -1 like ApkTheme's failure value, getColor and getInteger give 0, and existRes
 * gives false.
 */
package com.welnotro.launcher.common.theme;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class ZipTheme implements Theme {

	@Override
	public Drawable getDrawable(String name) {
		return null;
	}

	@Override
	public String getThemeName() {
		return null;
	}

	@Override
	public String getPackageName() {
		return null;
	}

	@Override
	public Drawable getThemeCover() {
		return null;
	}

	@Override
	public ArrayList<Drawable> getPreviews() {
		return null;
	}

	@Override
	public String getString(String name) {
		return null;
	}

	@Override
	public int getBoolean(String name) {
		return -1;
	}

	@Override
	public int getColor(String name) {
		return 0;
	}

	@Override
	public int getInteger(String name) {
		return 0;
	}

	@Override
	public boolean existRes(String type, String name) {
		return false;
	}

	/**
	 * An extra overload by resource id, outside the Theme interface, which also returns null.
	 */
	public Drawable getDrawable(int resid) {
		return null;
	}

	@Override
	public ColorStateList getColorStateList(String name) {
		return null;
	}

	@Override
	public Drawable getDrawablePreventOverflow(String name) {
		return null;
	}

}
