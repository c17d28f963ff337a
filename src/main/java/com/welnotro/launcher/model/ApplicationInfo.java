/*
 * Holds an app or shortcut item: its title, launch intent, icon and the source of that icon, and
 * writes them to the item columns. reloadIcon resolves icons lazily. It tries a named theme icon
 * first, then a shortcut icon resource, then the activity's own icon, and a shortcut that carries
 * its own bitmap keeps it. Equality and hashing go by a key built from the intent, so collections
 * treat two infos of the same app as one.
 */
package com.welnotro.launcher.model;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.welnotro.launcher.LauncherModel;
import com.welnotro.launcher.common.Utilities;
import com.welnotro.launcher.config.LauncherSettings;

import java.io.ByteArrayOutputStream;

/**
 * An app (itemType 0) or a shortcut (itemType 1): the drawer's apps come from the package manager,
 * desktop and dockbar ones from the favorites table.
 */
public class ApplicationInfo extends ItemInfo {

	public CharSequence title;
	public Intent intent;
	public Drawable icon;
	/** Name of a theme icon (e.g. "app_dialer") used instead of the app's own icon. */
	public String iconName;
	public Intent.ShortcutIconResource iconResource;
	public boolean isShortcut;
	public boolean isSystemApp;
	public boolean isHidden;

	public ApplicationInfo() {
		itemType = LauncherSettings.BaseLauncherColumns.ITEM_TYPE_APPLICATION;
	}

	public ApplicationInfo(ApplicationInfo info) {
		super(info);
		title = info.title;
		// The intent is duplicated so the copy can change it without touching the source; the icon
		// drawable and icon resource are shared.
		intent = info.intent != null ? new Intent(info.intent) : null;
		icon = info.icon;
		iconName = info.iconName;
		iconResource = info.iconResource;
		isShortcut = info.isShortcut;
		isSystemApp = info.isSystemApp;
		isHidden = info.isHidden;
	}

	/** Makes the intent a launcher intent for the activity. */
	public final void setActivity(ComponentName className, int launchFlags) {
		intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(className);
		// setFlags replaces any flags already on the intent rather than adding to them.
		intent.setFlags(launchFlags);
		itemType = LauncherSettings.BaseLauncherColumns.ITEM_TYPE_APPLICATION;
	}

	/** Loads the icon again: the named theme icon, the shortcut's resource or the activity's; a shortcut's own bitmap stays. */
	public void reloadIcon() {
		if (hasOwnBitmap()) {
			return;
		}
		Drawable d = null;
		if (iconName != null) {
			d = LauncherModel.getNamedIcon(iconName);
		}
		if (d == null && iconResource != null) {
			d = LauncherModel.getResourceIcon(iconResource);
		}
		if (d == null && intent != null && intent.getComponent() != null) {
			d = LauncherModel.getAppIcon(intent.getComponent());
		}
		// When no source gives an icon, the old one stays rather than being cleared.
		if (d != null) {
			icon = d;
		}
	}

	/** A shortcut's own bitmap, stored as ICON_TYPE_BITMAP and kept when icons reload. */
	private boolean hasOwnBitmap() {
		// Only a shortcut that has an icon but no icon name or resource counts; for an app this is
		// always false, so an app's icon always reloads.
		return isShortcut && iconName == null && iconResource == null && icon != null;
	}

	@Override
	public Drawable getIcon() {
		if (icon == null) {
			// Loaded on first use; icon can still be null afterwards if no source gives one.
			reloadIcon();
		}
		return icon;
	}

	@Override
	public CharSequence getTitle() {
		return title;
	}

	@Override
	public ItemInfo copy() {
		ApplicationInfo info = new ApplicationInfo(this);
		info.resetForCopy();
		return info;
	}

	@Override
	public boolean canUninstall() {
		// Because topContainer is the drawer for drawer folders' contents too, apps inside drawer
		// folders also qualify.
		return itemType == LauncherSettings.BaseLauncherColumns.ITEM_TYPE_APPLICATION && !isSystemApp
				&& !isShortcut && intent != null && intent.getComponent() != null
				&& topContainer == LauncherSettings.BaseLauncherColumns.CONTAINER_APPDRAWER;
	}

	@Override
	public void onAddToDatabase(ContentValues values) {
		super.onAddToDatabase(values);
		// Stored as an intent URI with flags 0, or null when there is no intent.
		values.put(LauncherSettings.BaseLauncherColumns.INTENT, intent != null ? intent.toUri(0) : null);
		values.put(LauncherSettings.BaseLauncherColumns.ICON_NAME, iconName);
		// A resource icon takes precedence over an own bitmap; when neither applies, no icon type
		// or icon data is written.
		if (iconResource != null) {
			values.put(LauncherSettings.BaseLauncherColumns.ICON_TYPE,
					LauncherSettings.BaseLauncherColumns.ICON_TYPE_RESOURCE);
			values.put(LauncherSettings.BaseLauncherColumns.ICON_PACKAGE, iconResource.packageName);
			values.put(LauncherSettings.BaseLauncherColumns.ICON_RESOURCE, iconResource.resourceName);
		} else if (hasOwnBitmap()) {
			// a shortcut's own bitmap
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The drawable is turned into a bitmap and stored as PNG, a lossless format for which
			// the quality argument is ignored.
			Utilities.drawable2Bitmap(icon).compress(Bitmap.CompressFormat.PNG, 100, out);
			values.put(LauncherSettings.BaseLauncherColumns.ICON_TYPE,
					LauncherSettings.BaseLauncherColumns.ICON_TYPE_BITMAP);
			values.put(LauncherSettings.BaseLauncherColumns.ICON, out.toByteArray());
		}
		values.put(LauncherSettings.BaseLauncherColumns.ISSHORTCUT, isShortcut ? 1 : 0);
		values.put(LauncherSettings.BaseLauncherColumns.ISSYSTEM, isSystemApp ? 1 : 0);
		values.put(LauncherSettings.BaseLauncherColumns.ISHIDDEN, isHidden ? 1 : 0);
	}

	/** The key two infos of one app share: the component, or the whole intent of a shortcut. */
	private String key() {
		if (intent == null) {
			return null;
		}
		ComponentName cn = intent.getComponent();
		// An app matches by its flattened component, so a drawer info and a desktop info for the
		// same activity compare equal even when their intent flags differ; a shortcut, or an
		// intent without a component, matches only on its full URI.
		return cn != null && !isShortcut ? cn.flattenToShortString() : intent.toUri(0);
	}

	/** Two infos of the same app are equal: a folder holds an app once. */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ApplicationInfo)) {
			return false;
		}
		String key = key();
		// Two infos without an intent are equal only when they are the same object.
		return key != null && key.equals(((ApplicationInfo) o).key());
	}

	@Override
	public int hashCode() {
		String key = key();
		// Keeps hashCode consistent with equals: an info without a key falls back to its identity
		// hash.
		return key != null ? key.hashCode() : System.identityHashCode(this);
	}

	@Override
	public String toString() {
		return "ApplicationInfo(" + title + " " + key() + " container=" + container + " cellX=" + cellX + ")";
	}
}
