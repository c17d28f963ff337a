/*
 * Hosts app widgets for the launcher and makes every widget view a LauncherAppWidgetHostView
 * rather than the plain host view.
 */
package com.welnotro.launcher.context;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

import com.welnotro.launcher.view.LauncherAppWidgetHostView;

/**
 * The launcher's widget host: each widget it shows is a LauncherAppWidgetHostView, which knows
 * its long press and its edit mode.
 */
public class LauncherAppWidgetHost extends AppWidgetHost {

	public LauncherAppWidgetHost(Context context, int hostId) {
		super(context, hostId);
	}

	@Override
	protected AppWidgetHostView onCreateView(Context context, int appWidgetId,
			AppWidgetProviderInfo appWidget) {
		// Every widget gets the same view class, whatever its id or provider; neither is read
		// here.
		return new LauncherAppWidgetHostView(context);
	}
}
