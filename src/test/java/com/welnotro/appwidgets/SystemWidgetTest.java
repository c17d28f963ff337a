/*
 * Adds a system app widget through the launcher's add dialog and checks its size in cells, that it
 * is stored across a restart, that a failing remote view shows the error layout, and that deleting
 * it frees its id. pick plays the system's side: it reads the id the launcher put in the pick
 * intent, binds that id to the provider through AppWidgetManager's shadow, and returns the result
 * as the picker would. Freed ids are collected by Host.WidgetService, so the test clears that list
 * first.
 */
package com.welnotro.appwidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.welnotro.launcher.Launcher;
import com.welnotro.launcher.R;
import com.welnotro.launcher.drag.QuickActionTest;
import com.welnotro.launcher.model.LauncherAppWidgetInfo;
import com.welnotro.launcher.view.CellLayout;
import com.welnotro.launcher.view.LauncherAppWidgetHostView;
import com.welnotro.launcher.view.Workspace;

/** A system app widget picked from the add dialog, on the desktop. */
@RunWith(RobolectricTestRunner.class)
public class SystemWidgetTest {

	/**
	 * The first system widget host view on the current screen, or null; the test uses null to
	 * check deletion.
	 */
	static LauncherAppWidgetHostView hostView(Workspace workspace) {
		CellLayout screen = workspace.getScreenLayout(workspace.getCurrentScreen());
		for (int i = 0; i < screen.getChildCount(); i++) {
			if (screen.getChildAt(i) instanceof LauncherAppWidgetHostView) {
				return (LauncherAppWidgetHostView) screen.getChildAt(i);
			}
		}
		return null;
	}

	/** The add dialog's system widgets: the system's picker binds the new id to the provider; gives the id. */
	static int pick(Launcher launcher, ComponentName provider) {
		launcher.addItems();
		// Item 3 of the add dialog opens the system widget picker.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		Intent pick = shadowOf(launcher).getNextStartedActivityForResult().intent;
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, pick.getAction());
		// The launcher allocates the id and puts it in the pick intent; -1 means the id was
		// missing.
		int id = pick.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		shadowOf(AppWidgetManager.getInstance(launcher)).bindAppWidgetId(id, provider);
		// The result carries the same id back, as the picker does after the user chooses.
		shadowOf(launcher).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
		return id;
	}

	@Test
	public void pickedWidgetShowsIsStoredShowsTheErrorLayoutWhenItCantLoadAndFreesItsIdWhenDeleted() throws Exception {
		Host.WidgetService.freed.clear();
		ActivityController<Launcher> c = Host.startLauncher();
		Launcher launcher = c.get();
		AppWidgetProviderInfo provider = new AppWidgetProviderInfo();
		provider.provider = new ComponentName("com.example.notes", "com.example.notes.NoteWidget");
		provider.label = "便签";
		float density = launcher.getResources().getDisplayMetrics().density;
		// 250 by 110 dp in pixels, which the launcher places as 4 by 2 cells, as asserted below.
		provider.minWidth = (int) (250 * density);
		provider.minHeight = (int) (110 * density);
		shadowOf(AppWidgetManager.getInstance(launcher)).addInstalledProvider(provider);

		int id = pick(launcher, provider.provider);
		LauncherAppWidgetHostView view = hostView(launcher.getWorkspace());
		LauncherAppWidgetInfo info = (LauncherAppWidgetInfo) view.getTag();
		assertEquals(id, info.appWidgetId);
		assertEquals(4, info.spanX);
		assertEquals(2, info.spanY);

		c.pause().stop().destroy();
		c = Host.startLauncher();
		launcher = c.get();
		view = hostView(launcher.getWorkspace());
		assertEquals(id, ((LauncherAppWidgetInfo) view.getTag()).appWidgetId);
		// the widget's app sends a view that can't be made here: the error layout shows
		// (the host's update, which Robolectric's shadow of updateAppWidget leaves out)
		Method apply = AppWidgetHostView.class.getDeclaredMethod("applyRemoteViews", RemoteViews.class, boolean.class);
		// applyRemoteViews is not public, so it is reached by reflection.
		apply.setAccessible(true);
		apply.invoke(view, new RemoteViews("com.example.notes", 0x7f0300ff), false);
		shadowOf(Looper.getMainLooper()).idle();
		// The error layout's first child holds the message.
		assertEquals("无法加载插件", ((TextView) view.getChildAt(0)).getText().toString());

		// deleted by the quick actions or on the delete zone, it is gone and its id is freed
		QuickActionTest.quickAction(launcher, view, "删除").performClick();
		assertNull(hostView(launcher.getWorkspace()));
		int second = pick(launcher, provider.provider);
		Host.drop(launcher, hostView(launcher.getWorkspace()), launcher.findViewById(R.id.delete_zone));
		assertNull(hostView(launcher.getWorkspace()));
		// Both ids are freed in the order they were deleted, one by each delete path.
		assertEquals(Arrays.asList(id, second), Host.WidgetService.freed);
		c.pause().stop().destroy();
		// A fresh launcher shows that neither widget came back from storage.
		assertNull(hostView(Host.startLauncher().get().getWorkspace()));
	}
}
