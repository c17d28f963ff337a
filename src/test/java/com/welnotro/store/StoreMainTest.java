/*
 * Drives MainTheme under Robolectric against a local store server that setUp starts and tearDown
 * stops, with external storage marked mounted, apps installed and ThemeResource initialised. The
 * static helpers open the activity with an optional tab extra and wait for its loading view to go.
 * They switch TabHost tabs and fetch the child activity kept under the tab index, scroll lists
 * until a later page arrives, and read a row's button by its tag. Tests share the static state in
 * CacheHoder and Constant.URL, so a test that points the URL elsewhere puts the saved value back.
 */
package com.welnotro.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.TabHost;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.welnotro.launcher.R;
import com.welnotro.launcher.Start;
import com.welnotro.launcher.bean.ThemeResource;
import com.welnotro.launcher.view.PreviewPager;
import com.welnotro.store.context.MainTheme;
import com.welnotro.store.context.ResourceDetail;
import com.welnotro.store.context.ThemeStore;
import com.welnotro.store.downloadutill.CacheHoder;
import com.welnotro.store.downloadutill.Constant;
import com.welnotro.store.downloadutill.NotifyDownloadListener;
import com.welnotro.store.downloadutill.SoftDownload;
import com.welnotro.stubs.StoreServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/** The store from MainTheme, as the launcher's menu (my themes, download more) opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class StoreMainTest {

	/**
	 * A fresh server per test; it serves the pages and downloads every screen below asks for.
	 */
	StoreServer server;

	@Before
	public void setUp() throws Exception {
		server = StoreClientTest.startServer();
		// Set before any screen is built, so the code under test sees external storage as usable
		// when it writes under Constant.PATH.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// After this setup the first test finds com.android.dialer in CacheHoder.AllinstallRes
		// once MainTheme has loaded.
		Start.installApps(RuntimeEnvironment.getApplication());
		ThemeResource.init(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * A negative which leaves the extra out, so the activity picks its own tab; the first test
	 * shows that default is tab 1.
	 */
	static MainTheme open(int which) throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MainTheme.class);
		if (which >= 0) {
			i.putExtra("which", which);
		}
		// setup() runs the lifecycle through resume, and waitFor then idles the looper until the
		// loading view is GONE.
		final MainTheme main = Robolectric.buildActivity(MainTheme.class, i).setup().get();
		StoreScreensTest.waitFor(() -> main.findViewById(R.id.loading).getVisibility() == View.GONE);
		return main;
	}

	/**
	 * Idling the main looper lets the tab's activity be created before the lookup; the tabs keep
	 * their activities under the index as a string, so tab 4 is under "4".
	 */
	static Activity tab(MainTheme main, int tab) {
		((TabHost) main.findViewById(R.id.Theme_select)).setCurrentTab(tab);
		shadowOf(Looper.getMainLooper()).idle();
		return main.getLocalActivityManager().getActivity(String.valueOf(tab));
	}

	/** Waits for a list to fill, then scrolls it down until the next page has come. */
	static void pages(final AbsListView list, final int first, final int all) throws Exception {
		// first is the size of the first page and all is the size after the next one arrives, for
		// example 15 then 16.
		StoreScreensTest.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= first);
		// Each step scrolls 10 pixels and moves the looper clock 10 ms, for at most 1000 steps,
		// stopping as soon as the count reaches all.
		for (int i = 0; i < 1000 && list.getAdapter().getCount() < all; i++) {
			list.scrollListBy(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		// Requires the count to equal all exactly, so a page too many also ends in "timed out".
		StoreScreensTest.waitFor(() -> list.getAdapter().getCount() == all);
	}

	/**
	 * Row buttons are tagged with the resource id plus "abc", so 101 gives "101abc"; the row must
	 * be among the list's laid-out children to be found.
	 */
	static String button(View list, int resourceId) {
		return ((Button) list.findViewWithTag(resourceId + "abc")).getText().toString();
	}

	@Test
	public void mainThemeLoadsAndOpensTheAskedTab() throws Exception {
		MainTheme main = open(3);
		TabHost tabs = (TabHost) main.findViewById(R.id.Theme_select);
		assertEquals(View.VISIBLE, tabs.getVisibility());
		// Five tabs are built, and the asked index 3 holds ZhuantiActivity.
		assertEquals(5, tabs.getTabWidget().getTabCount());
		assertEquals(3, tabs.getCurrentTab());
		assertEquals("ZhuantiActivity", main.getLocalActivityManager().getActivity("3").getClass().getSimpleName());
		// These CacheHoder counts are filled while MainTheme loads: three theme categories and two
		// plug-in categories.
		assertTrue(CacheHoder.AllinstallRes.contains("com.android.dialer"));
		assertEquals(3, CacheHoder.themeMap.size());
		assertEquals(2, CacheHoder.plugMap.size());
		assertTrue(!CacheHoder.StartId.isEmpty());
		Activity member = tab(main, 4);
		assertEquals("暂时无法登录, 付费资源需登录后购买", ((TextView) member.findViewById(R.id.web_textview)).getText().toString());
		// A second MainTheme opened without the extra lands on tab 1.
		assertEquals(1, ((TabHost) open(-1).findViewById(R.id.Theme_select)).getCurrentTab());
	}

	@Test
	public void recommendedTabTurnsItsBannerAndPages() throws Exception {
		ThemeResource.destroy(); // a fresh process: the home screen has not set up the theme
		MainTheme main = open(3); // as the new-topic notification opens it
		assertEquals(View.VISIBLE, main.findViewById(R.id.Theme_select).getVisibility());
		Activity store = tab(main, 0);
		final PreviewPager dots = (PreviewPager) store.findViewById(R.id.pager);
		// The banner's dot pager reports five items once the banner data has loaded.
		StoreScreensTest.waitFor(() -> dots.getTotalItems() == 5);
		Gallery gallery = (Gallery) store.findViewById(R.id.gallery);
		// the banner turns (a fling, which needs real time: set here as the timer's key press ends)
		int first = gallery.getSelectedItemPosition();
		// setSelection stands in for the fling, and idling delivers the change so the dots move to
		// item 1.
		gallery.setSelection(first + 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, dots.getCurrentItem());
		// Clicking the selected banner item starts ResourceDetail and stores that item's id, 105,
		// in CacheHoder.cacheResourceId.
		shadowOf(gallery).performItemClick(first + 1);
		assertEquals(ResourceDetail.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		assertEquals(105, CacheHoder.cacheResourceId);
		// a garbled page is asked for again on a later scroll
		final AbsListView list = (AbsListView) store.findViewById(R.id.ListnewTheme);
		// The first page fills the list with 15 rows.
		StoreScreensTest.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 15);
		final int[] asked = new int[1];
		// Saved because busy repoints Constant.URL at the garbled server.
		String url = Constant.URL;
		HttpServer bad = StoreScreensTest.busy(asked);
		// Scrolls only until the garbled server has answered one request.
		for (int i = 0; i < 1000 && asked[0] == 0; i++) {
			list.scrollListBy(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		// isLoadding drops back once ThemeStore has dealt with the garbled answer, so the server
		// can be stopped.
		StoreScreensTest.waitFor(() -> !((ThemeStore) store).isLoadding);
		bad.stop(0);
		// Exactly one request: the bad page was not asked for again straight away.
		assertEquals(1, asked[0]);
		Constant.URL = url;
		// Back at the top with the real server, scrolling down asks again and the second page
		// brings the total from 15 to 16.
		list.setSelection(0);
		pages(list, 15, 16);
	}

	@Test
	public void themeListsPageNarrowByCategoryAndShowEachRowsState() throws Exception {
		// A registered SoftDownload for 115 makes that row show "下载中".
		CacheHoder.downloadId.put(115, new SoftDownload(new NotifyDownloadListener(RuntimeEnvironment.getApplication(), "小丑鱼", 115, null), "", "小丑鱼", 115, 50054, true));
		new File(Constant.PATH).mkdirs();
		// An empty file under the resource's name in Constant.PATH makes its row offer "安  装".
		new File(Constant.PATH, "熊猫宝宝.apk").createNewFile();
		// With this package installed, row 102 shows "已安装".
		Start.installApp(shadowOf(RuntimeEnvironment.getApplication().getPackageManager()), "com.welnotro.theme.cat", "com.welnotro.theme.cat.Main", "可爱小猫");
		MainTheme main = open(1);
		Activity themes = main.getLocalActivityManager().getActivity("1");
		AbsListView grid = (AbsListView) themes.findViewById(R.id.Grid_New_Theme);
		// Waits for six laid-out rows so the button tags below can be found.
		StoreScreensTest.waitFor(() -> grid.getAdapter() != null && grid.getChildCount() >= 6);
		assertEquals("￥ 2.00", button(grid, 103));
		assertEquals("下载中", button(grid, 115));
		assertEquals("免  费", button(grid, 101));
		assertEquals("安  装", button(grid, 109));
		assertEquals("已安装", button(grid, 102));
		pages(grid, 15, 17);

		// the category 卡通 narrows the list
		themes.findViewById(R.id.desk_voltxt).performClick();
		ViewGroup popup = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// The popup's positions run one past the key order of themeMap, so "1001" at key index k
		// is clicked at position k + 1.
		int cartoon = new ArrayList<String>(CacheHoder.themeMap.keySet()).indexOf("1001") + 1;
		shadowOf((AbsListView) popup.getChildAt(0)).performItemClick(cartoon);
		// the page comes into the grid's list on the UI thread, not on the worker that fetched it
		Thread.sleep(500);
		// No looper has run since the click, so the old rows are already cleared and the narrowed
		// page has not yet reached the adapter.
		assertEquals(0, grid.getAdapter().getCount());
		StoreScreensTest.waitFor(() -> grid.getAdapter().getCount() == 5);
		// The header label takes the chosen category's name.
		assertEquals("卡通  ", ((TextView) themes.findViewById(R.id.volName)).getText().toString());

		// plug-ins: the category 天气 narrows the list
		Activity plugs = tab(main, 2);
		AbsListView list = (AbsListView) plugs.findViewById(R.id.New_Plug_Expand);
		StoreScreensTest.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
		plugs.findViewById(R.id.plug_voltxt).performClick();
		popup = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// Same offset as for themes, using the key order of plugMap.
		int weather = new ArrayList<String>(CacheHoder.plugMap.keySet()).indexOf("2002") + 1;
		shadowOf((AbsListView) popup.getChildAt(0)).performItemClick(weather);
		Thread.sleep(500);
		// Cleared at the click, as for themes; the narrowed page then brings two rows.
		assertEquals(0, list.getAdapter().getCount());
		StoreScreensTest.waitFor(() -> list.getAdapter().getCount() == 2);
	}

	@Test
	public void aDownloadedThenInstalledOrRemovedPackageChangesItsRow() throws Exception {
		Activity themes = open(1).getLocalActivityManager().getActivity("1");
		final View grid = themes.findViewById(R.id.Grid_New_Theme);
		StoreScreensTest.waitFor(() -> grid.findViewWithTag("101abc") != null);
		((Button) grid.findViewWithTag("101abc")).performClick();
		// The button text turns to "安  装" once the download has ended and the file is saved under
		// the resource's name.
		StoreScreensTest.waitFor(() -> "安  装".equals(button(grid, 101)));
		assertTrue(new File(Constant.PATH, "蓝色海洋.apk").exists());

		// Idling delivers the broadcast to the screen's receiver, which marks row 101 installed;
		// the removal broadcast below sets it back.
		themes.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.welnotro.theme.ocean")));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("已安装", button(grid, 101));
		themes.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.welnotro.theme.ocean")));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("安  装", button(grid, 101));
	}
}
