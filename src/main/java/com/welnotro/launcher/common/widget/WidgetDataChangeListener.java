/*
 * Callback with no arguments, fired when widget data changes.
 */
package com.welnotro.launcher.common.widget;

public interface WidgetDataChangeListener {
	void onChange();
}
