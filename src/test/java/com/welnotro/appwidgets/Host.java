/*
 * Shared setup for the widget tests. It provides Robolectric shadows for the package manager and
 * the widget host, a phone's settings, a launcher started past its guide, a polling wait, and a
 * drag and drop through the launcher's DragLayer. The two shadows keep what they record in static
 * fields that tests read afterwards, so a test that counts them clears them first. startLauncher
 * installs apps and writes settings before it builds the activity, then idles the main looper so
 * queued loading is done when it returns.
 */
package com.welnotro.appwidgets;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetHost;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import android.app.ApplicationPackageManager;
import android.appwidget.AppWidgetHost;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageDataObserver;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;

import com.welnotro.launcher.Launcher;
import com.welnotro.launcher.Start;
import com.welnotro.launcher.view.DragLayer;

/** The host's part for the widget, update and feedback tests: a phone's settings and the home screen's start. */
public class Host {

	/**
	 * The system's package manager: it frees the cache it can and then tells the observer, here when
	 * the test says (Robolectric's never does). robolectric.properties names it.
	 */
	@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
	public static class CacheFreeing extends ShadowApplicationPackageManager {
		/**
		 * Static, so it lasts across tests in the same process; each freeStorageAndNotify call
		 * replaces it, and tests call onRemoveCompleted on it to finish the freeing.
		 */
		public static IPackageDataObserver observer;

		@Implementation
		protected void freeStorageAndNotify(long size, IPackageDataObserver o) {
			// Nothing is freed and the observer is not called here; the test decides when it is.
			observer = o;
		}
	}

	/** The system's widget service: an id a widget host deletes is freed. robolectric.properties names it. */
	@Implements(AppWidgetHost.class)
	public static class WidgetService extends ShadowAppWidgetHost {
		/**
		 * Ids in the order they were deleted; nothing here clears it, so a test that compares it
		 * clears it first.
		 */
		public static final ArrayList<Integer> freed = new ArrayList<Integer>();

		@Implementation
		protected void deleteAppWidgetId(int id) {
			freed.add(id);
		}
	}

	public static final String IMEI = "860000000000001";

	/** The settings a phone has: rotation on, a brightness, a data connection, a device id. */
	public static void settings(Context context) {
		ContentResolver cr = context.getContentResolver();
		Settings.System.putString(cr, Settings.System.ACCELEROMETER_ROTATION, "1");
		Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, 100);
		Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		TelephonyManager tm = context.getSystemService(TelephonyManager.class);
		// Registers the manager for the default data subscription, so lookups by that id reach the
		// same shadowed manager and its data-enabled flag.
		shadowOf(tm).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), tm);
		shadowOf(tm).setDataEnabled(true);
		shadowOf(tm).setDeviceId(IMEI);
	}

	/** The home screen as the system starts it, past the first-run guide. */
	public static ActivityController<Launcher> startLauncher() {
		Context context = RuntimeEnvironment.getApplication();
		Start.installApps(context);
		settings(context);
		// Written before the launcher is built so it is already there when the launcher starts;
		// commit writes it synchronously.
		context.getSharedPreferences("LauncherPREFERENCES", Context.MODE_PRIVATE).edit().putInt("GuidePageIndex", 1).commit();
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		// Built with the home intent, as the system starts a home screen; setup runs it through
		// resume.
		ActivityController<Launcher> c = Robolectric.buildActivity(Launcher.class, home).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	public interface Cond {
		boolean ok();
	}

	/** Lets the main looper run until c holds (30 s at most). */
	public static void await(Cond c) throws InterruptedException {
		// 1200 tries with 25 ms sleeps make the 30 s limit; each try idles the main looper so
		// callbacks posted by background work run.
		for (int i = 0; i < 1200 && !c.ok(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checks once more, so a timeout fails here with the condition false.
		assertTrue(c.ok());
	}

	/** Long-presses the desktop item, drags it onto target's middle and lets it go there. */
	public static void drop(Launcher launcher, View item, View target) {
		DragLayer layer = launcher.getDragLayer();
		float[] from = middle(layer, item);
		float[] to = middle(layer, target);
		long t = SystemClock.uptimeMillis();
		layer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
		// The long click starts the drag; the assertion fails if the item does not handle it.
		assertTrue(item.performLongClick());
		layer.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_MOVE, to[0], to[1], 0));
		// The up event at the target's middle drops the item there, and the idle lets the drop's
		// follow-up work run.
		layer.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, to[0], to[1], 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static float[] middle(View layer, View v) {
		int[] at = new int[2];
		int[] origin = new int[2];
		v.getLocationInWindow(at);
		layer.getLocationInWindow(origin);
		// Converts v's middle into layer coordinates: v at window x 300 with width 100 and the
		// layer at x 20 gives 280 + 50 = 330.
		return new float[] { at[0] - origin[0] + v.getWidth() / 2f, at[1] - origin[1] + v.getHeight() / 2f };
	}
}
