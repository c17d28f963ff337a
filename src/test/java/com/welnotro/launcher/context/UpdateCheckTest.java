/*
 * Exercises the update check and the store messages a connectivity broadcast starts, with every
 * request going to a local StoreServer. Results arrive as notifications looked up by id through
 * the shadow NotificationManager, and Host.await polls until the background work has posted them.
 * A check that has run is not repeated on later connectivity changes until the reflashDate
 * broadcast arrives. The update screen, the menu entry and the settings entry each lead to a
 * download, and the install intent it ends in is checked against the served file.
 */
package com.welnotro.launcher.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnotro.appwidgets.Host;
import com.welnotro.launcher.Launcher;
import com.welnotro.launcher.R;
import com.welnotro.launcher.drag.MainMenuTest;
import com.welnotro.launcher.view.MyLauncherSettings;
import com.welnotro.store.StoreClientTest;
import com.welnotro.store.context.MainTheme;
import com.welnotro.store.downloadutill.Constant;
import com.welnotro.stubs.StoreServer;

/** The background update check and notices a connectivity change starts, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
	/**
	 * A field, not a local, because one test replaces the server, and tearDown must stop whichever
	 * server is current.
	 */
	StoreServer server;
	Application app;
	NotificationManager nm;
	Launcher launcher;

	@Before
	public void setUp() throws Exception {
		server = StoreClientTest.startServer();
		// Storage is mounted by default so downloads go to external storage; the no-card test sets
		// it back to removed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		launcher = Host.startLauncher().get();
		app = RuntimeEnvironment.getApplication();
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Null while no notification with that id has been posted or after it has been cancelled.
	 */
	Notification notice(int id) {
		return shadowOf(nm).getNotification(id);
	}

	@Test
	public void connectivityChecksVersionAndMessagesOnceADayAndTheNoticesOpenTheirScreens() throws Exception {
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The version notice (0) and the two message notices (4 and 5) come from separate
		// requests, so the test waits for all three.
		Host.await(() -> notice(0) != null && notice(4) != null && notice(5) != null);
		assertEquals("检测到新版本", notice(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("有新专题", notice(4).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("萌宠世界专题", notice(4).extras.getString(Notification.EXTRA_TEXT));
		Intent topic = shadowOf(notice(4).contentIntent).getSavedIntent();
		assertEquals(MainTheme.class.getName(), topic.getComponent().getClassName());
		// Both message notices open MainTheme; the "which" extra is what tells their pages apart.
		assertEquals(3, topic.getIntExtra("which", 0));
		assertEquals(1, shadowOf(notice(5).contentIntent).getSavedIntent().getIntExtra("which", 0));

		// checked today: another change asks nothing; ReflashDate lets the checks run again
		nm.cancelAll();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Nothing is expected to happen, so a fixed wait and a looper drain stand in for a
		// condition before the count is checked.
		Thread.sleep(500);
		Host.await(() -> true);
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
		// Sent before the next connectivity broadcast; in the other order, the check would still
		// count as done for today.
		app.sendBroadcast(new Intent("com.welnotro.launcher.action.reflashDate"));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.await(() -> notice(0) != null);
		assertTrue(notice(4) == null && notice(5) == null); // the same messages are told once

		// the new version's notice opens the update screen, which downloads it and asks to install
		Intent open = shadowOf(notice(0).contentIntent).getSavedIntent();
		// Built from the notice's saved intent. The versions shown come from the findings the
		// check kept in memory.
		UpdateVesionActivity update = Robolectric.buildActivity(UpdateVesionActivity.class, open).setup().get();
		assertEquals("1.0", ((TextView) update.findViewById(R.id.current_version)).getText().toString());
		assertEquals("1.0.1", ((TextView) update.findViewById(R.id.new_version)).getText().toString());
		// The fire button starts the download and finishes the screen at once; the download then
		// continues without it.
		update.findViewById(R.id.feedback_dialog_fire).performClick();
		assertTrue(update.isFinishing());
		final Intent[] install = new Intent[1];
		// The assignment inside the condition pops started activities until one appears, and the
		// short-circuit keeps that first one instead of popping further.
		Host.await(() -> install[0] != null || (install[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// The downloaded file's length must equal the served plug.apk, so a partial download fails
		// here.
		assertEquals(new File("stubs/store/data/plug.apk").length(), new File(install[0].getData().getPath()).length());
		assertFalse(app.getSharedPreferences("launcher_profile", 0).getString("StartID", "").isEmpty());
	}

	@Test
	public void connectivityFindsTwoPointZeroNewerThanOnePointNineNine() throws Exception {
		// The served store.json is copied with only its version string replaced. The replaced text
		// must match the file exactly, or the copy still says 1.0.1 and no notice appears.
		File data = Files.createDirectories(new File(app.getCacheDir(), "store").toPath()).toFile();
		String json = new String(Files.readAllBytes(new File("stubs/store/data/store.json").toPath()), StandardCharsets.UTF_8);
		Files.write(new File(data, "store.json").toPath(), json.replace("\"version\":\"1.0.1\"", "\"version\":\"2.0\"").getBytes(StandardCharsets.UTF_8));
		server.stop();
		server = new StoreServer(0, data);
		// The new server listens on port 0, which gives a free port, so the client's base URL has
		// to be pointed at it.
		Constant.URL = server.base();
		// The check reads this installed version; 1.9.9 against 2.0 must still be reported as
		// older.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9.9";
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.await(() -> notice(0) != null);
		assertEquals("检测到新版本", notice(0).extras.getString(Notification.EXTRA_TITLE));
		UpdateVesionActivity update = Robolectric.buildActivity(UpdateVesionActivity.class, shadowOf(notice(0).contentIntent).getSavedIntent()).setup().get();
		assertEquals("2.0", ((TextView) update.findViewById(R.id.new_version)).getText().toString());
	}

	@Test
	public void theUpdateNoticeTappedAfterTheProcessDiedJustCloses() throws Exception {
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.await(() -> notice(0) != null);
		// a new process: the check's findings are gone, the notice stays
		UpdateVesionbrocast.mResource = null;
		UpdateVesionbrocast.currentVersion = UpdateVesionbrocast.new_version = null;
		Intent open = shadowOf(notice(0).contentIntent).getSavedIntent();
		assertTrue(Robolectric.buildActivity(UpdateVesionActivity.class, open).setup().get().isFinishing());
	}

	@Test
	public void theSettingsUpdateWithoutACardLandsInTheCacheDirectory() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		MyLauncherSettings settings = Robolectric.buildActivity(MyLauncherSettings.class).setup().get();
		click(settings, "soft_update");
		updateDialog().findViewById(R.id.feedback_dialog_fire).performClick();
		final Intent[] install = new Intent[1];
		Host.await(() -> install[0] != null || (install[0] = shadowOf(app).getNextStartedActivity()) != null);
		// With no card, the apk is saved in the app's cache directory under this file name.
		assertEquals(new File(app.getCacheDir(), "秀桌面.apk").getPath(), install[0].getData().getPath());
		assertEquals(new File("stubs/store/data/plug.apk").length(), new File(install[0].getData().getPath()).length());
	}

	/** The update dialog shown last, once the check has answered. */
	static Dialog updateDialog() throws Exception {
		// Waits for a showing dialog that has the fire button, so any other dialog that is latest
		// in the meantime does not count.
		Host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.feedback_dialog_fire) != null);
		return ShadowDialog.getLatestDialog();
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Taps the preference of the key in the settings' list. */
	static void click(PreferenceActivity settings, String key) {
		// Matches the adapter item to the preference by identity and clicks it with a freshly
		// built row view. An unknown key clicks nothing, so the caller's wait then times out.
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == settings.findPreference(key)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			}
		}
	}

	/** The check started by the given tap ends with the toast. */
	static void told(Runnable tap, String toast) throws Exception {
		// Clears earlier toasts, so an identical toast from a previous tap cannot satisfy the wait
		// at once.
		ShadowToast.reset();
		tap.run();
		Host.await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void menuAndSettingsUpdateOfferTheNewerVersionElseSayThereIsNoneOrNoServer() throws Exception {
		MainMenuTest.pressMenu(launcher);
		GridView hot = MainMenuTest.page((ViewPager) MainMenuTest.latestPopup().getContentView().findViewById(R.id.vPager), "添加");
		// Position 6 of that menu page's grid is the update entry; a null view is enough for the
		// click.
		Runnable menuUpdate = () -> hot.performItemClick(null, 6, 6);
		menuUpdate.run();
		Dialog dialog = updateDialog();
		assertEquals("1.0", text(dialog, R.id.current_version));
		assertEquals("1.0.1", text(dialog, R.id.new_version));
		dialog.findViewById(R.id.feedback_dialog_fire).performClick();
		final Intent[] install = new Intent[1];
		Host.await(() -> install[0] != null || (install[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// The finished download also leaves a notification, checked by its text.
		assertEquals("下载完成, 点击安装", notice(0x7FFFFFFD).extras.getString(Notification.EXTRA_TEXT));

		// the installed version is the server's latest (the settings' entry, whose newer-version
		// dialog the settings test sees, runs its own copy of the check)
		MyLauncherSettings settings = Robolectric.buildActivity(MyLauncherSettings.class).setup().get();
		Runnable settingsUpdate = () -> click(settings, "soft_update");
		// The installed version now equals what the server offers, so both entries report that
		// there is no newer version.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.1";
		told(menuUpdate, "未检测到新版本");
		told(settingsUpdate, "未检测到新版本");
		// Stopping the server makes both entries fail to connect and report that with a toast
		// instead.
		server.stop();
		told(menuUpdate, "无法连接服务器，请检查你的网络");
		told(settingsUpdate, "无法连接服务器，请检查你的网络");
	}
}
