/*
 * Describes a system app widget placed by the launcher and stores its widget id with the shared
 * item columns.
 */
package com.welnotro.launcher.model;

import android.content.ContentValues;

import com.welnotro.launcher.config.LauncherSettings;

/**
 * An app widget on the desktop (itemType 4), hosted under its appWidgetId.
 */
public class LauncherAppWidgetInfo extends ItemInfo {

	public int appWidgetId;

	public LauncherAppWidgetInfo(int appWidgetId) {
		itemType = LauncherSettings.Favorites.ITEM_TYPE_APPWIDGET;
		// There is no no-argument constructor, so every instance carries a widget id from
		// creation.
		this.appWidgetId = appWidgetId;
	}

	@Override
	public void onAddToDatabase(ContentValues values) {
		super.onAddToDatabase(values);
		values.put(LauncherSettings.Favorites.APPWIDGET_ID, appWidgetId);
	}
}
