package com.welnotro.launcher.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import com.welnotro.launcher.R;
import com.welnotro.launcher.common.Utilities;
import com.welnotro.launcher.model.ApplicationInfo;

/**
 * Reads and writes the launcher's settings in the preferences "launcher.preferences.almostnexus"
 * (the file MyLauncherSettings and MenuEffectSetting edit); defaults come from R.bool and
 * R.integer config_*. List preferences keep their values as strings.
 */
public final class AlmostNexusSettingsHelper {

	public static final String PREFERENCES = "launcher.preferences.almostnexus";

	// keys of the settings screens
	public static final String KEY_ICON_SIZE_MODE = "appIconSizeMode";
	public static final String KEY_ICON_SIZE = "appIconSize";
	public static final String KEY_DRAWER_STYLE = "drawer_style";
	public static final String KEY_DRAWER_ROWS_PORTRAIT = "drawerRowsPortrait";
	public static final String KEY_DRAWER_ROWS_LANDSCAPE = "drawerRowsLandscape";
	public static final String KEY_PAGE_HORIZONTAL_MARGIN = "pageHorizontalMargin";
	public static final String KEY_FUC_RANKS = "fuc_ranks_num";
	public static final String KEY_DESKTOP_APP_NAME = "desktop_app_name";
	public static final String KEY_FUNCTION_NAME = "function_name";
	public static final String KEY_FUNCTION_TAB = "function_tab";
	public static final String KEY_TAB_TEXT_SHOW = "tab_text_show";
	public static final String KEY_TAB_TEXT_COLOR = "tab_text_color";
	public static final String KEY_DOCKBAR_NUM = "dockbar_num";
	public static final String KEY_DOCKBAR_LOOP = "dockbar_loop";
	public static final String KEY_UI_DOTS = "uiDots";
	public static final String KEY_HOME_ORIENTATION = "homeOrientation";
	public static final String KEY_DRAWER_BG = "drawer_bg";
	/** The settings screen's list of drawer backgrounds: "0" theme, "1" built in, "2" a picture. */
	public static final String KEY_FUNC_BG_TYPE = "fuc_bg_set";
	public static final String KEY_DESKTOP_TEXT_COLOR = "desktop_text_color";
	public static final String KEY_DESKTOP_TEXT_BG_COLOR = "desktop_text_bg_color";
	public static final String KEY_DRAWER_TEXT_COLOR = "drawer_text_color";
	public static final String KEY_DESK_TEXT_SIZE = "desk_text_size";
	public static final String KEY_HIGHLIGHTS_COLOR = "highlights_color";
	public static final String KEY_HIGHLIGHTS_COLOR_FOCUS = "highlights_color_focus";
	public static final String KEY_MAIN_SCREEN_EFFECTS = "mainScreen_effects";
	public static final String KEY_APP_EFFECTS = "app_effects";
	public static final String KEY_HOME_EFFECTS = "home_effects";
	public static final String KEY_DEFAULT_SCREEN = "defaultScreen";
	public static final String KEY_HOME_BINDING = "homeBinding";
	public static final String KEY_SWIPE_DOWN = "swipedownActions";
	public static final String KEY_SWIPE_UP = "swipeupActions";
	public static final String KEY_CRASH_COUNT = "crash_count";

	/** Value of homeBinding, swipedownActions and swipeupActions meaning "start the picked app". */
	public static final String ACTION_LAUNCH_APP = "9";
	/** After this many crashes in a row the launcher is reset. */
	private static final int MAX_CRASH_COUNT = 3;
	/** Icon sizes (dp) of the size modes "0" (normal) and "1" (large); "2" is the custom size. */
	private static final int ICON_SIZE_NORMAL = 48;
	private static final int ICON_SIZE_LARGE = 56;
	private static final float ICON_PADDING_RATE = 0.1f;
	/** Half-transparent black behind the desktop labels. */
	private static final int DEFAULT_TEXT_BG_COLOR = 0x66000000;

	private AlmostNexusSettingsHelper() {
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	private static int getListInt(Context context, String key, int def) {
		try {
			return Integer.parseInt(prefs(context).getString(key, String.valueOf(def)));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** Icon size in dp: 48 or more. */
	public static int getAppSizeWithoutDensity(Context context) {
		String mode = prefs(context).getString(KEY_ICON_SIZE_MODE, "0");
		if ("2".equals(mode)) {
			return Math.max(ICON_SIZE_NORMAL, prefs(context).getInt(KEY_ICON_SIZE, ICON_SIZE_NORMAL));
		}
		return "1".equals(mode) ? ICON_SIZE_LARGE : ICON_SIZE_NORMAL;
	}

	/** Icon size in px. */
	public static int getAppSize(Context context) {
		return Utilities.getSizeWithDensity(context, getAppSizeWithoutDensity(context));
	}

	/** Sets the custom icon size (dp) and selects it. */
	public static void setAppSize(Context context, int size) {
		prefs(context).edit().putString(KEY_ICON_SIZE_MODE, "2").putInt(KEY_ICON_SIZE, size).commit();
	}

	/** Padding of an icon on its base, as a share of the icon size. */
	public static float getAppPaddingRate(Context context) {
		return ICON_PADDING_RATE;
	}

	/** 0 the old grid, 1 the new sliding drawer, 2 the sliding drawer looping. */
	public static int getDrawerStyle(Context context) {
		return getListInt(context, KEY_DRAWER_STYLE, 1);
	}

	/** Rows of the paged drawer in the screen's orientation. */
	public static int getDrawerRows(Context context) {
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return prefs(context).getInt(KEY_DRAWER_ROWS_LANDSCAPE,
					context.getResources().getInteger(R.integer.config_drawerRowsLandscape));
		}
		return prefs(context).getInt(KEY_DRAWER_ROWS_PORTRAIT,
				context.getResources().getInteger(R.integer.config_drawerRowsPortrait));
	}

	/** Left and right margin (px) of the paged drawer's pages; the setting is in dp. */
	public static int getPageHorizontalMargin(Context context) {
		return Utilities.getSizeWithDensity(context, prefs(context).getInt(KEY_PAGE_HORIZONTAL_MARGIN,
				context.getResources().getInteger(R.integer.config_pageHorizontalMargin)));
	}

	/** Drawer columns: "3" means 5 columns, anything else 4. */
	public static String getFucRankSetting(Context context) {
		return prefs(context).getString(KEY_FUC_RANKS,
				context.getResources().getInteger(R.integer.config_drawerColumnsPortrait) == 5 ? "3" : "2");
	}

	/** Height (px) of a drawer cell: the icon and one line of label. */
	public static int getDrawerItemHeight(Context context) {
		return getAppSize(context) + Utilities.getSizeWithDensity(context, 24);
	}

	/** "1" shows the desktop labels, "2" shows them without the bubble, "3" hides them. */
	public static String getShowDesktopAppName(Context context) {
		return prefs(context).getString(KEY_DESKTOP_APP_NAME,
				context.getResources().getBoolean(R.bool.config_uiHideLabels) ? "3" : "1");
	}

	/** Whether the drawer shows app names. */
	public static boolean getFunctionNameIsShow(Context context) {
		return prefs(context).getBoolean(KEY_FUNCTION_NAME,
				context.getResources().getBoolean(R.bool.config_function_name));
	}

	/** Whether the drawer shows its tabs. */
	public static boolean getFunctionTabSetting(Context context) {
		return prefs(context).getBoolean(KEY_FUNCTION_TAB,
				context.getResources().getBoolean(R.bool.config_function_tab));
	}

	public static boolean getTabTextShow(Context context) {
		return prefs(context).getBoolean(KEY_TAB_TEXT_SHOW,
				context.getResources().getBoolean(R.bool.tab_text_show));
	}

	public static void setTabTextShow(Context context, boolean show) {
		prefs(context).edit().putBoolean(KEY_TAB_TEXT_SHOW, show).commit();
	}

	public static void setTabTextColor(Context context, int color) {
		prefs(context).edit().putInt(KEY_TAB_TEXT_COLOR, color).commit();
	}

	/** Number of dockbar pages. */
	public static int getDockbarPage(Context context) {
		return getListInt(context, KEY_DOCKBAR_NUM, 3);
	}

	public static boolean getDockbarLoop(Context context) {
		return prefs(context).getBoolean(KEY_DOCKBAR_LOOP, false);
	}

	/** Whether the home screen shows its page indicator. */
	public static boolean getUIDots(Context context) {
		return prefs(context).getBoolean(KEY_UI_DOTS, context.getResources().getBoolean(R.bool.config_uiDots));
	}

	/** The home screen's orientation: "portrait", "landscape" or "sensor". */
	public static int getHomeOrientation(Context context) {
		String orientation = prefs(context).getString(KEY_HOME_ORIENTATION, "portrait");
		return "sensor".equals(orientation) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR
				: "landscape".equals(orientation) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	}

	/** The drawer background: a theme drawable name or the path of a picture under filesDir. */
	public static String getDrawerBg(Context context) {
		return prefs(context).getString(KEY_DRAWER_BG, "bg_drawer");
	}

	public static void setDrawerBg(Context context, String bg) {
		prefs(context).edit().putString(KEY_DRAWER_BG, bg).commit();
	}

	/** 0 the theme's background, 1 a wallpaper of the list, 2 a picked picture. */
	public static void setFuncBgType(Context context, int type) {
		prefs(context).edit().putString(KEY_FUNC_BG_TYPE, String.valueOf(type)).commit();
	}

	public static int getDesktopTextColor(Context context) {
		return prefs(context).getInt(KEY_DESKTOP_TEXT_COLOR,
				context.getResources().getInteger(R.integer.config_text_color));
	}

	public static void setDesktopTextColor(Context context, int color) {
		prefs(context).edit().putInt(KEY_DESKTOP_TEXT_COLOR, color).commit();
	}

	public static int getDesktopTextBgColor(Context context) {
		return prefs(context).getInt(KEY_DESKTOP_TEXT_BG_COLOR, DEFAULT_TEXT_BG_COLOR);
	}

	public static void setDesktopTextBgColor(Context context, int color) {
		prefs(context).edit().putInt(KEY_DESKTOP_TEXT_BG_COLOR, color).commit();
	}

	public static int getDrawerTextColor(Context context) {
		return prefs(context).getInt(KEY_DRAWER_TEXT_COLOR,
				context.getResources().getInteger(R.integer.config_text_color));
	}

	public static void setDrawerTextColor(Context context, int color) {
		prefs(context).edit().putInt(KEY_DRAWER_TEXT_COLOR, color).commit();
	}

	/** Desktop label size in sp (the seek bar's minimum is 10). */
	public static int getDeskTextSize(Context context) {
		return prefs(context).getInt(KEY_DESK_TEXT_SIZE,
				context.getResources().getInteger(R.integer.config_desk_text_size));
	}

	public static int getHighlightsColor(Context context) {
		return prefs(context).getInt(KEY_HIGHLIGHTS_COLOR,
				context.getResources().getInteger(R.integer.config_highlights_color));
	}

	public static int getHighlightsColorFocus(Context context) {
		return prefs(context).getInt(KEY_HIGHLIGHTS_COLOR_FOCUS,
				context.getResources().getInteger(R.integer.config_highlights_color_focus));
	}

	/** Index into R.array.Screen_effects. */
	public static int getMainScreenEffects(Context context) {
		return getListInt(context, KEY_MAIN_SCREEN_EFFECTS, 0);
	}

	/** Index into R.array.Screen_effects. */
	public static int getAppScreenEffects(Context context) {
		return getListInt(context, KEY_APP_EFFECTS, 0);
	}

	/** Index into R.array.Home_effects. */
	public static int getHomeScreenEffects(Context context) {
		return getListInt(context, KEY_HOME_EFFECTS, 0);
	}

	public static int getDefaultScreen(Context context) {
		return prefs(context).getInt(KEY_DEFAULT_SCREEN,
				context.getResources().getInteger(R.integer.config_defaultScreen));
	}

	public static void setDefaultScreen(Context context, int screen) {
		prefs(context).edit().putInt(KEY_DEFAULT_SCREEN, screen).commit();
	}

	/** The app the home key starts (homeBinding = "9"); its intent is kept under "homeBinding_app". */
	public static void setHomeBindingAppToLaunch(Context context, ApplicationInfo info) {
		setAppToLaunch(context, KEY_HOME_BINDING, info);
	}

	public static void setSwipeDownAppToLaunch(Context context, ApplicationInfo info) {
		setAppToLaunch(context, KEY_SWIPE_DOWN, info);
	}

	public static void setSwipeUpAppToLaunch(Context context, ApplicationInfo info) {
		setAppToLaunch(context, KEY_SWIPE_UP, info);
	}

	private static void setAppToLaunch(Context context, String key, ApplicationInfo info) {
		if (info == null || info.intent == null) {
			return;
		}
		prefs(context).edit().putString(key, ACTION_LAUNCH_APP)
				.putString(key + "_app", info.intent.toUri(0)).commit();
	}

	/** The package of the icon theme in use (theme_config "ic"). */
	@SuppressWarnings("deprecation")
	public static String getUsingThemePkg(Context context) {
		return context.getSharedPreferences(LauncherSettings.ThemeSettings.PREFERENCES,
				Context.MODE_PRIVATE).getString(LauncherSettings.ThemeSettings.TAG_IC,
				LauncherSettings.ThemeSettings.DEFAULT_THEME);
	}

	public static void addCrashCount(Context context) {
		SharedPreferences sp = prefs(context);
		sp.edit().putInt(KEY_CRASH_COUNT, sp.getInt(KEY_CRASH_COUNT, 0) + 1).commit();
	}

	public static boolean needResetLauncher(Context context) {
		return prefs(context).getInt(KEY_CRASH_COUNT, 0) >= MAX_CRASH_COUNT;
	}

	public static void resetCrashCount(Context context) {
		prefs(context).edit().putInt(KEY_CRASH_COUNT, 0).commit();
	}
}
