/*
 * Drives the launcher's home screen under Robolectric through its menu pop-up, the screen editor,
 * the edit lock, the wallpaper chooser, the dock action icons and the crash handler. Each test
 * checks the intents, dialogs, toasts and stored state that these leave behind. Static helpers
 * start a launcher with the guide already marked as seen, and run the main looper for half a
 * second after each input. They also find menu pages, screens and icons by their visible text, and
 * the other drag tests reuse them. Shared state that a test changes, such as Constant.URL or the
 * default uncaught-exception handler, is put back in a finally block.
 */
package com.welnotro.launcher.drag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.welnotro.appwidgets.WidgetManagerActivity;
import com.welnotro.launcher.CrashHandler;
import com.welnotro.launcher.Launcher;
import com.welnotro.launcher.R;
import com.welnotro.launcher.Start;
import com.welnotro.launcher.common.widget.EditableSlidingView;
import com.welnotro.launcher.context.FeedbackActivity;
import com.welnotro.launcher.context.ThemeListActivity;
import com.welnotro.launcher.context.WallpaperService;
import com.welnotro.launcher.model.ActionInfo;
import com.welnotro.launcher.model.ApplicationInfo;
import com.welnotro.launcher.view.MenuEffectSetting;
import com.welnotro.launcher.view.Workspace;
import com.welnotro.store.StoreClientTest;
import com.welnotro.store.context.shangchengDetail;
import com.welnotro.store.downloadutill.Constant;
import com.welnotro.stubs.StoreServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	/** Starts the home screen as the system does, after the guide has been seen. */
	static Launcher startLauncher() {
		Context context = RuntimeEnvironment.getApplication();
		Start.installApps(context);
		// Stores the guide index as 1 with commit(), which writes before returning, so the
		// launcher built next already reads the guide as seen.
		context.getSharedPreferences("LauncherPREFERENCES", Context.MODE_PRIVATE).edit().putInt("GuidePageIndex", 1).commit();
		// An explicit home intent carrying the MAIN action and HOME category, so the activity gets
		// the intent the system would send to a home screen.
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setClass(context, Launcher.class);
		// setup() takes the activity through create, start and resume to visible before it is
		// returned.
		Launcher launcher = Robolectric.buildActivity(Launcher.class, home).setup().get();
		// Runs work the launcher posted while loading, so callers see its screens filled.
		idle();
		return launcher;
	}

	static void idle() {
		// Advances the paused main looper's clock by 500 ms and runs every task due in that
		// window. Tasks posted with a longer delay stay queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	public static void pressMenu(Launcher launcher) {
		// Sends a full press, down and then up. The last lines of the first test expect each such
		// press to toggle the menu.
		launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		idle();
	}

	public static PopupWindow latestPopup() {
		// Returns the last pop-up the application shadow recorded, which may already be dismissed,
		// so callers check isShowing() where it matters.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** The menu page whose first item is named first. */
	public static GridView page(ViewPager pager, String first) {
		// Walks the pager's child views rather than adapter positions, and matches each page by
		// its first item's label, because the child order need not follow the page order.
		for (int i = 0; i < pager.getChildCount(); i++) {
			GridView grid = (GridView) pager.getChildAt(i);
			// Each page's adapter items are expected to be maps holding an "itemText" entry; the
			// first one identifies the page.
			if (first.equals(((Map<?, ?>) grid.getAdapter().getItem(0)).get("itemText"))) {
				return grid;
			}
		}
		// A missing page fails the test with the label it was looking for.
		throw new AssertionError("no page " + first);
	}

	static void swipe(View view, float fromX, float toX) {
		// All events share the down time t, so the view treats them as one gesture.
		long t = SystemClock.uptimeMillis();
		// Touches along the vertical middle of the view, so only the horizontal distance matters.
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		for (int i = 1; i <= 5; i++) {
			// Five moves at even steps 10 ms apart. For a view 1000 wide, going from 800 to 100
			// gives x = 660, 520, 380, 240, 100, which leaves a velocity the pager can read.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, y, 0));
		idle();
	}

	static Class<?> nextStarted(Launcher launcher) {
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		// Gives null both when nothing was started and when the intent names no component, so
		// assertEquals against a class fails instead of throwing.
		return intent == null || intent.getComponent() == null ? null : classOf(intent);
	}

	private static Class<?> classOf(Intent intent) {
		try {
			// Turns the component's class name back into a class; a name that is not on the test
			// classpath becomes an assertion failure.
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void menuKeyOpensThreeSwipeablePagesWhoseItemsActAndClosesAgain() throws Exception {
		// The stub store server starts before the launcher, so the link items below can get their
		// address from it.
		StoreServer server = StoreClientTest.startServer();
		Launcher launcher = startLauncher();
		pressMenu(launcher);
		PopupWindow menu = latestPopup();
		assertTrue(menu.isShowing());
		ViewPager pager = (ViewPager) menu.getContentView().findViewById(R.id.vPager);
		assertEquals(3, pager.getChildCount());

		int first = pager.getCurrentItem();
		// A right-to-left swipe over 70% of the width is expected to move exactly one page on.
		swipe(pager, pager.getWidth() * 0.8f, pager.getWidth() * 0.1f);
		assertEquals(first + 1, pager.getCurrentItem());
		// The tab indicator's background must follow the page that is now current.
		assertEquals(R.drawable.tab_often_in,
				shadowOf(menu.getContentView().findViewById(R.id.text2).getBackground()).getCreatedFromResId());

		GridView play = page(pager, "我的主题");
		GridView often = page(pager, "相机");
		GridView hot = page(pager, "添加");
		// The item view is passed as null, so the menu's click handling must work from the
		// position alone.
		play.performItemClick(null, 0, 0);
		// getNextStartedActivity removes the intent it returns, so each click is checked against
		// only the start that it caused.
		assertEquals(ThemeListActivity.class, nextStarted(launcher));
		play.performItemClick(null, 2, 2);
		assertEquals(WidgetManagerActivity.class, nextStarted(launcher));
		play.performItemClick(null, 7, 7);
		assertEquals(shangchengDetail.class, nextStarted(launcher));
		play.performItemClick(null, 3, 3);
		assertEquals("是否下载秀阅读器安装包？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		play.performItemClick(null, 1, 1);
		// Item 1 opens a dialog holding a gallery; this is the chooser that
		// chosenWallpaperIsSetAndItsNameStored tests.
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.gallery));
		// Items 4 to 6 each open a VIEW intent for the address the server answered with.
		for (int i = 4; i <= 6; i++) {
			play.performItemClick(null, i, i);
			Intent link = shadowOf(launcher).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, link.getAction());
			assertEquals(server.base() + "/files/ad.png", link.getDataString());
		}
		server.stop();
		// without the server the links get no address: the code asks for the network
		for (int i = 4; i <= 6; i++) {
			ShadowToast.reset();
			play.performItemClick(null, i, i);
			assertEquals("请连上网络...", ShadowToast.getTextOfLatestToast());
		}
		assertEquals(null, shadowOf(launcher).getNextStartedActivity());

		// Item 0 on the second page asks for the still-image camera.
		often.performItemClick(null, 0, 0);
		assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, shadowOf(launcher).getNextStartedActivity().getAction());
		// Item 1 is expected to show a toast instead of starting anything in this environment.
		often.performItemClick(null, 1, 1);
		assertEquals("未找到时钟", ShadowToast.getTextOfLatestToast());

		hot.performItemClick(null, 0, 0);
		// Item 0 on the third page offers a list dialog.
		assertEquals("应用程序", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0]);
		hot.performItemClick(null, 1, 1);
		assertEquals("android.settings.SETTINGS", shadowOf(launcher).getNextStartedActivity().getAction());
		hot.performItemClick(null, 2, 2);
		// Request code 15 marks the start-for-result that item 2 makes; the dock test expects the
		// same code from action 3.
		assertEquals(15, shadowOf(launcher).getNextStartedActivityForResult().requestCode);
		hot.performItemClick(null, 3, 3);
		assertEquals(MenuEffectSetting.class, nextStarted(launcher));
		hot.performItemClick(null, 7, 7);
		assertEquals(FeedbackActivity.class, nextStarted(launcher));
		idle();

		// Two more presses show that the menu key toggles the pop-up: the first opens it and the
		// second closes it.
		pressMenu(launcher);
		assertTrue(latestPopup().isShowing());
		pressMenu(launcher);
		assertFalse(latestPopup().isShowing());
	}

	@Test
	public void aLinkAnsweredWithAPageInsteadOfAnAddressAsksForTheNetwork() throws Exception {
		// Port 0 lets the system pick a free loopback port.
		HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path answers 200 with an HTML body in place of an address.
		site.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				byte[] page = "<html>".getBytes();
				ex.sendResponseHeaders(200, page.length);
				ex.getResponseBody().write(page);
				ex.close();
			}
		});
		site.start();
		String url = Constant.URL;
		// Constant.URL is a static field shared by all code in the run, so it is saved first and
		// put back in the finally block.
		Constant.URL = "http://127.0.0.1:" + site.getAddress().getPort();
		try {
			Launcher launcher = startLauncher();
			pressMenu(launcher);
			page((ViewPager) latestPopup().getContentView().findViewById(R.id.vPager), "我的主题").performItemClick(null, 4, 4);
			idle();
			// The page is expected to be treated like an unreachable network: a toast appears and
			// nothing starts.
			assertEquals("请连上网络...", ShadowToast.getTextOfLatestToast());
			assertEquals(null, shadowOf(launcher).getNextStartedActivity());
		} finally {
			Constant.URL = url;
			site.stop(0);
		}
	}

	/** The screen whose cells hold the item titled title, or -1. */
	static int screenOf(Workspace workspace, String title) {
		// Searches every screen's direct children and returns the first screen with a matching
		// application title. String.valueOf keeps a null title from throwing.
		for (int i = 0; i < workspace.getChildCount(); i++) {
			ViewGroup screen = (ViewGroup) workspace.getChildAt(i);
			for (int j = 0; j < screen.getChildCount(); j++) {
				Object tag = screen.getChildAt(j).getTag();
				if (tag instanceof ApplicationInfo && title.equals(String.valueOf(((ApplicationInfo) tag).title))) {
					return i;
				}
			}
		}
		// -1 means that no screen holds the title; the tests use it to check removals.
		return -1;
	}

	static MotionEvent touch(int action, View at, float dx) {
		long t = SystemClock.uptimeMillis();
		// Gives the centre of the view in its parent's coordinates, moved by dx horizontally, so
		// the event must be sent to that parent.
		return MotionEvent.obtain(t, t, action, (at.getLeft() + at.getRight()) / 2f + dx, (at.getTop() + at.getBottom()) / 2f, 0);
	}

	/**
	 * Down and up carry the same time, so the parent sees a tap rather than a long press.
	 */
	static void tap(ViewGroup parent, View tile) {
		parent.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, tile, 0));
		parent.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, tile, 0));
		idle();
	}

	static EditableSlidingView openScreenEditor(Launcher launcher) {
		pressMenu(launcher);
		ViewPager pager = (ViewPager) latestPopup().getContentView().findViewById(R.id.vPager);
		// Item 5 on the page whose first item reads "添加" replaces the pop-up's content with the
		// screen editor. The cast below throws if the editor did not open.
		page(pager, "添加").performItemClick(null, 5, 5);
		idle();
		return (EditableSlidingView) latestPopup().getContentView();
	}

	@Test
	public void screenEditorAddsDeletesSetsHomeAndReordersScreensAndKeepsThem() {
		Launcher launcher = startLauncher();
		Workspace workspace = launcher.getWorkspace();
		// The default layout has five screens, with Camera on the third.
		assertEquals(5, workspace.getChildCount());
		assertEquals(2, screenOf(workspace, "Camera"));
		EditableSlidingView editor = openScreenEditor(launcher);
		// Six entries: one per screen plus a trailing add entry, which has no preview.
		assertEquals(6, editor.getAdapter().getCount());
		assertEquals(View.INVISIBLE, editor.getViewAtPosition(5).findViewById(R.id.preview_preview).getVisibility());

		tap(editor, editor.getViewAtPosition(5));
		assertEquals(6, workspace.getChildCount());
		// Screen 0 is deleted without asking, and Camera shifts from screen 2 to screen 1.
		editor.getViewAtPosition(0).findViewById(R.id.preview_delete).performClick();
		idle();
		assertEquals(5, workspace.getChildCount());
		assertEquals(1, screenOf(workspace, "Camera"));
		// Screen 1 now holds Camera, so deleting it asks first; the negative button keeps all five
		// screens.
		editor.getViewAtPosition(1).findViewById(R.id.preview_delete).performClick();
		assertEquals("这是一个非空的屏幕，确定删除？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(5, workspace.getChildCount());

		moveScreen(editor, 1, 0);
		assertEquals(0, screenOf(workspace, "Camera"));

		// The home button on entry 3 sets the default screen. Tapping that entry then closes the
		// editor and switches to it.
		editor.getViewAtPosition(3).findViewById(R.id.preview_home).performClick();
		assertEquals(3, workspace.getDefaultScreen());
		tap(editor, editor.getViewAtPosition(3));
		assertFalse(latestPopup().isShowing());
		assertEquals(3, workspace.getCurrentScreen());

		// Restarting shows that the screen count, the home screen and the new order were all
		// stored.
		launcher.finish();
		launcher = startLauncher();
		workspace = launcher.getWorkspace();
		assertEquals(5, workspace.getChildCount());
		assertEquals(3, workspace.getDefaultScreen());
		assertEquals(0, screenOf(workspace, "Camera"));
		editor = openScreenEditor(launcher);
		// Removes entry 1 four times and idles after each, so every lookup sees the previous
		// removal. Each delete is expected to go through without a confirmation.
		for (int i = 0; i < 4; i++) {
			editor.getViewAtPosition(1).findViewById(R.id.preview_delete).performClick();
			idle();
		}
		assertEquals(1, workspace.getChildCount());
		// The last remaining screen refuses deletion and shows a toast.
		editor.getViewAtPosition(0).findViewById(R.id.preview_delete).performClick();
		assertEquals("剩最后一个了，你想做什么？", ShadowToast.getTextOfLatestToast());
		assertEquals(1, workspace.getChildCount());
		// Position i is the add entry while i screens exist, so each click adds one: 1 grows to
		// 18. At 18 the adapter has no add entry left, and entry 17 shows a real preview.
		for (int i = 1; i < 18; i++) {
			editor.performItemClick(null, i, i);
			idle();
		}
		assertEquals(18, workspace.getChildCount());
		assertEquals(18, editor.getAdapter().getCount());
		assertEquals(View.VISIBLE, editor.getViewAtPosition(17).findViewById(R.id.preview_preview).getVisibility());
	}

	@Test
	public void aScreenMovedOntoTheHomeScreensPlaceLeavesTheSameScreenHome() {
		Launcher launcher = startLauncher();
		Workspace workspace = launcher.getWorkspace();
		EditableSlidingView editor = openScreenEditor(launcher);
		// Entry 0 becomes home, and then screen 2 (holding Camera) is dragged onto its place.
		editor.getViewAtPosition(0).findViewById(R.id.preview_home).performClick();
		assertEquals(0, workspace.getDefaultScreen());
		moveScreen(editor, 2, 0);
		assertEquals(0, screenOf(workspace, "Camera"));
		// The old home screen has shifted to index 1, and the default follows it. The restart
		// shows the stored value follows too.
		assertEquals(1, workspace.getDefaultScreen());
		launcher.finish();
		assertEquals(1, startLauncher().getWorkspace().getDefaultScreen());
	}

	/** Drags the editor's screen at position from onto position to. */
	static void moveScreen(EditableSlidingView editor, int from, int to) {
		// The target view is fetched before the drag starts, so the drop lands where that entry
		// stood at the start.
		View target = editor.getViewAtPosition(to);
		editor.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, editor.getViewAtPosition(from), 0));
		// Keeps the finger down while half a second of looper time passes, so delayed work from
		// the press runs before the move.
		idle();
		editor.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, target, 0));
		editor.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, target, 0));
		idle();
	}

	static View viewOf(Workspace workspace, String title) {
		// Finds the screen through screenOf, then returns the child view whose tag carries the
		// same title.
		ViewGroup screen = (ViewGroup) workspace.getChildAt(screenOf(workspace, title));
		for (int j = 0; j < screen.getChildCount(); j++) {
			Object tag = screen.getChildAt(j).getTag();
			if (tag instanceof ApplicationInfo && title.equals(String.valueOf(((ApplicationInfo) tag).title))) {
				return screen.getChildAt(j);
			}
		}
		return null;
	}

	@Test
	public void editLockRefusesLongPressesUntilUnlocked() {
		Launcher launcher = startLauncher();
		pressMenu(launcher);
		GridView hot = page((ViewPager) latestPopup().getContentView().findViewById(R.id.vPager), "添加");
		// The first click of item 4 only asks; the lock takes effect on the positive button.
		hot.performItemClick(null, 4, 4);
		assertFalse(launcher.isEditLocked());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(launcher.isEditLocked());

		View camera = viewOf(launcher.getWorkspace(), "Camera");
		// The long press is still consumed (it returns true), but it only shows a toast and starts
		// no drag. The dock's first cell below behaves the same way.
		assertTrue(camera.performLongClick());
		assertEquals("屏幕已锁定", ShadowToast.getTextOfLatestToast());
		assertFalse(launcher.getDragLayer().isDraging());
		ShadowToast.reset();
		assertTrue(((ViewGroup) launcher.getDockbar().getChildAt(0)).getChildAt(0).performLongClick());
		assertEquals("屏幕已锁定", ShadowToast.getTextOfLatestToast());
		assertFalse(launcher.getDragLayer().isDraging());
		// While locked, the screen-editor item does not put the editor into the pop-up.
		hot.performItemClick(null, 5, 5);
		assertFalse(latestPopup().getContentView() instanceof EditableSlidingView);

		// A second click unlocks at once, with no dialog, and shows a toast.
		hot.performItemClick(null, 4, 4);
		assertFalse(launcher.isEditLocked());
		assertEquals("解锁编辑", ShadowToast.getTextOfLatestToast());
		assertTrue(camera.performLongClick());
		assertTrue(launcher.getDragLayer().isDraging());
	}

	@Test
	public void chosenWallpaperIsSetAndItsNameStored() {
		Launcher launcher = startLauncher();
		pressMenu(launcher);
		page((ViewPager) latestPopup().getContentView().findViewById(R.id.vPager), "我的主题").performItemClick(null, 1, 1);
		Dialog chooser = ShadowDialog.getLatestDialog();
		Gallery gallery = (Gallery) chooser.findViewById(R.id.gallery);
		// The chooser offers five wallpapers; the third is selected and set.
		assertEquals(5, gallery.getCount());
		gallery.setSelection(2);
		idle();
		chooser.findViewById(R.id.set).performClick();
		idle();
		assertFalse(chooser.isShowing());
		Context app = RuntimeEnvironment.getApplication();
		// Setting is expected to start WallpaperService, not to change the wallpaper directly.
		Intent service = shadowOf(launcher).getNextStartedService();
		assertEquals(WallpaperService.class.getName(), service.getComponent().getClassName());
		assertNotNull(app.getPackageManager().resolveService(service, 0)); // the manifest declares it
		// Running the service's command is what sets the resource wallpaper. The service is also
		// expected to kill its own process, which ShadowProcess records.
		Robolectric.buildService(WallpaperService.class, service).create().startCommand(0, 1);
		assertTrue(WallpaperManager.getInstance(app).hasResourceWallpaper(R.drawable.wallpaper_rain));
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

		// The first change broadcast after the chooser stores the chosen name. A second one, not
		// from the chooser, is expected to clear it.
		app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
		idle();
		SharedPreferences profile = app.getSharedPreferences("launcher_profile", Context.MODE_PRIVATE);
		assertEquals("wallpaper_rain", profile.getString("wallpaper_name", null));
		app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
		idle();
		assertEquals("", profile.getString("wallpaper_name", null));
	}

	@Test
	public void boundActionsRunFromDockActionIcons() {
		Launcher launcher = startLauncher();
		// Slot 0 stays empty so that each action id indexes its own view.
		View[] icons = new View[6];
		for (int id = 1; id < 6; id++) {
			ActionInfo action = new ActionInfo();
			action.actionId = id;
			icons[id] = launcher.createDockbarActionView(action, launcher.getWorkspace());
		}
		// the dock's own all-apps cell
		View allApps = ((ViewGroup) launcher.getDockbar().getChildAt(0)).getChildAt(2);
		// The dock's all-apps cell carries action id 0 and opens the app list.
		assertEquals(0, ((ActionInfo) allApps.getTag()).actionId);
		allApps.performClick();
		idle();
		assertFalse(launcher.isAllAppsClosed());
		// Action ids 2 to 5 are expected to give the settings screen, the start-for-result with
		// request code 15, the theme list and a VIEW intent. Action 1 opens the screen editor.
		icons[2].performClick();
		idle();
		assertEquals("android.settings.SETTINGS", shadowOf(launcher).getNextStartedActivity().getAction());
		icons[3].performClick();
		idle();
		assertEquals(15, shadowOf(launcher).getNextStartedActivityForResult().requestCode);
		icons[4].performClick();
		idle();
		assertEquals(ThemeListActivity.class, nextStarted(launcher));
		icons[5].performClick();
		idle();
		assertEquals(Intent.ACTION_VIEW, shadowOf(launcher).getNextStartedActivity().getAction());
		icons[1].performClick();
		idle();
		assertTrue(latestPopup().getContentView() instanceof EditableSlidingView);
		assertTrue(latestPopup().isShowing());
	}

	private static void crash() throws InterruptedException {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				// Nothing on this thread catches the exception, so it reaches the default
				// uncaught-exception handler.
				throw new IllegalStateException("crash");
			}
		});
		thread.start();
		// join returns once the thread has finished, which includes the handler call made on that
		// thread.
		thread.join();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls up to 100 times, 50 ms apart, for about five seconds. The final assertTrue then
		// turns a timeout into a test failure.
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.call());
	}

	@Test
	public void repeatedCrashesResetSettingsAndDatabase() throws Exception {
		final Launcher launcher = startLauncher();
		CrashHandler handler = CrashHandler.getInstance();
		assertEquals(CrashHandler.class.getName(), Thread.getDefaultUncaughtExceptionHandler().getClass().getName());
		// the handler is set once a process, and a test run is one process (where each Robolectric
		// sandbox has its own handler class): for this test this sandbox's handler is the default,
		// holds this run's application and hands the crashes on to a recorder, as the system's would
		final Thread.UncaughtExceptionHandler heldDefault = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(handler);
		final List<Throwable> passedOn = new ArrayList<Throwable>();
		// Reaches the handler's private fields by reflection to swap in a recorder and this
		// launcher's context. The old values are kept so the finally block can restore them.
		Field passOn = CrashHandler.class.getDeclaredField("mDefaultHandler");
		Field context = CrashHandler.class.getDeclaredField("mContext");
		passOn.setAccessible(true);
		context.setAccessible(true);
		Object heldPassOn = passOn.get(handler);
		Object heldContext = context.get(handler);
		passOn.set(handler, new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				passedOn.add(e);
			}
		});
		context.set(handler, launcher.getApplicationContext());
		try {
			// Setting the edit lock gives the settings file on disk that the assertion below
			// needs.
			launcher.setEditLocked(true);
			final File settings = new File(launcher.getApplicationInfo().dataDir, "shared_prefs/launcher.preferences.almostnexus.xml");
			final File db = launcher.getDatabasePath("launcher.db");
			assertTrue(settings.exists() && db.exists());
			final SharedPreferences prefs = launcher.getSharedPreferences("launcher.preferences.almostnexus", Context.MODE_PRIVATE);
			// The first two crashes only raise crash_count to 1 and then 2, and both files remain.
			for (int i = 1; i <= 2; i++) {
				crash();
				final int count = i;
				waitFor(new Callable<Boolean>() {
					public Boolean call() {
						return prefs.getInt("crash_count", 0) == count;
					}
				});
			}
			assertTrue(settings.exists() && db.exists());
			// The third crash is expected to delete both the settings file and the database.
			crash();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return !settings.exists() && !db.exists();
				}
			});
			// Every crash, including the third, is still passed on to the next handler.
			assertEquals(3, passedOn.size());
			// Clears the count so later tests in the run do not start close to the reset
			// threshold.
			prefs.edit().putInt("crash_count", 0).commit();
		} finally {
			passOn.set(handler, heldPassOn);
			context.set(handler, heldContext);
			Thread.setDefaultUncaughtExceptionHandler(heldDefault);
		}
	}
}
