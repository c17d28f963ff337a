/*
 * Exercises user folders on the desktop and in the drawer: opening, closing, renaming, adding and
 * removing apps, reordering inside a folder and dragging apps out. Each test first writes a folder
 * titled 游戏 and its apps straight into the launcher's tables with folder. Then start loads them,
 * and the test opens the folder by tapping its icon. Results are checked on the open folder, which
 * shown finds as the drag layer's top child. They are also checked in the stored rows: contents
 * reads a desktop folder's titles in order, and stored reads single columns.
 */
package com.welnotro.launcher.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welnotro.launcher.LauncherModel;
import com.welnotro.launcher.R;
import com.welnotro.launcher.Start;
import com.welnotro.launcher.common.widget.IIconTextView;
import com.welnotro.launcher.config.LauncherSettings;
import com.welnotro.launcher.context.AppListActivity;
import com.welnotro.launcher.context.LeaveAppList;
import com.welnotro.launcher.model.ApplicationInfo;
import com.welnotro.launcher.model.ItemInfo;
import com.welnotro.launcher.model.UserFolderInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Folders on the desktop and in the drawer, used from the home screen. */
public class FolderTest extends LauncherCase {

	/** Stores a folder in the container (at the desktop's bottom row or the drawer's start) holding the apps. */
	private UserFolderInfo folder(long container, String... titles) {
		// The folder is stored before its apps so that it has an id for them to use as container.
		UserFolderInfo folder = new UserFolderInfo();
		folder.title = "游戏";
		// A container of -300 sends the folder to the drawer table at position 0. Any other value
		// stores it in the desktop table, in that container, at the fixed cell numbers given here.
		if (container == -300L) {
			LauncherModel.addItemToDrawerDatabase(context, folder, container, 0, false);
		} else {
			LauncherModel.addItemToDesktopDatabase(context, folder, container, 2, 1, 3, false);
		}
		// Titles are matched against index 2 of Start.APPS rows. An unknown title adds nothing,
		// and a repeated title adds the same app again, as the eight-title test does.
		for (int i = 0; i < titles.length; i++) {
			for (String[] app : Start.APPS) {
				if (app[2].equals(titles[i])) {
					ApplicationInfo info = new ApplicationInfo();
					info.setActivity(new ComponentName(app[0], app[1]), Intent.FLAG_ACTIVITY_NEW_TASK);
					info.title = app[2];
					if (container == -300L) {
						LauncherModel.addItemToDrawerDatabase(context, info, folder.id, -1, false);
					} else {
						// In a desktop folder, each app's index in titles becomes its cellX, so
						// the stored order follows the order of the titles.
						LauncherModel.addItemToDesktopDatabase(context, info, folder.id, -1, i, -1, false);
					}
				}
			}
		}
		return folder;
	}

	/** The titles stored in a desktop folder, in their order. */
	private String contents(long folderId) {
		// The rows are sorted by cellX so that the string follows the folder's order, for example
		// "Phone Notes". A folder with no rows gives "".
		Cursor c = context.getContentResolver().query(LauncherSettings.Favorites.CONTENT_URI,
				new String[] { "title" }, "container=?", new String[] { String.valueOf(folderId) }, "cellX");
		StringBuilder titles = new StringBuilder();
		while (c.moveToNext()) {
			titles.append(c.getString(0)).append(' ');
		}
		c.close();
		return titles.toString().trim();
	}

	private UserFolder shown() {
		ViewGroup layer = launcher.getDragLayer();
		// Only the drag layer's last child is checked, so an open folder counts only while it is
		// topmost and on screen. Otherwise the result is null.
		View top = layer.getChildAt(layer.getChildCount() - 1);
		return top instanceof UserFolder && top.isShown() ? (UserFolder) top : null;
	}

	private UserFolder open(View icon) {
		tap(icon);
		return shown();
	}

	@Test
	public void aDesktopFolderOpensAboveItsIconInPagesStartsAnAppClosesAndIsRenamed() {
		// Eight entries, with Camera and Notes each added twice, need more than one page, hence
		// the two pages in the indicator.
		folder(-100L, "Phone", "Contacts", "Messaging", "Browser", "Camera", "Notes", "Camera", "Notes");
		start();
		View icon = item(launcher.getWorkspace(), "游戏");
		UserFolderInfo info = (UserFolderInfo) icon.getTag();
		UserFolder folder = open(icon);
		assertTrue(folder instanceof DeskFolder);
		assertTrue(info.opened);
		// The desktop folder opens above its icon, with folder_arrow_down VISIBLE, and it marks
		// its info as opened while it is open.
		assertEquals(View.VISIBLE, folder.findViewById(R.id.folder_arrow_down).getVisibility());
		assertEquals(2, ((PreviewPager) folder.findViewById(R.id.folder_drawer_indicator)).getTotalItems());
		tap(item(folder, "Contacts"));
		assertEquals("com.android.contacts", org.robolectric.Shadows.shadowOf(launcher).getNextStartedActivity()
				.getComponent().getPackageName());

		// Closing by its button clears info.opened. The back key also closes a reopened folder.
		tap(folder.findViewById(R.id.folder_close));
		idle(1500);
		assertNull(shown());
		assertFalse(info.opened);
		open(icon);
		launcher.onBackPressed();
		idle(1500);
		assertNull(shown());

		folder = open(icon);
		// Tapping the title opens a rename dialog. Once confirmed, the new name shows at once and
		// is written to the folder's row.
		tap(folder.findViewById(R.id.folder_title));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.folder_name)).setText("常用");
		confirm();
		assertEquals("常用", ((TextView) folder.findViewById(R.id.folder_title)).getText().toString());
		Cursor c = context.getContentResolver().query(LauncherSettings.Favorites.CONTENT_URI,
				new String[] { "title" }, "_id=?", new String[] { String.valueOf(info.id) }, null);
		assertTrue(c.moveToFirst());
		assertEquals("常用", c.getString(0));
		c.close();
	}

	@Test
	public void theAddTilePicksTheStoredContentsAndAnEditBadgeTakesAnAppOut() {
		folder(-100L, "Phone", "Contacts");
		start();
		View icon = item(launcher.getWorkspace(), "游戏");
		UserFolderInfo info = (UserFolderInfo) icon.getTag();
		UserFolder folder = open(icon);
		// The 添加 tile opens AppListActivity on the folder's contents. Ticking Contacts takes it
		// out and ticking Notes adds it, leaving "Phone Notes".
		tap(item(folder, "添加"));
		AppListActivity list = started(AppListActivity.class);
		assertEquals("添加应用", list.getTitle());
		tick((ListView) list.findViewById(R.id.applist_listview), "Contacts", "Notes");
		list.findViewById(R.id.applist_confirm).performClick();
		idle(500);
		assertEquals("Phone Notes", contents(info.id));
		assertNotNull(item(folder, "Notes"));
		assertNull(item(folder, "Contacts"));
		// the drawer's own items stay in the drawer
		for (ItemInfo app : launcher.getModel().getAllApplicationInfos()) {
			assertEquals(-300L, app.container);
		}

		// a long press let go in place enters edit mode, as the drawer's does
		Object thumbnail = ((IIconTextView) icon).getIconDrawable();
		// The icon's drawable was kept just above, to check that it is replaced once the folder's
		// contents change.
		longPress(item(folder, "Phone"));
		assertTrue(launcher.isInEdit());
		// In edit mode, the badge takes Phone out of the folder: its row leaves the folder, the
		// in-memory contents drop to one and the icon gets a new drawable.
		tap(badge(item(folder, "Phone")));
		assertEquals("Notes", contents(info.id));
		assertEquals(1, info.contents.size());
		assertNull(item(folder, "Phone"));
		assertNotSame(thumbnail, ((IIconTextView) icon).getIconDrawable());
	}

	@Test
	public void aLongPressReordersTheStoredFolderOrDragsAnAppOutOntoTheDesktopUnlessEditingIsLocked() {
		folder(-100L, "Phone", "Contacts", "Notes");
		start();
		View icon = item(launcher.getWorkspace(), "游戏");
		UserFolderInfo info = (UserFolderInfo) icon.getTag();
		UserFolder folder = open(icon);
		View notes = item(folder, "Notes");
		int[] to = centre(notes);
		// Phone's centre goes to Notes' centre plus five sixths of its width, so Phone's left edge
		// rests a third of Notes' width past Notes' centre. Phone moves after Notes, cellX is
		// rewritten to "Contacts Notes Phone", and a moved item leaves no edit mode behind.
		drag(item(folder, "Phone"), to[0] + notes.getWidth() / 3 + notes.getWidth() / 2, to[1]);
		assertEquals("Contacts Notes Phone", contents(info.id));
		assertFalse(launcher.isInEdit());

		// out onto the empty top left cell of the desktop: the app's row moves there
		Object thumbnail = info.getCloseIcon();
		// Camera sits at column 0, row 3 of screen 2. Three cell heights above it is row 0, which
		// the test takes to be empty.
		ItemInfo contacts = (ItemInfo) item(folder, "Contacts").getTag();
		CellLayout screen = launcher.getWorkspace().getScreenLayout(2);
		View camera = screen.getChildAt(0, 3);
		int[] cell = centre(camera);
		drag(item(folder, "Contacts"), cell[0], cell[1] - 3 * camera.getHeight());
		// A drop outside closes the folder. Contacts' row moves to the desktop container -100 at
		// row 0. The folder's close icon is made again and set as the icon's drawable.
		assertNull(shown());
		assertEquals(contacts, screen.getChildAt(0, 0).getTag());
		assertEquals(-100L, (long) stored(LauncherSettings.Favorites.CONTENT_URI, contacts.id, "container"));
		assertEquals(0L, (long) stored(LauncherSettings.Favorites.CONTENT_URI, contacts.id, "cellY"));
		assertEquals("Notes Phone", contents(info.id));
		assertFalse(launcher.isInEdit());
		assertFalse(info.contents.contains(contacts));
		assertNotSame(thumbnail, info.getCloseIcon());
		assertSame(info.getCloseIcon(), ((IIconTextView) icon).getIconDrawable());

		folder = open(icon);
		// With editing locked, a long press only shows a toast and starts no drag.
		launcher.setEditLocked(true);
		longPress(item(folder, "Notes"));
		assertEquals("屏幕已锁定", ShadowToast.getTextOfLatestToast());
		assertFalse(launcher.getDragLayer().isDraging());

		// the order kept after a restart
		launcher.finish();
		// After the restart, the reloaded folder lists its apps in their stored cellX order.
		start();
		info = (UserFolderInfo) item(launcher.getWorkspace(), "游戏").getTag();
		assertEquals("Notes", info.contents.get(0).getTitle());
		assertEquals("Phone", info.contents.get(1).getTitle());
	}

	/** Drags the app titled title to rest right of the app titled last. */
	private void toEnd(UserFolder folder, String title, String last) {
		// Uses the same offset as the reorder test: the dragged app's left edge rests a third of
		// end's width past end's centre.
		View end = item(folder, last);
		int[] to = centre(end);
		drag(item(folder, title), to[0] + end.getWidth() / 3 + end.getWidth() / 2, to[1]);
	}

	@Test
	public void aDrawerFolderReorderedTwiceKeepsEveryPlaceInTheDrawersTable() {
		folder(-300L, "Phone", "Contacts", "Notes");
		start();
		UserFolder folder = open(item(openDrawer(), "游戏"));
		ItemInfo phone = (ItemInfo) item(folder, "Phone").getTag();
		ItemInfo contacts = (ItemInfo) item(folder, "Contacts").getTag();
		// Phone goes after Notes, giving Contacts Notes Phone, and then Contacts goes after Phone,
		// giving Notes Phone Contacts. So Phone ends at cellX 1 and Contacts at 2 in the drawer
		// table, and the second move has to rewrite rows the first move already changed.
		toEnd(folder, "Phone", "Notes");
		toEnd(folder, "Contacts", "Phone");
		assertEquals(1L, (long) stored(LauncherSettings.AppDrawer.CONTENT_URI, phone.id, "cellX"));
		assertEquals(2L, (long) stored(LauncherSettings.AppDrawer.CONTENT_URI, contacts.id, "cellX"));
	}

	@Test
	public void aDrawerFolderOpensInTheDrawerTakesLeftAppsUninstallsAndLetsAnAppOut() {
		folder(-300L, "Contacts", "Notes");
		start();
		TabHostLayout drawer = openDrawer();
		View icon = item(drawer, "游戏");
		UserFolderInfo info = (UserFolderInfo) icon.getTag();
		// Apps inside a drawer folder do not show loose in the drawer. The folder opens as a
		// FuncFolder while the drawer stays shown.
		assertNull(item(drawer, "Notes"));
		UserFolder folder = open(icon);
		assertTrue(folder instanceof FuncFolder);
		assertTrue(drawer.isShown());

		// In a drawer folder, the 添加 tile lists every app in LeaveAppList. Ticking Camera moves it
		// into the folder, so it leaves the apps tab, and its drawer row takes the folder's id as
		// container.
		tap(item(folder, "添加"));
		ListView rows = (ListView) started(LeaveAppList.class).findViewById(R.id.applist_listview);
		assertEquals(Start.APPS.length, rows.getAdapter().getCount());
		tick(rows, "Camera");
		((View) rows.getParent()).findViewById(R.id.applist_confirm).performClick();
		idle(500);
		assertEquals(3, info.contents.size());
		assertNull(item(drawer.getAllApps(), "Camera"));
		ItemInfo camera = info.contents.get(2);
		assertEquals(info.id, (long) stored(LauncherSettings.AppDrawer.CONTENT_URI, camera.id, "container"));

		// Edit mode is set directly here. In a drawer folder, the badge starts the app's uninstall
		// instead of taking it out.
		launcher.setInEdit(true);
		tap(badge(item(folder, "Notes")));
		assertEquals("package:com.example.notes", org.robolectric.Shadows.shadowOf(launcher)
				.getNextStartedActivity().getData().toString());
		launcher.setInEdit(false);

		// held over the folder's title the folder closes, and the app goes into the drawer
		ItemInfo notes = (ItemInfo) item(folder, "Notes").getTag();
		// The drop point is 100 px below the centre of the apps list, so it lands inside the
		// drawer.
		int[] into = centre((View) drawer.getAllApps().getAppsLayout().getDrawer());
		into[1] += 100;
		// The app rests first on the folder's title, which closes the folder, and then moves into
		// the drawer. When it is let go, its row's container goes back to -300.
		press(item(folder, "Notes"), centre(folder.findViewById(R.id.folder_title)), into);
		release(into);
		assertNull(shown());
		assertNotNull(item(drawer, "Notes"));
		assertEquals(2, info.contents.size());
		assertEquals(-300L, (long) stored(LauncherSettings.AppDrawer.CONTENT_URI, notes.id, "container"));
	}
}
