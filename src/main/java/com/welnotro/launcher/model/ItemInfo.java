/*
 * Base record for every launcher item: position, span, container, usage and times, with hooks that
 * subclasses override for icon, title, copying and storing. Subclasses call super.onAddToDatabase
 * and then add their own columns; readFromCursor fills only the shared columns of the current row.
 * copy copies every field and then calls resetForCopy, which each subclass's own copy also calls,
 * so the result is never tied to a stored row.
 */
package com.welnotro.launcher.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import com.welnotro.launcher.config.LauncherSettings;

/**
 * An item of the desktop, dockbar, app drawer or a folder, as stored in the favorites or appdrawer
 * table. Containers: -100 desktop, -200 dockbar, -300 app drawer, -1 not stored (a copy); any other
 * value is the id of the folder holding the item.
 */
public class ItemInfo {

	public static final int NO_ID = -1;

	/** Row id in its table; -1 while not stored. */
	public long id = NO_ID;
	/**
	 * One of the LauncherSettings item type constants; subclass constructors set it.
	 */
	public int itemType;
	public long container = NO_ID;
	/**
	 * Where the item lives at the top: -300 for the drawer and its folders' contents; otherwise the
	 * container (-100 desktop, -200 dockbar, or the id of the desktop or dockbar folder holding it).
	 * The delete zone reads it.
	 */
	public long topContainer = NO_ID;
	public int screen = -1;
	/**
	 * -1 means no position; in the drawer, cellX holds the item's index in the list.
	 */
	public int cellX = -1;
	public int cellY = -1;
	public int spanX = 1;
	public int spanY = 1;
	/**
	 * Launch count; a tap in the drawer adds one and writes it back.
	 */
	public int usage;
	public long createTime;
	public long lastVisit;

	public ItemInfo() {
	}

	public ItemInfo(ItemInfo info) {
		id = info.id;
		itemType = info.itemType;
		container = info.container;
		topContainer = info.topContainer;
		screen = info.screen;
		cellX = info.cellX;
		cellY = info.cellY;
		spanX = info.spanX;
		spanY = info.spanY;
		usage = info.usage;
		createTime = info.createTime;
		lastVisit = info.lastVisit;
	}

	public Drawable getIcon() {
		return null;
	}

	public CharSequence getTitle() {
		return null;
	}

	/** A copy that is not stored yet (id and container -1), to be added elsewhere. */
	public ItemInfo copy() {
		ItemInfo info = new ItemInfo(this);
		info.resetForCopy();
		return info;
	}

	/**
	 * Subclasses call this from their own copy so the copy is inserted as a new row instead of
	 * overwriting the source's.
	 */
	protected void resetForCopy() {
		id = NO_ID;
		container = NO_ID;
		topContainer = NO_ID;
	}

	/** True for an installed, non-system app in the drawer: the delete zone uninstalls it. */
	public boolean canUninstall() {
		return false;
	}

	/** True when the cached view must take a new icon. */
	public boolean needUpdateIcon() {
		return false;
	}

	/** The columns every table shares. */
	public void onAddToDatabase(ContentValues values) {
		// The row id is not put into the values.
		values.put(LauncherSettings.BaseLauncherColumns.ITEM_TYPE, itemType);
		values.put(LauncherSettings.BaseLauncherColumns.CONTAINER, container);
		values.put(LauncherSettings.BaseLauncherColumns.SCREEN, screen);
		values.put(LauncherSettings.BaseLauncherColumns.CELLX, cellX);
		values.put(LauncherSettings.BaseLauncherColumns.CELLY, cellY);
		values.put(LauncherSettings.BaseLauncherColumns.SPANX, spanX);
		values.put(LauncherSettings.BaseLauncherColumns.SPANY, spanY);
		values.put(LauncherSettings.BaseLauncherColumns.USAGE, usage);
		values.put(LauncherSettings.BaseLauncherColumns.CREATE_TIME, createTime);
		values.put(LauncherSettings.BaseLauncherColumns.LAST_VISIT, lastVisit);
		// The title comes from getTitle, so each subclass's own title field is stored; items
		// without a title store null.
		CharSequence title = getTitle();
		values.put(LauncherSettings.BaseLauncherColumns.TITLE, title != null ? title.toString() : null);
	}

	/** Reads the shared columns of the cursor's current row. */
	public void readFromCursor(Cursor c) {
		// getColumnIndexOrThrow throws IllegalArgumentException for a missing column, so the table
		// must have every shared column.
		id = c.getLong(c.getColumnIndexOrThrow(LauncherSettings.BaseLauncherColumns._ID));
		itemType = c.getInt(c.getColumnIndexOrThrow(LauncherSettings.BaseLauncherColumns.ITEM_TYPE));
		container = c.getLong(c.getColumnIndexOrThrow(LauncherSettings.BaseLauncherColumns.CONTAINER));
		// topContainer is not a column. It starts as the container, which fits top-level items; an
		// item read from inside a folder carries the folder's id here until something sets it
		// otherwise.
		topContainer = container;
		screen = c.getInt(c.getColumnIndexOrThrow(LauncherSettings.BaseLauncherColumns.SCREEN));
		cellX = c.getInt(c.getColumnIndexOrThrow(LauncherSettings.BaseLauncherColumns.CELLX));
		cellY = c.getInt(c.getColumnIndexOrThrow(LauncherSettings.BaseLauncherColumns.CELLY));
		spanX = c.getInt(c.getColumnIndexOrThrow(LauncherSettings.BaseLauncherColumns.SPANX));
		spanY = c.getInt(c.getColumnIndexOrThrow(LauncherSettings.BaseLauncherColumns.SPANY));
		usage = c.getInt(c.getColumnIndexOrThrow(LauncherSettings.BaseLauncherColumns.USAGE));
		createTime = c.getLong(c.getColumnIndexOrThrow(LauncherSettings.BaseLauncherColumns.CREATE_TIME));
		lastVisit = c.getLong(c.getColumnIndexOrThrow(LauncherSettings.BaseLauncherColumns.LAST_VISIT));
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(id=" + id + " type=" + itemType + " container="
				+ container + " screen=" + screen + " cellX=" + cellX + " cellY=" + cellY + ")";
	}
}
