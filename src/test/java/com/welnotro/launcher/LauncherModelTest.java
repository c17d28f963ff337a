package com.welnotro.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import com.welnotro.launcher.bean.ItemSortBean;
import com.welnotro.launcher.config.LauncherSettings;
import com.welnotro.launcher.model.ActionInfo;
import com.welnotro.launcher.model.ApplicationInfo;
import com.welnotro.launcher.model.FolderInfo;
import com.welnotro.launcher.model.ItemInfo;
import com.welnotro.launcher.model.LauncherAppWidgetInfo;
import com.welnotro.launcher.model.UserFolderInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.HashMap;

/** LauncherModel as the Launcher drives it: loading, binding, the static helpers, package events. */
@RunWith(RobolectricTestRunner.class)
public class LauncherModelTest {

	/** Records what the model binds, as the Launcher would receive it. */
	static class Callbacks implements LauncherCallbacks {
		final ArrayList<String> calls = new ArrayList<String>();
		final ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();
		HashMap<Long, FolderInfo> folders;
		ArrayList<ApplicationInfo> allApps, added, removed, updated;
		boolean onMainThread = true;

		private void call(String name) {
			calls.add(name);
			onMainThread &= Looper.myLooper() == Looper.getMainLooper();
		}
		public void startBinding() { call("startBinding"); }
		public void bindItems(ArrayList<ItemInfo> shortcuts, int start, int end) {
			call("bindItems");
			items.addAll(shortcuts.subList(start, end));
		}
		public void finishBindingItems() { call("finishBindingItems"); }
		public void bindAppWidget(LauncherAppWidgetInfo info) { call("bindAppWidget"); }
		public void bindFolders(HashMap<Long, FolderInfo> f) { call("bindFolders"); folders = f; }
		public void bindAllApplications(ArrayList<ApplicationInfo> apps) { call("bindAllApplications"); allApps = apps; }
		public void bindAppsAdded(ArrayList<ApplicationInfo> apps) { call("bindAppsAdded"); added = apps; }
		public void bindAppsUpdated(ArrayList<ApplicationInfo> apps) { call("bindAppsUpdated"); updated = apps; }
		public void bindAppsRemoved(ArrayList<ApplicationInfo> apps, boolean permanent) { call("bindAppsRemoved"); removed = apps; }
		public void bindPackagesUpdated() { call("bindPackagesUpdated"); }
		public void onThemeChanged() { }
		public int getCurrentWorkspaceScreen() { return 0; }
		public boolean isAllAppsVisible() { return false; }
		public void bindSearchablesChanged() { }
		public boolean setLoadOnResume() { return false; }
	}

	private Context context;
	private ShadowPackageManager pm;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		Start.installApps(context);
		pm = shadowOf(context.getPackageManager());
	}

	/** A new model loaded as the Launcher loads it, its binding run. */
	private LauncherModel load(Callbacks cb) {
		LauncherModel model = new LauncherModel(context);
		model.startLoader(context, cb);
		assertTrue("binding waits for the main looper", cb.calls.isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		return model;
	}

	private static ApplicationInfo app(LauncherModel model, String pkg) {
		for (ApplicationInfo app : model.getAllApplicationInfos()) {
			if (app.intent.getComponent().getPackageName().equals(pkg)) {
				return app;
			}
		}
		return null;
	}

	private static String pkgOf(ItemInfo item) {
		return item instanceof ApplicationInfo ? ((ApplicationInfo) item).intent.getComponent().getPackageName() : null;
	}

	private int count(Uri uri, String where, String... args) {
		Cursor c = context.getContentResolver().query(uri, null, where, args, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	@Test
	public void firstRunFillsTheDesktopAndDockWithTheHostsAppsAndBindsInOrder() {
		Callbacks cb = new Callbacks();
		LauncherModel model = load(cb);
		assertEquals("startBinding", cb.calls.get(0));
		assertEquals("bindAllApplications", cb.calls.get(cb.calls.size() - 1));
		assertTrue(cb.calls.indexOf("finishBindingItems") > cb.calls.lastIndexOf("bindItems"));
		assertTrue(cb.onMainThread);

		// the host has a camera but no gallery, calendar or settings app
		ArrayList<ItemInfo> desktop = model.getDesktopItems();
		assertEquals(1, desktop.size());
		ItemInfo camera = desktop.get(0);
		assertEquals("com.android.camera", pkgOf(camera));
		assertEquals(2, camera.screen);
		assertEquals(3, camera.cellY);

		// dock presets: dialer, contacts, all apps, messages, browser
		String[] dock = new String[5];
		for (ItemInfo item : model.getDockbarItems()) {
			assertEquals(-200L, item.container);
			dock[item.cellX] = item instanceof ActionInfo ? "action" + ((ActionInfo) item).actionId : pkgOf(item);
		}
		assertEquals("com.android.dialer", dock[0]);
		assertEquals("com.android.contacts", dock[1]);
		assertEquals("action0", dock[2]);
		assertEquals("com.android.mms", dock[3]);
		assertEquals("com.android.browser", dock[4]);
		assertEquals("拨号", model.getDockbarItems().get(0).getTitle());
		assertEquals(6, cb.items.size());
		assertEquals(Start.APPS.length, cb.allApps.size());

		// a second run keeps what is stored and adds nothing
		Callbacks again = new Callbacks();
		load(again);
		assertEquals(6, again.items.size());
	}

	@Test
	public void desktopDockAndDrawerItemsPersistAndFoldersGoWithTheirContents() {
		LauncherModel model = load(new Callbacks());
		ApplicationInfo notes = (ApplicationInfo) app(model, "com.example.notes").copy();
		LauncherModel.addItemToDesktopDatabase(context, notes, -100L, 1, 2, 3, false);
		assertTrue(notes.id > 0);
		LauncherModel.moveItemInDesktopDatabase(context, notes, -200L, 1, 4, 0);
		notes.title = "笔记";
		LauncherModel.updateItemInDatabase(context, notes);

		UserFolderInfo folder = new UserFolderInfo();
		folder.title = "文件夹";
		LauncherModel.addItemToDesktopDatabase(context, folder, -100L, 0, 1, 1, false);
		ApplicationInfo inFolder = (ApplicationInfo) app(model, "com.android.camera").copy();
		LauncherModel.addOrMoveItemInDesktopDatabase(context, inFolder, folder.id, 0, 0, 0);

		UserFolderInfo drawerFolder = new UserFolderInfo();
		drawerFolder.title = "工具";
		LauncherModel.addItemToDrawerDatabase(context, drawerFolder, -300L, 0, false);
		assertTrue(drawerFolder.id != folder.id && drawerFolder.id != notes.id);
		ApplicationInfo browser = app(model, "com.android.browser");
		LauncherModel.addOrMoveItemInDrawerDatabase(context, browser, drawerFolder.id, -1);

		Callbacks cb = new Callbacks();
		model = load(cb);
		ItemInfo stored = null;
		for (ItemInfo item : model.getDockbarItems()) {
			if (item.id == notes.id) {
				stored = item;
			}
		}
		assertNotNull(stored);
		assertEquals("笔记", stored.getTitle());
		assertEquals(1, stored.screen);
		assertEquals(4, stored.cellX);
		UserFolderInfo loaded = (UserFolderInfo) model.findFolderById(folder.id);
		assertTrue(model.getDesktopItems().contains(loaded));
		assertSame(loaded, cb.folders.get(folder.id));
		assertEquals(1, loaded.contents.size());
		assertEquals("com.android.camera", pkgOf(loaded.contents.get(0)));
		UserFolderInfo loadedDrawer = model.findDrawerFolderById(drawerFolder.id);
		assertEquals("工具", loadedDrawer.title);
		assertSame(app(model, "com.android.browser"), loadedDrawer.contents.get(0));
		assertTrue(model.getDrawerItems().contains(loadedDrawer));
		assertFalse(model.getDrawerItems().contains(app(model, "com.android.browser")));
		assertFalse(model.getLeaveApplicationInfos().contains(app(model, "com.android.browser")));
		// the delete zone uninstalls drawer apps (in a folder too) but only removes desktop items
		assertTrue(app(model, "com.android.browser").canUninstall());
		assertFalse(stored.canUninstall());
		assertFalse(loaded.contents.get(0).canUninstall());

		LauncherModel.deleteUserFolderFromDatabase(context, loaded);
		LauncherModel.deleteItemFromDatabase(context, stored);
		assertEquals(0, count(LauncherSettings.Favorites.CONTENT_URI, "container=?", String.valueOf(folder.id)));
		model = load(new Callbacks());
		assertNull(model.findFolderById(folder.id));
		for (ItemInfo item : model.getDockbarItems()) {
			assertTrue(item.id != notes.id);
		}

		// a row that took the counter's next id for itself moves the counter past it
		ApplicationInfo first = (ApplicationInfo) app(model, "com.example.notes").copy();
		LauncherModel.addItemToDesktopDatabase(context, first, -100L, 2, 0, 0, false);
		ContentValues own = new ContentValues();
		own.put(LauncherSettings.BaseLauncherColumns._ID, first.id + 1);
		context.getContentResolver().insert(LauncherSettings.AppDrawer.CONTENT_URI, own);
		ApplicationInfo second = (ApplicationInfo) app(model, "com.example.notes").copy();
		LauncherModel.addItemToDesktopDatabase(context, second, -100L, 2, 1, 0, false);
		assertEquals(first.id + 2, second.id);
	}

	@Test
	public void appsLoadHiddenOnesHideSortOrdersHoldAndPackageEventsAreReported() {
		pm.getInternalMutablePackageInfo("com.example.notes").firstInstallTime = 1000;
		pm.getInternalMutablePackageInfo("com.android.camera").firstInstallTime = 3000;
		LauncherModel model = load(new Callbacks());
		ApplicationInfo mms = app(model, "com.android.mms");
		mms.isHidden = true;
		LauncherModel.addItemToDrawerDatabase(context, mms, mms.container, mms.cellX, false);
		ApplicationInfo dialer = app(model, "com.android.dialer");
		dialer.usage = 5;
		LauncherModel.addOrUpdateItemInDrawerDatabase(context, dialer);

		Callbacks cb = new Callbacks();
		model = load(cb);
		assertEquals(Start.APPS.length, cb.allApps.size());
		mms = app(model, "com.android.mms");
		assertTrue(model.getHiddenApplicationInfos().contains(mms));
		assertFalse(model.getDrawerItems().contains(mms));
		assertEquals(Start.APPS.length - 1, model.getDrawerItems().size());
		assertEquals(5, app(model, "com.android.dialer").usage);

		for (int order = 0; order <= 3; order++) {
			ItemSortBean.setSortType(context, order);
			model.resortAppDrawerItems(context);
			ArrayList<ItemInfo> drawer = model.getDrawerItems();
			for (int i = 1; i < drawer.size(); i++) {
				assertTrue("order " + order, ItemSortBean.getComparator(order).compare(drawer.get(i - 1), drawer.get(i)) <= 0);
			}
		}
		assertEquals("com.android.dialer", pkgOf(model.getDrawerItems().get(0)));
		ItemSortBean.setSortType(context, ItemSortBean.SORT_BY_TIME_DESC);
		model.resortAppDrawerItems(context);
		assertEquals("com.android.camera", pkgOf(model.getDrawerItems().get(0)));
		ArrayList<ItemInfo> sorted = new ArrayList<ItemInfo>(model.getDrawerItems());
		assertEquals(sorted, load(new Callbacks()).getDrawerItems());

		// a package installed, and one removed with its desktop item
		cb = new Callbacks();
		model = load(cb);
		ItemInfo onDesktop = app(model, "com.example.notes").copy();
		LauncherModel.addItemToDesktopDatabase(context, onDesktop, -100L, 0, 0, 0, false);
		model.addDesktopItem(onDesktop);
		Start.installApp(pm, "com.example.game", "com.example.game.GameActivity", "Game");
		model.onReceive(context, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", "com.example.game", null)));
		pm.removePackage("com.example.notes");
		model.onReceive(context, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", "com.example.notes", null)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(new ComponentName("com.example.game", "com.example.game.GameActivity"),
				cb.added.get(0).intent.getComponent());
		assertTrue(model.getDrawerItems().contains(cb.added.get(0)));
		assertEquals("com.example.notes", pkgOf(cb.removed.get(0)));
		assertNull(app(model, "com.example.notes"));
		assertFalse(model.getDesktopItems().contains(onDesktop));
		assertEquals(0, count(LauncherSettings.Favorites.CONTENT_URI, "intent LIKE ?", "%com.example.notes%"));
		assertTrue(cb.onMainThread);
	}

	@Test
	public void anActivityAPackageUpdateDropsLeavesItsDrawerFolder() {
		Start.installApp(pm, "com.example.tools", "com.example.tools.Clock", "Clock");
		LauncherModel model = load(new Callbacks());
		UserFolderInfo folder = new UserFolderInfo();
		folder.title = "工具";
		LauncherModel.addItemToDrawerDatabase(context, folder, -300L, 0, false);
		LauncherModel.addOrMoveItemInDrawerDatabase(context, app(model, "com.example.tools"), folder.id, -1);
		Callbacks cb = new Callbacks();
		model = load(cb);
		assertEquals(1, model.findDrawerFolderById(folder.id).contents.size());

		pm.removeActivity(new ComponentName("com.example.tools", "com.example.tools.Clock"));
		model.onReceive(context, new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.fromParts("package", "com.example.tools", null)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("com.example.tools", pkgOf(cb.removed.get(0)));
		assertTrue(model.findDrawerFolderById(folder.id).contents.isEmpty());
	}

	@Test
	public void recentAppsComeLatestFirstCountUsageAndClean() {
		LauncherModel model = load(new Callbacks());
		ApplicationInfo camera = app(model, "com.android.camera");
		ApplicationInfo notes = app(model, "com.example.notes");
		model.addRecentApplication(context, camera);
		SystemClock.sleep(10);
		model.addRecentApplication(context, notes);
		SystemClock.sleep(10);
		model.addRecentApplication(context, camera);
		assertEquals(2, model.getRecentItems().size());
		assertSame(camera, model.getRecentItems().get(0));
		Cursor c = context.getContentResolver().query(LauncherSettings.Recents.CONTENT_URI,
				new String[] { "usage" }, "intent=?", new String[] { camera.intent.toUri(0) }, null);
		assertTrue(c.moveToFirst());
		assertEquals(2, c.getInt(0));
		c.close();

		model = load(new Callbacks());
		assertEquals("com.android.camera", pkgOf(model.getRecentItems().get(0)));
		assertEquals("com.example.notes", pkgOf(model.getRecentItems().get(1)));
		model.cleanRecentApplications();
		assertTrue(model.getRecentItems().isEmpty());
		assertTrue(load(new Callbacks()).getRecentItems().isEmpty());
	}
}
