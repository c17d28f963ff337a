/*
 * Holds the launcher's theme state in static fields: loaded themes keyed by type, cached
 * background drawables, and the icon size and padding from settings. Lookups try the active theme
 * first and fall back to the launcher's own resources by name. A change to the "ic" key in the
 * theme_config preferences reloads everything, copies theme values into launcher settings and asks
 * the launcher to reapply the theme. init must run first, since every lookup reads the context,
 * resources and map it fills.
 */
package com.welnotro.launcher.bean;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.welnotro.launcher.Launcher;
import com.welnotro.launcher.common.Utilities;
import com.welnotro.launcher.common.theme.Theme;
import com.welnotro.launcher.common.theme.ThemeFactory;
import com.welnotro.launcher.config.AlmostNexusSettingsHelper;
import com.welnotro.launcher.config.LauncherSettings;
import com.welnotro.launcher.view.Workspace;

import java.util.HashMap;
import java.util.Random;

public class ThemeResource {
	private static final String SCREENLOCK_ISON = "screenlock_ison";
	private static final String TAG_ISSREEN_LOCK = "baoruan_screenlock_switch";
	private static final String TAG_THEMECHANGED = "theme_changed";
	private static final String TAG_OTHER_THEME = "baoruan_other_theme";
	private static Context sContext;
	private static Resources sResources;
	private static PackageManager sPackageManager;
	private static Drawable sFolderBase;
	private static Drawable sFolderShadeClose;
	private static Drawable sFolderShadeOpen;
	private static Drawable sDefaultIcon;
	private static Drawable sAppBase;
	private static Drawable sAppShade;
	private static int sAppSize;
	private static int sAppBgPadding;

	private static Launcher sLauncher;
	private static boolean isStartScreenlock = true;
	// 主题类型：1 图标，2 背景，3 壁纸
	private final static HashMap<Integer, Theme> sThemeMap = new HashMap<Integer, Theme>(
			3);

	/**
	 * release runs before reading so drawables from a previous theme are dropped. The default icon
	 * is built last because createFilteredIconDrawable needs the size and padding that
	 * readSettings has just set. sContext is assigned only afterwards, so readSettings works from
	 * the passed context.
	 */
	public static void init(Context context) {
		SharedPreferences sp = context.getSharedPreferences(
				"theme_config", Context.MODE_PRIVATE);
		release();
		readSettings(sp, context);
		sp.registerOnSharedPreferenceChangeListener(sSpListener);
		sContext = context;
		sResources = sContext.getResources();
		sPackageManager = context.getPackageManager();
		sDefaultIcon = createFilteredIconDrawable(sPackageManager
				.getDefaultActivityIcon());
	}

	public static void setLauncher(Launcher launcher) {
		sLauncher = launcher;
	}

	public static void destroy() {
		SharedPreferences sp = sContext.getSharedPreferences(
				"theme_config", Context.MODE_PRIVATE);
		sp.unregisterOnSharedPreferenceChangeListener(sSpListener);
		release();
	}

	/**
	 * Only clears cached objects; the context, size values and listener registration stay, and
	 * getters reload drawables lazily.
	 */
	private static void release() {
		sThemeMap.clear();
		sFolderBase = null;
		sFolderShadeClose = null;
		sFolderShadeOpen = null;
		sDefaultIcon = null;
		sAppBase = null;
		sAppShade = null;
	}

	private static void readSettings(SharedPreferences sp, Context context) {
		HashMap<Integer, Theme> themeMap = sThemeMap;
		themeMap.clear();
		readSetting(sp, context, themeMap, 1);
		readSetting(sp, context, themeMap, 2);
		readSetting(sp, context, themeMap, 3);
		// 获取主题大小
		sAppSize = AlmostNexusSettingsHelper.getAppSize(context);
		// For example, a padding rate of 0.1 with size 72 gives 7.2, truncated to 7.
		sAppBgPadding = (int) (AlmostNexusSettingsHelper
				.getAppPaddingRate(context) * sAppSize);

	}

	/**
	 * Falls back to the launcher package when no name is stored or the stored one does not load as
	 * a theme, committing the corrected name so later reads agree; the theme is then loaded again
	 * from the surviving name.
	 */
	private static void readSetting(final SharedPreferences sp,
			final Context context,
			final HashMap<Integer, Theme> themeMap, final int type) {
		final String key = LauncherSettings.ThemeSettings
				.toStringType(type);
		String icPkg = sp.getString(key, null);
		if (icPkg == null) {// 默认主题
			icPkg = "com.welnotro.launcher";
			sp.edit().putString(key, icPkg).commit();
		}
		Theme icTheme = ThemeFactory.loadTheme(context, icPkg);
		if (icTheme == null) {// 如果找不到主题
			icPkg = "com.welnotro.launcher";
			sp.edit().putString(key, icPkg).commit();
		}
		icTheme = ThemeFactory.loadTheme(context, icPkg);
		themeMap.put(type, icTheme);
	}

	/**
	 * 更新别的数据，比如颜色
	 * */
	private static void updateValues() {
		final Context context = sContext;
		final SharedPreferences sp = context
				.getSharedPreferences(
						"launcher.preferences.almostnexus",
						Context.MODE_PRIVATE);
		// The launcher is detached as a listener on this preferences file while theme values are
		// written, then reattached, so it gets no change callbacks for writes made to that file in
		// between.
		final Launcher launcher = sLauncher;
		if (launcher != null) {
			sp.unregisterOnSharedPreferenceChangeListener(launcher);
		}
		AlmostNexusSettingsHelper.setDesktopTextColor(context,
				ThemeResource.getColor("desktop_text_color"));
		AlmostNexusSettingsHelper.setDesktopTextBgColor(context,
				ThemeResource.getColor("desktop_text_bg_color"));
		AlmostNexusSettingsHelper.setDrawerTextColor(context,
				ThemeResource.getColor("drawer_text_color"));
		AlmostNexusSettingsHelper.setDrawerTextColor(context,
				ThemeResource.getColor("drawer_text_color"));
		AlmostNexusSettingsHelper.setTabTextShow(context,
				ThemeResource.getBoolean("tab_text_show"));
		AlmostNexusSettingsHelper.setTabTextColor(context,
				ThemeResource.getColor("tab_text_color"));

		// 设置普通状态图片 放到主题
		AlmostNexusSettingsHelper.setDrawerBg(context, "bg_drawer");
		AlmostNexusSettingsHelper.setFuncBgType(context, 0);

		if (launcher != null) {
			sp.registerOnSharedPreferenceChangeListener(launcher);
		}
	}

	/**
	 * Only the "ic" key triggers a reload. Afterwards theme_config gets the theme-changed flag.
	 * When its "ic" package does not contain the launcher's own name, that package is stored as
	 * the other theme; otherwise the entry is removed, since putString with null removes a key.
	 */
	private static final SharedPreferences.OnSharedPreferenceChangeListener sSpListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			if ("ic".equals(key)) {
				release();
				readSettings(sharedPreferences, sContext);
				sDefaultIcon = createFilteredIconDrawable(sPackageManager
						.getDefaultActivityIcon());
				updateValues();
				if (sLauncher != null)
					sLauncher.applyTheme();
				SharedPreferences sp = sContext
						.getSharedPreferences(
								"theme_config",
								Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean(TAG_THEMECHANGED, true).commit();
				String packageName = sp.getString("ic", null);
				if (packageName != null
						&& !packageName.contains("com.welnotro.launcher")) {
					editor.putString(TAG_OTHER_THEME, packageName);
				} else {
					editor.putString(TAG_OTHER_THEME, null);
				}

				editor.commit();

			}
		}
	};

	public static final Drawable getFolderBase() {
		if (sFolderBase == null) {
			sFolderBase = getBgDrawable("folder_base");
		}
		return sFolderBase;
	}

	public static final Drawable getFolderShadeClose() {
		if (sFolderShadeClose == null) {
			sFolderShadeClose = getBgDrawable("folder_shade_close");
		}
		return sFolderShadeClose;
	}

	public static final Drawable getFolderShadeOpen() {
		if (sFolderShadeOpen == null) {
			sFolderShadeOpen = getBgDrawable("folder_shade_open");
		}
		return sFolderShadeOpen;
	}

	public static Drawable getDefaultIcon() {
		return sDefaultIcon;
	}

	/**
	 * Base index used by the previous createAppIcon call, which the next call must avoid.
	 */
	private static int index_iconbg = 0;

	/**
	 * Returns null unless Workspace.hideBase is true. Otherwise a base is reloaded on each call
	 * and stored in sAppBase, where createIconWithBase reads it. Missing names fall back to lower
	 * ones: index 3 tries app_bg_base3, then app_bg_base2, then app_bg_base, skipping
	 * app_bg_base1.
	 */
	public static final Drawable getAppBase(int index) {
		if (!Workspace.hideBase) {
			return null;
		}

		switch (index) {
		case 0:
			sAppBase = getBgDrawable("app_bg_base");
			break;
		case 1:
			sAppBase = getBgDrawable("app_bg_base1");
			if (sAppBase == null) {
				sAppBase = getBgDrawable("app_bg_base");
			}
			break;
		case 2:
			sAppBase = getBgDrawable("app_bg_base2");
			if (sAppBase == null) {
				sAppBase = getBgDrawable("app_bg_base1");
			}
			if (sAppBase == null) {
				sAppBase = getBgDrawable("app_bg_base");
			}
			break;
		case 3:
			sAppBase = getBgDrawable("app_bg_base3");
			if (sAppBase == null) {
				sAppBase = getBgDrawable("app_bg_base2");
			}
			if (sAppBase == null) {
				sAppBase = getBgDrawable("app_bg_base");
			}
			break;
		default:
			sAppBase = getBgDrawable("app_bg_base");
			break;
		}

		return sAppBase;
	}

	public static final Drawable getAppShade() {
		if (!Workspace.hideShade) {
			return null;
		}
		if (sAppShade == null) {
			sAppShade = getBgDrawable("app_bg_shade");
		}
		return sAppShade;
	}

	public static final Drawable getDesktopSelectorDrawable() {
		return getBgDrawable("shortcut_selector");
	}

	public static final Drawable getDockbarSelector() {
		return getBgDrawable("shortcut_selector");
	}

	public static final Drawable createActionIcon(Drawable icon) {
		return Utilities.createIconDrawable(icon, null, null, sAppSize,
				sAppBgPadding);
	}

	/**
	 * Picks a base index from 0 to 3 that differs from the last call, so icons built in a row get
	 * different backgrounds. Math.abs(Integer.MIN_VALUE) stays negative, but that value is a
	 * multiple of 4, so the remainder is 0 and stays in range.
	 */
	public static final Drawable createAppIcon(Drawable icon) {
		Random r = new Random();
		int index = Math.abs(r.nextInt()) % 4;
		while (index == index_iconbg) {
			index = Math.abs(r.nextInt()) % 4;
		}

		index_iconbg = index;
		return Utilities.createIconDrawable(icon, getAppBase(index),
				getAppShade(), sAppSize, sAppBgPadding);
	}

	public static final Drawable createFolderCloseIcon(Drawable folderContent) {
		return Utilities.createIconDrawable(folderContent, getFolderBase(),
				getFolderShadeClose(), sAppSize, sAppBgPadding);
	}

	public static final Drawable createFolderOpenIcon(Drawable folderContent) {
		return Utilities.createIconDrawable(folderContent, getFolderBase(),
				getFolderShadeOpen(), sAppSize, sAppBgPadding);
	}

	/**
	 * getIdentifier returns 0 for an unknown name, so a name missing from both the theme and the
	 * launcher's drawables yields null.
	 */
	public static final Drawable getDrawable(int type, String name) {
		Drawable d = sThemeMap.get(type).getDrawable(name);
		if (d == null) {
			int id = sResources.getIdentifier(name, "drawable",
					"com.welnotro.launcher");
			if (id != 0) {
				d = sResources.getDrawable(id);
			}
		}
		return d;
	}

	/**
	 * 只从主题中获取
	 * */
	public static final Drawable getDrawableOnlyInTheme(int type, String name) {
		Drawable d = sThemeMap.get(type).getDrawable(name);
		return d;
	}

	/**
	 * Lookup order: a theme icon named by AppsMap for this component, else one named after the
	 * class, then the activity icon, the application icon and the default icon. Only the AppsMap
	 * hit is scaled without padding or base; every other result goes through createAppIcon. A null
	 * package or class name yields null.
	 */
	public static final Drawable getActivityIconWithTheme(
			ComponentName componentName) {
		String packageName = componentName.getPackageName();
		String className = componentName.getClassName();
		Drawable d = null;
		boolean filtered = false;		
		if (packageName != null && className != null) {
			String name = AppsMap.getInstance().getAppIcon(componentName);
			if (name != null) {
				d = getDrawable(1, name);
				if (d != null) {
					d = Utilities.createIconDrawable(d, null, null, sAppSize,
							0);
					filtered = true;
				}
			} else {
				// For example, com.example.MainActivity becomes com_example_mainactivity.
				className = className.replace(".", "_")
						.toLowerCase();
				d = getDrawable(1, className);
			}

			// A NameNotFoundException is printed and leaves d null, so the next fallback runs.
			if (d == null) {
				try {
					d = sPackageManager.getActivityIcon(componentName);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				if (d == null) {
					try {
						d = sPackageManager.getPackageInfo(packageName, 0).applicationInfo
								.loadIcon(sPackageManager);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
			if (d == null) {
				d = getDefaultIcon();
			}
			if (!filtered) {
				d = createAppIcon(d);
			}
		}
		return d;

	}

	public static Drawable createFilteredIconDrawable(Drawable icon) {
		return Utilities.createIconDrawable(icon, null, null, sAppSize,
				sAppBgPadding);
	}

	public static Drawable createIconWithBase(Drawable icon) {
		return Utilities.createIconDrawable(icon, sAppBase, sAppShade,
				sAppSize, sAppBgPadding);
	}

	/**
	 * The theme reports -1 for a missing key and 1 for true, and anything else means false. Only a
	 * missing key falls back to the launcher's bool resource, and false is returned if that is
	 * absent too.
	 */
	public static final boolean getBoolean(String name) {
		boolean val = false;
		int b = sThemeMap.get(1).getBoolean(name);
		if (b == -1) { // key没有找到
			int id = sResources.getIdentifier(name, "bool",
					"com.welnotro.launcher");
			if (id != 0) {
				val = sResources.getBoolean(id);
			}
		} else if (b == 1) {
			val = true;
		} else {
			val = false;
		}
		return val;
	}

	/**
	 * The launcher's colour resource is consulted only when the theme lookup throws; a colour
	 * found nowhere comes back as 0.
	 */
	public static final int getColor(String name) {
		int color = 0;

		try {
			color = sThemeMap.get(1).getColor(name);
		} catch (Exception e) {
			int id = sResources.getIdentifier(name, "color",
					"com.welnotro.launcher");
			if (id != 0) {
				color = sResources.getColor(id);
			}
		}

		return color;
	}

	public static ColorStateList getColorStateList(String name) {
		ColorStateList colorStateList = sThemeMap.get(
				1).getColorStateList(name);
		if (colorStateList == null) {
			int id = sResources.getIdentifier(name, "color",
					"com.welnotro.launcher");
			colorStateList = sResources.getColorStateList(id);

		}
		return colorStateList;
	}

	public static Drawable getBgDrawable(String name) {
		return getDrawable(2, name);
	}

	public static Drawable getIcDrawable(String name) {
		return getDrawable(1, name);
	}

	public static Drawable getWallpaperInTheme() {
		return sThemeMap.get(3).getDrawablePreventOverflow(
				"wallpaper");

	}

	public static boolean isStartScreenlock() {
		return isStartScreenlock;
	}

	/**
	 * Persists the flag under screenlock_ison in its own preferences file. It needs sContext, so
	 * init must come first.
	 */
	public static void setStartScreenlock(boolean isStartScreenlock) {
		ThemeResource.isStartScreenlock = isStartScreenlock;
		SharedPreferences sPreferences = sContext
				.getSharedPreferences(
						ThemeResource.TAG_ISSREEN_LOCK,
						Context.MODE_PRIVATE);
		sPreferences.edit()
				.putBoolean(SCREENLOCK_ISON,
						ThemeResource.isStartScreenlock)
				.commit();
	}
}
