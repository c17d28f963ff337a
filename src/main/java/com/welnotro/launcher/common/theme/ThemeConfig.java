/*
 * ThemeConfig maps integer categories to the Theme serving each one. setTheme with only a theme
 * puts it under categories 1, 2 and 3. The typed getters read fixed categories, 2 for booleans and
 * 3 for colors, integers and color state lists, and they throw NullPointerException if that
 * category is unset.
 */
package com.welnotro.launcher.common.theme;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Set;

public final class ThemeConfig {
	private HashMap<Integer, Theme> mThemeMap;

	public ThemeConfig() {
		mThemeMap = new HashMap<Integer, Theme>();
	}

	/**
	 * 为指定类型设置主题
	 */
	public void setTheme(int category, Theme theme) {
		mThemeMap.put(category, theme);
	}

	public void setTheme(Theme theme) {
		HashMap<Integer, Theme> map = mThemeMap;
		map.clear();
		map.put(1, theme);
		map.put(2, theme);
		map.put(3, theme);
	}

	public Theme getTheme(int catType) {
		return mThemeMap.get(catType);
	}

	public Drawable getDrawable(int category, String name) {
		Theme skin = mThemeMap.get(category);
		return skin != null ? skin.getDrawable(name) : null;
	}

	public int getBoolean(String string) {
		return mThemeMap.get(2).getBoolean(string);
	}

	public int getColor(String string) {
		return mThemeMap.get(3).getColor(string);
	}

	public int getInteger(String string) {
		return mThemeMap.get(3).getInteger(string);
	}

	public void clear() {
		mThemeMap.clear();
	}

	/**
	 * Returns the live map, so changes made by callers affect this config.
	 */
	public HashMap<Integer, Theme> getThemeMap() {
		return mThemeMap;
	}
	
	/**
	 * Sums the categories whose theme equals the argument: a theme under 1 and 3 gives 4, a theme
	 * under all three gives 6, and a theme under none gives 0.
	 */
	public int getThemeConfigType(Theme theme){
		int type = 0;
		Set<Integer> keys = mThemeMap.keySet();
		for(Integer key:keys){
			Theme val = mThemeMap.get(key);
			if(val!=null&&theme.equals(val)){
				type += key;
			}
		}
		
		return type;
	}
	
	public ColorStateList getColorStateList(String name) {
		return mThemeMap.get(3).getColorStateList(name);
	}
}
