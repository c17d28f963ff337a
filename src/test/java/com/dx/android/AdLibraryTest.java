/*
 * Robolectric tests that run the banner AdView and the floating AdFloatView against a local
 * StoreServer. The server is started in setUp and stopped in tearDown, and both views load ads
 * from Constant.URL plus "/ad". The banner test checks the ad data the server returns, the picture
 * rotation, the link a click opens, and that leaving the window drops the banner's context. The
 * floating test checks the countdown text and the system alert window type, and that the view
 * removes itself.
 */
package com.dx.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.view.WindowManager;
import android.widget.TextView;

import com.welnotro.appwidgets.Host;
import com.welnotro.store.StoreClientTest;
import com.welnotro.store.downloadutill.Constant;
import com.welnotro.stubs.StoreServer;

/** The README's example: a banner and a floating ad, with ads from the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdLibraryTest {
	StoreServer server;
	Activity activity;

	@Before
	public void setUp() throws Exception {
		// Started before each test, so the ad requests made below have a server to reach.
		server = StoreClientTest.startServer();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void bannerTurnsPicturesAndTextsAndOpensTheLink() throws Exception {
		final AdView banner = new AdView(activity, new AdManager(activity, Constant.URL + "/ad", 60000));
		activity.setContentView(banner);
		Host.await(() -> banner.textSwitcher != null);
		// The served ad is expected to carry two pictures and an interval of 1000.
		assertEquals(2, banner.adData.getImages().size());
		assertEquals(1000, banner.adData.getImageInterval());
		assertEquals("秀桌面", ((TextView) banner.textSwitcher.getCurrentView()).getText().toString());
		// The current picture index is remembered so the next wait can see it move.
		final int shown = banner.imageIndex;
		Host.await(() -> banner.imageIndex != shown); // the next picture after the ad's interval
		assertNotNull(banner.getBackground());
		banner.performClick();
		// Robolectric records the started activity instead of launching it, and the click is
		// expected to open the ad's link with ACTION_VIEW.
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Constant.URL + "/files/ad.png", open.getDataString());
		activity.setContentView(new TextView(activity)); // leaving the window stops the loading
		assertEquals(null, banner.contextRef.get());
	}

	@Test
	public void floatingAdShowsCountsDownAndRemovesItself() throws Exception {
		final AdFloatView ad = new AdFloatView(activity, new AdManager(activity, Constant.URL + "/ad", 60000), 2);
		Host.await(() -> ad.countdownView != null && ad.isAttachedToWindow());
		Host.await(() -> ad.countdownView.getText().toString().startsWith("广告还有"));
		// The floating ad is expected to be added to the window manager as a system alert window.
		assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, ((WindowManager.LayoutParams) ad.getLayoutParams()).type);
		// Once the ad's loader is released, the view is expected to have detached itself from the
		// window.
		Host.await(() -> ad.adLoader == null);
		assertTrue(!ad.isAttachedToWindow());
	}
}
