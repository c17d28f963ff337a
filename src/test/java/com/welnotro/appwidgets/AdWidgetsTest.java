/*
 * Drives the two ad widgets on the home screen against a local StoreServer that is started for
 * each test and stopped after it. Each test adds a widget through BrWidgetsTest.onHome, taps a
 * picture to get the expiry dialog and confirms it. It then waits with Host.await until the
 * fetched result shows in views, toasts, a saved file or preferences. Some tests first edit the
 * server's "data" JSON through reflection, so the next response has a changed, malformed or
 * missing ad. Started activities are read from the application's shadow, where each
 * getNextStartedActivity call consumes the next recorded intent in order.
 */
package com.welnotro.appwidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.welnotro.launcher.R;
import com.welnotro.store.StoreClientTest;
import com.welnotro.stubs.StoreServer;

/** The two ad widgets against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdWidgetsTest {
	/**
	 * Started in setUp and stopped in tearDown; a test may also stop it early to make fetches
	 * fail, and tearDown then calls stop again.
	 */
	StoreServer server;
	Activity activity;

	@Before
	public void setUp() throws Exception {
		server = StoreClientTest.startServer();
		// A plain activity whose application shadow records the activities the widgets start.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The day widget's test expects its picture to be written under SaveImg.ALBUM_PATH, so
		// storage is reported mounted before any widget is added.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the system's sticky word that the network is up
		activity.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Delivers the sticky broadcast and any other queued main-looper work before the test body
		// runs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		// Runs even when the test body has already stopped the server.
		server.stop();
	}

	/** A tap before any ad was fetched offers the refresh; confirming it fetches. */
	static void tapAndConfirm(View v) {
		// The first tap on a widget with no fetched ad shows the dialog instead of acting; the
		// message check fails the test if some other dialog came up.
		v.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("每日推荐已过期，是否更新？", shadowOf(dialog).getMessage().toString());
		// The positive button starts the fetch, and its result arrives later, so callers wait with
		// Host.await.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void badverShowsTheThreeServerAdsOpensTheirLinksAndRefreshes() throws Exception {
		// Adds the widget tagged 2006 from the widget manager; the cast fails if that tag gives
		// another view.
		final BAdverWidget widget = (BAdverWidget) BrWidgetsTest.onHome(2006);
		final ImageView bottom = (ImageView) widget.findViewById(R.id.bdetails_img3);
		// Kept so the wait below can tell when a fetched picture replaces the one shown before any
		// fetch; reference inequality is enough for that.
		final Object defaultPicture = bottom.getDrawable();
		tapAndConfirm(widget.findViewById(R.id.bdetails_img1));
		Host.await(() -> bottom.getDrawable() != defaultPicture);
		widget.findViewById(R.id.bdetails_img2).performClick();
		// The server's stock data links the middle ad to /files/ad.png, so the opened intent's
		// data is that path under the server base.
		assertEquals(server.base() + "/files/ad.png", shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());

		// the server's middle ad changes to a picture of another size: a refresh shows it, a tap opens its link
		final ImageView middle = (ImageView) widget.findViewById(R.id.bdetails_img2);
		// In the stock data the middle picture has the same intrinsic width as the bottom one, so
		// this wait makes sure oldWidth is taken from the loaded picture and not from the default.
		Host.await(() -> middle.getDrawable().getIntrinsicWidth() == bottom.getDrawable().getIntrinsicWidth());
		final int oldWidth = middle.getDrawable().getIntrinsicWidth();
		// Edits the server's live response object in place, so the next fetch serves the new
		// picture and link.
		JsonObject mid = ((JsonObject) ReflectionHelpers.getField(server, "data")).getAsJsonObject("adver").getAsJsonObject("mid");
		mid.addProperty("small_pic", "/files/shot1.png");
		mid.addProperty("link", "/files/shot1.png");
		widget.findViewById(R.id.btitle_refresh).performClick();
		// Waits for both widget.flag and the changed width, so the click below acts on the
		// refreshed ad.
		Host.await(() -> widget.flag && middle.getDrawable().getIntrinsicWidth() != oldWidth);
		middle.performClick();
		assertEquals(server.base() + "/files/shot1.png", shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
	}

	@Test
	public void badverTellsOfAFailedFetchAndLetsItsPicturesBeTappedAfterIt() throws Exception {
		final BAdverWidget widget = (BAdverWidget) BrWidgetsTest.onHome(2006);
		// the top ad comes back in a shape the widget can't read
		((JsonObject) ReflectionHelpers.getField(server, "data")).getAsJsonObject("adver").getAsJsonObject("top").add("info", new JsonObject());
		// The server still answers, but the bad top ad must produce the same network-error toast
		// as a failed connection.
		tapAndConfirm(widget.findViewById(R.id.bdetails_img1));
		Host.await(() -> "未开启网络或当前网络不稳定，请检查后重试！".equals(ShadowToast.getTextOfLatestToast()));

		// With the server stopped, the second fetch fails at the connection instead of at parsing.
		server.stop();
		// Counted before the tap because the same text is shown again, so getTextOfLatestToast
		// alone could not tell that a new toast appeared.
		final int toasts = ShadowToast.shownToastCount();
		tapAndConfirm(widget.findViewById(R.id.bdetails_img1));
		Host.await(() -> ShadowToast.shownToastCount() > toasts);
		widget.findViewById(R.id.bdetails_img2).performClick();
		// After both failed fetches a tap on a picture opens nothing.
		assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
	}

	@Test
	public void dayAdverShowsTheDaysTextAndNewsSavesThePictureAndOpensThem() throws Exception {
		// Tag 2005 gives the DayAdver view; the cast fails otherwise.
		final DayAdver widget = (DayAdver) BrWidgetsTest.onHome(2005);
		final TextView top = (TextView) widget.findViewById(R.id.bdetails_img1_text);
		// Before any fetch the top line shows the widget's default text.
		assertEquals("开心一刻，每天为您带来欢乐！", top.getText().toString());
		tapAndConfirm(widget.findViewById(R.id.bdetails_img2));
		Host.await(() -> top.getText().toString().equals("    今天推荐: 蓝色海洋主题"));
		assertEquals("今日天气晴", ((TextView) widget.findViewById(R.id.bdetails_img2_title)).getText().toString());
		// The bottom picture is written in the background; waiting for a non-empty file shows that
		// its bytes were saved and not just that the file was created.
		Host.await(() -> new File(SaveImg.ALBUM_PATH, "launcher_day_bottom.jpg").length() > 0);
		widget.findViewById(R.id.bdetails_img2).performClick();
		assertEquals(server.base() + "/files/ad.png", shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
		// The shown top text is also stored under top_date in the LAUNCHER_DAYADVER preferences.
		assertEquals("    今天推荐: 蓝色海洋主题", activity.getSharedPreferences("LAUNCHER_DAYADVER", 0).getString("top_date", null));

		// Clearing the text first makes the wait below prove that the refresh button set it again
		// and did not just leave it as it was.
		top.setText("");
		widget.findViewById(R.id.day_title_refresh).performClick();
		Host.await(() -> top.getText().toString().equals("    今天推荐: 蓝色海洋主题"));
	}

	@Test
	public void dayAdverWithoutTheDaysAdSaysSoAndOffersTheRefreshAgain() throws Exception {
		final DayAdver widget = (DayAdver) BrWidgetsTest.onHome(2005);
		((JsonObject) ReflectionHelpers.getField(server, "data")).remove("adver");
		tapAndConfirm(widget.findViewById(R.id.bdetails_img1));
		Host.await(() -> "未开启网络或当前网络不稳定，请检查后重试！".equals(ShadowToast.getTextOfLatestToast()));
		// Kept for comparison: the tap below must open a new dialog, which shows the widget still
		// treats its ad as expired.
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		widget.findViewById(R.id.bdetails_img1).performClick();
		assertNotSame(asked, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("每日推荐已过期，是否更新？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
