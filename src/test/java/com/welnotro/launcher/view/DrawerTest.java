/*
 * Exercises the launcher's all-apps drawer end to end: each test writes its settings, calls
 * start(), opens the drawer, drives it with simulated touches and menu picks, then checks the view
 * tree, the activities started and the rows stored for the drawer. The `launcher` field is set by
 * each start(), so any helper that reads views must run after it; apps() looks the drawer up again
 * on every call and so follows a launcher started a second time. Settings are written before
 * start() so that the launcher started afterwards sees them.
 */
package com.welnotro.launcher.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.preference.ListPreference;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welnotro.launcher.R;
import com.welnotro.launcher.Start;
import com.welnotro.launcher.bean.TaskBean;
import com.welnotro.launcher.common.message.Messager;
import com.welnotro.launcher.config.LauncherSettings;
import com.welnotro.launcher.context.AppListActivity;
import com.welnotro.launcher.context.CreateFolder;
import com.welnotro.launcher.context.TaskLockListActivity;
import com.welnotro.launcher.drag.MainMenuTest;
import com.welnotro.launcher.model.ApplicationInfo;
import com.welnotro.launcher.model.ItemInfo;
import com.welnotro.launcher.model.UserFolderInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The all-apps drawer, used from the home screen. */
public class DrawerTest extends LauncherCase {

	/**
	 * Reads a column of the item's row in the drawer table; the result is null only when no row
	 * has that id, so a caller that unboxes it with (long) throws instead of failing an assertion
	 * if the row is gone.
	 */
	private Long stored(ItemInfo item, String column) {
		return stored(LauncherSettings.AppDrawer.CONTENT_URI, item.id, column);
	}

	/**
	 * Returns the apps tab's Drawer, whose concrete view depends on drawer_style (AllAppsGridView
	 * for "0", AllAppsSlidingView for "2"), so tests cast it as their setting requires.
	 */
	private Drawer apps() {
		return launcher.getAllAppsLayout().getAllApps().getAppsLayout().getDrawer();
	}

	@Test
	public void opensWithTheChosenEffectListsEveryAppAndClosesByItsHomeButtonAndBack() {
		setting("home_effects", "3");
		start();
		TabHostLayout drawer = launcher.getAllAppsLayout();
		launcher.openAllApps(true);
		// Checked straight after opening, before any looper time has passed and while the opening
		// effect is still attached.
		assertTrue(drawer.getAnimation() instanceof AlphaAnimation);
		idle(1000);
		assertTrue(launcher.isAllAppsOpened());
		// Index 2 of each row is the app's title; it is also the failure message, so a missing app
		// is named.
		for (String[] app : Start.APPS) {
			assertNotNull(app[2], item(drawer, app[2]));
		}
		tap(drawer.findViewById(R.id.home_img_lay));
		idle(1000);
		assertTrue(launcher.isAllAppsClosed());
		assertEquals(View.GONE, drawer.getVisibility());
		// Reopened so that the back key can be shown to close the drawer as well.
		openDrawer();
		launcher.onBackPressed();
		idle(1000);
		assertTrue(launcher.isAllAppsClosed());
	}

	@Test
	public void aTappedAppStartsCountsItsUseAndLeadsTheRecentTabUntilTheTabIsCleared() {
		start();
		AllAppsLayout allApps = openDrawer().getAllApps();
		ApplicationInfo notes = (ApplicationInfo) item(allApps, "Notes").getTag();
		tap(item(allApps, "Notes"));
		assertEquals(new ComponentName("com.example.notes", "com.example.notes.NotesActivity"),
				shadowOf(launcher).getNextStartedActivity().getComponent());
		// The use is counted both on the in-memory item and in its stored row.
		assertEquals(1, notes.usage);
		assertEquals(1L, (long) stored(notes, "usage"));

		tap(allApps.getTabWidget().getChildTabViewAt(AllAppsLayout.TAB_RECENT));
		Drawer recent = allApps.getRecentLayout().getDrawer();
		// The Recent tab holds the very item tapped in the apps tab, at its head.
		assertEquals(notes, recent.getAdapter().getItem(0));
		assertNotNull(item((View) recent, "Notes"));
		// Clearing asks for confirmation first, so nothing is removed until confirm() presses the
		// positive button.
		tap(allApps.findViewById(R.id.tab_recent_clean));
		confirm();
		assertEquals(0, recent.getAdapter().getCount());
		assertNull(item((View) recent, "Notes"));
	}

	/** Drags v so that its left edge rests dx px right of target's centre. */
	private void dragBeside(View v, View target, int dx) {
		int[] t = centre(target);
		// The finger starts at v's centre, so shifting it by half of v's width puts the left edge
		// at the target point: a target centre at x=300 with dx=25 and a width of 80 moves the
		// finger to 365, which puts the left edge at 325.
		drag(v, t[0] + dx + v.getWidth() / 2, t[1]);
	}

	@Test
	public void dragsReorderAndStackAppsIntoFoldersAndTheEditBadgesUninstallOrUnfold() {
		start();
		TabHostLayout drawer = openDrawer();
		ItemInfo browser = (ItemInfo) item(drawer, "Browser").getTag();
		// Resting 25 px right of Contacts' centre places Browser at adapter position 2, and the
		// stored cellX of 2 matches that position.
		dragBeside(item(drawer, "Browser"), item(drawer, "Contacts"), 25);
		assertEquals(browser, apps().getAdapter().getItem(2));
		assertEquals(2L, (long) stored(browser, "cellX"));

		ItemInfo camera = (ItemInfo) item(drawer, "Camera").getTag();
		ItemInfo notes = (ItemInfo) item(drawer, "Notes").getTag();
		// With dx 0 Camera's left edge rests on Notes' centre, which stacks the two into a new
		// folder at position 3.
		dragBeside(item(drawer, "Camera"), item(drawer, "Notes"), 0);
		UserFolderInfo folder = (UserFolderInfo) apps().getAdapter().getItem(3);
		assertEquals(2, folder.contents.size());
		assertEquals(folder.id, (long) stored(camera, "container"));
		assertEquals(folder.id, (long) stored(notes, "container"));
		ItemInfo phone = (ItemInfo) item(drawer, "Phone").getTag();
		// 文件夹 is the new folder's title; dropping Phone on it adds a third app.
		dragBeside(item(drawer, "Phone"), item(drawer, "文件夹"), 0);
		assertTrue(folder.contents.contains(phone));
		assertEquals(folder.id, (long) stored(phone, "container"));

		// a long press leaves the drawer in edit mode with its badges
		longPress(item(drawer, "Messaging"));
		assertTrue(launcher.isInEdit());
		// An app's badge starts the system uninstall screen for its package.
		tap(badge(item(drawer, "Messaging")));
		Intent uninstall = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.android.mms", uninstall.getDataString());
		// A folder's badge asks for confirmation and then breaks the folder up, leaving 6 entries.
		tap(badge(item(drawer, "文件夹")));
		confirm();
		assertEquals(6, apps().getAdapter().getCount());
		// These null results mean the folder's row and Camera's old row are both gone, yet Camera
		// is still shown because it now has a new entry.
		assertNull(stored(folder, "container"));
		assertNull(stored(camera, "container"));
		assertNotNull(item(drawer, "Camera"));
	}

	@Test
	public void theGridDrawerStacksAnAppOnAnotherIntoAStoredFolderAndOneMoreOnTheFolder() {
		setting("drawer_style", "0");
		start();
		TabHostLayout drawer = openDrawer();
		// drawer_style "0" gives the grid view rather than the paged one.
		assertTrue(apps() instanceof AllAppsGridView);
		ItemInfo camera = (ItemInfo) item(drawer, "Camera").getTag();
		// Camera rests left of Browser on the way, which sorts it before Browser, then drops on Phone
		View view = item(drawer, "Camera");
		int[] b = centre(item(drawer, "Browser")), p = centre(item(drawer, "Phone"));
		// The first stop is 25 px left of Browser's centre and 30 px below it; after 600 ms there
		// the finger moves on to Phone, again offset by half a width.
		press(view, at(b[0] - 25 + view.getWidth() / 2, b[1] + 30), at(p[0] + view.getWidth() / 2, p[1]));
		release(at(p[0] + view.getWidth() / 2, p[1]));
		UserFolderInfo folder = (UserFolderInfo) item(drawer, "文件夹").getTag();
		assertTrue(folder.contents.contains(camera));
		assertEquals(2, folder.contents.size());
		// Once inside the folder, Camera no longer has a view of its own in the drawer.
		assertNull(item(drawer, "Camera"));
		assertEquals(folder.id, (long) stored(camera, "container"));
		ItemInfo browser = (ItemInfo) item(drawer, "Browser").getTag();
		dragBeside(item(drawer, "Browser"), item(drawer, "文件夹"), 0);
		assertTrue(folder.contents.contains(browser));
		assertEquals(folder.id, (long) stored(browser, "container"));
	}

	@Test
	public void thePagedDrawerStacksAnAppGlidedOntoTheLastAppFromItsRight() {
		start();
		TabHostLayout drawer = openDrawer();
		ItemInfo browser = (ItemInfo) item(drawer, "Browser").getTag();
		View phone = item(drawer, "Phone");
		int[] p = centre(phone);
		// This places Browser's left edge on Phone's centre, as dragBeside does with dx 0.
		p[0] += phone.getWidth() / 2;
		// Browser glides from the right onto Phone, the last app, a move every 30 ms, and rests there
		touch(MotionEvent.ACTION_DOWN, centre(item(drawer, "Browser")));
		idle(ViewConfiguration.getLongPressTimeout() + 300);
		// Five moves with dx of 60, 45, 30, 15 and 0, each followed by 30 ms.
		for (int dx = 60; dx >= 0; dx -= 15) {
			touch(MotionEvent.ACTION_MOVE, at(p[0] + dx, p[1]));
			idle(30);
		}
		// The finger holds still for 600 ms before letting go, so the drop happens at rest.
		idle(600);
		release(p);
		UserFolderInfo folder = (UserFolderInfo) item(drawer, "文件夹").getTag();
		assertTrue(folder.contents.contains(browser));
		assertTrue(folder.contents.contains(phone.getTag()));
	}

	@Test
	public void thePagedDrawerTurnsItsPagesWithTheChosenEffect() {
		// Fourteen extra apps make the paged drawer hold more than one page.
		for (int i = 0; i < 14; i++) {
			Start.installApp(shadowOf(context.getPackageManager()), "com.example.app" + i, "com.example.app" + i + ".Main", "App " + i);
		}
		// effect 3 turns a page 180 degrees a page: 60% of the way to page 2, page 1 is turned away
		setting("app_effects", "3");
		start();
		openDrawer();
		View paged = (View) apps();
		int[] c = centre(paged);
		int w = paged.getWidth();
		// The finger goes down one third of the width right of centre, so a drag of 60% still
		// stays inside the view.
		touch(MotionEvent.ACTION_DOWN, at(c[0] + w / 3, c[1]));
		touch(MotionEvent.ACTION_MOVE, at(c[0] + w / 3 - 50, c[1]));
		// The total drag is 6/10 of the width, so page 2's left edge now sits at 4/10 of it.
		touch(MotionEvent.ACTION_MOVE, at(c[0] + w / 3 - w * 6 / 10, c[1]));
		// The snapshot is taken while the finger is still down, mid-turn, because after the
		// release the page settles.
		Bitmap b = Bitmap.createBitmap(w, paged.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);
		// The view is scrolled, so drawing is shifted back by scrollX to put what is on screen at
		// bitmap x=0.
		canvas.translate(-paged.getScrollX(), 0);
		paged.draw(canvas);
		touch(MotionEvent.ACTION_UP, at(c[0] + w / 3 - w * 6 / 10, c[1]));
		idle(1500);
		// Counts opaque pixels across the whole bitmap, and separately those left of page 2's edge
		// with 2 px of leeway; with w=480 that limit is 480*4/10-2 = 190.
		int left = 0, drawn = 0;
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < b.getHeight(); y++) {
				if (Color.alpha(b.getPixel(x, y)) != 0) {
					drawn++;
					left += x < w * 4 / 10 - 2 ? 1 : 0;
				}
			}
		}
		// nothing shows left of page 2's edge, page 2 shows turned
		assertEquals(0, left);
		assertTrue(drawn > 0);
	}

	/** Picks an entry of the apps tab's menu: 排序方式, 新建文件夹, 隐藏程序, 功能表设置. */
	private void menu(int entry) {
		// The menu button opens the pop-up whose list is clicked next; the entry index doubles as
		// the row id.
		tap(launcher.findViewById(R.id.menu_img_lay));
		((ListView) popup(R.id.menu_lv)).performItemClick(null, entry, entry);
		idle(500);
	}

	@Test
	public void theMenuKeyTogglesTheOpenTabsMenuAndWithTheDrawerClosedTheMainMenu() throws Exception {
		// a launcher that ends takes its drawer's menu-key receiver out of the messager
		start();
		// Reflection reads the drawer's own menu-key receiver and the messager's static list of
		// receivers.
		Field own = AllAppsLayout.class.getDeclaredField("mMessageReceiver");
		Field all = Messager.class.getDeclaredField("sReceiverList");
		own.setAccessible(true);
		all.setAccessible(true);
		Object receiver = own.get(launcher.getAllAppsLayout().getAllApps());
		// end() destroys every launcher started so far and empties the list, so the start() below
		// builds a new one.
		end();
		assertFalse(((List<?>) all.get(null)).contains(receiver));
		start();
		AllAppsLayout allApps = openDrawer().getAllApps();
		// With the apps tab open the menu key shows the list menu, and a second press hides it
		// again.
		MainMenuTest.pressMenu(launcher);
		PopupWindow menu = shadowOf(launcher.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		assertNotNull(menu.getContentView().findViewById(R.id.menu_lv));
		MainMenuTest.pressMenu(launcher);
		assertFalse(menu.isShowing());
		// The Running tab has its own menu, marked by its task-lock entry.
		tap(allApps.getTabWidget().getChildTabViewAt(AllAppsLayout.TAB_RUNNING));
		MainMenuTest.pressMenu(launcher);
		assertNotNull(popup(R.id.menu_tasklock));
		MainMenuTest.pressMenu(launcher);
		// With the drawer closed the menu key opens the main menu, a pager.
		launcher.closeAllApps(false);
		MainMenuTest.pressMenu(launcher);
		assertNotNull(popup(R.id.vPager));
	}

	private String first() {
		// String.valueOf turns a null title into "null" rather than throwing.
		return String.valueOf(((ItemInfo) apps().getAdapter().getItem(0)).getTitle());
	}

	private void sortBy(int order) {
		// Entry 0 opens a dialog listing the orders; order is the row picked there.
		menu(0);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, order, order);
		confirm();
		// Waits while the latest dialog is still showing, for at most 50 rounds of 100 ms (5 s),
		// and then returns either way without failing.
		for (int i = 0; i < 50 && ShadowAlertDialog.getLatestDialog().isShowing(); i++) {
			idle(100);
		}
	}

	@Test
	public void theMenuSortsTheAppsAndMakesANamedFolderOfTheTickedApps() {
		start();
		TabHostLayout drawer = openDrawer();
		// Phone becomes the only app that has been used.
		tap(item(drawer, "Phone"));
		sortBy(3);
		// Order 3 puts Phone first; order 0 below puts Browser first.
		assertEquals("Phone", first());
		sortBy(0);
		assertEquals("Browser", first());

		menu(1);
		ActivityController<CreateFolder> creating = starting(CreateFolder.class);
		CreateFolder create = creating.get();
		// With the name left empty, finishing shows a toast and keeps the screen open.
		create.findViewById(R.id.newFolder_complete).performClick();
		assertEquals("文件夹名不能为空！", ShadowToast.getTextOfLatestToast());
		assertFalse(create.isFinishing());
		// turned, the screen is made again and still hands its folder on
		create = creating.recreate().get();
		((EditText) create.findViewById(R.id.newFolder_name)).setText("工具");
		// Ticks the Camera and Notes rows by their titles.
		tick((ListView) create.findViewById(R.id.newFolder_list), "Camera", "Notes");
		create.findViewById(R.id.newFolder_complete).performClick();
		idle(500);
		// The new folder takes adapter position 0; only its first member's stored row is checked.
		UserFolderInfo folder = (UserFolderInfo) apps().getAdapter().getItem(0);
		assertEquals("工具", folder.title);
		assertEquals(2, folder.contents.size());
		assertEquals(folder.id, (long) stored(folder.contents.get(0), "container"));
		assertNull(item(drawer, "Camera"));
		assertNotNull(item(drawer, "工具"));
	}

	@Test
	public void hiddenAppsLeaveTheDrawerUntilUntickedAndTheSettingsScreenOpens() {
		start();
		TabHostLayout drawer = openDrawer();
		ApplicationInfo browser = (ApplicationInfo) item(drawer, "Browser").getTag();
		menu(2);
		// menu(2) starts the app picker, titled for adding hidden apps.
		AppListActivity list = started(AppListActivity.class);
		assertEquals("添加隐藏", list.getTitle());
		tick((ListView) list.findViewById(R.id.applist_listview), "Browser");
		// The confirm button shows how many rows are ticked, here 1.
		assertEquals("(1) 确定", ((Button) list.findViewById(R.id.applist_confirm)).getText().toString());
		list.findViewById(R.id.applist_confirm).performClick();
		idle(500);
		assertNull(item(drawer, "Browser"));
		assertEquals(1L, (long) stored(browser, "isHidden"));

		menu(2);
		// turned, the picker is made again from the same hidden list and still hands it on
		list = starting(AppListActivity.class).recreate().get();
		// Browser is already hidden, so ticking it again clears it and brings it back to the
		// drawer.
		tick((ListView) list.findViewById(R.id.applist_listview), "Browser");
		list.findViewById(R.id.applist_confirm).performClick();
		idle(500);
		assertNotNull(item(drawer, "Browser"));

		// Entry 3 opens the drawer settings for a result under request code 15.
		menu(3);
		ShadowActivity.IntentForResult settings = shadowOf(launcher).getNextStartedActivityForResult();
		assertEquals(15, settings.requestCode);
		assertEquals(FucLauncherSettings.class.getName(), settings.intent.getComponent().getClassName());
	}

	@Test
	public void theRunningTabShowsAppsAndMemoryStartsThemAndKillsAllButTheLockedOnes() {
		PackageInfo sync = new PackageInfo();
		sync.packageName = "com.example.sync";
		sync.applicationInfo = new android.content.pm.ApplicationInfo();
		sync.applicationInfo.packageName = sync.packageName;
		sync.applicationInfo.nonLocalizedLabel = "Sync";
		shadowOf(context.getPackageManager()).installPackage(sync);
		String[] running = { "com.android.dialer/.DialtactsActivity", "com.example.notes/.NotesActivity",
				"com.example.sync/.SyncService" };
		ArrayList<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<ActivityManager.RunningAppProcessInfo>();
		ArrayList<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
		// The three tasks get pids 101, 102 and 103 in order: dialer, notes, sync.
		for (int i = 0; i < running.length; i++) {
			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			task.baseActivity = ComponentName.unflattenFromString(running[i]);
			task.numActivities = 1;
			tasks.add(task);
			String pkg = task.baseActivity.getPackageName();
			processes.add(new ActivityManager.RunningAppProcessInfo(pkg, 101 + i, new String[] { pkg }));
		}
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setProcesses(processes);
		shadowOf(am).setTasks(tasks);
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 64 MiB free is shown as "64M".
		memory.availMem = 64L * 1048576;
		shadowOf(am).setMemoryInfo(memory);
		start();
		AllAppsLayout allApps = openDrawer().getAllApps();
		tap(allApps.getTabWidget().getChildTabViewAt(AllAppsLayout.TAB_RUNNING));
		TabRunningLayout tab = allApps.getRunningLayout();
		View list = (View) tab.getDrawer();
		assertEquals(3, tab.getDrawer().getAdapter().getCount());
		assertEquals("可用内存: 64M", ((TextView) tab.findViewById(R.id.task_panel_ramRemain)).getText().toString());
		// The bar shows the used share in integer percent: with a total of 512 it is 100 -
		// 6400/512 = 100 - 12 = 88.
		assertEquals(100 - 64 * 100 / TaskBean.getTotalMemory(),
				((ProgressBar) tab.findViewById(R.id.task_panel_ramProgress)).getProgress());

		tap(item(list, "Notes"));
		assertEquals("com.example.notes", shadowOf(launcher).getNextStartedActivity().getComponent().getPackageName());
		tap(item(list, "Sync"));
		// Sync has only a service, so tapping it shows a toast instead of starting anything.
		assertEquals("该程序没有界面", ShadowToast.getTextOfLatestToast());

		// A long press on a running app locks it.
		longPress(item(list, "Phone"));
		assertTrue(TaskBean.get().isAppLock("com.android.dialer"));
		tap(tab.findViewById(R.id.tab_running_kill));
		assertTrue(launcher.isInEdit());
		// In kill mode a locked app shows no badge.
		assertEquals(View.INVISIBLE, badge(item(list, "Phone")).getVisibility());
		tap(badge(item(list, "Notes")));
		// Notes runs as pid 102; the record is cleared so that kill-all is checked on its own.
		assertTrue(ShadowProcess.wasKilled(102));
		ShadowProcess.clearKilledProcesses();
		tap(tab.findViewById(R.id.tab_running_killall));
		confirm();
		assertTrue(ShadowProcess.wasKilled(102) && ShadowProcess.wasKilled(103));
		// Kill-all spares pid 101, the locked dialer.
		assertFalse(ShadowProcess.wasKilled(101));

		tap(launcher.findViewById(R.id.menu_img_lay));
		// The task-lock entry opens the lock list for a result under request code 10.
		popup(R.id.menu_tasklock).performClick();
		ShadowActivity.IntentForResult locks = shadowOf(launcher).getNextStartedActivityForResult();
		assertEquals(10, locks.requestCode);
		ActivityController<TaskLockListActivity> lockList = Robolectric.buildActivity(TaskLockListActivity.class, locks.intent).setup();
		// The lock list is the first child of the activity's content view.
		tick((ListView) ((ViewGroup) lockList.get().findViewById(android.R.id.content)).getChildAt(0), "Camera");
		assertTrue(TaskBean.get().isAppLock("com.android.camera"));
		// turned, the list is made again and closed
		lockList.recreate();
		// Closing the list keeps the lock it set.
		lockList.pause().stop().destroy();
		assertTrue(TaskBean.get().isAppLock("com.android.camera"));
	}

	@Test
	public void theStyleSettingPicksTheLoopingPagedDrawerOrTheGrid() {
		for (int i = 0; i < 14; i++) {
			Start.installApp(shadowOf(context.getPackageManager()), "com.example.app" + i, "com.example.app" + i + ".Main", "App " + i);
		}
		setting("drawer_style", "2");
		start();
		openDrawer();
		AllAppsSlidingView paged = (AllAppsSlidingView) apps();
		PreviewPager pager = paged.getPreviewPager();
		assertTrue(pager.isShown());
		// The 14 extra apps fill exactly two pages.
		assertEquals(2, pager.getTotalItems());
		// From page 0, a swipe toward the previous page wraps round to the last page, 1, and a
		// second one returns to 0.
		swipe(paged, 1);
		assertEquals(1, pager.getCurrentItem());
		swipe(paged, 1);
		assertEquals(0, pager.getCurrentItem());

		FucLauncherSettings settings = Robolectric.buildActivity(FucLauncherSettings.class).setup().get();
		ListPreference style = (ListPreference) settings.findPreference("drawer_style");
		// The change listener accepts "0", and storing it sets the settings' result code to 4.
		assertTrue(style.getOnPreferenceChangeListener().onPreferenceChange(style, "0"));
		style.setValue("0");
		assertEquals(4, shadowOf(settings).getResultCode());
		// A second start() replaces `launcher`, so apps() now reads the grid of the new launcher,
		// which also shows the last installed app.
		start();
		assertTrue(apps() instanceof AllAppsGridView);
		assertNotNull(item(openDrawer(), "App 13"));
	}
}
