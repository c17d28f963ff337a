/*
 * A contract for components that take sub-users, apply a theme and fetch drawables by category.
 */
package com.welnotro.launcher.common.theme;

import android.graphics.drawable.Drawable;

public interface ThemeUser{
	void addSubUser(SubThemeUser subUser);
	void apply();
	Drawable getDrawable(int configType,String drawableRes);
}
