package com.welnotro.appwidgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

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
import com.welnotro.launcher.model.LauncherAppWidgetInfo;
import com.welnotro.launcher.view.CellLayout;
import com.welnotro.launcher.view.LauncherAppWidgetHostView;
import com.welnotro.launcher.view.Workspace;

/** A system app widget picked from the add dialog, on the desktop. */
@RunWith(RobolectricTestRunner.class)
public class SystemWidgetTest {

	static LauncherAppWidgetHostView hostView(Workspace workspace) {
		CellLayout screen = workspace.getScreenLayout(workspace.getCurrentScreen());
		for (int i = 0; i < screen.getChildCount(); i++) {
			if (screen.getChildAt(i) instanceof LauncherAppWidgetHostView) {
				return (LauncherAppWidgetHostView) screen.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void pickedWidgetShowsIsStoredAndShowsTheErrorLayoutWhenItCantLoad() throws Exception {
		ActivityController<Launcher> c = Host.startLauncher();
		Launcher launcher = c.get();
		AppWidgetManager manager = AppWidgetManager.getInstance(launcher);
		AppWidgetProviderInfo provider = new AppWidgetProviderInfo();
		provider.provider = new ComponentName("com.example.notes", "com.example.notes.NoteWidget");
		provider.label = "便签";
		float density = launcher.getResources().getDisplayMetrics().density;
		provider.minWidth = (int) (250 * density);
		provider.minHeight = (int) (110 * density);
		shadowOf(manager).addInstalledProvider(provider);

		launcher.pickAppWidget();
		Intent pick = shadowOf(launcher).getNextStartedActivityForResult().intent;
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, pick.getAction());
		int id = pick.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		// the system's picker binds the id to the widget the user picked
		shadowOf(manager).bindAppWidgetId(id, provider.provider);
		shadowOf(launcher).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
		LauncherAppWidgetHostView view = hostView(launcher.getWorkspace());
		LauncherAppWidgetInfo info = (LauncherAppWidgetInfo) view.getTag();
		assertEquals(id, info.appWidgetId);
		assertEquals(4, info.spanX);
		assertEquals(2, info.spanY);

		c.pause().stop().destroy();
		launcher = Host.startLauncher().get();
		view = hostView(launcher.getWorkspace());
		assertEquals(id, ((LauncherAppWidgetInfo) view.getTag()).appWidgetId);
		// the widget's app sends a view that can't be made here: the error layout shows
		// (the host's update, which Robolectric's shadow of updateAppWidget leaves out)
		Method apply = AppWidgetHostView.class.getDeclaredMethod("applyRemoteViews", RemoteViews.class, boolean.class);
		apply.setAccessible(true);
		apply.invoke(view, new RemoteViews("com.example.notes", 0x7f0300ff), false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("无法加载插件", ((TextView) view.getChildAt(0)).getText().toString());
	}
}
