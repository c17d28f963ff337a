/*
 * An ApplicationInfo used for the recents list; it inherits equality by app, so one app appears
 * there once.
 */
package com.welnotro.launcher.model;

/**
 * A recently used app, as stored in the recents table (lastVisit, usage); equal to another
 * RecentInfo of the same app.
 */
public class RecentInfo extends ApplicationInfo {

	public RecentInfo() {
	}

	public RecentInfo(ApplicationInfo info) {
		super(info);
	}
}
