/*
 * Covers the quick-add path: an app or folder dragged from the drawer onto its move zone opens a
 * QuickAddWindow that lists the screens. Releasing over an entry copies the item to that screen,
 * or to a new screen from the last entry. The tests then check that removing a package drops its
 * copied icon and stored row. They also check that removing an app from a copied folder touches
 * only the copy, not the drawer's own folder. Launching, dragging and database lookups come from
 * LauncherCase.
 */
package com.welnotro.launcher.drag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.welnotro.launcher.LauncherModel;
import com.welnotro.launcher.R;
import com.welnotro.launcher.Start;
import com.welnotro.launcher.config.LauncherSettings;
import com.welnotro.launcher.model.ApplicationInfo;
import com.welnotro.launcher.model.ItemInfo;
import com.welnotro.launcher.model.UserFolderInfo;
import com.welnotro.launcher.view.LauncherCase;
import com.welnotro.launcher.view.QuickAddWindow;
import com.welnotro.launcher.view.Workspace;

import org.junit.Test;

public class QuickAddTest extends LauncherCase {

	private QuickAddWindow window() {
		// The window is a child of the drag layer while it is open; null means that it has closed.
		ViewGroup layer = launcher.getDragLayer();
		for (int i = 0; i < layer.getChildCount(); i++) {
			if (layer.getChildAt(i) instanceof QuickAddWindow) {
				return (QuickAddWindow) layer.getChildAt(i);
			}
		}
		return null;
	}

	/** Drags the drawer's app onto the move zone; the quick-add window opens. */
	private QuickAddWindow dragToMoveZone(String title) {
		View app = item(openDrawer(), title);
		press(app, centre(launcher.findViewById(R.id.tab_allapps_movezone)));
		return window();
	}

	@Test
	public void appDraggedOntoTheMoveZoneIsCopiedToTheChosenScreenOrANewOne() {
		start();
		Workspace workspace = launcher.getWorkspace();
		QuickAddWindow window = dragToMoveZone("Notes");
		assertNotNull(window);
		// Five screens plus a final entry for a new screen.
		assertEquals(6, window.getAdapter().getCount());
		// Releasing over entry 4 copies Notes there, closes the window and switches to that
		// screen.
		release(centre(window.getViewAtPosition(4)));
		assertNull(window());
		assertEquals(4, workspace.getCurrentScreen());
		assertEquals(4, MainMenuTest.screenOf(workspace, "Notes"));

		window = dragToMoveZone("Browser");
		// The last entry adds a sixth screen for the copy and closes the drawer.
		release(centre(window.getViewAtPosition(5)));
		assertEquals(6, workspace.getChildCount());
		assertEquals(5, MainMenuTest.screenOf(workspace, "Browser"));
		assertTrue(launcher.isAllAppsClosed());

		// the copy's app removed: the icon and its row go
		shadowOf(context.getPackageManager()).removePackage("com.example.notes");
		context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.notes")));
		idle(500);
		assertEquals(-1, MainMenuTest.screenOf(workspace, "Notes"));
		Cursor c = context.getContentResolver().query(LauncherSettings.Favorites.CONTENT_URI, null,
				"intent LIKE ?", new String[] { "%com.example.notes%" }, null);
		assertEquals(0, c.getCount());
		c.close();
	}

	@Test
	public void aQuickAddedDrawerFolderHoldsItsStoredCopiesAndItsBadgeRemovesOnlyThose() {
		UserFolderInfo tools = new UserFolderInfo();
		tools.title = "Tools";
		// The folder and its two apps are written straight to the drawer table before start, so
		// the launcher loads them as stored.
		LauncherModel.addItemToDrawerDatabase(context, tools, -300L, 0, false);
		long drawerBrowser = -1;
		for (String[] app : new String[][] { Start.APPS[3], Start.APPS[5] }) {
			ApplicationInfo info = new ApplicationInfo();
			info.setActivity(new ComponentName(app[0], app[1]), Intent.FLAG_ACTIVITY_NEW_TASK);
			info.title = app[2];
			LauncherModel.addItemToDrawerDatabase(context, info, tools.id, -1, false);
			// Keeps only the first app's id; later passes leave it unchanged.
			drawerBrowser = drawerBrowser == -1 ? info.id : drawerBrowser;
		}
		start();
		// Releasing over entry 1 puts a copy of the folder on screen 1.
		release(centre(dragToMoveZone("Tools").getViewAtPosition(1)));
		View icon = item(launcher.getWorkspace(), "Tools");
		UserFolderInfo copy = (UserFolderInfo) icon.getTag();
		ItemInfo browser = copy.contents.get(0);
		tap(icon);
		// The badge shown on a long-pressed icon inside the open folder removes the app.
		longPress(item(launcher.getDragLayer(), "Browser"));
		tap(badge(item(launcher.getDragLayer(), "Browser")));
		// Only the copy's favorites row is gone. The drawer's row still belongs to Tools, and the
		// drawer folder still lists it first.
		assertNull(stored(LauncherSettings.Favorites.CONTENT_URI, browser.id, "_id"));
		assertEquals(tools.id, (long) stored(LauncherSettings.AppDrawer.CONTENT_URI, drawerBrowser, "container"));
		assertEquals(1, copy.contents.size());
		assertEquals(drawerBrowser, ((UserFolderInfo) item(openDrawer(), "Tools").getTag()).contents.get(0).id);
	}
}
