/*
 * Base for folder items; it adds a title and an open state to the shared item fields.
 */
package com.welnotro.launcher.model;

/**
 * A folder on the desktop, the dockbar or in the app drawer.
 */
public class FolderInfo extends ItemInfo {

	public CharSequence title;
	/** Whether the folder is open. */
	public boolean opened;

	public FolderInfo() {
	}

	public FolderInfo(FolderInfo info) {
		super(info);
		// opened is not copied, so a copy always starts closed.
		title = info.title;
	}

	@Override
	public CharSequence getTitle() {
		return title;
	}
}
