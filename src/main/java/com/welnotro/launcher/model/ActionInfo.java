/*
 * Describes a launcher action item and stores its action id together with the shared item columns.
 */
package com.welnotro.launcher.model;

import android.content.ContentValues;
import android.graphics.drawable.Drawable;

import com.welnotro.launcher.LauncherModel;
import com.welnotro.launcher.config.LauncherSettings;

/**
 * A launcher action on the desktop or dockbar (itemType 5), e.g. actionId 0 opens all apps;
 * actionId -1 is an empty dockbar cell.
 */
public class ActionInfo extends ItemInfo {

	public int actionId = LauncherSettings.LauncherAction.ACTION_NONE;
	public CharSequence title;
	private Drawable mIcon;

	public ActionInfo() {
		itemType = LauncherSettings.Favorites.ITEM_TYPE_ACTION;
	}

	/**
	 * The copy shares the source's cached icon drawable.
	 */
	public ActionInfo(ActionInfo info) {
		super(info);
		actionId = info.actionId;
		title = info.title;
		mIcon = info.mIcon;
	}

	/** The action's icon (ic_allapps, action_appstore, ...); null for an empty cell. */
	@Override
	public Drawable getIcon() {
		if (mIcon == null) {
			// Looked up from actionId on first use and then cached, so a later change to actionId
			// does not change the returned icon.
			mIcon = LauncherModel.getActionIcon(actionId);
		}
		return mIcon;
	}

	@Override
	public CharSequence getTitle() {
		return title;
	}

	@Override
	public ItemInfo copy() {
		ActionInfo info = new ActionInfo(this);
		// Clears the id and containers so the copy is stored as a new row.
		info.resetForCopy();
		return info;
	}

	@Override
	public void onAddToDatabase(ContentValues values) {
		super.onAddToDatabase(values);
		values.put(LauncherSettings.Favorites.ACTION, actionId);
	}
}
