/*
 * Drives the theme screens on Robolectric against a launcher that has the ocean theme package
 * registered with the shadow package manager. Each test starts the launcher, then opens the theme
 * list from the intent the launcher itself recorded, so the list is built exactly as the menu
 * sends it. Background loading is awaited by alternating short sleeps with main-looper idles. The
 * theme in use is read back from the theme_config preferences, which both the list's apply button
 * and ThemeReceiver's broadcasts write, so apply, delete and the set/get/reset actions are all
 * checked through the same keys.
 */
package com.welnotro.launcher.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.TextView;

import com.welnotro.launcher.Launcher;
import com.welnotro.launcher.R;
import com.welnotro.launcher.Start;
import com.welnotro.launcher.common.widget.IIconTextView;
import com.welnotro.launcher.config.AlmostNexusSettingsHelper;
import com.welnotro.launcher.config.LauncherSettings;
import com.welnotro.launcher.view.PreviewPager;
import com.welnotro.store.context.MainTheme;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/** Themes from the menu's "my themes": list, preview, apply, delete, and the theme broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {

	/**
	 * The launcher's own package name, which the list rows and theme_config use for the built-in
	 * theme; the list always holds this row plus one per installed theme.
	 */
	static final String DEFAULT = "com.welnotro.launcher";
	/** A theme package the host has installed (src/test/theme, linked by build-res.sh). */
	static final String OCEAN = "com.welnotro.launcher.theme.ocean";

	/**
	 * The Robolectric application, which is replaced for every test, so preferences and installed
	 * packages start empty in each one.
	 */
	private Context mContext;

	/** Installs the ocean theme as the host installs a downloaded theme: an app answering the theme action. */
	static void installOcean(Context context) {
		ShadowPackageManager pm = shadowOf(context.getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = OCEAN;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = OCEAN;
		// The theme's resources are expected at this absolute path; publicSourceDir mirrors it so
		// either field resolves to the same file.
		info.applicationInfo.sourceDir = new File("target/theme-ocean.apk").getAbsolutePath();
		info.applicationInfo.publicSourceDir = info.applicationInfo.sourceDir;
		pm.installPackage(info);
		ComponentName cn = new ComponentName(OCEAN, OCEAN + ".Apply");
		pm.addActivityIfNotPresent(cn);
		// The theme action plus CATEGORY_DEFAULT lets an implicit query for the action match this
		// activity, since default-only matching requires that category.
		IntentFilter filter = new IntentFilter(LauncherSettings.ThemeSettings.THEME_ACTION);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(cn, filter);
	}

	static void idle() {
		// Runs the tasks already due on the paused main looper; delayed tasks still wait for the
		// clock to advance.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main looper and the background loaders run until the condition holds. */
	static void waitUntil(Callable<Boolean> condition) throws Exception {
		// At most 300 rounds of 10 ms, about three seconds of real time: the sleep gives loader
		// threads time to finish and the idle delivers what they posted.
		for (int i = 0; i < 300 && !condition.call(); i++) {
			Thread.sleep(10);
			idle();
		}
		// Asserts once more, so a timeout fails the test instead of returning quietly.
		assertTrue(condition.call());
	}

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		Start.installApps(mContext);
		// Installed after the host's apps and before any launcher or list starts, so the first
		// theme scan already finds it.
		installOcean(mContext);
	}

	private Launcher startLauncher() {
		// Committed synchronously before the activity is built, so the launcher's first read at
		// creation already sees the value.
		mContext.getSharedPreferences("LauncherPREFERENCES", 0).edit().putInt("GuidePageIndex", 1).commit();
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		// setup() takes the activity through create, start, resume and visible; the idle then runs
		// what those steps posted.
		Launcher launcher = Robolectric.buildActivity(Launcher.class, home).setup().get();
		idle();
		return launcher;
	}

	/** Menu, my themes: the launcher starts the list as the menu does, and the themes load. */
	private ThemeListActivity openList(Activity launcher) throws Exception {
		Intent intent = new Intent();
		intent.setClass(launcher, ThemeListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		launcher.startActivity(intent);
		// Pops the intent the launcher recorded. Building the list from it keeps the component and
		// the CLEAR_TOP flag as they were set.
		Intent started = shadowOf(launcher).getNextStartedActivity();
		final ThemeListActivity list = Robolectric.buildActivity(ThemeListActivity.class, started).setup().get();
		final GridView grid = (GridView) list.findViewById(R.id.theme_list_grid);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Both counts must reach 2, the default and ocean rows. The adapter fills before
				// the grid lays out its children, and item() searches only laid-out children.
				return grid.getAdapter().getCount() == 2 && grid.getChildCount() == 2;
			}
		});
		return list;
	}

	/**
	 * Finds a row by the package stored as the tag of its apply button. Returns null for an
	 * unknown package or a row not laid out, so a caller's findViewById then throws.
	 */
	private static View item(ThemeListActivity list, String pkg) {
		GridView grid = (GridView) list.findViewById(R.id.theme_list_grid);
		for (int i = 0; i < grid.getChildCount(); i++) {
			View v = grid.getChildAt(i);
			if (pkg.equals(v.findViewById(R.id.item_theme_apply).getTag())) {
				return v;
			}
		}
		return null;
	}

	private String using() {
		// Apply writes the package under "ic", "bg" and "others". The tests take "ic" as the theme
		// in use; it is null while nothing has been set.
		return mContext.getSharedPreferences("theme_config", 0).getString("ic", null);
	}

	@Test
	public void listShowsTheDefaultAndTheInstalledThemeWithTheOneInUseApplied() throws Exception {
		ThemeListActivity list = openList(startLauncher());
		View def = item(list, DEFAULT), ocean = item(list, OCEAN);
		assertEquals("桌面", ((TextView) def.findViewById(R.id.item_theme_name)).getText());
		assertEquals("海洋主题", ((TextView) ocean.findViewById(R.id.item_theme_name)).getText());
		// The row in use shows the applied label on a disabled button, a visible marker and a
		// disabled delete button; the ocean row shows the opposite on all three.
		Button apply = (Button) def.findViewById(R.id.item_theme_apply);
		assertEquals("已应用", apply.getText());
		assertFalse(apply.isEnabled());
		assertEquals(View.VISIBLE, def.findViewById(R.id.item_theme_using).getVisibility());
		assertFalse(def.findViewById(R.id.item_theme_delete).isEnabled());
		assertEquals("应用", ((Button) ocean.findViewById(R.id.item_theme_apply)).getText());
		assertEquals(View.GONE, ocean.findViewById(R.id.item_theme_using).getVisibility());
		assertTrue(ocean.findViewById(R.id.item_theme_delete).isEnabled());
	}

	@Test
	public void previewSwipesThroughTheThemesPicturesWithItsIndicator() throws Exception {
		ThemeListActivity list = openList(startLauncher());
		GridView grid = (GridView) list.findViewById(R.id.theme_list_grid);
		View ocean = item(list, OCEAN);
		// A tap on a row opens the previewer for a result, carrying the row's package in the
		// "package" extra.
		grid.performItemClick(ocean, grid.indexOfChild(ocean), 0);
		Intent preview = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(OCEAN, preview.getStringExtra("package"));
		ThemePreviewer previewer = Robolectric.buildActivity(ThemePreviewer.class, preview).setup().get();
		Gallery gallery = (Gallery) previewer.findViewById(R.id.theme_preview_gallery);
		PreviewPager indicator = (PreviewPager) previewer.findViewById(R.id.theme_preview_indicator);
		// The ocean theme provides two preview pictures. The gallery and the indicator must agree
		// on the count, and the indicator starts at 0.
		assertEquals(2, gallery.getAdapter().getCount());
		assertEquals(2, indicator.getTotalItems());
		assertEquals(0, indicator.getCurrentItem());
		// a swipe lands the gallery on the next picture (its fling animation itself can't run here)
		gallery.setSelection(1);
		// The selection listener runs from the looper; this idle lets the indicator follow the
		// gallery to 1.
		idle();
		assertEquals(1, gallery.getSelectedItemPosition());
		assertEquals(1, indicator.getCurrentItem());
	}

	@Test
	public void applyWaitsForTheLauncherThenTheHomeScreenUsesTheTheme() throws Exception {
		Launcher launcher = startLauncher();
		ThemeListActivity list = openList(launcher);
		// Before apply, no drawer icon has the theme camera's centre colour, so the later count of
		// 1 comes from the apply.
		assertEquals(0, themedDrawerApps());
		item(list, OCEAN).findViewById(R.id.item_theme_apply).performClick();
		// The progress dialog is shown synchronously by the click, before any looper work runs.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals("正在应用主题，请稍候...", shadowOf(progress).getMessage());
		// Advances the paused looper's clock by 200 ms, so work posted with up to that delay runs;
		// that work closes the dialog, shows the toast and finishes the list.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
		assertFalse(progress.isShowing());
		assertEquals("主题应用完成！", ShadowToast.getTextOfLatestToast());
		assertTrue(list.isFinishing());
		SharedPreferences sp = mContext.getSharedPreferences("theme_config", 0);
		assertEquals(OCEAN, sp.getString("ic", null));
		assertEquals(OCEAN, sp.getString("bg", null));
		assertEquals(OCEAN, sp.getString("others", null));
		// Read with true as the fallback, so false shows the key was really written as false.
		assertFalse(sp.getBoolean("wallpaper_set", true));
		// the desktop's labels take the theme's colour
		assertEquals(0xFF00FFFF, AlmostNexusSettingsHelper.getDesktopTextColor(mContext));
		ArrayList<View> views = new ArrayList<View>();
		// Collects views whose text contains "Camera" across the workspace; the first match is the
		// desktop icon.
		launcher.getWorkspace().findViewsWithText(views, "Camera", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(0xFF00FFFF, ((TextView) views.get(0)).getCurrentTextColor());
		// the theme's camera icon on the desktop and in the drawer, its background on the dock
		assertEquals(0xFF00C0C0, centre(((IIconTextView) views.get(0)).getIconDrawable()));
		assertEquals(1, themedDrawerApps());
		assertEquals(0xFF004060, centre(launcher.getDockbar().getBackground()));
	}

	/**
	 * Counts drawer apps whose icon has the theme camera's centre colour; after apply, exactly the
	 * camera should match.
	 */
	private static int themedDrawerApps() {
		int themed = 0;
		for (com.welnotro.launcher.model.ApplicationInfo app : Launcher.getModel().getAllApplicationInfos()) {
			themed += centre(app.getIcon()) == 0xFF00C0C0 ? 1 : 0;
		}
		return themed;
	}

	/**
	 * Expects a BitmapDrawable and throws ClassCastException otherwise; integer halves pick the
	 * centre, e.g. a 48x48 bitmap is read at (24, 24).
	 */
	private static int centre(Drawable d) {
		Bitmap b = ((BitmapDrawable) d).getBitmap();
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	@Test
	public void deletingTheThemeInUseAsksTheSystemAndGoesBackToTheDefault() throws Exception {
		Launcher launcher = startLauncher();
		// The ocean theme is set through the receiver first, so the package deleted below is the
		// one in use.
		mContext.sendBroadcast(new Intent(ThemeReceiver.ACTION_SET_THEME).putExtra("package", OCEAN));
		idle();
		assertEquals(OCEAN, using());
		ThemeListActivity list = openList(launcher);
		item(list, OCEAN).findViewById(R.id.item_theme_delete).performClick();
		Intent uninstall = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		// The uninstall request names the package as a "package:" URI, the form the system
		// uninstaller expects.
		assertEquals("package:" + OCEAN, uninstall.getDataString());
		// the system uninstalls it and says so; Robolectric drops the data scheme of the manifest's
		// PACKAGE_REMOVED filter, so the host's delivery to ThemeReceiver is registered as declared
		IntentFilter removed = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
		removed.addDataScheme("package");
		mContext.registerReceiver(new ThemeReceiver(), removed);
		// Removing the package from the shadow manager first means the list's reload, triggered by
		// the broadcast, finds only the default.
		shadowOf(mContext.getPackageManager()).deletePackage(OCEAN);
		mContext.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + OCEAN)));
		idle();
		assertEquals(DEFAULT, using());
		// The open list refreshes on its own, so it is down to the default row without being
		// reopened.
		assertEquals(1, ((GridView) list.findViewById(R.id.theme_list_grid)).getAdapter().getCount());
	}

	@Test
	public void setGetAndResetThemeBroadcasts() {
		final ArrayList<String> infos = new ArrayList<String>();
		mContext.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Records the "package" extra of every theme info broadcast, in delivery order.
				infos.add(intent.getStringExtra("package"));
			}
		}, new IntentFilter(ThemeReceiver.ACTION_THEME_INFO));
		// A package that is not a theme changes nothing, so "ic" stays unset.
		mContext.sendBroadcast(new Intent(ThemeReceiver.ACTION_SET_THEME).putExtra("package", "com.android.dialer"));
		idle();
		assertEquals(null, using());
		mContext.sendBroadcast(new Intent(ThemeReceiver.ACTION_SET_THEME).putExtra("package", DEFAULT));
		idle();
		assertEquals(DEFAULT, using());
		mContext.sendBroadcast(new Intent(ThemeReceiver.ACTION_SET_THEME).putExtra("package", OCEAN));
		// Both broadcasts are queued before one idle; they are delivered in order, so the get
		// already sees ocean as the theme in use.
		mContext.sendBroadcast(new Intent(ThemeReceiver.ACTION_GET_THEME));
		idle();
		assertEquals(OCEAN, infos.get(0));
		// Reset writes the default package back instead of clearing the key.
		mContext.sendBroadcast(new Intent(ThemeReceiver.ACTION_RESET_THEME));
		idle();
		assertEquals(DEFAULT, using());
	}

	@Test
	public void downloadMoreOpensTheStore() throws Exception {
		ThemeListActivity list = openList(startLauncher());
		list.findViewById(R.id.download_more).performClick();
		Intent store = shadowOf(list).getNextStartedActivity();
		assertNotNull(store);
		// The store is opened by explicit component; only the class name is checked.
		assertEquals(MainTheme.class.getName(), store.getComponent().getClassName());
	}
}
