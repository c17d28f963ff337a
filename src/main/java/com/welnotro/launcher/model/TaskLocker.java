/*
 * Keeps the set of locked package names in memory and writes the whole set to a private
 * preferences file each time it changes.
 */
package com.welnotro.launcher.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The packages the user locked against killing in the running tab, kept in preferences so they
 * outlive the launcher.
 */
public class TaskLocker {

	private static final String PREFERENCES = "task_locker";
	private static final String KEY_LOCKED = "locked_packages";

	private final SharedPreferences mPreferences;
	private final HashSet<String> mLocked;

	public TaskLocker(Context context) {
		mPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		// The stored set is copied because the set returned by getStringSet must not be modified.
		mLocked = new HashSet<String>(mPreferences.getStringSet(KEY_LOCKED, new HashSet<String>()));
	}

	public boolean isLock(String pkg) {
		return mLocked.contains(pkg);
	}

	public void addLock(String pkg) {
		// add and remove return false when nothing changed, so an unchanged set is never written.
		if (mLocked.add(pkg)) {
			save();
		}
	}

	public void removeLock(String pkg) {
		if (mLocked.remove(pkg)) {
			save();
		}
	}

	private void save() {
		// A fresh set is stored each time; commit writes synchronously on the calling thread.
		Set<String> copy = new HashSet<String>(mLocked);
		mPreferences.edit().putStringSet(KEY_LOCKED, copy).commit();
	}
}
