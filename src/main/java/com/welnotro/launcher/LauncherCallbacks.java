package com.welnotro.launcher;

import com.welnotro.launcher.model.ApplicationInfo;
import com.welnotro.launcher.model.FolderInfo;
import com.welnotro.launcher.model.ItemInfo;
import com.welnotro.launcher.model.LauncherAppWidgetInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Callbacks the loader uses to push workspace, folder, widget and app-list changes into the
 * launcher UI.
 */
public interface LauncherCallbacks {

	//加载item
	void startBinding();
	/**
	 * start and end select a range of shortcuts, so items can be bound in batches.
	 */
	void bindItems(ArrayList<ItemInfo> shortcuts, int start, int end);
	void finishBindingItems();
	
	//加载APP Widget
	void bindAppWidget(LauncherAppWidgetInfo info);

	//加载文件夹.
	void bindFolders(HashMap<Long,FolderInfo> folders);
	
	/**
	 * Add the icons for all apps.
	 */
	public void bindAllApplications(ArrayList<ApplicationInfo> apps);

	/**
	 * A package was installed.
	 */
	public void bindAppsAdded(ArrayList<ApplicationInfo> apps);

	/**
	 * A package was updated.
	 */
	public void bindAppsUpdated(ArrayList<ApplicationInfo> apps);

	/**
	 * A package was uninstalled.
	 */
	public void bindAppsRemoved(ArrayList<ApplicationInfo> PackageInfos,
			boolean permanent);

	/**
	 * Packages were updated.
	 */
	public void bindPackagesUpdated();

	public void onThemeChanged();
	
	/**
	 * Returns the current workspace screen.
	 */
	public int getCurrentWorkspaceScreen();

	boolean isAllAppsVisible();
	
	void bindSearchablesChanged();

	/**
	 * Reports whether a reload was deferred until the next resume.
	 */
	boolean setLoadOnResume();
}
