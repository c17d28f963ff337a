/*
 * Opens the desktop settings and the effect settings the way the home screen's menu does, then
 * checks the stored preferences and how the home screen reacts. setUp installs the apps, stores
 * the guide page index and builds a Launcher as the HOME activity. Each test opens
 * MyLauncherSettings for request 15 through openSettings, acts on preferences through click,
 * choose and ok, and returns the result to the launcher through back. The fields mOpened and
 * mLauncher tie these helpers together, so openSettings must come before back, and a test calls
 * setUp again whenever it needs a fresh launcher.
 */
package com.welnotro.launcher.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welnotro.launcher.Launcher;
import com.welnotro.launcher.R;
import com.welnotro.launcher.Start;
import com.welnotro.launcher.common.widget.ColorPickerDialog;
import com.welnotro.launcher.common.widget.IIconTextView;
import com.welnotro.launcher.config.AlmostNexusSettingsHelper;
import com.welnotro.launcher.context.DrawerWallpaperChooser;
import com.welnotro.launcher.context.FeedbackActivity;
import com.welnotro.store.StoreClientTest;
import com.welnotro.stubs.StoreServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** Desktop settings and effect settings, opened from the home screen as the menu opens them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Only a component name; the test hands it back as the picked app and expects the launcher to
	 * start it after a swipe down.
	 */
	private static final ComponentName NOTES = new ComponentName("com.example.notes", "com.example.notes.NotesActivity");

	private Context mContext;
	private ActivityController<Launcher> mHome;
	private Launcher mLauncher;
	/**
	 * The request openSettings recorded; back replays its intent so the launcher receives the
	 * result as the answer to request 15.
	 */
	private ShadowActivity.IntentForResult mOpened;

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		Start.installApps(mContext);
		// Written before the launcher is built, so anything reading GuidePageIndex during setup
		// already sees 1.
		mContext.getSharedPreferences("LauncherPREFERENCES", 0).edit().putInt("GuidePageIndex", 1).commit();
		// Built with MAIN and HOME to start as the home screen; mHome is kept for new intents and
		// the pause, stop, destroy lifecycle.
		mHome = Robolectric.buildActivity(Launcher.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
		mLauncher = mHome.setup().get();
		// Runs the main looper's posted work so the desktop has loaded before a test looks at it.
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Menu, desktop settings: started for result 15, as the menu starts it. */
	private MyLauncherSettings openSettings() {
		// The request is taken from the launcher's shadow and cleared, so later
		// getNextStartedActivity calls see only what the test's own actions start; the settings
		// activity is then built from the recorded intent.
		mLauncher.startActivityForResult(new Intent(mLauncher, MyLauncherSettings.class), 15);
		mOpened = shadowOf(mLauncher).getNextStartedActivityForResult();
		shadowOf(mLauncher).clearNextStartedActivities();
		return Robolectric.buildActivity(MyLauncherSettings.class, mOpened.intent).setup().get();
	}

	/** The settings screen closes and the home screen gets its result. */
	private void back(MyLauncherSettings settings) {
		// Some entries, such as restore, finish the screen themselves, so back is pressed only
		// while it is still open.
		if (!settings.isFinishing()) {
			settings.onBackPressed();
		}
		// Result code and intent go from the settings' shadow to the launcher against the recorded
		// request, then the looper runs so the launcher applies them.
		shadowOf(mLauncher).receiveResult(mOpened.intent, shadowOf(settings).getResultCode(),
				shadowOf(settings).getResultIntent());
		idle();
	}

	/**
	 * Matches rows by identity with findPreference and clicks through the list as a user would; a
	 * key that is absent from the top-level list fails with the key as the message.
	 */
	private static void click(PreferenceActivity screen, String key) {
		ListView list = screen.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == screen.findPreference(key)) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				idle();
				return;
			}
		}
		fail(key);
	}

	/** Clicks a list preference and picks an entry. */
	private static void choose(PreferenceActivity screen, String key, int entry) {
		// entry is the index clicked in the latest alert dialog; for appIconSizeMode, 2 is
		// expected to open the custom size dialog.
		click(screen, key);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
		idle();
	}

	/**
	 * The positive button runs the dialog's own listener, which stores the value; the looper then
	 * runs what it posted.
	 */
	private static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Down time and event time are the same instant with meta state 0; each call dispatches one
	 * event straight to v.
	 */
	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	private TextView cameraLabel() {
		ArrayList<View> views = new ArrayList<View>();
		// An empty result throws IndexOutOfBoundsException instead of failing an assertion.
		mLauncher.getWorkspace().findViewsWithText(views, "Camera", View.FIND_VIEWS_WITH_TEXT);
		return (TextView) views.get(0);
	}

	@Test
	public void iconSizeTextSizeAndColoursAreStoredAndTheDesktopShowsThem() {
		// Before any change the drawer's first icon is 48 dp converted to pixels.
		assertEquals(iconSize(48), Launcher.getModel().getAllApplicationInfos().get(0).getIcon().getIntrinsicWidth());
		MyLauncherSettings settings = openSettings();
		choose(settings, "appIconSizeMode", 2);
		AlertDialog custom = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("自定义图标大小", shadowOf(custom).getTitle());
		((SeekBar) custom.findViewById(R.id.seekBar)).setProgress(20);
		// Progress 20 must read 68, that is 48 plus the progress.
		assertEquals("68", ((TextView) custom.findViewById(R.id.icon_size)).getText().toString());
		ok(custom);
		assertEquals(68, AlmostNexusSettingsHelper.getAppSizeWithoutDensity(mContext));

		click(settings, "desk_text_size");
		AlertDialog size = ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) size.findViewById(R.id.seekBar)).setProgress(8);
		// Progress 8 must read 18, that is 10 plus the progress.
		assertEquals("18", ((TextView) size.findViewById(R.id.icon_size)).getText().toString());
		ok(size);
		assertEquals(18, AlmostNexusSettingsHelper.getDeskTextSize(mContext));

		// the colour picker: a touch on the wheel's right edge is pure red, a tap in its middle takes it
		click(settings, "desktop_text_color");
		Dialog picker = ShadowDialog.getLatestDialog();
		assertTrue(picker instanceof ColorPickerDialog);
		ViewGroup content = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		View wheel = content.getChildAt(1);
		// r is half the wheel's width: (2r, r) is its right edge on the middle line, expected to
		// pick pure red, and (r, r) its middle.
		int r = wheel.getWidth() / 2;
		touch(wheel, MotionEvent.ACTION_DOWN, 2 * r, r);
		touch(wheel, MotionEvent.ACTION_UP, 2 * r, r);
		// The edge touch only picks a colour and the dialog stays open; the tap in the middle
		// commits it and closes the picker.
		assertTrue(picker.isShowing());
		touch(wheel, MotionEvent.ACTION_DOWN, r, r);
		touch(wheel, MotionEvent.ACTION_UP, r, r);
		assertTrue(!picker.isShowing());
		assertEquals(0xFFFF0000, AlmostNexusSettingsHelper.getDesktopTextColor(mContext));

		back(settings);
		TextView camera = cameraLabel();
		assertEquals(0xFFFF0000, camera.getCurrentTextColor());
		// The size is stored in sp, so the label's pixel size is 18 times scaledDensity.
		assertEquals(18 * mContext.getResources().getDisplayMetrics().scaledDensity, camera.getTextSize(), 0.01);
		// the icons at the size set: on the desktop, the dock and in the drawer
		assertEquals(iconSize(68), ((IIconTextView) camera).getIconDrawable().getIntrinsicWidth());
		// The first child of the dock's first page is expected to be the dialer, drawn at the new
		// 68 dp as well.
		View dialer = ((ViewGroup) mLauncher.getDockbar().getChildAt(0)).getChildAt(0);
		assertEquals(iconSize(68), ((IIconTextView) dialer).getIconDrawable().getIntrinsicWidth());
		assertEquals(iconSize(68), Launcher.getModel().getAllApplicationInfos().get(0).getIcon().getIntrinsicWidth());
	}

	/**
	 * dp to pixels rounded to the nearest pixel: at density 1.5, 48 dp gives 72.
	 */
	private int iconSize(int dp) {
		return Math.round(dp * mContext.getResources().getDisplayMetrics().density);
	}

	@Test
	public void drawerBackgroundDefaultBuiltInOrAPickedPicture() {
		MyLauncherSettings settings = openSettings();
		// Entry 1 starts DrawerWallpaperChooser instead of storing a value directly.
		choose(settings, "fuc_bg_set", 1);
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		assertEquals(DrawerWallpaperChooser.class.getName(), chooser.getComponent().getClassName());
		DrawerWallpaperChooser wallpapers = Robolectric.buildActivity(DrawerWallpaperChooser.class, chooser).setup().get();
		android.widget.AdapterView<?> thumbs = (android.widget.AdapterView<?>) wallpapers.findViewById(R.id.gallery);
		// Three built-in backgrounds; item 1, the second, is stored as drawer_bg_2, and the
		// drawer's first pixel is compared with it.
		assertEquals(3, thumbs.getAdapter().getCount());
		thumbs.performItemClick(null, 1, 1);
		wallpapers.findViewById(R.id.set).performClick();
		assertTrue(wallpapers.isFinishing());
		assertEquals("drawer_bg_2", AlmostNexusSettingsHelper.getDrawerBg(mContext));
		assertEquals(0xFF204030, drawerBackground());

		// a picture: the host's picker answers with the picked image, cropped as it was asked
		choose(settings, "fuc_bg_set", 2);
		// Entry 2 asks the host's picker for an image, with crop "true" and return-data set so the
		// bitmap comes back in the data extra; the test answers with a blank 40x60 bitmap.
		ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals("true", pick.intent.getStringExtra("crop"));
		assertTrue(pick.intent.getBooleanExtra("return-data", false));
		Intent picked = new Intent().putExtra("data", Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888));
		shadowOf(settings).receiveResult(pick.intent, android.app.Activity.RESULT_OK, picked);
		// The picked bitmap is written under files/drawer with a bg_drawer_ prefix, its path is
		// stored, and the file must not be empty.
		String path = AlmostNexusSettingsHelper.getDrawerBg(mContext);
		assertTrue(path.startsWith(new File(mContext.getFilesDir(), "drawer/bg_drawer_").getPath()));
		assertTrue(new File(path).length() > 0);

		// Entry 0 restores the default name bg_drawer and its picture.
		choose(settings, "fuc_bg_set", 0);
		assertEquals("bg_drawer", AlmostNexusSettingsHelper.getDrawerBg(mContext));
		assertEquals(0xFF101820, drawerBackground());
	}

	@Test
	public void drawerRowsAndPageMarginSetInTheSettingsShapeThePagedDrawerAfterTheRestart() {
		MyLauncherSettings settings = openSettings();
		click(settings, "drawerRowsPortrait");
		AlertDialog rows = ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) rows.findViewById(R.id.seekBar)).setProgress(0);
		// Progress 0 on drawerRowsPortrait must give three rows per page, as the page check below
		// shows.
		ok(rows);
		click(settings, "pageHorizontalMargin");
		AlertDialog margin = ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) margin.findViewById(R.id.seekBar)).setProgress(10);
		// Progress 10 sets a 10 dp horizontal page margin.
		ok(margin);
		// With these eight the drawer holds 14 apps, more than a 3 by 4 page fits.
		for (int i = 0; i < 8; i++) {
			Start.installApp(shadowOf(mContext.getPackageManager()), "com.example.app" + i, "com.example.app" + i + ".Main", "App " + i);
		}
		// A new Launcher reads the stored rows and margin when it starts; mHome still holds the
		// old one.
		mLauncher = Robolectric.buildActivity(Launcher.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get();
		mLauncher.openAllApps(false);
		idle();
		// 14 apps: 3 rows of 4 on the first page, the first column 10 dp in
		ViewGroup page = (ViewGroup) ((ViewGroup) mLauncher.getAllAppsLayout().getAllApps().getAppsLayout().getDrawer()).getChildAt(0);
		// Twelve children on the first page, 3 rows of 4; the other two apps go to a later page.
		assertEquals(12, page.getChildCount());
		// The first cell starts at least 10 dp from the page's left edge.
		assertTrue(page.getChildAt(0).getLeft() >= iconSize(10));
	}

	/** The colour of the drawer's background picture. */
	private int drawerBackground() {
		// The cast fails unless the background is a BitmapDrawable; pixel (0, 0) stands for the
		// whole picture.
		return ((BitmapDrawable) mLauncher.getAllAppsLayout().getBackground()).getBitmap().getPixel(0, 0);
	}

	@Test
	public void anAppBoundToASwipeOrTheHomeKeyStartsFromTheHomeScreen() {
		MyLauncherSettings settings = openSettings();
		// Entry 6 asks for an app with ACTION_PICK_ACTIVITY; answering with NOTES binds it to the
		// swipe down.
		choose(settings, "swipedownActions", 6);
		ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK_ACTIVITY, pick.intent.getAction());
		shadowOf(settings).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new Intent().setComponent(NOTES));
		// Entry 6 of homeBinding binds the browser to the home key the same way.
		choose(settings, "homeBinding", 6);
		pick = shadowOf(settings).getNextStartedActivityForResult();
		shadowOf(settings).receiveResult(pick.intent, android.app.Activity.RESULT_OK,
				new Intent().setComponent(new ComponentName("com.android.browser", "com.android.browser.BrowserActivity")));
		back(settings);

		// a fling down on the home screen
		long t = SystemClock.uptimeMillis();
		// Down, move and up 400 px straight down within 60 ms, from (200, 200) to (200, 600): a
		// fast downward fling.
		mLauncher.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
		mLauncher.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 200, 400, 0));
		mLauncher.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 200, 600, 0));
		idle();
		assertEquals(NOTES, shadowOf(mLauncher).getNextStartedActivity().getComponent());
		// home pressed while the home screen is up
		mHome.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
		idle();
		assertEquals("com.android.browser", shadowOf(mLauncher).getNextStartedActivity().getComponent().getPackageName());
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/** Confirms the dialog a settings entry asks, and waits for its task's message. */
	private static void confirm(MyLauncherSettings settings, String key, String done) throws Exception {
		// Toasts are reset so an earlier toast with the same text cannot end the wait.
		ShadowToast.reset();
		click(settings, key);
		ok(ShadowAlertDialog.getLatestAlertDialog());
		// The entry's task runs off the main thread; up to 300 rounds of 10 ms sleep and a looper
		// idle, about 3 s, wait for its final toast.
		for (int i = 0; i < 300 && !done.equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(10);
			idle();
		}
		assertEquals(done, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backupRestoreAndResetCopyTheSettingsAndTheDatabase() throws Exception {
		// the device's layout: /data/data/<package> is the app's data directory; a card is in
		File device = new File(mContext.getDataDir().getParentFile(), "device");
		// device/data/com.welnotro.launcher links to the app's real data directory, and
		// DIR_ANDROID_DATA is pointed at device, so paths under
		// <DIR_ANDROID_DATA>/data/com.welnotro.launcher reach the files this test reads.
		new File(device, "data").mkdirs();
		Files.createSymbolicLink(new File(device, "data/com.welnotro.launcher").toPath(), mContext.getDataDir().toPath());
		ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", device);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File prefs = new File(mContext.getDataDir(), "shared_prefs/launcher.preferences.almostnexus.xml");
		File db = mContext.getDatabasePath("launcher.db");
		// The backup names are read from MyLauncherSettings's private constants, so the test
		// follows whatever they hold.
		File sdPrefs = new File(Environment.getExternalStorageDirectory(), (String) ReflectionHelpers.getStaticField(MyLauncherSettings.class, "PREF_BACKUP_FILENAME"));
		File sdDb = new File(Environment.getExternalStorageDirectory(), (String) ReflectionHelpers.getStaticField(MyLauncherSettings.class, "CONFIG_BACKUP_FILENAME"));

		// 15 is stored and backed up, overwritten with 20, then restored: the preferences file
		// must hold 15 again.
		mContext.getSharedPreferences(AlmostNexusSettingsHelper.PREFERENCES, 0).edit().putInt("desk_text_size", 15).commit();
		MyLauncherSettings settings = openSettings();
		confirm(settings, "copy_desk", "桌面已备份到SD卡");
		assertEquals(read(prefs), read(sdPrefs));
		// The database copy is compared by length only.
		assertEquals(db.length(), sdDb.length());

		mContext.getSharedPreferences(AlmostNexusSettingsHelper.PREFERENCES, 0).edit().putInt("desk_text_size", 20).commit();
		confirm(settings, "copy_recover", "恢复完成");
		assertTrue(read(prefs).contains("name=\"desk_text_size\" value=\"15\""));
		// Restore sets result code 5 and finishes the settings screen by itself.
		assertEquals(5, shadowOf(settings).getResultCode());
		assertTrue(settings.isFinishing());

		// A new settings screen is needed because the previous one has finished.
		settings = openSettings();
		confirm(settings, "copy_recover_old", "恢复完成");
		// copy_recover_old deletes the preferences, the database and theme_config.xml, yet shows
		// the same 恢复完成 toast and sets result 5.
		assertTrue(!prefs.exists() && !db.exists());
		assertTrue(!new File(mContext.getDataDir(), "shared_prefs/theme_config.xml").exists());
		assertEquals(5, shadowOf(settings).getResultCode());
	}

	@Test
	public void exitRestartShareFeedbackAndUpdate() throws Exception {
		MyLauncherSettings settings = openSettings();
		click(settings, "soft_share");
		Intent share = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("我在玩秀主题桌面", send.getStringExtra(Intent.EXTRA_SUBJECT));
		click(settings, "feedback");
		assertEquals(FeedbackActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

		// update: the server stand-in has a newer version, told in the settings' new-version dialog
		StoreServer server = StoreClientTest.startServer();
		click(settings, "soft_update");
		for (int i = 0; i < 300 && ShadowDialog.getLatestDialog().findViewById(R.id.new_version) == null; i++) {
			Thread.sleep(10);
			idle();
		}
		server.stop();
		Dialog update = ShadowDialog.getLatestDialog();
		assertEquals("1.0.1", ((TextView) update.findViewById(R.id.new_version)).getText().toString());
		assertTrue(update.getWindow().hasFeature(android.view.Window.FEATURE_NO_TITLE));
		// update without a network: the code's message
		shadowOf((android.net.ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		// With no active network the check fails at once and its toast is there right after the
		// click.
		click(settings, "soft_update");
		assertEquals("网络连接异常", ShadowToast.getTextOfLatestToast());

		// Result 4; once back hands it over, the launcher finishes, its process is killed, and an
		// alarm's PendingIntent restarts Launcher as HOME.
		click(settings, "restart_baoruan");
		assertEquals(4, shadowOf(settings).getResultCode());
		back(settings);
		assertTrue(mLauncher.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		// getNextScheduledAlarm gives null when no alarm was set, so a missing alarm fails here
		// with a NullPointerException.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		Intent restart = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(Launcher.class.getName(), restart.getComponent().getClassName());
		assertTrue(restart.hasCategory(Intent.CATEGORY_HOME));

		// setUp builds a fresh launcher because the last one is finishing; exit_baoruan gives
		// result 3, which finishes it and starts nothing.
		setUp();
		settings = openSettings();
		click(settings, "exit_baoruan");
		assertEquals(3, shadowOf(settings).getResultCode());
		back(settings);
		assertTrue(mLauncher.isFinishing());
		assertEquals(null, shadowOf(mLauncher).getNextStartedActivity());
	}

	@Test
	public void dockPagesAndLoopingTakeEffectAfterTheRestart() {
		// Three dock pages by default.
		assertEquals(3, mLauncher.getDockbar().getChildCount());
		MyLauncherSettings settings = openSettings();
		// Entry 1 of dockbar_num must give two pages, and the click turns dockbar_loop on.
		choose(settings, "dockbar_num", 1);
		click(settings, "dockbar_loop");
		back(settings);
		// The old launcher is destroyed before setUp builds one that reads the stored dock
		// settings as it starts.
		mHome.pause().stop().destroy();
		setUp();
		assertEquals(2, mLauncher.getDockbar().getChildCount());
		assertTrue(mLauncher.getDockbar().isLoop());
	}

	@Test
	public void pageIndicatorAndOrientationFollowTheSettings() {
		View dots = mLauncher.findViewById(R.id.desktop_indicator);
		assertEquals(View.VISIBLE, dots.getVisibility());
		MyLauncherSettings settings = openSettings();
		// uiDots turns the indicator off and entry 1 of homeOrientation is landscape; both apply
		// once back delivers the result, with no restart.
		click(settings, "uiDots");
		choose(settings, "homeOrientation", 1);
		back(settings);
		assertEquals(View.GONE, dots.getVisibility());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, mLauncher.getRequestedOrientation());
	}

	@Test
	public void effectSettingsShowTheChosenEffectsAndStoreThem() {
		// Started from the launcher so the intent is recorded, then built from that intent.
		mLauncher.startActivity(new Intent(mLauncher, MenuEffectSetting.class));
		MenuEffectSetting effects = Robolectric.buildActivity(MenuEffectSetting.class,
				shadowOf(mLauncher).getNextStartedActivity()).setup().get();
		assertEquals("默认", effects.findPreference("mainScreen_effects").getSummary());
		// Entries 3, 6 and 4 are stored as those same integers, read back by the getters below.
		choose(effects, "mainScreen_effects", 3);
		choose(effects, "app_effects", 6);
		choose(effects, "home_effects", 4);
		assertEquals("纵向旋转", effects.findPreference("mainScreen_effects").getSummary());
		assertEquals("旋转木马", effects.findPreference("app_effects").getSummary());
		assertEquals("缩放旋转", effects.findPreference("home_effects").getSummary());
		// what the workspace and the drawer read
		assertEquals(3, AlmostNexusSettingsHelper.getMainScreenEffects(mContext));
		assertEquals(6, AlmostNexusSettingsHelper.getAppScreenEffects(mContext));
		assertEquals(4, AlmostNexusSettingsHelper.getHomeScreenEffects(mContext));
		// the desktop settings show the same choices
		MyLauncherSettings settings = openSettings();
		// The desktop settings show mainScreen_effects with the same summary.
		assertEquals("纵向旋转", settings.findPreference("mainScreen_effects").getSummary());
	}
}
