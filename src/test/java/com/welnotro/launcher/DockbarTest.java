/*
 * Starts the launcher as a home activity with the guide marked as seen and a three-page dock. It
 * then drives the dock with touch events sent to the window's decor view. Every event takes its
 * time from one counter, so taps, long presses and flings stay in order. Cells are found by page
 * and cell index, and what the favorites provider stored for a dock cell is read back. Tests cover
 * the first page's contents, paging by fling, and filling empty cells through the add dialog with
 * a folder, an action, a picked app, a launcher shortcut and a blank. The last test also clears a
 * blank cell.
 */
package com.welnotro.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.welnotro.launcher.config.LauncherSettings;
import com.welnotro.launcher.model.ActionInfo;
import com.welnotro.launcher.model.ApplicationInfo;
import com.welnotro.launcher.model.UserFolderInfo;
import com.welnotro.launcher.view.Dockbar;

/**
 * The dock bar as a user meets it on the home screen: three pages (a setting), the first with
 * the default dialer, contacts, all-apps, messaging and browser cells.
 */
@RunWith(RobolectricTestRunner.class)
public class DockbarTest {

	private Context mContext;
	private Launcher mLauncher;
	private Dockbar mDockbar;
	private long mTime;

	@Before
	public void startHome() {
		mContext = RuntimeEnvironment.getApplication();
		Start.installApps(mContext);
		// The same value GuidePage stores when its last button is pressed, so the launcher starts
		// as it would after the guide.
		mContext.getSharedPreferences("LauncherPREFERENCES", Context.MODE_PRIVATE).edit()
				.putInt("GuidePageIndex", 1).commit();
		// The page count is stored as the string "3"; the test then expects three child pages in
		// the dock.
		mContext.getSharedPreferences("launcher.preferences.almostnexus", Context.MODE_PRIVATE).edit()
				.putString("dockbar_num", "3").commit();
		// a finger on the screen: the window starts in touch mode
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		// Started with MAIN and HOME, as the system starts a home screen.
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
				.setClass(mContext, Launcher.class);
		mLauncher = Robolectric.buildActivity(Launcher.class, home).setup().get();
		// Lets posted loading and binding finish before the dock is read.
		shadowOf(Looper.getMainLooper()).idle();
		mDockbar = mLauncher.getDockbar();
		// Base time for the synthesized events; touch adds 20 ms before each one.
		mTime = SystemClock.uptimeMillis();
	}

	private void touch(int action, int x, int y) {
		mTime += 20;
		// Down time and event time are both mTime for every event, moves and ups included, and the
		// meta state is 0.
		MotionEvent ev = MotionEvent.obtain(mTime, mTime, action, x, y, 0);
		mLauncher.getWindow().getDecorView().dispatchTouchEvent(ev);
		// The event is recycled right after dispatch; nothing keeps it.
		ev.recycle();
	}

	private View cell(int page, int x) {
		// The dock's children are its pages, and each page's children are its cells in order, so
		// cell(1, 2) is the third cell of the second page.
		return ((ViewGroup) mDockbar.getChildAt(page)).getChildAt(x);
	}

	/**
	 * Window coordinates of the view's centre: a view at 100, 40 of size 60 by 80 gives 130, 80.
	 */
	private int[] centre(View v) {
		int[] loc = new int[2];
		v.getLocationInWindow(loc);
		return new int[] { loc[0] + v.getWidth() / 2, loc[1] + v.getHeight() / 2 };
	}

	private void tap(View v) {
		int[] c = centre(v);
		touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
		touch(MotionEvent.ACTION_UP, c[0], c[1]);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void longPress(View v) {
		int[] c = centre(v);
		touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
		// Advances the looper clock 50 ms past the long-press timeout while the finger is down, so
		// the long-press callback fires before the up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
		touch(MotionEvent.ACTION_UP, c[0], c[1]);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Flings the dock from fromX to toX and lets the pages settle. */
	private void fling(int fromX, int toX) {
		int y = centre(mDockbar)[1];
		touch(MotionEvent.ACTION_DOWN, fromX, y);
		for (int i = 1; i <= 3; i++) {
			// Three moves at thirds of the way; from 300 to 30 they land at 210, 120 and 30.
			touch(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 3, y);
		}
		touch(MotionEvent.ACTION_UP, toX, y);
		// Sixty 17 ms steps make about one second. computeScroll is called by hand each step to
		// advance the dock's scroll.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
			mDockbar.computeScroll();
		}
	}

	/** Taps the cell and picks the add dialog's entry. */
	private void add(View cell, int entry) {
		tap(cell);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The tap must have opened a dialog that is still showing, or no item can be picked.
		assertTrue(dialog.isShowing());
		// Picks the list entry at that position; the follow-up idle runs whatever the pick posted.
		shadowOf(dialog).clickOnItem(entry);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The item type stored for the dock cell, or -1 when none is. */
	private int storedType(int page, int x) {
		// Dock rows have container -200, as the model test also expects. The dock page is stored
		// in screen and the cell in cellX.
		Cursor c = mContext.getContentResolver().query(LauncherSettings.Favorites.CONTENT_URI,
				new String[] { "itemType" }, "container = ? AND screen = ? AND cellX = ?",
				new String[] { "-200", String.valueOf(page), String.valueOf(x) }, null);
		try {
			// Only the first matching row is read; -1 when there is none.
			return c.moveToFirst() ? c.getInt(0) : -1;
		} finally {
			c.close();
		}
	}

	@Test
	public void showsItsFirstPageAndTappingACellStartsItsApp() {
		assertTrue(mDockbar.isDefaultScreenShowing());
		assertEquals(3, mDockbar.getChildCount());
		// A scroll of 0 means the first page is in view.
		assertEquals(0, mDockbar.getScrollX());
		ApplicationInfo dialer = (ApplicationInfo) cell(0, 0).getTag();
		assertEquals("com.android.dialer", dialer.intent.getComponent().getPackageName());
		// The middle cell of the first page holds an action with id 0 rather than an app.
		assertTrue(((ActionInfo) cell(0, 2).getTag()).actionId == 0);
		tap(cell(0, 0));
		assertEquals(dialer.intent.getComponent(), shadowOf(mLauncher).getNextStartedActivity().getComponent());
	}

	@Test
	public void flingingMovesBetweenPages() {
		int w = mDockbar.getWidth();
		// A right-to-left fling moves one page forward, leaving scrollX at one dock width.
		fling(w - 20, 20);
		assertFalse(mDockbar.isDefaultScreenShowing());
		assertEquals(w, mDockbar.getScrollX());
		fling(20, w - 20);
		assertTrue(mDockbar.isDefaultScreenShowing());
		assertEquals(0, mDockbar.getScrollX());
	}

	@Test
	public void anEmptyCellTakesWhatTheAddDialogOffersAndKeepsIt() {
		// Moves to the second page so its empty cells are on screen before they are tapped.
		fling(mDockbar.getWidth() - 20, 20);
		// In the add dialog, as this test uses it, entry 2 gives a folder, 3 action 0, 0 the app
		// picker, 1 the shortcut picker and 5 a blank placeholder.
		add(cell(1, 0), 2);
		assertTrue(cell(1, 0).getTag() instanceof UserFolderInfo);
		assertEquals(LauncherSettings.BaseLauncherColumns.ITEM_TYPE_USER_FOLDER, storedType(1, 0));

		add(cell(1, 1), 3);
		assertEquals(0, ((ActionInfo) cell(1, 1).getTag()).actionId);
		assertEquals(LauncherSettings.Favorites.ITEM_TYPE_ACTION, storedType(1, 1));

		// the app picker, answered with the camera
		add(cell(1, 2), 0);
		ShadowActivity.IntentForResult pick = shadowOf(mLauncher).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK_ACTIVITY, pick.intent.getAction());
		ComponentName camera = new ComponentName("com.android.camera", "com.android.camera.Camera");
		// Answers the picker as the system would, with the chosen component in the result intent.
		shadowOf(mLauncher).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setComponent(camera));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(camera, ((ApplicationInfo) cell(1, 2).getTag()).intent.getComponent());
		assertEquals(LauncherSettings.BaseLauncherColumns.ITEM_TYPE_APPLICATION, storedType(1, 2));

		// the shortcut picker's own entry offers the launcher's actions
		add(cell(1, 4), 1);
		pick = shadowOf(mLauncher).getNextStartedActivityForResult();
		// The shortcut picker's list of names includes the launcher's own entry.
		assertTrue(pick.intent.getStringArrayListExtra(Intent.EXTRA_SHORTCUT_NAME).contains("秀快捷方式"));
		shadowOf(mLauncher).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, "秀快捷方式"));
		shadowOf(Looper.getMainLooper()).idle();
		// Choosing the launcher's entry opens a further list dialog, whose first item is taken.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(cell(1, 4).getTag() instanceof ActionInfo);
		assertEquals(LauncherSettings.Favorites.ITEM_TYPE_ACTION, storedType(1, 4));

		// a blank placeholder, then cleared through its own dialog
		add(cell(1, 3), 5);
		assertEquals(-1, ((ActionInfo) cell(1, 3).getTag()).actionId);
		// A long press on a filled cell opens a dialog with five entries; the last, at position 4,
		// clears the cell.
		longPress(cell(1, 3));
		AlertDialog replace = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(5, replace.getListView().getAdapter().getCount());
		shadowOf(replace).clickOnItem(4);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(cell(1, 3).getTag());
		// Clearing also deletes the cell's stored row.
		assertEquals(-1, storedType(1, 3));
	}
}
