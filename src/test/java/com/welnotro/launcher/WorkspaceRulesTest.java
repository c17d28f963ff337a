/*
 * Drives the real Launcher under Robolectric with touch events, key events and direct workspace
 * calls, then checks toasts, the view tree and the favourites table. Each test seeds the desktop
 * table with addNotes before startHome builds the activity, because items are read at start.
 * startHome resets mTime, and touch advances it so that each event comes later than the last.
 * storedScreen reads back what the workspace wrote, so the checks also hold across a restart.
 */
package com.welnotro.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.welnotro.launcher.config.LauncherSettings;
import com.welnotro.launcher.model.ApplicationInfo;
import com.welnotro.launcher.model.ItemInfo;
import com.welnotro.launcher.view.Workspace;

/**
 * The rules the desktop's jobs rest on: a full screen refuses a drop, a locked desktop refuses a
 * drag, a missing app is reported, screens added, moved and removed keep their items' stored
 * places, the first-run guide and the back key.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkspaceRulesTest {

	/**
	 * Screen index whose cell (0,3) holds the default Camera shortcut; HOME + 1 is the next
	 * screen, and a drag to the left edge reaches HOME from it.
	 */
	private static final int HOME = 2;

	private Context mContext;
	private ActivityController<Launcher> mController;
	private Launcher mLauncher;
	private Workspace mWorkspace;
	private long mTime;

	@Before
	public void prepare() {
		mContext = RuntimeEnvironment.getApplication();
		Start.installApps(mContext);
		// A stored guide index of 1 stops startHome from opening GuidePage; the last test clears
		// it to show the difference.
		mContext.getSharedPreferences("LauncherPREFERENCES", Context.MODE_PRIVATE).edit()
				.putInt("GuidePageIndex", 1).commit();
	}

	private void startHome() {
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
				.setClass(mContext, Launcher.class);
		// setup() takes the activity to resumed, and the following idle runs the work posted
		// meanwhile, so the workspace has its screens by the time it is fetched.
		mController = Robolectric.buildActivity(Launcher.class, home).setup();
		mLauncher = mController.get();
		idle();
		mWorkspace = mLauncher.getWorkspace();
		mTime = SystemClock.uptimeMillis();
	}

	/** Lets a second of frames be drawn, as the screen would be. */
	private void frames() {
		View decor = mLauncher.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		// 60 frames of 17 ms make about a second, enough for a snap scroll to finish with every
		// frame drawn.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
			decor.draw(new Canvas(b));
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Stores a shortcut to an activity of Notes on the desktop (before the home screen starts). */
	private ApplicationInfo addNotes(int screen, int x, int y, String activity) {
		ApplicationInfo info = new ApplicationInfo();
		info.title = "Notes";
		info.setActivity(new ComponentName("com.example.notes", "com.example.notes." + activity),
				Intent.FLAG_ACTIVITY_NEW_TASK);
		LauncherModel.addItemToDesktopDatabase(mContext, info, -100L, screen, x, y, false);
		return info;
	}

	private void touch(int action, int x, int y) {
		// Each event comes 20 ms after the previous one, with down time and event time equal.
		mTime += 20;
		MotionEvent ev = MotionEvent.obtain(mTime, mTime, action, x, y, 0);
		mLauncher.getWindow().getDecorView().dispatchTouchEvent(ev);
		ev.recycle();
	}

	private int[] centre(View v) {
		int[] loc = new int[2];
		v.getLocationInWindow(loc);
		return new int[] { loc[0] + v.getWidth() / 2, loc[1] + v.getHeight() / 2 };
	}

	private int storedScreen(ItemInfo info) {
		Cursor c = mContext.getContentResolver().query(LauncherSettings.Favorites.CONTENT_URI,
				new String[] { "screen" }, "_id = ?", new String[] { String.valueOf(info.id) }, null);
		try {
			// -1 means no row was found, that is, the item was deleted.
			return c.moveToFirst() ? c.getInt(0) : -1;
		} finally {
			c.close();
		}
	}

	@Test
	public void aFullScreenRefusesTheDropAndTheIconGoesBack() {
		// Fifteen Notes shortcuts fill HOME's 4 by 4 grid except (0,3), which holds Camera, so
		// HOME has no free cell.
		for (int y = 0; y < 4; y++) {
			for (int x = 0; x < 4; x++) {
				if (!(x == 0 && y == 3)) {
					addNotes(HOME, x, y, "NotesActivity");
				}
			}
		}
		ApplicationInfo notes = addNotes(HOME + 1, 1, 1, "NotesActivity");
		startHome();
		mWorkspace.snapToScreen(HOME + 1);
		frames();
		View view = mWorkspace.getScreenLayout(HOME + 1).getChildAt(1, 1);
		int[] c = centre(view);
		touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
		// Holding past the long-press timeout starts dragging the Notes icon.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
		touch(MotionEvent.ACTION_MOVE, 30, c[1]);
		// Moving to the left edge and holding for 1.5 s scrolls the workspace one screen left,
		// onto the full HOME.
		touch(MotionEvent.ACTION_MOVE, 2, c[1]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(HOME, mWorkspace.getCurrentScreen());
		// The drop on the full screen must be refused: the out-of-space toast shows, the icon is
		// back, visible, on its own layout, and its stored screen is unchanged.
		touch(MotionEvent.ACTION_UP, 100, c[1]);
		idle();
		assertEquals(mContext.getString(R.string.out_of_space), ShadowToast.getTextOfLatestToast());
		assertSame(mWorkspace.getScreenLayout(HOME + 1), view.getParent());
		assertEquals(View.VISIBLE, view.getVisibility());
		assertEquals(HOME + 1, storedScreen(notes));
	}

	@Test
	public void aLockedDesktopRefusesTheDragAndAMissingAppIsReported() {
		startHome();
		mLauncher.setEditLocked(true);
		View camera = mWorkspace.getScreenLayout(HOME).getChildAt(0, 3);
		int[] c = centre(camera);
		touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
		// With editing locked, the long press starts no drag and shows a toast instead.
		assertFalse(mLauncher.getDragLayer().isDraging());
		assertEquals("屏幕已锁定", ShadowToast.getTextOfLatestToast());
		touch(MotionEvent.ACTION_UP, c[0], c[1]);
		idle();
		assertEquals(View.VISIBLE, camera.getVisibility());
		assertSame(camera, mWorkspace.getScreenLayout(HOME).getChildAt(0, 3));

		// the app went away without the launcher hearing of it
		shadowOf(mContext.getPackageManager()).removePackage("com.android.camera");
		// checkActivities(true) makes starting an activity that nothing resolves throw, as on a
		// device, and the click must turn that into the not-found toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		camera.performClick();
		idle();
		assertEquals(mContext.getString(R.string.activity_not_found), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void screensAddedMovedAndRemovedKeepTheirItemsWhereTheyAreStored() {
		ApplicationInfo last = addNotes(4, 0, 0, "NotesActivity");
		startHome();
		int screens = mWorkspace.getChildCount();
		ItemInfo camera = (ItemInfo) mWorkspace.getScreenLayout(HOME).getChildAt(0, 3).getTag();
		// Inserting a screen at 0 moves every stored screen up by one: Camera from 2 to 3 and the
		// Notes item from 4 to 5.
		mWorkspace.addScreen(0);
		assertEquals(HOME + 1, storedScreen(camera));
		assertEquals(5, storedScreen(last));
		mWorkspace.moveScreen(HOME + 1, 0);
		assertEquals(0, storedScreen(camera));
		// Removing screen 5 deletes the items on it from the table.
		mWorkspace.removeScreen(5);
		assertEquals(-1, storedScreen(last));
		mController.pause().stop().destroy();

		startHome();
		// One screen added and one removed leave the count as before, and Camera, reloaded from
		// storage, now sits on screen 0.
		assertEquals(screens, mWorkspace.getChildCount());
		assertEquals("Camera", ((ItemInfo) mWorkspace.getScreenLayout(0).getChildAt(0, 3).getTag()).getTitle());
	}

	@Test
	public void theGuideShowsUntilSeenAndBackLeavesEditModeButNotTheHomeScreen() {
		// With no stored guide index, the launcher starts GuidePage.
		mContext.getSharedPreferences("LauncherPREFERENCES", Context.MODE_PRIVATE).edit().clear().commit();
		startHome();
		assertEquals(GuidePage.class.getName(),
				shadowOf(mLauncher).getNextStartedActivity().getComponent().getClassName());
		mLauncher.setInEdit(true);
		// Back, sent as a down and up pair, only leaves edit mode; the activity does not finish.
		mLauncher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		mLauncher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(mLauncher.isInEdit());
		assertFalse(mLauncher.isFinishing());
		mController.pause().stop().destroy();

		mContext.getSharedPreferences("LauncherPREFERENCES", Context.MODE_PRIVATE).edit()
				.putInt("GuidePageIndex", 1).commit();
		startHome();
		assertNull(shadowOf(mLauncher).getNextStartedActivity());
	}
}
