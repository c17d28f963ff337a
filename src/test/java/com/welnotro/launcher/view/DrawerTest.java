package com.welnotro.launcher.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.DialogInterface;
import android.database.Cursor;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.preference.ListPreference;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.view.animation.AlphaAnimation;

import com.welnotro.launcher.R;
import com.welnotro.launcher.Start;
import com.welnotro.launcher.config.LauncherSettings;
import com.welnotro.launcher.context.AppListActivity;
import com.welnotro.launcher.bean.TaskBean;
import com.welnotro.launcher.context.CreateFolder;
import com.welnotro.launcher.context.TaskLockListActivity;
import com.welnotro.launcher.model.ApplicationInfo;
import com.welnotro.launcher.model.ItemInfo;
import com.welnotro.launcher.model.UserFolderInfo;

import org.junit.Test;

import java.util.ArrayList;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The all-apps drawer (issue 7), used from the home screen. */
public class DrawerTest extends LauncherCase {

	@Test
	public void opensWithTheChosenEffectListsEveryAppAndClosesByItsHomeButtonAndBack() {
		setting("home_effects", "3");
		start();
		TabHostLayout drawer = launcher.getAllAppsLayout();
		launcher.openAllApps(true);
		assertTrue(drawer.getAnimation() instanceof AlphaAnimation);
		idle(1000);
		assertTrue(launcher.isAllAppsOpened());
		for (String[] app : Start.APPS) {
			assertNotNull(app[2], item(drawer, app[2]));
		}
		tap(drawer.findViewById(R.id.home_img_lay));
		idle(1000);
		assertTrue(launcher.isAllAppsClosed());
		assertEquals(View.GONE, drawer.getVisibility());

		openDrawer();
		launcher.onBackPressed();
		idle(1000);
		assertTrue(launcher.isAllAppsClosed());
	}

	/** The usage stored for a drawer item. */
	private int storedUsage(ItemInfo info) {
		Cursor c = context.getContentResolver().query(LauncherSettings.AppDrawer.CONTENT_URI,
				new String[] { "usage" }, "_id=?", new String[] { String.valueOf(info.id) }, null);
		try {
			assertTrue(c.moveToFirst());
			return c.getInt(0);
		} finally {
			c.close();
		}
	}

	protected void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(500);
	}

	@Test
	public void aTappedAppStartsCountsItsUseAndLeadsTheRecentTabUntilTheTabIsCleared() {
		start();
		TabHostLayout drawer = openDrawer();
		View notes = item(drawer, "Notes");
		ApplicationInfo info = (ApplicationInfo) notes.getTag();
		tap(notes);
		assertEquals(new ComponentName("com.example.notes", "com.example.notes.NotesActivity"),
				shadowOf(launcher).getNextStartedActivity().getComponent());
		assertEquals(1, info.usage);
		assertEquals(1, storedUsage(info));

		AllAppsLayout allApps = drawer.getAllApps();
		tap(allApps.getTabWidget().getChildTabViewAt(AllAppsLayout.TAB_RECENT));
		View recent = (View) allApps.getRecentLayout().getDrawer();
		assertTrue(recent.isShown());
		assertEquals(info, allApps.getRecentLayout().getDrawer().getAdapter().getItem(0));
		assertNotNull(item(recent, "Notes"));
		tap(allApps.findViewById(R.id.tab_recent_clean));
		confirm();
		assertEquals(0, allApps.getRecentLayout().getDrawer().getAdapter().getCount());
		assertEquals(null, item(recent, "Notes"));
	}

	/** The stored container and cell of a drawer item. */
	private long[] stored(ItemInfo info) {
		Cursor c = context.getContentResolver().query(LauncherSettings.AppDrawer.CONTENT_URI,
				new String[] { "container", "cellX" }, "_id=?", new String[] { String.valueOf(info.id) }, null);
		try {
			return c.moveToFirst() ? new long[] { c.getLong(0), c.getLong(1) } : null;
		} finally {
			c.close();
		}
	}

	/** Drags v so that its left edge comes to rest at dx px right of target's centre. */
	private void dragBeside(View v, View target, int dx) {
		int[] t = centre(target);
		drag(v, t[0] + dx + v.getWidth() / 2, t[1], 600);
	}

	@Test
	public void dragsReorderAndStackAppsIntoFoldersAndTheEditBadgesUninstallOrUnfold() {
		start();
		TabHostLayout drawer = openDrawer();
		Drawer apps = drawer.getAllApps().getAppsLayout().getDrawer();
		View browser = item(drawer, "Browser");
		ItemInfo browserInfo = (ItemInfo) browser.getTag();
		dragBeside(browser, item(drawer, "Contacts"), browser.getWidth() / 3);
		assertEquals(browserInfo, apps.getAdapter().getItem(2));
		assertEquals(2, stored(browserInfo)[1]);

		View camera = item(drawer, "Camera");
		ItemInfo cameraInfo = (ItemInfo) camera.getTag();
		ItemInfo notesInfo = (ItemInfo) item(drawer, "Notes").getTag();
		dragBeside(camera, item(drawer, "Notes"), 0);
		UserFolderInfo folder = (UserFolderInfo) apps.getAdapter().getItem(apps.getAdapter().getCount() - 2);
		assertEquals(2, folder.contents.size());
		assertEquals(folder.id, stored(cameraInfo)[0]);
		assertEquals(folder.id, stored(notesInfo)[0]);
		View phone = item(drawer, "Phone");
		ItemInfo phoneInfo = (ItemInfo) phone.getTag();
		dragBeside(phone, item(drawer, folder.title.toString()), 0);
		assertTrue(folder.contents.contains(phoneInfo));
		assertEquals(folder.id, stored(phoneInfo)[0]);

		// a long press without a move leaves the drawer in edit mode with its badges
		longPress(item(drawer, "Messaging"));
		assertTrue(launcher.isInEdit());
		View badge = ((ViewGroup) item(drawer, "Messaging")).getChildAt(1);
		tap(badge);
		Intent uninstall = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.android.mms", uninstall.getDataString());

		int before = apps.getAdapter().getCount();
		tap(((ViewGroup) item(drawer, folder.title.toString())).getChildAt(1));
		confirm();
		assertEquals(before - 1 + 3, apps.getAdapter().getCount());
		assertEquals(null, stored(folder));
		assertEquals(null, stored(cameraInfo));
		assertNotNull(item(drawer, "Camera"));
	}

	/** Picks an entry of the apps tab's menu (排序方式, 新建文件夹, 隐藏程序, 功能表设置). */
	private void menu(int entry) {
		tap(launcher.findViewById(R.id.menu_img_lay));
		ListView list = (ListView) shadowOf(launcher.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.menu_lv);
		list.performItemClick(null, entry, entry);
		idle(500);
	}

	private String firstApp() {
		return String.valueOf(((ItemInfo) launcher.getAllAppsLayout().getAllApps().getAppsLayout().getDrawer()
				.getAdapter().getItem(0)).getTitle());
	}

	private void sortBy(int order) {
		menu(0);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getListView().performItemClick(null, order, order);
		confirm();
		for (int i = 0; i < 50 && ShadowAlertDialog.getLatestDialog().isShowing(); i++) {
			idle(100);
		}
	}

	@Test
	public void theMenuSortsTheAppsAndMakesANamedFolderOfTheTickedApps() {
		start();
		TabHostLayout drawer = openDrawer();
		tap(item(drawer, "Phone"));
		sortBy(3);
		assertEquals("Phone", firstApp());
		sortBy(0);
		assertEquals("Browser", firstApp());

		menu(1);
		CreateFolder create = Robolectric.buildActivity(CreateFolder.class,
				shadowOf(launcher).getNextStartedActivity()).setup().get();
		create.findViewById(R.id.newFolder_complete).performClick();
		assertEquals("文件夹名不能为空！", ShadowToast.getTextOfLatestToast());
		((EditText) create.findViewById(R.id.newFolder_name)).setText("工具");
		tick((ListView) create.findViewById(R.id.newFolder_list), "Camera", "Notes");
		create.findViewById(R.id.newFolder_complete).performClick();
		assertTrue(create.isFinishing());
		idle(500);
		UserFolderInfo folder = (UserFolderInfo) drawer.getAllApps().getAppsLayout().getDrawer().getAdapter().getItem(0);
		assertEquals("工具", folder.title);
		assertEquals(2, folder.contents.size());
		assertEquals(folder.id, stored(folder.contents.get(0))[0]);
		assertEquals(null, item(drawer, "Camera"));
		assertNotNull(item(drawer, "工具"));
	}

	@Test
	public void hiddenAppsLeaveTheDrawerUntilUntickedAndTheSettingsScreenOpens() {
		start();
		TabHostLayout drawer = openDrawer();
		menu(2);
		AppListActivity list = Robolectric.buildActivity(AppListActivity.class,
				shadowOf(launcher).getNextStartedActivity()).setup().get();
		assertEquals("添加隐藏", list.getTitle());
		tick((ListView) list.findViewById(R.id.applist_listview), "Browser");
		assertEquals("(1) 确定", ((Button) list.findViewById(R.id.applist_confirm)).getText().toString());
		View browser = item(drawer, "Browser");
		ItemInfo info = (ItemInfo) browser.getTag();
		list.findViewById(R.id.applist_confirm).performClick();
		idle(500);
		assertEquals(null, item(drawer, "Browser"));
		assertTrue(((ApplicationInfo) info).isHidden);

		menu(2);
		list = Robolectric.buildActivity(AppListActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
		tick((ListView) list.findViewById(R.id.applist_listview), "Browser");
		list.findViewById(R.id.applist_confirm).performClick();
		idle(500);
		assertNotNull(item(drawer, "Browser"));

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
		String[][] running = { { "com.android.dialer", "com.android.dialer.DialtactsActivity" },
				{ "com.example.notes", "com.example.notes.NotesActivity" },
				{ "com.example.sync", "com.example.sync.SyncService" } };
		ArrayList<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<ActivityManager.RunningAppProcessInfo>();
		ArrayList<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
		for (int i = 0; i < running.length; i++) {
			processes.add(new ActivityManager.RunningAppProcessInfo(running[i][0], 101 + i, new String[] { running[i][0] }));
			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			task.baseActivity = new ComponentName(running[i][0], running[i][1]);
			task.numActivities = 1;
			tasks.add(task);
		}
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setProcesses(processes);
		shadowOf(am).setTasks(tasks);
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.availMem = 64L * 1048576;
		shadowOf(am).setMemoryInfo(memory);
		start();
		AllAppsLayout allApps = openDrawer().getAllApps();
		tap(allApps.getTabWidget().getChildTabViewAt(AllAppsLayout.TAB_RUNNING));
		TabRunningLayout tab = allApps.getRunningLayout();
		View list = (View) tab.getDrawer();
		assertEquals(3, tab.getDrawer().getAdapter().getCount());
		assertEquals("可用内存: 64M", ((TextView) tab.findViewById(R.id.task_panel_ramRemain)).getText().toString());
		int total = TaskBean.getTotalMemory();
		assertEquals(100 - 64 * 100 / total, ((ProgressBar) tab.findViewById(R.id.task_panel_ramProgress)).getProgress());

		tap(item(list, "Notes"));
		assertEquals("com.example.notes", shadowOf(launcher).getNextStartedActivity().getComponent().getPackageName());
		tap(item(list, "Sync"));
		assertEquals("该程序没有界面", ShadowToast.getTextOfLatestToast());

		longPress(item(list, "Phone"));
		assertTrue(TaskBean.get().isAppLock("com.android.dialer"));
		tap(tab.findViewById(R.id.tab_running_kill));
		assertTrue(launcher.isInEdit());
		assertEquals(View.INVISIBLE, ((ViewGroup) item(list, "Phone")).getChildAt(1).getVisibility());
		tap(((ViewGroup) item(list, "Notes")).getChildAt(1));
		assertTrue(ShadowProcess.wasKilled(102));
		ShadowProcess.clearKilledProcesses();
		tap(tab.findViewById(R.id.tab_running_killall));
		confirm();
		assertTrue(ShadowProcess.wasKilled(102));
		assertTrue(ShadowProcess.wasKilled(103));
		assertTrue(!ShadowProcess.wasKilled(101));

		tap(launcher.findViewById(R.id.menu_img_lay));
		shadowOf(launcher.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.menu_tasklock).performClick();
		ShadowActivity.IntentForResult locks = shadowOf(launcher).getNextStartedActivityForResult();
		assertEquals(10, locks.requestCode);
		TaskLockListActivity lockList = Robolectric.buildActivity(TaskLockListActivity.class, locks.intent).setup().get();
		tick((ListView) ((ViewGroup) lockList.findViewById(android.R.id.content)).getChildAt(0), "Camera");
		assertTrue(TaskBean.get().isAppLock("com.android.camera"));
	}

	@Test
	public void theStyleSettingPicksTheLoopingPagedDrawerOrTheGrid() {
		for (int i = 0; i < 14; i++) {
			Start.installApp(shadowOf(context.getPackageManager()), "com.example.app" + i, "com.example.app" + i + ".Main", "App " + i);
		}
		setting("drawer_style", "2");
		start();
		TabHostLayout drawer = openDrawer();
		AllAppsSlidingView paged = (AllAppsSlidingView) drawer.getAllApps().getAppsLayout().getDrawer();
		PreviewPager pager = paged.getPreviewPager();
		assertTrue(pager.isShown());
		assertEquals(2, pager.getTotalItems());
		swipe(paged, 1);
		assertEquals(1, pager.getCurrentItem());
		swipe(paged, 1);
		assertEquals(0, pager.getCurrentItem());

		FucLauncherSettings settings = Robolectric.buildActivity(FucLauncherSettings.class).setup().get();
		ListPreference style = (ListPreference) settings.findPreference("drawer_style");
		assertTrue(style.getOnPreferenceChangeListener().onPreferenceChange(style, "0"));
		style.setValue("0");
		assertEquals(4, shadowOf(settings).getResultCode());
		start();
		assertTrue(launcher.getAllAppsLayout().getAllApps().getAppsLayout().getDrawer() instanceof AllAppsGridView);
		assertNotNull(item(openDrawer(), "App 13"));
	}
}
