/*
 * A single callback that ThemeManager.apply invokes.
 */
package com.welnotro.launcher.common.theme;

public interface ThemeListener {
	public void onThemeChanged();
}
