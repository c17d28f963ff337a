/*
 * Walks the store's detail, image preview, comments, search, topic and app-store screens under
 * Robolectric, against a local server started and stopped for each test. waitFor, which
 * StoreMainTest also uses, idles the main looper and polls a condition every 20 ms for up to 500
 * rounds before failing. Screens are built directly with start, and the Intent a click fired is
 * read back with next and passed to the next screen, so each flow is replayed by hand. detail and
 * paused put entries in the static CacheHoder fields, which the screens then read.
 */
package com.welnotro.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.welnotro.launcher.R;
import com.welnotro.store.context.AllCommentsActivity;
import com.welnotro.store.context.FigureStore;
import com.welnotro.store.context.ImagePreview;
import com.welnotro.store.context.Plugs_Resource_search;
import com.welnotro.store.context.ResourceDetail;
import com.welnotro.store.context.Theme_Resource_search;
import com.welnotro.store.context.ZhuantiActivity;
import com.welnotro.store.context.ZhuantiDetail;
import com.welnotro.store.context.shangchengDetail;
import com.welnotro.store.downloadutill.CacheHoder;
import com.welnotro.store.downloadutill.Constant;
import com.welnotro.store.downloadutill.NotifyDownloadListener;
import com.welnotro.store.downloadutill.SoftDownload;
import com.welnotro.store.parseJson.PhoneClient;
import com.welnotro.stubs.StoreServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The store's screens against the server stand-in, as a user goes through them. */
@RunWith(RobolectricTestRunner.class)
public class StoreScreensTest {

	/**
	 * Started in setUp and stopped in tearDown; it records the last Range header a download sent.
	 */
	StoreServer server;

	@Before
	public void setUp() throws Exception {
		server = StoreClientTest.startServer();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Each round idles first so posted UI work runs, then sleeps so background fetch threads can
	 * progress; after 500 rounds, about ten seconds of sleeping, it throws AssertionError.
	 */
	static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/**
	 * The intent may be null, for screens that read their input from CacheHoder.
	 */
	static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Each call takes the oldest started intent off the application's queue and returns null when
	 * none is left.
	 */
	static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Sets the id that ResourceDetail shows, then waits until receive_view, the loaded content, is
	 * visible.
	 */
	static ResourceDetail detail(int id) throws Exception {
		CacheHoder.cacheResourceId = id;
		final ResourceDetail d = start(ResourceDetail.class, null);
		waitFor(() -> d.findViewById(R.id.receive_view).getVisibility() == View.VISIBLE);
		return d;
	}

	@Test
	public void detailShowsTextScreenshotsAndComments() throws Exception {
		final ResourceDetail d = detail(101);
		assertEquals("蓝色海洋", text(d, R.id.name));
		// The size label shows the resource's size as "(20KB)".
		assertEquals("(20KB)", text(d, R.id.size));
		assertEquals(4.5f, ((RatingBar) d.findViewById(R.id.star)).getRating(), 0);
		assertTrue(text(d, R.id.intro).startsWith("一片清澈的蓝色海洋"));
		final ViewGroup comments = (ViewGroup) d.findViewById(R.id.suggest_list);
		// The detail page lists three comments.
		waitFor(() -> comments.getChildCount() == 3);
		assertEquals("小雨", ((TextView) comments.getChildAt(0).findViewById(R.id.user_name)).getText());

		((ViewGroup) d.findViewById(R.id.show)).getChildAt(1).performClick();
		ImagePreview preview = start(ImagePreview.class, next());
		ViewPager pager = (ViewPager) preview.findViewById(R.id.pager_show);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());

		d.findViewById(R.id.share_theme).performClick();
		// Sharing starts a chooser that carries the send intent in EXTRA_INTENT.
		Intent send = next().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("蓝色海洋"));

		d.findViewById(R.id.suggest_theme).performClick();
		Dialog popup = ShadowDialog.getLatestDialog();
		((RatingBar) popup.findViewById(R.id.rating_bar)).setRating(4);
		((EditText) popup.findViewById(R.id.reply_txt)).setText("颜色很正");
		popup.findViewById(R.id.btn_okreply).performClick();
		// After a post the detail list still shows three rows, with the new comment first.
		waitFor(() -> "评论成功".equals(ShadowToast.getTextOfLatestToast()) && comments.getChildCount() == 3
				&& "颜色很正".equals(((TextView) comments.getChildAt(0).findViewById(R.id.content)).getText().toString()));
		assertFalse(popup.isShowing());

		d.findViewById(R.id.more_sugggest).performClick();
		final AllCommentsActivity all = start(AllCommentsActivity.class, next());
		final ListView list = (ListView) all.findViewById(R.id.commentslist);
		// The full comment list holds five, matching the count label.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
		assertEquals("用户评论数(5)", text(all, R.id.txt_num));

		// 46 comments come 20 a page as the list is scrolled to its end
		for (int i = 0; i < 41; i++) {
			// 41 posts through PhoneClient on top of the five existing give 46.
			PhoneClient.doPostcomment(101, null, 5, "评论" + i);
		}
		// A new screen so the list loads from the enlarged count.
		AllCommentsActivity more = start(AllCommentsActivity.class, null);
		// Three pages of 20 are needed to reach 46.
		StoreMainTest.pages((ListView) more.findViewById(R.id.commentslist), 20, 46);
	}

	/** A download paused after 5000 bytes, as SoftDownload leaves it. */
	static SoftDownload paused(ResourceDetail d, int id, String name) throws Exception {
		// Read relative to the working directory, where the server's download file lives.
		byte[] served = java.nio.file.Files.readAllBytes(new File("stubs/store/data/theme.apk").toPath());
		new File(Constant.PATH).mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(Constant.PATH, name))) {
			// The partial file holds the first 5000 bytes, the point where resuming continues.
			out.write(served, 0, 5000);
		}
		SoftDownload s = new SoftDownload(new NotifyDownloadListener(d, name, id, null),
				Constant.URL + "/download/" + id, name, id, 50054, false);
		// startPosition, totalFileSize and stop together describe a paused download that resumes
		// at byte 5000.
		s.startPosition = 5000;
		s.totalFileSize = served.length;
		s.stop = true;
		CacheHoder.downloadId.put(id, s);
		// The detail screen shows this stored progress, 24, before anything is fetched.
		CacheHoder.downloaded_progress.put(id, 24);
		return s;
	}

	@Test
	public void detailDownloadsPausesContinuesCancelsAndInstalls() throws Exception {
		final ResourceDetail free = detail(102);
		final Button operate = (Button) free.findViewById(R.id.download);
		// Resource 102 is free, and one click downloads it to the end.
		assertEquals("免  费", operate.getText().toString());
		operate.performClick();
		waitFor(() -> operate.getVisibility() == View.VISIBLE && "安  装".equals(operate.getText().toString()));
		assertEquals(100, ((ProgressBar) free.findViewById(R.id.progress_download)).getProgress());
		assertTrue(new File(Constant.PATH, "可爱小猫.apk").length() > 20000);
		// On completion an install intent with the APK MIME type is started; a second click starts
		// another that points at the saved file.
		assertEquals("application/vnd.android.package-archive", next().getType());
		operate.performClick();
		assertTrue(next().getData().getPath().endsWith("可爱小猫.apk"));

		// a paused download: continue, pause, continue to the end
		free.finish();
		final SoftDownload s = paused(free, 104, "春日花园");
		final ResourceDetail d = detail(104);
		final Button stop = (Button) d.findViewById(R.id.download_stop);
		// A paused download shows the continue drawable and the option bar.
		assertEquals(R.drawable.download_continue, shadowOf(stop.getBackground()).getCreatedFromResId());
		assertEquals(View.VISIBLE, d.findViewById(R.id.opition).getVisibility());
		assertEquals(24, ((ProgressBar) d.findViewById(R.id.progress_download)).getProgress());
		// Marked running so that the first click pauses it, setting stop, and the second click
		// resumes it.
		s.stop = false;
		stop.performClick();
		assertTrue(s.stop);
		stop.performClick();
		final Button op = (Button) d.findViewById(R.id.download);
		waitFor(() -> op.getVisibility() == View.VISIBLE && "安  装".equals(op.getText().toString()));
		// The resumed request asks for bytes from 5000 to totalFileSize.
		assertEquals("bytes=5000-" + s.totalFileSize, server.lastRange);

		// cancel
		d.finish();
		paused(d, 105, "星空物语");
		final ResourceDetail c = detail(105);
		// Cancel hides the option bar, shows the download button again and drops the entry from
		// downloadId.
		c.findViewById(R.id.download_cancel).performClick();
		assertEquals(View.GONE, c.findViewById(R.id.opition).getVisibility());
		assertEquals(View.VISIBLE, c.findViewById(R.id.download).getVisibility());
		assertFalse(CacheHoder.downloadId.containsKey(105));
	}

	@Test
	public void paidResourceAsksToSignInAndStaysLocked() throws Exception {
		ResourceDetail d = detail(103);
		Button operate = (Button) d.findViewById(R.id.download);
		// Resource 103 carries a price; clicking it only asks for sign-in and starts no download.
		assertEquals("￥ 2.00", operate.getText().toString());
		operate.performClick();
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		assertFalse(CacheHoder.downloadId.containsKey(103));
	}

	@Test
	public void detailWithoutServerOffersRetry() throws Exception {
		String url = Constant.URL;
		// Port 1 on the loopback address is not listening, so the load fails and the error view
		// new_false appears.
		Constant.URL = "http://127.0.0.1:1";
		CacheHoder.cacheResourceId = 101;
		final ResourceDetail d = start(ResourceDetail.class, null);
		waitFor(() -> d.findViewById(R.id.new_false).getVisibility() == View.VISIBLE);
		// Put back before the retry, so new_reflash loads the real detail.
		Constant.URL = url;
		d.findViewById(R.id.new_reflash).performClick();
		waitFor(() -> d.findViewById(R.id.receive_view).getVisibility() == View.VISIBLE);
		assertEquals("蓝色海洋", text(d, R.id.name));

		// a download that the server no longer answers is told as failed, and its button comes back
		server.stop();
		// With the server stopped the download fails, the button comes back as "免  费", and
		// notification 101, the resource id, reads "下载失败".
		final Button operate = (Button) d.findViewById(R.id.download);
		operate.performClick();
		waitFor(() -> operate.getVisibility() == View.VISIBLE);
		assertEquals("免  费", operate.getText().toString());
		NotificationManager nm = (NotificationManager) d.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("下载失败", shadowOf(nm).getNotification(101).extras.getString(Notification.EXTRA_TEXT));

		// a garbled detail offers the retry too, on both detail screens
		HttpServer busy = busy(new int[1]);
		// Both screens are built after the URL points at the garbled server, so each shows
		// new_false.
		final ResourceDetail theme = start(ResourceDetail.class, null);
		final shangchengDetail app = start(shangchengDetail.class, null);
		waitFor(() -> theme.findViewById(R.id.new_false).getVisibility() == View.VISIBLE
				&& app.findViewById(R.id.new_false).getVisibility() == View.VISIBLE);
		busy.stop(0);
		Constant.URL = url;
	}

	/** A server at Constant.URL that answers every request with a word instead of JSON, counting them. */
	static HttpServer busy(final int[] asked) throws Exception {
		// Port 0 lets the system choose a free port, read back below for the URL.
		HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		bad.createContext("/", ex -> {
			asked[0]++;
			// The length 4 matches the four bytes of "busy" written next.
			ex.sendResponseHeaders(200, 4);
			ex.getResponseBody().write("busy".getBytes());
			ex.close();
		});
		bad.start();
		// Repoints the shared Constant.URL; every caller saves the old value and restores it.
		Constant.URL = "http://127.0.0.1:" + bad.getAddress().getPort();
		return bad;
	}

	/**
	 * Takes the search screen class, so Plugs_Resource_search runs the same steps.
	 */
	static ListView search(Class<? extends Theme_Resource_search> cls, String word) throws Exception {
		Theme_Resource_search s = start(cls, null);
		((EditText) s.findViewById(R.id.search_content)).setText(word);
		s.findViewById(R.id.search_button).performClick();
		final ListView list = (ListView) s.findViewById(R.id.ListnewTheme);
		// Returns once an adapter is set, and callers read its count straight away.
		waitFor(() -> list.getAdapter() != null);
		return list;
	}

	@Test
	public void searchFindsThemesAndPlugsOrSaysNone() throws Exception {
		ListView themes = search(Theme_Resource_search.class, "海");
		// Two themes match "海", and one plug-in, resource 201, matches "天气".
		assertEquals(2, themes.getAdapter().getCount());
		ListView plugs = search(Plugs_Resource_search.class, "天气");
		assertEquals(1, plugs.getAdapter().getCount());
		assertEquals(201, ((com.welnotro.store.model.Resource) plugs.getAdapter().getItem(0)).resourceId);
		// a later search with no hits on the same screen says so
		final Activity screen = (Activity) plugs.getContext();
		((EditText) screen.findViewById(R.id.search_content)).setText("海");
		screen.findViewById(R.id.search_button).performClick();
		// The adapter exists from the first search, so the wait is on the loading view instead.
		waitFor(() -> screen.findViewById(R.id.loading).getVisibility() == View.GONE);
		assertEquals(0, plugs.getAdapter().getCount());
		// With no hits the list's empty view is visible and says "没有找到相关资源".
		assertEquals(View.VISIBLE, plugs.getEmptyView().getVisibility());
		assertEquals("没有找到相关资源", ((TextView) plugs.getEmptyView()).getText().toString());
	}

	@Test
	public void topicsListThenATopicsResourcesThenDetail() throws Exception {
		ZhuantiActivity topics = start(ZhuantiActivity.class, null);
		final ListView list = (ListView) topics.findViewById(R.id.ListnewTheme);
		// Two topics are laid out, and the first one holds four resources.
		waitFor(() -> list.getAdapter() != null && list.getChildCount() == 2);
		assertEquals("(4)", ((TextView) list.getChildAt(0).findViewById(R.id.zhuanti_num)).getText().toString());
		shadowOf(list).performItemClick(0);
		final ZhuantiDetail topic = start(ZhuantiDetail.class, next());
		assertEquals("清新夏日", text(topic, R.id.current_zhuanti));
		final AbsListView grid = (AbsListView) topic.findViewById(R.id.new_theme);
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 4);
		// The fourth item is resource 201; clicking it starts ResourceDetail with that id stored.
		shadowOf(grid).performItemClick(3);
		assertEquals(ResourceDetail.class.getName(), next().getComponent().getClassName());
		assertEquals(201, CacheHoder.cacheResourceId);

		// a theme and a plug-in downloaded here install from the folders they were saved in
		((Button) grid.findViewWithTag("101abc")).performClick();
		((Button) grid.findViewWithTag("201abc")).performClick();
		// Waits until both downloads have finished and both buttons read "安  装".
		waitFor(() -> "安  装".equals(StoreMainTest.button(grid, 101)) && "安  装".equals(StoreMainTest.button(grid, 201)));
		// Clears earlier intents so next() returns the install intents these clicks start.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		grid.findViewWithTag("101abc").performClick();
		// A theme is installed from Constant.PATH and a plug-in from Constant.PATHPlug.
		assertEquals(new File(Constant.PATH, "蓝色海洋.apk").getPath(), next().getData().getPath());
		grid.findViewWithTag("201abc").performClick();
		assertEquals(new File(Constant.PATHPlug, "天气时钟.apk").getPath(), next().getData().getPath());
		// and so they do when the topic is opened again
		final AbsListView again = (AbsListView) start(ZhuantiDetail.class, null).findViewById(R.id.new_theme);
		waitFor(() -> again.findViewWithTag("201abc") != null);
		again.findViewWithTag("201abc").performClick();
		assertEquals(new File(Constant.PATHPlug, "天气时钟.apk").getPath(), next().getData().getPath());
	}

	@Test
	public void appStoreDetailAndFigureStoreShowAndDownload() throws Exception {
		final shangchengDetail store = start(shangchengDetail.class, null);
		waitFor(() -> store.findViewById(R.id.receive_view).getVisibility() == View.VISIBLE);
		assertEquals("数字商城", text(store, R.id.name));
		final Button operate = (Button) store.findViewById(R.id.download);
		operate.performClick();
		// The app-store download is saved in Constant.PATHPlug, and the button then reads "安  装".
		waitFor(() -> new File(Constant.PATHPlug, "数字商城.apk").exists() && "安  装".equals(operate.getText().toString()));
		store.finish();

		// FigureStore shows the same app as shangchengDetail.
		final FigureStore figure = start(FigureStore.class, null);
		waitFor(() -> figure.findViewById(R.id.receive_view).getVisibility() == View.VISIBLE);
		assertEquals("数字商城", text(figure, R.id.name));
	}
}
