/*
 * Drives the weather clock on the home screen against a local store server. A click shows an offer
 * dialog, and its positive button starts a download that posts a notification. When the finished
 * file is on disk, an install activity is started. The server's downloadGate latch holds the
 * download open so the notification can be read while the download is still running; counting the
 * latch down lets the file finish. The second test serves the file without a length and expects
 * the same install. A new server is started before each test and stopped after it.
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.welnotro.store.StoreClientTest;
import com.welnotro.stubs.StoreServer;

/** The weather clock (2007) offers the weather plug-in, downloads it with a notification and asks to install it. */
@RunWith(RobolectricTestRunner.class)
public class WeatherClockTest {
	/**
	 * Started fresh for each test and stopped after it; only the first test sets its downloadGate.
	 */
	StoreServer server;

	@Before
	public void setUp() throws Exception {
		server = StoreClientTest.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void tapOffersThePluginThenDownloadsWithANotificationAndAsksToInstall() throws Exception {
		// The download goes to the public downloads directory, so external storage must report as
		// mounted before the click.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		WeatherClockPreviewer clock = (WeatherClockPreviewer) BrWidgetsTest.onHome(2007);
		// The launcher activity supplies the notification service and the application whose shadow
		// records started activities.
		Activity a = com.welnotro.launcher.Launcher.getInstance();
		clock.performClick();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("下载天气通插件", shadowOf(offer).getMessage().toString());
		// Set before the click so the download blocks at the gate, which keeps the notification up
		// long enough to be read.
		server.downloadGate = new java.util.concurrent.CountDownLatch(1);
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted on the main looper, so the notification has been posted
		// before the manager is read.
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		// get(0) throws when nothing was posted, which fails the test.
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("下载天气插件", n.extras.getString(Notification.EXTRA_TITLE));
		// Releases the download, which then finishes on its own thread; from here the test has to
		// poll.
		server.downloadGate.countDown();
		final Intent[] started = new Intent[1];
		// getNextStartedActivity consumes the intent it returns. Once started[0] is set, the first
		// operand short-circuits and no second call can overwrite the found intent with null. The
		// one-element array lets the lambda write a value the test reads afterwards.
		Host.await(() -> started[0] != null || (started[0] = shadowOf(a.getApplication()).getNextStartedActivity()) != null);
		Intent install = started[0];
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		// Equal length to the stub's file shows the whole body was written, not only its start.
		assertEquals(new File("stubs/store/data/plug.apk").length(), apk.length());
		// The file must sit under the public downloads directory that mounted storage provides.
		assertTrue(apk.getPath().startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()));
		// The download notification is gone once the install has been asked for.
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void aPluginSentWithoutItsLengthAsksToInstallToo() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		WeatherClockPreviewer clock = (WeatherClockPreviewer) BrWidgetsTest.onHome(2007);
		Activity a = com.welnotro.launcher.Launcher.getInstance();
		// Started before the click. As the test's name says, it serves plug.apk without a length,
		// so the downloader cannot know the size in advance.
		HttpServer chunked = StoreClientTest.chunked("plug.apk");
		clock.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		final Intent[] started = new Intent[1];
		Host.await(() -> started[0] != null || (started[0] = shadowOf(a.getApplication()).getNextStartedActivity()) != null);
		chunked.stop(0);
		assertEquals("application/vnd.android.package-archive", started[0].getType());
		// A body of unknown length must still be written in full: its size has to match the stub's
		// file.
		assertEquals(new File("stubs/store/data/plug.apk").length(), new File(started[0].getData().getPath()).length());
	}
}
