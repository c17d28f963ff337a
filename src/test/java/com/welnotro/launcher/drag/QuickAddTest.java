package com.welnotro.launcher.drag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.welnotro.launcher.R;
import com.welnotro.launcher.config.LauncherSettings;
import com.welnotro.launcher.view.LauncherCase;
import com.welnotro.launcher.view.QuickAddWindow;
import com.welnotro.launcher.view.Workspace;

import org.junit.Test;

public class QuickAddTest extends LauncherCase {

	private QuickAddWindow window() {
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
		assertEquals(6, window.getAdapter().getCount());
		release(centre(window.getViewAtPosition(4)));
		assertNull(window());
		assertEquals(4, workspace.getCurrentScreen());
		assertEquals(4, MainMenuTest.screenOf(workspace, "Notes"));

		window = dragToMoveZone("Browser");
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
}
