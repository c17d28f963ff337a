/*
 * Drives drags between the desktop, the dock, the delete zone and the drawer through
 * LauncherCase's touch helpers. It checks that each change is stored by finishing and restarting
 * the launcher, then reading the cells again. Dock cells are the children of the dockbar's first
 * child, addressed by index, and an item is identified by the ItemInfo in its view's tag. Folders,
 * blank cells, shortcuts and widgets are created through the launcher's own add dialogs and
 * activity results, so the tests rely on the dialog entry indexes they pick.
 */
package com.welnotro.launcher.drag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnotro.launcher.R;
import com.welnotro.launcher.common.Utilities;
import com.welnotro.launcher.common.widget.IDeleteView;
import com.welnotro.launcher.common.widget.IIconTextView;
import com.welnotro.launcher.config.LauncherSettings;
import com.welnotro.launcher.model.ItemInfo;
import com.welnotro.launcher.model.LauncherAppWidgetInfo;
import com.welnotro.launcher.model.UserFolderInfo;
import com.welnotro.launcher.view.LauncherCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DockTest extends LauncherCase {

	/**
	 * Cell x of the dock row; an empty cell is still a child, with a tag that is not an ItemInfo.
	 */
	private View cell(int x) {
		return ((ViewGroup) launcher.getDockbar().getChildAt(0)).getChildAt(x);
	}

	private static String title(View cell) {
		Object tag = cell.getTag();
		// Null for a cell with no ItemInfo tag; String.valueOf turns a null title into "null"
		// instead of throwing.
		return tag instanceof ItemInfo ? String.valueOf(((ItemInfo) tag).getTitle()) : null;
	}

	private View desktop(String title) {
		return item(launcher.getWorkspace(), title);
	}

	/** The app widget's view on the current screen, or null. */
	private View widget() {
		// Searches only the current screen's layout, so a widget placed on another screen is
		// reported as null.
		ViewGroup screen = launcher.getWorkspace().getScreenLayout(launcher.getWorkspace().getCurrentScreen());
		for (int i = 0; i < screen.getChildCount(); i++) {
			if (screen.getChildAt(i).getTag() instanceof LauncherAppWidgetInfo) {
				return screen.getChildAt(i);
			}
		}
		return null;
	}

	private void drag(View v, int[] to) {
		drag(v, to[0], to[1]);
	}

	/**
	 * The new launcher reloads from storage, so assertions made after a restart prove the change
	 * was saved, not just shown.
	 */
	private void restart() {
		launcher.finish();
		start();
	}

	/** The add dialog's app, picked twice: two icons of it on the current screen. */
	private void addAppTwice(String pkg, String cls) {
		// Each round opens the add dialog, picks entry 0, answers the picker with the component,
		// and waits 500 ms for the icon to be placed.
		for (int i = 0; i < 2; i++) {
			launcher.addItems();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			ShadowActivity.IntentForResult pick = shadowOf(launcher).getNextStartedActivityForResult();
			shadowOf(launcher).receiveResult(pick.intent, Activity.RESULT_OK,
					new Intent().setComponent(new ComponentName(pkg, cls)));
			idle(500);
		}
	}

	/** Empties dock cell 1 and picks entry which of the dialog its tap opens. */
	private void fillCellOne(int which) {
		// Dragging cell 1's item to the desktop point (60, 120) empties the cell. A tap on an
		// empty cell opens its dialog, where entry 2 creates a folder and entry 5 a blank cell.
		drag(cell(1), at(60, 120));
		tap(cell(1));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		idle(500);
	}

	@Test
	public void desktopAndDockItemsSwapOrMoveAndAreStored() {
		start();
		// Dropping on an occupied cell swaps: the item that cell 0 held moves to the desktop in
		// Camera's place.
		drag(desktop("Camera"), centre(cell(0)));
		assertEquals("Camera", title(cell(0)));
		assertNotNull(desktop("拨号"));
		drag(cell(1), at(60, 120));
		assertNull(cell(1).getTag());
		assertNotNull(desktop("联系人"));

		restart();
		assertEquals("Camera", title(cell(0)));
		assertNull(cell(1).getTag());
		assertNotNull(desktop("拨号"));
		assertNotNull(desktop("联系人"));
		assertNull(desktop("Camera"));
	}

	@Test
	public void appDroppedOnADockFolderIsAddedOnlyOnce() {
		start();
		fillCellOne(2);
		UserFolderInfo folder = (UserFolderInfo) cell(1).getTag();
		addAppTwice("com.example.notes", "com.example.notes.NotesActivity");
		// The first Notes icon goes into the folder. The second icon, of the same app, is used
		// below to test the refusal.
		drag(desktop("Notes"), centre(cell(1)));
		assertEquals(1, folder.contents.size());
		// over the dialer's cell on the way: the refused icon and the cells keep their names and icons
		View notes = desktop("Notes");
		// The press passes over cell 0 before reaching the folder; afterwards cell 0 must show its
		// own icon again, not a swap preview.
		press(notes, centre(cell(0)), centre(cell(1)));
		release(centre(cell(1)));
		assertEquals("已包含该程序！", ShadowToast.getTextOfLatestToast());
		assertEquals(1, folder.contents.size());
		assertSame(notes, desktop("Notes"));
		assertEquals("Notes", ((TextView) notes).getText().toString());
		// The drawables are compared by identity, so a refused drop must give back exactly the
		// same drawables, not copies.
		assertSame(((ItemInfo) notes.getTag()).getIcon(), ((IIconTextView) notes).getIconDrawable());
		assertSame(((ItemInfo) cell(0).getTag()).getIcon(), ((IIconTextView) cell(0)).getIconDrawable());
		assertSame(folder.getCloseIcon(), ((IIconTextView) cell(1)).getIconDrawable());
		// the same app from a dock cell: refused too, the folder closed and the app back in its cell
		drag(notes, centre(cell(3)));
		// The second Notes icon is first parked in cell 3, so the refused drop comes from a dock
		// cell rather than the desktop.
		drag(cell(3), centre(cell(1)));
		assertEquals(1, folder.contents.size());
		assertSame(folder.getCloseIcon(), ((IIconTextView) cell(1)).getIconDrawable());
		assertSame(((ItemInfo) cell(3).getTag()).getIcon(), ((IIconTextView) cell(3)).getIconDrawable());
		assertEquals("Notes", title(cell(3)));

		restart();
		// The folder reloads with a single entry, so the refused drops were never stored.
		assertEquals(1, ((UserFolderInfo) cell(1).getTag()).contents.size());
	}

	@Test
	public void aDropLandsInTheDockCellWhoseSwapPreviewShowed() {
		start();
		Object mms = ((IIconTextView) cell(3)).getIconDrawable();
		int[] c = centre(cell(4));
		// The point is two fifths of a cell's width left of cell 4's centre. With a cell 100 px
		// wide that is 40 px left, still inside cell 4 but close to cell 3.
		int[] left = at(c[0] - cell(4).getWidth() * 2 / 5, c[1]);
		press(desktop("Camera"), left);
		// Hovering there leaves cell 3's icon untouched, and the drop then lands in cell 4, while
		// cell 3 keeps its item.
		assertSame(mms, ((IIconTextView) cell(3)).getIconDrawable());
		release(left);
		assertEquals("Camera", title(cell(4)));
		assertEquals("信息", title(cell(3)));
	}

	@Test
	public void deleteZoneShowsWhileDraggingAndRemovesWhatIsDroppedOnIt() {
		start();
		View zone = launcher.findViewById(R.id.delete_zone);
		// The zone is hidden until a drag starts and hidden again after the drop.
		assertFalse(zone.isShown());
		press(desktop("Camera"), centre(zone));
		assertTrue(zone.isShown());
		release(centre(zone));
		assertNull(desktop("Camera"));
		assertFalse(zone.isShown());

		fillCellOne(2);
		drag(desktop("联系人"), centre(cell(1)));
		drag(cell(1), centre(zone));
		// A folder that is not empty asks for confirmation before it is removed.
		assertEquals("这是个非空文件夹，确定要删除吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		confirm();
		assertNull(cell(1).getTag());

		launcher.addItems();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
		// Entry 5 of the add dialog opens a second dialog; its entry 1 places the item that is
		// deleted next.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle(500);
		drag(desktop("屏幕编辑"), centre(zone));
		assertNull(desktop("屏幕编辑"));

		AppWidgetManager manager = AppWidgetManager.getInstance(launcher);
		AppWidgetProviderInfo provider = new AppWidgetProviderInfo();
		provider.provider = new ComponentName("com.example.notes", "com.example.notes.NoteWidget");
		shadowOf(manager).addInstalledProvider(provider);
		launcher.pickAppWidget();
		Intent pick = shadowOf(launcher).getNextStartedActivityForResult().intent;
		// The launcher allocates the widget id and sends it in the pick intent; it is bound in the
		// shadow manager before the result is returned.
		int id = pick.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		shadowOf(manager).bindAppWidgetId(id, provider.provider);
		shadowOf(launcher).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		idle(500);
		drag(widget(), centre(zone));
		assertNull(widget());

		restart();
		assertNull(desktop("Camera"));
		assertNull(desktop("屏幕编辑"));
		assertNull(widget());
		assertNull(cell(1).getTag());

		// an app dragged from the drawer: the move zone closes the drawer, the zone asks to uninstall it
		zone = launcher.findViewById(R.id.delete_zone);
		// The drag passes over the drawer's move zone first, which closes the drawer and exposes
		// the delete zone.
		press(item(openDrawer(), "Notes"), centre(launcher.findViewById(R.id.tab_allapps_movezone)), centre(zone));
		// For an app from the drawer, the zone offers an uninstall, and the drop starts
		// ACTION_DELETE for that app's package.
		assertEquals("卸载", ((TextView) zone).getText().toString());
		release(centre(zone));
		Intent uninstall = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.example.notes", uninstall.getDataString());
	}

	@Test
	public void aLongPressOnADockItemEntersEditModeItsBadgeRemovesItAndAMoveLeavesIt() {
		start();
		ItemInfo mms = (ItemInfo) cell(3).getTag();
		longPress(cell(3));
		// The long press puts the whole dock in edit mode without moving the cell's item.
		assertTrue(launcher.isInEdit());
		assertTrue(((IDeleteView) cell(3)).isInEdit());
		assertSame(mms, cell(3).getTag());
		// the badge, at the cell's top right corner
		int[] c = centre(cell(3));
		// The badge sits 4 px inside the cell's top-right corner, at centre plus half the width
		// and minus half the height. For an 80x80 cell centred at (200, 700) that is (236, 664).
		int[] corner = at(c[0] + cell(3).getWidth() / 2 - 4, c[1] - cell(3).getHeight() / 2 + 4);
		touch(MotionEvent.ACTION_DOWN, corner);
		touch(MotionEvent.ACTION_UP, corner);
		idle(500);
		assertNull(cell(3).getTag());
		// The item's row is gone from the favorites table and from the model's dock list, not just
		// from the view.
		assertNull(stored(LauncherSettings.Favorites.CONTENT_URI, mms.id, "_id"));
		assertFalse(launcher.getModel().getDockbarItems().contains(mms));

		// Moving an item in the dock ends edit mode.
		drag(cell(4), centre(cell(3)));
		assertEquals("浏览器", title(cell(3)));
		assertFalse(launcher.isInEdit());
	}

	@Test
	public void aDockFolderKeptAtItsBadgesQuestionOpensOnTheNextTap() {
		start();
		fillCellOne(2);
		UserFolderInfo folder = (UserFolderInfo) cell(1).getTag();
		drag(desktop("联系人"), centre(cell(1)));
		longPress(cell(3));
		int[] c = centre(cell(1));
		// The same badge position, this time on the folder cell; since the folder is not empty,
		// the badge asks first.
		int[] corner = at(c[0] + cell(1).getWidth() / 2 - 4, c[1] - cell(1).getHeight() / 2 + 4);
		touch(MotionEvent.ACTION_DOWN, corner);
		touch(MotionEvent.ACTION_UP, corner);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		tap(cell(1));
		// With the question declined, the next tap opens the folder without showing another
		// dialog.
		assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(folder.opened);
	}

	@Test
	public void aBlankCellReplacedThroughItsDialogLeavesOneRowAndStaysAsLeft() {
		start();
		fillCellOne(5);
		ItemInfo blank = (ItemInfo) cell(1).getTag();
		longPress(cell(1));
		// Entry 2 of the blank cell's long-press dialog turns it into a folder, and the blank's
		// row is deleted, so the cell keeps one stored row.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		idle(500);
		assertTrue(cell(1).getTag() instanceof UserFolderInfo);
		assertNull(stored(LauncherSettings.Favorites.CONTENT_URI, blank.id, "_id"));

		// The new folder is dragged to the desktop, and the cell must still be empty after the
		// restart.
		drag(cell(1), at(60, 300));
		restart();
		assertNull(cell(1).getTag());
	}

	@Test
	public void aShortcutKeepsItsOwnIconAfterARestart() {
		start();
		// A 48x48 red bitmap given as the shortcut's own icon; its centre pixel is read back after
		// the restart.
		Bitmap red = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		launcher.addItems();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(launcher).getNextStartedActivityForResult().intent;
		// Answering the picker with ACTION_CREATE_SHORTCUT makes the launcher ask for the shortcut
		// itself with a second request, answered next.
		shadowOf(launcher).receiveResult(pick, Activity.RESULT_OK, new Intent(Intent.ACTION_CREATE_SHORTCUT));
		Intent create = shadowOf(launcher).getNextStartedActivityForResult().intent;
		shadowOf(launcher).receiveResult(create, Activity.RESULT_OK, new Intent()
				.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent().setComponent(new ComponentName("com.android.camera", "com.android.camera.Camera")))
				.putExtra(Intent.EXTRA_SHORTCUT_NAME, "网页").putExtra(Intent.EXTRA_SHORTCUT_ICON, red));
		idle(500);

		restart();
		Bitmap icon = Utilities.drawable2Bitmap(((IIconTextView) desktop("网页")).getIconDrawable());
		// Red after the restart proves that the shortcut's own bitmap was stored, not the camera
		// app's icon.
		assertEquals(Color.RED, icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));
		// its app changed: the icons are loaded again, and the shortcut keeps its own
		context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.parse("package:com.android.camera")));
		idle(500);
		icon = Utilities.drawable2Bitmap(((IIconTextView) desktop("网页")).getIconDrawable());
		assertEquals(Color.RED, icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));
	}
}
