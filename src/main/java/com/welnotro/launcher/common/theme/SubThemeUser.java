/*
 * Declares one callback, onThemeChanged, for parts that follow a theme.
 */
package com.welnotro.launcher.common.theme;

public interface SubThemeUser {

	void onThemeChanged();
}
