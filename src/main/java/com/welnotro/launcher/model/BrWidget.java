/*
 * Describes one of the launcher's built-in widgets and stores which kind it is in the app widget
 * id column.
 */
package com.welnotro.launcher.model;

import android.content.ContentValues;

import com.welnotro.launcher.config.LauncherSettings;

/**
 * One of the launcher's own in-process widgets on the desktop (itemType 0x7d0); widgetId is its
 * kind, Favorites.BRWIDGET_CLOCK (2001) to BRWIDGET_WEATHERCLOCK (2007).
 */
public class BrWidget extends ItemInfo {

	public int widgetId;

	public BrWidget() {
		itemType = LauncherSettings.Favorites.ITEM_TYPE_BRWIDGET;
	}

	public BrWidget(int widgetId) {
		this();
		this.widgetId = widgetId;
	}

	@Override
	public void onAddToDatabase(ContentValues values) {
		super.onAddToDatabase(values);
		// The kind shares the APPWIDGET_ID column with system app widgets; itemType tells the two
		// apart.
		values.put(LauncherSettings.Favorites.APPWIDGET_ID, widgetId);
	}
}
