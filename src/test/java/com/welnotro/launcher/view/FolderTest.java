package com.welnotro.launcher.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welnotro.launcher.LauncherModel;
import com.welnotro.launcher.R;
import com.welnotro.launcher.Start;
import com.welnotro.launcher.config.LauncherSettings;
import com.welnotro.launcher.context.AppListActivity;
import com.welnotro.launcher.context.LeaveAppList;
import com.welnotro.launcher.model.ApplicationInfo;
import com.welnotro.launcher.model.ItemInfo;
import com.welnotro.launcher.model.UserFolderInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Folders on the desktop and in the drawer (issue 9), used from the home screen. */
public class FolderTest extends LauncherCase {

	/** A stored desktop folder in the bottom row of the default screen, holding the apps named. */
	private UserFolderInfo desktopFolder(String... titles) {
		UserFolderInfo folder = new UserFolderInfo();
		folder.title = "游戏";
		LauncherModel.addItemToDesktopDatabase(context, folder, -100L, 2, 1, 3, false);
		for (int i = 0; i < titles.length; i++) {
			for (String[] app : Start.APPS) {
				if (app[2].equals(titles[i])) {
					ApplicationInfo info = new ApplicationInfo();
					info.setActivity(new ComponentName(app[0], app[1]), Intent.FLAG_ACTIVITY_NEW_TASK);
					info.title = app[2];
					LauncherModel.addItemToDesktopDatabase(context, info, folder.id, -1, i, -1, false);
				}
			}
		}
		return folder;
	}

	/** The titles stored in the folder, in their order. */
	private String stored(long folderId) {
		Cursor c = context.getContentResolver().query(LauncherSettings.Favorites.CONTENT_URI,
				new String[] { "title" }, "container=?", new String[] { String.valueOf(folderId) }, "cellX");
		StringBuilder titles = new StringBuilder();
		while (c.moveToNext()) {
			titles.append(c.getString(0)).append(' ');
		}
		c.close();
		return titles.toString().trim();
	}

	private UserFolder shownFolder() {
		ViewGroup layer = launcher.getDragLayer();
		View top = layer.getChildAt(layer.getChildCount() - 1);
		return top instanceof UserFolder && top.isShown() ? (UserFolder) top : null;
	}

	private UserFolder open(View icon) {
		tap(icon);
		idle(500);
		return shownFolder();
	}

	@Test
	public void aDesktopFolderOpensAboveItsIconInPagesStartsAnAppClosesAndIsRenamed() {
		desktopFolder("Phone", "Contacts", "Messaging", "Browser", "Camera", "Notes", "Camera", "Notes");
		start();
		View icon = item(launcher.getWorkspace(), "游戏");
		UserFolderInfo info = (UserFolderInfo) icon.getTag();
		UserFolder folder = open(icon);
		assertTrue(folder instanceof DeskFolder);
		assertTrue(info.opened);
		assertEquals(View.VISIBLE, folder.findViewById(R.id.folder_arrow_down).getVisibility());
		assertEquals(2, ((PreviewPager) folder.findViewById(R.id.folder_drawer_indicator)).getTotalItems());
		tap(item(folder, "Contacts"));
		assertEquals("com.android.contacts", shadowOf(launcher).getNextStartedActivity().getComponent().getPackageName());

		tap(folder.findViewById(R.id.folder_close));
		idle(1500);
		assertNull(shownFolder());
		assertFalse(info.opened);
		open(icon);
		launcher.onBackPressed();
		idle(1500);
		assertNull(shownFolder());

		folder = open(icon);
		tap(folder.findViewById(R.id.folder_title));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.folder_name)).setText("常用");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(500);
		assertEquals("常用", ((TextView) folder.findViewById(R.id.folder_title)).getText().toString());
		Cursor c = context.getContentResolver().query(LauncherSettings.Favorites.CONTENT_URI,
				new String[] { "title" }, "_id=?", new String[] { String.valueOf(info.id) }, null);
		assertTrue(c.moveToFirst());
		assertEquals("常用", c.getString(0));
		c.close();
	}

	@Test
	public void theAddTilePicksTheStoredContentsAndAnEditBadgeTakesAnAppOut() {
		desktopFolder("Phone", "Contacts");
		start();
		View icon = item(launcher.getWorkspace(), "游戏");
		UserFolderInfo info = (UserFolderInfo) icon.getTag();
		UserFolder folder = open(icon);
		tap(item(folder, "添加"));
		AppListActivity list = Robolectric.buildActivity(AppListActivity.class,
				shadowOf(launcher).getNextStartedActivity()).setup().get();
		assertEquals("添加应用", list.getTitle());
		tick((ListView) list.findViewById(R.id.applist_listview), "Contacts", "Notes");
		list.findViewById(R.id.applist_confirm).performClick();
		idle(500);
		assertEquals("Phone Notes", stored(info.id));
		assertNotNull(item(folder, "Notes"));
		assertNull(item(folder, "Contacts"));
		for (ItemInfo app : launcher.getModel().getAllApplicationInfos()) {
			assertEquals(-300L, app.container);
		}

		Object closedIcon = ((com.welnotro.launcher.common.widget.IIconTextView) icon).getIconDrawable();
		launcher.setInEdit(true);
		tap(((ViewGroup) item(folder, "Phone")).getChildAt(1));
		assertEquals("Notes", stored(info.id));
		assertEquals(1, info.contents.size());
		assertNull(item(folder, "Phone"));
		assertTrue(closedIcon != ((com.welnotro.launcher.common.widget.IIconTextView) icon).getIconDrawable());
	}

	@Test
	public void aLongPressReordersTheStoredFolderUnlessEditingIsLocked() {
		desktopFolder("Phone", "Contacts", "Notes");
		start();
		View icon = item(launcher.getWorkspace(), "游戏");
		UserFolderInfo info = (UserFolderInfo) icon.getTag();
		UserFolder folder = open(icon);
		View phone = item(folder, "Phone");
		View notes = item(folder, "Notes");
		int[] to = centre(notes);
		drag(phone, to[0] + notes.getWidth() / 3 + phone.getWidth() / 2, to[1], 600);
		assertEquals("Contacts Notes Phone", stored(info.id));

		launcher.setEditLocked(true);
		longPress(item(folder, "Contacts"));
		assertEquals("屏幕已锁定", ShadowToast.getTextOfLatestToast());
		assertFalse(launcher.getDragLayer().isDraging());
	}

	@Test
	public void aDrawerFolderOpensInTheDrawerTakesLeftAppsUninstallsAndLetsAnAppOut() {
		UserFolderInfo stored = new UserFolderInfo();
		stored.title = "工具";
		LauncherModel.addItemToDrawerDatabase(context, stored, -300L, 0, false);
		for (String[] app : new String[][] { Start.APPS[1], Start.APPS[5] }) {
			ApplicationInfo info = new ApplicationInfo();
			info.setActivity(new ComponentName(app[0], app[1]), Intent.FLAG_ACTIVITY_NEW_TASK);
			info.title = app[2];
			LauncherModel.addItemToDrawerDatabase(context, info, stored.id, -1, false);
		}
		start();
		TabHostLayout drawer = openDrawer();
		View icon = item(drawer, "工具");
		UserFolderInfo info = (UserFolderInfo) icon.getTag();
		assertNull(item(drawer, "Notes"));
		UserFolder folder = open(icon);
		assertTrue(folder instanceof FuncFolder);
		assertTrue(drawer.isShown());

		tap(item(folder, "添加"));
		LeaveAppList list = Robolectric.buildActivity(LeaveAppList.class,
				shadowOf(launcher).getNextStartedActivity()).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.applist_listview);
		assertEquals(Start.APPS.length, rows.getAdapter().getCount());
		tick(rows, "Camera");
		list.findViewById(R.id.applist_confirm).performClick();
		idle(500);
		assertEquals(3, info.contents.size());
		assertEquals(null, item(drawer.getAllApps(), "Camera"));
		Cursor c = context.getContentResolver().query(LauncherSettings.AppDrawer.CONTENT_URI,
				new String[] { "_id" }, "container=?", new String[] { String.valueOf(info.id) }, null);
		assertEquals(3, c.getCount());
		c.close();

		launcher.setInEdit(true);
		tap(((ViewGroup) item(folder, "Notes")).getChildAt(1));
		assertEquals("package:com.example.notes",
				shadowOf(launcher).getNextStartedActivity().getData().toString());
		launcher.setInEdit(false);

		// held over the folder's title the folder closes, and the app goes into the drawer
		View notes = item(folder, "Notes");
		ItemInfo notesInfo = (ItemInfo) notes.getTag();
		int[] from = centre(notes);
		int[] title = centre(folder.findViewById(R.id.folder_title));
		int[] to = centre((View) drawer.getAllApps().getAppsLayout().getDrawer());
		touch(MotionEvent.ACTION_DOWN, from[0], from[1]);
		idle(ViewConfiguration.getLongPressTimeout() + 100);
		touch(MotionEvent.ACTION_MOVE, title[0], title[1] + 5);
		touch(MotionEvent.ACTION_MOVE, title[0], title[1]);
		idle(600);
		assertNull(shownFolder());
		touch(MotionEvent.ACTION_MOVE, to[0], to[1] + 100);
		idle(600);
		touch(MotionEvent.ACTION_MOVE, to[0], to[1] + 100);
		touch(MotionEvent.ACTION_UP, to[0], to[1] + 100);
		idle(1000);
		assertNotNull(item(drawer, "Notes"));
		assertEquals(2, info.contents.size());
		c = context.getContentResolver().query(LauncherSettings.AppDrawer.CONTENT_URI,
				new String[] { "container" }, "_id=?", new String[] { String.valueOf(notesInfo.id) }, null);
		assertTrue(c.moveToFirst());
		assertEquals(-300L, c.getLong(0));
		c.close();
	}
}
