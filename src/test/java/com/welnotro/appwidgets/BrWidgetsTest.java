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

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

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

	/** The widget manager, as the menu opens it: the "添加" button of tag's row; true when the manager closed. */
	static boolean add(int tag) {
		WidgetManagerActivity manager = Robolectric.buildActivity(WidgetManagerActivity.class).setup().get();
		ListView list = WidgetManagerTest.page(manager, 0);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((BRWidgetAdapter.ListItem) list.getAdapter().getItem(i)).actionTag == tag) {
				list.getAdapter().getView(i, null, list).findViewById(R.id.btn_usewidget).performClick();
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		return manager.isFinishing();
	}

	/** Starts the home screen, adds the widget tag from the widget manager and gives its view. */
	static View onHome(int tag) {
		Workspace workspace = Host.startLauncher().get().getWorkspace();
		assertTrue(add(tag));
		CellLayout screen = workspace.getScreenLayout(workspace.getCurrentScreen());
		for (int i = 0; i < screen.getChildCount(); i++) {
			if (screen.getChildAt(i).getTag() instanceof BrWidget && ((BrWidget) screen.getChildAt(i).getTag()).widgetId == tag) {
				return ((BrWidgetHostView) screen.getChildAt(i)).getContentView();
			}
		}
		return null;
	}

	@Test
	public void widgetsGoWhereThereIsRoomAndComeBackAfterARestart() {
		ActivityController<Launcher> c = Host.startLauncher();
		Workspace workspace = c.get().getWorkspace();
		int screen = workspace.getCurrentScreen();
		assertTrue(add(2004));
		assertTrue(add(2001));
		// the rest of the screen holds one row, with an app in it: a message, and the manager stays open
		assertFalse(add(2002));
		assertEquals(c.get().getString(R.string.out_of_space), ShadowToast.getTextOfLatestToast());
		workspace.snapToScreen(screen + 1);
		assertTrue(add(2002));
		assertTrue(add(2007));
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
