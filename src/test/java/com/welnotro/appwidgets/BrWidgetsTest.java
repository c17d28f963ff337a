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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.welnotro.launcher.Launcher;
import com.welnotro.launcher.R;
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
			if (v instanceof BrWidgetHostView) {
				tags.add(((BrWidget) v.getTag()).widgetId);
			}
		}
		return tags;
	}

	/** The "添加" button of the widget manager's row for tag; true when the manager closed. */
	static boolean add(Activity manager, BRWidgetAdapter list, int tag) {
		for (int i = 0; i < list.getCount(); i++) {
			if (((BRWidgetAdapter.ListItem) list.getItem(i)).actionTag == tag) {
				list.getView(i, null, new FrameLayout(manager)).findViewById(R.id.btn_usewidget).performClick();
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		return manager.isFinishing();
	}

	@Test
	public void widgetsGoWhereThereIsRoomAndComeBackAfterARestart() {
		ActivityController<Launcher> c = Host.startLauncher();
		Workspace workspace = c.get().getWorkspace();
		int screen = workspace.getCurrentScreen();
		Activity manager = Robolectric.buildActivity(Activity.class).setup().get();
		BRWidgetAdapter list = new BRWidgetAdapter(manager, manager);
		assertEquals(7, list.getCount());
		assertTrue(add(manager, list, 2004));
		manager = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(add(manager, list = new BRWidgetAdapter(manager, manager), 2001));
		// the rest of the screen holds one row, with an app in it: a message, and the manager stays open
		manager = Robolectric.buildActivity(Activity.class).setup().get();
		assertFalse(add(manager, list = new BRWidgetAdapter(manager, manager), 2002));
		assertEquals(c.get().getString(R.string.out_of_space), ShadowToast.getTextOfLatestToast());
		workspace.snapToScreen(screen + 1);
		assertTrue(add(manager, list, 2002));
		manager = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(add(manager, list = new BRWidgetAdapter(manager, manager), 2007));
		assertEquals("[2004, 2001]", widgetsOn(workspace.getScreenLayout(screen)).toString());
		assertEquals("[2002, 2007]", widgetsOn(workspace.getScreenLayout(screen + 1)).toString());
		assertTrue(workspace.getScreenLayout(screen).getChildAt(0, 0) instanceof BrWidgetHostView);
		assertTrue(((BrWidgetHostView) workspace.getScreenLayout(screen).getChildAt(0, 0)).getContentView() instanceof SwitchWidgetApp);

		c.pause().stop().destroy();
		c = Host.startLauncher();
		workspace = c.get().getWorkspace();
		assertEquals("[2004, 2001]", widgetsOn(workspace.getScreenLayout(screen)).toString());
		assertEquals("[2002, 2007]", widgetsOn(workspace.getScreenLayout(screen + 1)).toString());
	}
}
