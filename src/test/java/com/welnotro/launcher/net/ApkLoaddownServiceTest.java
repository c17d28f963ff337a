/*
 * Runs ApkLoaddownService against the stub store server: the full download, a download sent
 * without a length, and the two failure toasts. The installer records the file it receives and
 * sets told, which each test waits on. The failure test expects that callback even when no file
 * was fetched.
 */
package com.welnotro.launcher.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;
import com.welnotro.appwidgets.Host;
import com.welnotro.store.StoreClientTest;
import com.welnotro.stubs.StoreServer;

/** The reader and screen-lock companions: the address from the server, the download with its notification, the installer. */
@RunWith(RobolectricTestRunner.class)
public class ApkLoaddownServiceTest {
	StoreServer server;
	Application app;
	/**
	 * A one-element array, so the anonymous installer can store into it.
	 */
	final File[] installed = new File[1];
	boolean told;

	final ApkLoaddownService.InstallApk installer = new ApkLoaddownService.InstallApk() {
		@Override
		public void InstallApkFile(File apkfile) {
			installed[0] = apkfile;
			told = true;
		}
	};

	@Before
	public void setUp() throws Exception {
		server = StoreClientTest.startServer();
		// Reports external storage as mounted, so the download has somewhere to write.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void readerDownloadsWithItsNotificationThenInstalls() throws Exception {
		// The constructor starts the work itself, and nothing more is called on it.
		new ApkLoaddownService("阅读器1.apk", installer, app, 3);
		Host.await(() -> told);
		assertEquals(new File("stubs/store/data/plug.apk").length(), installed[0].length());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The first notification carries the file name and ends at 100%.
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("阅读器1.apk", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("100%", n.extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void readerSentWithoutItsLengthInstallsToo() throws Exception {
		// Serves the same file without a length, so completion cannot depend on a content length.
		HttpServer chunked = StoreClientTest.chunked("plug.apk");
		new ApkLoaddownService("阅读器1.apk", installer, app, 3);
		Host.await(() -> told);
		chunked.stop(0);
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNotNull(installed[0]);
		assertEquals(new File("stubs/store/data/plug.apk").length(), installed[0].length());
	}

	@Test
	public void noNetworkOrNoServerIsTold() throws Exception {
		// With the server stopped, the service is expected to report a server error. With no
		// active network, it reports the network instead.
		server.stop();
		new ApkLoaddownService("秀锁屏.apk", installer, app, 1);
		Host.await(() -> told);
		assertNull(installed[0]);
		assertEquals("安装失败，链接服务器出现异常。", ShadowToast.getTextOfLatestToast());
		// told is reset so that the second wait needs a new callback.
		told = false;
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		new ApkLoaddownService("秀锁屏.apk", installer, app, 1);
		Host.await(() -> told);
		assertEquals("安装失败，请检查网络!!!", ShadowToast.getTextOfLatestToast());
	}
}
