/*
 * Adds the launcher's own widgets to the home screen through the rows of WidgetManagerActivity's
 * list, then checks where they land, that they survive a launcher restart and that both delete
 * paths remove them from storage. The static helpers are shared with the other widget tests:
 * onHome starts the launcher, adds one tag and returns that widget's content view. A widget is
 * identified by the widgetId of the BrWidget stored as its host view's tag. The memory cleaner
 * test sets running tasks and available memory through ActivityManager's shadow and completes
 * cache freeing by hand through Host.CacheFreeing.
 */
package com.welnotro.appwidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.welnotro.launcher.Launcher;
import com.welnotro.launcher.R;
import com.welnotro.launcher.bean.TaskBean;
import com.welnotro.launcher.drag.QuickActionTest;
import com.welnotro.launcher.model.BrWidget;
import com.welnotro.launcher.view.BrWidgetHostView;
import com.welnotro.launcher.view.CellLayout;
import com.welnotro.launcher.view.Workspace;

/** The launcher's own widgets, added from the widget manager's list, on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class BrWidgetsTest {

	/** The tags of the launcher widgets shown on a screen. */
	static ArrayList<Integer> widgetsOn(CellLayout screen) {
		ArrayList<Integer> tags = new ArrayList<Integer>();
		for (int i = 0; i < screen.getChildCount(); i++) {
			View v = screen.getChildAt(i);
			// Only BrWidgetHostView children count, so apps and other items on the screen are
			// skipped; the list follows the child order.
			if (v instanceof BrWidgetHostView) {
				tags.add(((BrWidget) v.getTag()).widgetId);
			}
		}
		return tags;
	}

	/** The widget manager, as the menu opens it: the "添加" button of tag's row; true when the manager closed. */
	static boolean add(int tag) {
		// A new manager on each call, as the menu would open it; setup runs it through resume so
		// its list exists.
		WidgetManagerActivity manager = Robolectric.buildActivity(WidgetManagerActivity.class).setup().get();
		ListView list = WidgetManagerTest.page(manager, 0);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((BRWidgetAdapter.ListItem) list.getAdapter().getItem(i)).actionTag == tag) {
				// getView builds a fresh row for position i, and clicking its button works like
				// tapping that row's button; the loop does not stop, so a tag listed in two rows
				// is added twice.
				list.getAdapter().getView(i, null, list).findViewById(R.id.btn_usewidget).performClick();
				// Lets the add reach the launcher before the manager's state is read.
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		// A finishing manager means the widget was placed; when there is no room it stays open, as
		// the out-of-space case below shows.
		return manager.isFinishing();
	}

	/** The host view of the launcher widget tag on the screen, or null. */
	static BrWidgetHostView hostOf(CellLayout screen, int tag) {
		for (int i = 0; i < screen.getChildCount(); i++) {
			// The tag type is checked first because app items on the same screen carry tags that
			// are not BrWidget.
			if (screen.getChildAt(i).getTag() instanceof BrWidget && ((BrWidget) screen.getChildAt(i).getTag()).widgetId == tag) {
				return (BrWidgetHostView) screen.getChildAt(i);
			}
		}
		return null;
	}

	/** Starts the home screen, adds the widget tag from the widget manager and gives its view. */
	static View onHome(int tag) {
		Workspace workspace = Host.startLauncher().get().getWorkspace();
		assertTrue(add(tag));
		// Looks only on the current screen; a widget placed anywhere else gives null and a
		// NullPointerException here.
		return hostOf(workspace.getScreenLayout(workspace.getCurrentScreen()), tag).getContentView();
	}

	@Test
	public void widgetsGoWhereThereIsRoomAndComeBackAfterARestart() {
		ActivityController<Launcher> c = Host.startLauncher();
		Workspace workspace = c.get().getWorkspace();
		int screen = workspace.getCurrentScreen();
		// The order matters: 2004 takes the top-left cell, as checked below, and 2001 then leaves
		// only the row that the next add fails on.
		assertTrue(add(2004));
		assertTrue(add(2001));
		// the rest of the screen holds one row, with an app in it: a message, and the manager stays open
		assertFalse(add(2002));
		assertEquals(c.get().getString(R.string.out_of_space), ShadowToast.getTextOfLatestToast());
		// The next screen becomes current, so the manager places the following widgets there.
		workspace.snapToScreen(screen + 1);
		assertTrue(add(2002));
		assertTrue(add(2007));
		assertEquals("[2004, 2001]", widgetsOn(workspace.getScreenLayout(screen)).toString());
		assertEquals("[2002, 2007]", widgetsOn(workspace.getScreenLayout(screen + 1)).toString());
		// getChildAt(x, y) looks up by cell, unlike the index lookup in widgetsOn.
		assertTrue(workspace.getScreenLayout(screen).getChildAt(0, 0) instanceof BrWidgetHostView);
		assertTrue(((BrWidgetHostView) workspace.getScreenLayout(screen).getChildAt(0, 0)).getContentView() instanceof SwitchWidgetApp);

		// A full teardown and a new launcher show that the widgets were stored and not just kept
		// in memory.
		c.pause().stop().destroy();
		c = Host.startLauncher();
		workspace = c.get().getWorkspace();
		assertEquals("[2004, 2001]", widgetsOn(workspace.getScreenLayout(screen)).toString());
		assertEquals("[2002, 2007]", widgetsOn(workspace.getScreenLayout(screen + 1)).toString());

		// the delete zone and the quick actions' delete remove them for good
		Launcher launcher = c.get();
		Host.drop(launcher, hostOf(workspace.getScreenLayout(screen), 2004), launcher.findViewById(R.id.delete_zone));
		// The second widget goes through the quick actions' delete, so each delete path is covered
		// once.
		QuickActionTest.quickAction(launcher, hostOf(workspace.getScreenLayout(screen), 2001), "删除").performClick();
		assertEquals("[]", widgetsOn(workspace.getScreenLayout(screen)).toString());
		c.pause().stop().destroy();
		// A third launcher start shows that both deletions were stored.
		workspace = Host.startLauncher().get().getWorkspace();
		assertEquals("[]", widgetsOn(workspace.getScreenLayout(screen)).toString());
		assertEquals("[2002, 2007]", widgetsOn(workspace.getScreenLayout(screen + 1)).toString());
	}

	static void available(ActivityManager am, long mb) {
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// Megabytes to bytes, for example 300 becomes 314572800.
		memory.availMem = mb * 1048576;
		shadowOf(am).setMemoryInfo(memory);
	}

	@Test
	public void memoryCleanerShowsTheUseKillsUnlockedAppsAndTellsWhatWasFreed() throws Exception {
		ActivityManager am = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
		ArrayList<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
		// The launcher's own package is among the tasks so the test can show that the cleaner
		// spares it.
		for (String pkg : new String[] { "com.example.notes", "com.android.dialer", "com.welnotro.launcher" }) {
			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			task.baseActivity = new ComponentName(pkg, pkg + ".Main");
			tasks.add(task);
		}
		shadowOf(am).setTasks(tasks);
		final int total = TaskBean.getTotalMemory();
		// Half of the total available makes the button, which shows the used share, read 50%.
		available(am, total / 2);
		final Button button = (Button) onHome(2003).findViewById(R.id.btn_clearcache);
		assertEquals("50%", button.getText().toString());
		// its timer's first refresh has read the memory too (it logs the percentage as at the start)
		Host.await(() -> ShadowLog.getLogsForTag("welnotro").stream().filter(l -> l.msg.startsWith("prePercentage=")).count() >= 2);

		// the locked app and the launcher itself are left running
		TaskBean.get().lockApp("com.android.dialer");
		// The click kills background apps and asks the package manager to free cache; CacheFreeing
		// only keeps the observer.
		button.performClick();
		// getBackgroundPackage gives the last package killed, and only com.example.notes is
		// neither locked nor the launcher.
		assertEquals("com.example.notes", shadowOf(am).getBackgroundPackage());
		// 300 MB more available than before the click; the widget reports that difference.
		available(am, total / 2 + 300);
		// Completes the cache freeing by hand, which lets the widget compare memory before and
		// after.
		Host.CacheFreeing.observer.onRemoveCompleted(null, true);
		Host.await(() -> "已为您释放300M内存".equals(ShadowToast.getTextOfLatestToast()));
		// For a total of 2000 MB: 1000 + 300 MB available leaves 700 used, 700/2000 = 0.35, so the
		// button reads 35%; the int cast truncates any fraction.
		assertEquals((int) (100f * ((float) (total - total / 2 - 300) / total)) + "%", button.getText().toString());

		button.performClick();
		Host.CacheFreeing.observer.onRemoveCompleted(null, true);
		// A second clean with no change in available memory frees nothing and says so.
		Host.await(() -> "没有资源可以清理".equals(ShadowToast.getTextOfLatestToast()));
	}
}
