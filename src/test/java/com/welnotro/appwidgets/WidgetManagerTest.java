/*
 * Builds the widget manager activity with two widget apps installed, one of them flagged as a
 * system app, and walks its three tabbed pages. Helpers install a package with a widget provider
 * through Robolectric shadows. They switch tab and find that page's ListView by its adapter's
 * class name, and read a row as name and button text. The download page uses the same local store
 * server and downloadGate latch as the weather clock tests. The test ends by installing the
 * plug-in's package, pausing and resuming, and expecting its download row to be gone.
 */
package com.welnotro.appwidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welnotro.launcher.R;
import com.welnotro.store.StoreClientTest;
import com.welnotro.store.context.MainTheme;
import com.welnotro.stubs.StoreServer;

/** The widget manager, as the menu starts it: its three pages. */
@RunWith(RobolectricTestRunner.class)
public class WidgetManagerTest {
	StoreServer server;

	@Before
	public void setUp() throws Exception {
		server = StoreClientTest.startServer();
		// Set for every test because the plug-in download writes to external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** An installed app with an app widget; system apps are flagged as such. */
	static void installWidgetApp(Context context, String pkg, String label, boolean system) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		// The flag is the only difference between the two installs the test makes, and only the
		// unflagged app appears on page 1.
		info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		// Registers the package with the shadow package manager, so the launcher sees it as
		// installed.
		shadowOf(context.getPackageManager()).installPackage(info);
		AppWidgetProviderInfo provider = new AppWidgetProviderInfo();
		provider.provider = new ComponentName(pkg, pkg + ".Widget");
		provider.label = label;
		// The provider's component is named pkg + ".Widget"; the label is what the row shows as
		// the widget's name.
		shadowOf(AppWidgetManager.getInstance(context)).addInstalledProvider(provider);
	}

	/** The list of page i (0 the launcher's, 1 the system's, 2 not installed), after a tap on its tab. */
	static ListView page(WidgetManagerActivity m, int i) {
		// Any i other than 0 or 1 taps the third tab.
		m.findViewById(i == 0 ? R.id.btnbr : i == 1 ? R.id.btnsystem : R.id.btnno).performClick();
		// Runs what the tab click posted, so the pager has switched before its children are read.
		shadowOf(Looper.getMainLooper()).idle();
		String adapter = i == 0 ? "BRWidgetAdapter" : i == 1 ? "WidgetAdapter" : "OtherWidgetAdapter";
		ViewPager pager = (ViewPager) m.findViewById(R.id.vPager);
		// The page is matched by its adapter's simple class name, not by child position, so the
		// search does not depend on the order in which the pager keeps its pages.
		for (int c = 0; c < pager.getChildCount(); c++) {
			ListView list = (ListView) pager.getChildAt(c);
			if (list.getAdapter().getClass().getSimpleName().equals(adapter)) {
				// A ListView makes row views only when it is laid out; without this call,
				// getChildAt in row() would find no children.
				list.layout(0, 0, 320, 480);
				return list;
			}
		}
		// Null when no page has that adapter; callers then fail on the first call made on the
		// result.
		return null;
	}

	/**
	 * Joins the name and button text of the i-th laid-out row with '/', so a row named A whose
	 * button reads B gives "A/B". The index counts visible children, not adapter positions.
	 */
	static String row(ListView list, int i) {
		return ((TextView) list.getChildAt(i).findViewById(R.id.txt_widgetname)).getText() + "/"
				+ ((TextView) list.getChildAt(i).findViewById(R.id.btn_usewidget)).getText();
	}

	@Test
	public void threePagesTheLaunchersTheSystemsAndTheWeatherPluginDownload() throws Exception {
		Context context = org.robolectric.RuntimeEnvironment.getApplication();
		installWidgetApp(context, "com.example.notes", "便签", false);
		installWidgetApp(context, "com.android.calendar", "日历", true);
		ActivityController<WidgetManagerActivity> c = Robolectric.buildActivity(WidgetManagerActivity.class).setup();
		WidgetManagerActivity m = c.get();

		// The launcher's page lists seven entries regardless of the two apps installed above.
		assertEquals(7, page(m, 0).getAdapter().getCount());
		assertEquals("秀一键清理/添加", row(page(m, 0), 0));

		ListView system = page(m, 1);
		assertEquals(1, system.getAdapter().getCount());
		assertEquals("便签/卸载", row(system, 0));
		// The row's button on this page asks for uninstall: an ACTION_DELETE intent with a
		// package: URI.
		system.getChildAt(0).findViewById(R.id.btn_usewidget).performClick();
		Intent uninstall = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.example.notes", uninstall.getDataString());

		ListView other = page(m, 2);
		assertEquals("天气通插件/下载", row(other, 0));
		// Set before the click so the download blocks and its notification can be read while it is
		// still posted.
		server.downloadGate = new java.util.concurrent.CountDownLatch(1);
		other.getChildAt(0).findViewById(R.id.btn_usewidget).performClick();
		NotificationManager nm = (NotificationManager) m.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("下载天气插件", n.extras.getString(Notification.EXTRA_TITLE));
		server.downloadGate.countDown();
		Intent install = null;
		// Polls for the install intent posted from the download thread, up to 200 times 25 ms,
		// about five seconds. If none comes, install stays null and the next line throws.
		for (int i = 0; i < 200 && install == null; i++) {
			Thread.sleep(25);
			install = shadowOf(m.getApplication()).getNextStartedActivity();
		}
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(new File("stubs/store/data/plug.apk").length(), new File(install.getData().getPath()).length());
		assertEquals(0, shadowOf(nm).getAllNotifications().size());

		// once the plug-in is installed, its row is gone
		installWidgetApp(context, "sina.mobile.tianqitong.simple", "天气通", false);
		// Pausing and resuming gives the activity the chance to reread the installed packages,
		// which now include the plug-in.
		c.pause().resume();
		other = page(m, 2);
		// Passes when the row is gone altogether or when its button is hidden.
		assertTrue(other.getChildCount() == 0 || other.getChildAt(0).findViewById(R.id.btn_usewidget).getVisibility() == View.GONE);

		// The more button must open MainTheme with "which" set to 2. The default of 0 passed to
		// getIntExtra makes a missing extra fail.
		m.findViewById(R.id.btn_more).performClick();
		Intent more = shadowOf(m).getNextStartedActivity();
		assertEquals(MainTheme.class.getName(), more.getComponent().getClassName());
		assertEquals(2, more.getIntExtra("which", 0));
	}
}
