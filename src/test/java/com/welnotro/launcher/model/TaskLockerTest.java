/*
 * Checks that a lock added through one TaskLocker is seen by a fresh instance over the same
 * context. It also checks that other packages stay unlocked, and that removeLock clears the lock
 * for later instances too.
 */
package com.welnotro.launcher.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TaskLockerTest {

	@Test
	public void aLockOutlivesTheInstanceUntilReleased() {
		Context context = RuntimeEnvironment.getApplication();
		// Made on a throwaway instance, so the lock must be stored beyond it.
		new TaskLocker(context).addLock("com.example.notes");
		TaskLocker locker = new TaskLocker(context);
		assertTrue(locker.isLock("com.example.notes"));
		assertFalse(locker.isLock("com.android.camera"));
		locker.removeLock("com.example.notes");
		assertFalse(new TaskLocker(context).isLock("com.example.notes"));
	}
}
