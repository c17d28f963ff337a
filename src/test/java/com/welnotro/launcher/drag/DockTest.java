package com.welnotro.launcher.drag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.welnotro.launcher.R;
import com.welnotro.launcher.model.ItemInfo;
import com.welnotro.launcher.model.LauncherAppWidgetInfo;
import com.welnotro.launcher.model.UserFolderInfo;
import com.welnotro.launcher.view.LauncherCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DockTest extends LauncherCase {

	private View cell(int x) {
		return ((ViewGroup) launcher.getDockbar().getChildAt(0)).getChildAt(x);
	}

	private static String title(View cell) {
		Object tag = cell.getTag();
		return tag instanceof ItemInfo ? String.valueOf(((ItemInfo) tag).getTitle()) : null;
	}

	private View desktop(String title) {
		return item(launcher.getWorkspace(), title);
	}

	/** The app widget's view on the current screen, or null. */
	private View widget() {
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

	private void restart() {
		launcher.finish();
		start();
	}

	/** The add dialog's app, picked twice: two icons of it on the current screen. */
	private void addAppTwice(String pkg, String cls) {
		for (int i = 0; i < 2; i++) {
			launcher.addItems();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			ShadowActivity.IntentForResult pick = shadowOf(launcher).getNextStartedActivityForResult();
			shadowOf(launcher).receiveResult(pick.intent, Activity.RESULT_OK,
					new Intent().setComponent(new ComponentName(pkg, cls)));
			idle(500);
		}
	}

	@Test
	public void desktopAndDockItemsSwapOrMoveAndAreStored() {
		start();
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
		drag(cell(1), at(60, 120));
		tap(cell(1));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		idle(500);
		UserFolderInfo folder = (UserFolderInfo) cell(1).getTag();
		addAppTwice("com.example.notes", "com.example.notes.NotesActivity");
		drag(desktop("Notes"), centre(cell(1)));
		assertEquals(1, folder.contents.size());
		drag(desktop("Notes"), centre(cell(1)));
		assertEquals("已包含该程序！", ShadowToast.getTextOfLatestToast());
		assertEquals(1, folder.contents.size());
		assertNotNull(desktop("Notes"));

		restart();
		assertEquals(1, ((UserFolderInfo) cell(1).getTag()).contents.size());
	}

	@Test
	public void deleteZoneShowsWhileDraggingAndRemovesWhatIsDroppedOnIt() {
		start();
		View zone = launcher.findViewById(R.id.delete_zone);
		assertFalse(zone.isShown());
		press(desktop("Camera"), centre(zone));
		assertTrue(zone.isShown());
		release(centre(zone));
		assertNull(desktop("Camera"));
		assertFalse(zone.isShown());

		drag(cell(1), at(60, 120));
		tap(cell(1));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		idle(500);
		drag(desktop("联系人"), centre(cell(1)));
		drag(cell(1), centre(zone));
		assertEquals("这是个非空文件夹，确定要删除吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		confirm();
		assertNull(cell(1).getTag());

		launcher.addItems();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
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
	}
}
