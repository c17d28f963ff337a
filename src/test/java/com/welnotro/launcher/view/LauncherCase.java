package com.welnotro.launcher.view;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welnotro.launcher.Launcher;
import com.welnotro.launcher.R;
import com.welnotro.launcher.Start;
import com.welnotro.launcher.model.ItemInfo;
import com.welnotro.launcher.model.TaskInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The launcher started as the system starts a home screen, with the host's apps installed and the
 * first-run guide done; the window has the focus and draws its frames, so view animations run as
 * on a device. Touches go to the window as a finger's would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class LauncherCase {
	protected Context context;
	protected Launcher launcher;
	private long time;
	private final List<ActivityController<Launcher>> started = new ArrayList<ActivityController<Launcher>>();

	@Before
	public void host() {
		ShadowView.setUseRealViewAnimations(true);
		ShadowView.setUseRealDrawTraversals(true);
		context = RuntimeEnvironment.getApplication();
		Start.installApps(context);
		context.getSharedPreferences("LauncherPREFERENCES", 0).edit().putInt("GuidePageIndex", 1).commit();
	}

	protected void setting(String key, String value) {
		context.getSharedPreferences("launcher.preferences.almostnexus", 0).edit().putString(key, value).commit();
	}

	protected void start() {
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setClass(context, Launcher.class);
		started.add(Robolectric.buildActivity(Launcher.class, home).setup().windowFocusChanged(true));
		launcher = started.get(started.size() - 1).get();
		idle(1000);
	}

	/** The launchers started end as the system ends them, so that none stays on screen for the next test. */
	@After
	public void end() {
		for (ActivityController<Launcher> home : started) {
			home.pause().stop().destroy();
		}
		started.clear();
	}

	protected void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The drawer as the dock's all-apps action opens it. */
	protected TabHostLayout openDrawer() {
		launcher.openAllApps(true);
		idle(1000);
		return launcher.getAllAppsLayout();
	}

	/** The activity the launcher started last, brought up. */
	protected <T extends Activity> T started(Class<T> type) {
		return starting(type).get();
	}

	/** The activity the launcher started last, brought up, with its controller to turn or end it. */
	protected <T extends Activity> ActivityController<T> starting(Class<T> type) {
		return Robolectric.buildActivity(type, shadowOf(launcher).getNextStartedActivity()).setup();
	}

	/** A view of the pop-up menu shown last. */
	protected View popup(int id) {
		return shadowOf(launcher.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
	}

	protected void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(500);
	}

	/** A column of the stored row id, or null when there is no such row. */
	protected Long stored(Uri table, long id, String column) {
		Cursor c = context.getContentResolver().query(table, new String[] { column }, "_id=?",
				new String[] { String.valueOf(id) }, null);
		try {
			return c.moveToFirst() ? c.getLong(0) : null;
		} finally {
			c.close();
		}
	}

	/** A touch on the window at x, y, 20 ms after the last one. */
	protected void touch(int action, int[] at) {
		time = Math.max(time + 20, android.os.SystemClock.uptimeMillis());
		MotionEvent ev = MotionEvent.obtain(time, time, action, at[0], at[1], 0);
		launcher.getWindow().getDecorView().dispatchTouchEvent(ev);
		ev.recycle();
	}

	protected static int[] centre(View v) {
		int[] loc = new int[2];
		v.getLocationInWindow(loc);
		return new int[] { loc[0] + v.getWidth() / 2, loc[1] + v.getHeight() / 2 };
	}

	protected static int[] at(int x, int y) {
		return new int[] { x, y };
	}

	protected void tap(View v) {
		touch(MotionEvent.ACTION_DOWN, centre(v));
		idle(50);
		touch(MotionEvent.ACTION_UP, centre(v));
		idle(500);
	}

	/** Holds the finger on v until a long press, then moves it to each point in turn. */
	protected void press(View v, int[]... points) {
		touch(MotionEvent.ACTION_DOWN, centre(v));
		idle(ViewConfiguration.getLongPressTimeout() + 300);
		for (int[] p : points) {
			touch(MotionEvent.ACTION_MOVE, p);
			idle(600);
		}
	}

	protected void release(int[] at) {
		touch(MotionEvent.ACTION_MOVE, at);
		touch(MotionEvent.ACTION_UP, at);
		idle(1000);
	}

	protected void longPress(View v) {
		press(v, centre(v));
		release(centre(v));
	}

	/** Long-presses v, drags it to x, y of the window, rests there and lets go. */
	protected void drag(View v, int x, int y) {
		press(v, at(x, y));
		release(at(x, y));
	}

	/** Swipes across v: a positive direction drags the content to the right (the previous page). */
	protected void swipe(View v, int direction) {
		int[] c = centre(v);
		int from = c[0] - direction * v.getWidth() / 3;
		touch(MotionEvent.ACTION_DOWN, at(from, c[1]));
		for (int i = 1; i <= 4; i++) {
			touch(MotionEvent.ACTION_MOVE, at(from + direction * v.getWidth() * i / 6, c[1]));
		}
		touch(MotionEvent.ACTION_UP, at(from + direction * v.getWidth() * 2 / 3, c[1]));
		idle(1500);
	}

	/** The shown view under root whose item (or running app) has this title. */
	protected static View item(View root, String title) {
		Object tag = root.getTag();
		CharSequence t = tag instanceof ItemInfo ? ((ItemInfo) tag).getTitle()
				: tag instanceof TaskInfo ? ((TaskInfo) tag).title : null;
		if (root.isShown() && title.equals(String.valueOf(t))) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View v = item(((ViewGroup) root).getChildAt(i), title);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	/** The edit-mode badge of an item view. */
	protected static View badge(View item) {
		return ((ViewGroup) item).getChildAt(1);
	}

	/** Ticks the rows of a picker list whose titles are given. */
	protected static void tick(ListView list, String... titles) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView label = (TextView) row.findViewById(R.id.applist_title);
			if (label == null) {
				label = (TextView) row.findViewById(R.id.tasklock_title);
			}
			if (Arrays.asList(titles).contains(label.getText().toString())) {
				list.performItemClick(row, i, i);
			}
		}
	}
}
