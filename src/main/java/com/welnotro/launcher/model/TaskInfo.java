/*
 * Holds one running app for the running tab. Equality and hashing go by package name, so lists and
 * sets keep one entry per package.
 */
package com.welnotro.launcher.model;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * A running app in the running tab: its activity, label, icon and the pids of its processes.
 */
public class TaskInfo {

	public ComponentName componentName;
	public CharSequence title;
	public Drawable iconDrawable;
	public ArrayList<Integer> pids;
	public boolean locked;

	public TaskInfo() {
	}

	/** One entry per package: a task and a service of the same package are one running app. */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// A TaskInfo without a component equals only itself.
		if (!(o instanceof TaskInfo) || componentName == null) {
			return false;
		}
		ComponentName other = ((TaskInfo) o).componentName;
		return other != null && componentName.getPackageName().equals(other.getPackageName());
	}

	@Override
	public int hashCode() {
		// Hashes the package alone, matching equals; all entries without a component hash to 0.
		return componentName != null ? componentName.getPackageName().hashCode() : 0;
	}
}
