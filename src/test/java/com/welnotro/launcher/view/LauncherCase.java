package com.welnotro.launcher.view;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welnotro.launcher.Launcher;
import com.welnotro.launcher.R;
import com.welnotro.launcher.Start;
import com.welnotro.launcher.model.ItemInfo;
import com.welnotro.launcher.model.TaskInfo;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

import java.time.Duration;

/**
 * The launcher started as the system starts a home screen, with the host's apps installed and the
 * first-run guide done; the screen draws its frames, so view animations run as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class LauncherCase {
	protected Context context;
	protected Launcher launcher;
	private long time;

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

	protected Launcher start() {
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setClass(context, Launcher.class);
		launcher = Robolectric.buildActivity(Launcher.class, home).setup().windowFocusChanged(true).get();
		idle(1000);
		return launcher;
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

	/** A touch on the window at x, y, 20 ms after the last one. */
	protected void touch(int action, int x, int y) {
		time = Math.max(time + 20, android.os.SystemClock.uptimeMillis());
		MotionEvent ev = MotionEvent.obtain(time, time, action, x, y, 0);
		launcher.getWindow().getDecorView().dispatchTouchEvent(ev);
		ev.recycle();
	}

	protected int[] centre(View v) {
		int[] loc = new int[2];
		v.getLocationInWindow(loc);
		return new int[] { loc[0] + v.getWidth() / 2, loc[1] + v.getHeight() / 2 };
	}

	protected void tap(View v) {
		int[] c = centre(v);
		touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
		idle(50);
		touch(MotionEvent.ACTION_UP, c[0], c[1]);
		idle(500);
	}

	protected void longPress(View v) {
		int[] c = centre(v);
		touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
		idle(android.view.ViewConfiguration.getLongPressTimeout() + 300);
		touch(MotionEvent.ACTION_MOVE, c[0], c[1]);
		touch(MotionEvent.ACTION_UP, c[0], c[1]);
		idle(500);
	}

	/** Ticks the rows of a picker list whose titles are given. */
	protected static void tick(ListView list, String... titles) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView label = (TextView) row.findViewById(R.id.applist_title);
			if (label == null) {
				label = (TextView) row.findViewById(R.id.tasklock_title);
			}
			String title = label.getText().toString();
			if (java.util.Arrays.asList(titles).contains(title)) {
				list.performItemClick(row, i, i);
			}
		}
	}

	/** Swipes across v: a positive direction drags the content to the right (the previous page). */
	protected void swipe(View v, int direction) {
		int[] c = centre(v);
		int from = c[0] - direction * v.getWidth() / 3;
		touch(MotionEvent.ACTION_DOWN, from, c[1]);
		for (int i = 1; i <= 4; i++) {
			touch(MotionEvent.ACTION_MOVE, from + direction * v.getWidth() * i / 6, c[1]);
		}
		touch(MotionEvent.ACTION_UP, from + direction * v.getWidth() * 2 / 3, c[1]);
		idle(1500);
	}

	/** Long-presses v, drags it to x, y of the window, rests there hold ms and lets go. */
	protected void drag(View v, int x, int y, long hold) {
		int[] c = centre(v);
		touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
		idle(android.view.ViewConfiguration.getLongPressTimeout() + 300);
		touch(MotionEvent.ACTION_MOVE, (c[0] + x) / 2, (c[1] + y) / 2);
		touch(MotionEvent.ACTION_MOVE, x, y);
		idle(hold);
		touch(MotionEvent.ACTION_MOVE, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		idle(1000);
	}

	/** The shown view under root whose item (or running app) has this title. */
	protected static View item(View root, String title) {
		Object tag = root.getTag();
		CharSequence t = tag instanceof ItemInfo ? ((ItemInfo) tag).getTitle()
				: tag instanceof TaskInfo ? ((TaskInfo) tag).title : null;
		if (root.isShown() && title.equals(String.valueOf(t))) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = item(((ViewGroup) root).getChildAt(i), title);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}
}
