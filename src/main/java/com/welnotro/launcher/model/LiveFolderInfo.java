/*
 * Describes a live folder and stores its provider URI, base intent, display mode and icon resource
 * alongside the folder fields. Its icon comes from the icon resource on first use, unless an icon
 * drawable was already set.
 */
package com.welnotro.launcher.model;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.welnotro.launcher.LauncherModel;
import com.welnotro.launcher.config.LauncherSettings;

/**
 * A live folder (itemType 3): a folder whose contents a content provider gives.
 */
public class LiveFolderInfo extends FolderInfo {

	/** The intent the live folder's provider answers, and where its contents come from. */
	public Intent baseIntent;
	public Uri uri;
	public int displayMode;
	public Drawable icon;
	public Intent.ShortcutIconResource iconResource;

	public LiveFolderInfo() {
		itemType = LauncherSettings.Favorites.ITEM_TYPE_LIVE_FOLDER;
	}

	@Override
	public Drawable getIcon() {
		// Resolved once from the resource and cached; without a resource, the icon field is
		// returned as it is, which may be null.
		if (icon == null && iconResource != null) {
			icon = LauncherModel.getResourceIcon(iconResource);
		}
		return icon;
	}

	@Override
	public void onAddToDatabase(ContentValues values) {
		super.onAddToDatabase(values);
		// A null uri or intent is stored as null; the intent is stored as a URI string with flags
		// 0.
		values.put(LauncherSettings.Favorites.URI, uri != null ? uri.toString() : null);
		values.put(LauncherSettings.Favorites.INTENT, baseIntent != null ? baseIntent.toUri(0) : null);
		values.put(LauncherSettings.Favorites.DISPLAY_MODE, displayMode);
		// Only a resource icon is written; an icon drawable set directly is not stored.
		if (iconResource != null) {
			values.put(LauncherSettings.Favorites.ICON_TYPE, LauncherSettings.Favorites.ICON_TYPE_RESOURCE);
			values.put(LauncherSettings.Favorites.ICON_PACKAGE, iconResource.packageName);
			values.put(LauncherSettings.Favorites.ICON_RESOURCE, iconResource.resourceName);
		}
	}
}
