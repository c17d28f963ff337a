package com.welnotro.appwidgets;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.welnotro.launcher.Launcher;
import com.welnotro.launcher.Start;

/** The host's part for the widget, update and feedback tests: a phone's settings and the home screen's start. */
public class Host {
	public static final String IMEI = "860000000000001";

	/** The settings a phone has: rotation on, a brightness, a data connection, a device id. */
	public static void settings(Context context) {
		ContentResolver cr = context.getContentResolver();
		Settings.System.putString(cr, Settings.System.ACCELEROMETER_ROTATION, "1");
		Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, 100);
		Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		TelephonyManager tm = context.getSystemService(TelephonyManager.class);
		shadowOf(tm).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), tm);
		shadowOf(tm).setDataEnabled(true);
		shadowOf(tm).setDeviceId(IMEI);
	}

	/** The home screen as the system starts it, past the first-run guide. */
	public static ActivityController<Launcher> startLauncher() {
		Context context = RuntimeEnvironment.getApplication();
		Start.installApps(context);
		settings(context);
		context.getSharedPreferences("LauncherPREFERENCES", Context.MODE_PRIVATE).edit().putInt("GuidePageIndex", 1).commit();
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		ActivityController<Launcher> c = Robolectric.buildActivity(Launcher.class, home).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	public interface Cond {
		boolean ok();
	}

	/** Lets the main looper run until c holds (30 s at most). */
	public static void await(Cond c) throws InterruptedException {
		for (int i = 0; i < 1200 && !c.ok(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(c.ok());
	}
}
