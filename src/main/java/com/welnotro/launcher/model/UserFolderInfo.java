/*
 * Holds a user folder's items and builds its icons. The items' icons are combined into a contents
 * thumbnail, and the theme turns that thumbnail into closed and open folder icons, each cached
 * until the thumbnail is rebuilt. Callers change the contents with add or remove and then call
 * updateContentThumbnail so the icons follow.
 */
package com.welnotro.launcher.model;

import android.graphics.drawable.Drawable;

import com.welnotro.launcher.LauncherModel;
import com.welnotro.launcher.bean.ThemeResource;
import com.welnotro.launcher.config.LauncherSettings;

import java.util.ArrayList;

/**
 * A folder the user made (itemType 2); its contents are stored with the folder's id as container.
 */
public class UserFolderInfo extends FolderInfo {

	public ArrayList<ItemInfo> contents = new ArrayList<ItemInfo>();
	/** The contents' icons drawn small in a grid; null until built or after a change. */
	public Drawable contentsThumb;
	private Drawable mCloseIcon;
	private Drawable mOpenIcon;

	public UserFolderInfo() {
		itemType = LauncherSettings.BaseLauncherColumns.ITEM_TYPE_USER_FOLDER;
	}

	public UserFolderInfo(UserFolderInfo info) {
		super(info);
		// The copy gets its own list but holds the same item objects until copy replaces them; the
		// thumbnail is shared, while the built folder icons are not carried over.
		contents = new ArrayList<ItemInfo>(info.contents);
		contentsThumb = info.contentsThumb;
	}

	public void add(ItemInfo item) {
		contents.add(item);
	}

	public void remove(ItemInfo item) {
		// ArrayList.remove uses equals, so for apps the first info of the same app is removed,
		// even if it is a different object.
		contents.remove(item);
	}

	/** Draws the thumbnail of the contents again and drops the folder icons built on the old one. */
	public void updateContentThumbnail() {
		ArrayList<Drawable> icons = new ArrayList<Drawable>();
		for (ItemInfo item : contents) {
			// getIcon may load icons lazily, and a nested folder gives its own folder icon.
			icons.add(item.getIcon());
		}
		contentsThumb = LauncherModel.createFolderThumbnail(icons);
		mCloseIcon = null;
		mOpenIcon = null;
	}

	public Drawable getCloseIcon() {
		if (contentsThumb == null) {
			updateContentThumbnail();
		}
		if (mCloseIcon == null) {
			mCloseIcon = ThemeResource.createFolderCloseIcon(contentsThumb);
		}
		return mCloseIcon;
	}

	public Drawable getOpenIcon() {
		if (contentsThumb == null) {
			updateContentThumbnail();
		}
		if (mOpenIcon == null) {
			mOpenIcon = ThemeResource.createFolderOpenIcon(contentsThumb);
		}
		return mOpenIcon;
	}

	@Override
	public Drawable getIcon() {
		return opened ? getOpenIcon() : getCloseIcon();
	}

	@Override
	public boolean needUpdateIcon() {
		// True until the thumbnail is first built, which tells the cached view to take a new icon.
		return contentsThumb == null;
	}

	/** The copy holds copies of the contents, to be stored with the copy's id. */
	@Override
	public ItemInfo copy() {
		UserFolderInfo info = new UserFolderInfo(this);
		info.resetForCopy();
		// Each item is replaced by its own unstored copy, so the folder copy and its contents are
		// all stored as new rows.
		for (int i = 0; i < info.contents.size(); i++) {
			info.contents.set(i, info.contents.get(i).copy());
		}
		return info;
	}
}
