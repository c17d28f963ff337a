package com.welnotro.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.welnotro.launcher.bean.AppsMap;
import com.welnotro.launcher.bean.GetSysPackage;
import com.welnotro.launcher.bean.NotificationBean;
import com.welnotro.launcher.bean.ThemeResource;
import com.welnotro.launcher.common.message.Message;
import com.welnotro.launcher.common.message.Messager;
import com.welnotro.launcher.common.widget.IIconTextView;
import com.welnotro.launcher.config.LauncherConst;
import com.welnotro.launcher.config.LauncherSettings;
import com.welnotro.launcher.context.LauncherAppWidgetHost;
import com.welnotro.launcher.model.ActionInfo;
import com.welnotro.launcher.model.ApplicationInfo;
import com.welnotro.launcher.model.FolderInfo;
import com.welnotro.launcher.model.ItemInfo;
import com.welnotro.launcher.model.LauncherAppWidgetInfo;
import com.welnotro.launcher.model.LiveFolderInfo;
import com.welnotro.launcher.model.UserFolderInfo;
import com.welnotro.launcher.view.DragLayer;
import com.welnotro.launcher.view.PreviewPager;
import com.welnotro.launcher.view.Workspace;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The home screen, the activity the program starts in: the desktop's screens with their page
 * indicator in a drag layer. It starts the message bus, the
 * crash handler, the theme, the icon map and the model, which loads the items and binds them here
 * through LauncherCallbacks; a tap on an item starts it.
 */
public class Launcher extends Activity implements View.OnClickListener,
		SharedPreferences.OnSharedPreferenceChangeListener, LauncherCallbacks {

	private static final String LAUNCHER_PREFERENCES = "LauncherPREFERENCES";
	private static final String ALMOSTNEXUS_PREFERENCES = "launcher.preferences.almostnexus";
	private static final String KEY_EDIT_LOCKED = "editLocked";

	private static final int APPWIDGET_HOST_ID = 1024;
	/** Running this long without a crash clears the crash count. */
	private static final long CRASH_FREE_TIME = 10000;
	/** The device id the store and the update check send. */
	public static String imei;

	private static Launcher sInstance;
	private static LauncherModel sModel;
	private static boolean sCrashHandlerSet;

	/** True while the model binds the items; the dock takes no touch then. */
	public boolean mDesktopLocked = true;

	/** The model this home screen made and registered for package events. */
	private LauncherModel mModel;
	private DragLayer mDragLayer;
	private Workspace mWorkspace;
	private PreviewPager mIndicator;
	private LauncherAppWidgetHost mAppWidgetHost;

	private boolean mInEdit;
	private boolean mPaused = true;
	private boolean mOnResumeNeedsLoad;

	private final HashMap<Long, FolderInfo> mFolders = new HashMap<Long, FolderInfo>();
	/** Every launchable app as the model last bound them, for the drawer. */
	private final ArrayList<ApplicationInfo> mAllApps = new ArrayList<ApplicationInfo>();
	private ArrayList<String> mSysPackages;

	public static LauncherModel getModel() {
		return sModel;
	}

	public static Launcher getInstance() {
		return sInstance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sInstance = this;

		Messager.init(false);
		// The process's crash handler is set once: set again by a later home screen it would pass
		// the crash on to itself.
		if (!sCrashHandlerSet) {
			CrashHandler.getInstance().init(getApplicationContext());
			sCrashHandlerSet = true;
		}
		CrashHandler.getInstance().resetCrashCountAfter(CRASH_FREE_TIME);
		readImei();

		ThemeResource.init(getApplicationContext());
		ThemeResource.setLauncher(this);
		AppsMap.getInstance().init(this);
		NotificationBean.getInstance().init(this);

		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.launcher);
		setupViews();

		getSharedPreferences(ALMOSTNEXUS_PREFERENCES, Context.MODE_PRIVATE)
				.registerOnSharedPreferenceChangeListener(this);

		mAppWidgetHost = new LauncherAppWidgetHost(this, APPWIDGET_HOST_ID);
		mAppWidgetHost.startListening();

		mModel = new LauncherModel(this);
		sModel = mModel;
		registerReceiver(mModel, LauncherModel.getPackageIntentFilter());
		mModel.startLoader(this, this);

		Messager.sendEmptyMessage(LauncherConst.MessageID.ON_CREATE);

		if (getSharedPreferences(LAUNCHER_PREFERENCES, Context.MODE_PRIVATE).getInt("GuidePageIndex", 0) != 1) {
			startActivity(new Intent(this, GuidePage.class));
		}
	}

	private void readImei() {
		try {
			imei = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (RuntimeException e) {
			// no phone, or no right to read its id
			imei = null;
		}
		if (imei == null) {
			imei = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		}
	}

	private void setupViews() {
		mDragLayer = (DragLayer) findViewById(R.id.drag_layer);

		mWorkspace = (Workspace) findViewById(R.id.workspace);
		mWorkspace.setLauncher(this);
		mWorkspace.setDragger(mDragLayer);
		mIndicator = (PreviewPager) findViewById(R.id.desktop_indicator);
		mIndicator.setDotDrawable("pager_dots");
		mWorkspace.setIndicator(mIndicator);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mPaused = false;
		if (mOnResumeNeedsLoad) {
			mOnResumeNeedsLoad = false;
			mModel.startLoader(this, this);
		}
		Messager.sendEmptyMessage(LauncherConst.MessageID.ON_RESUME);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mPaused = true;
		Messager.sendEmptyMessage(LauncherConst.MessageID.ON_PAUSE);
	}

	@Override
	protected void onDestroy() {
		Messager.sendEmptyMessage(LauncherConst.MessageID.ON_DESTROY);
		unregisterReceiver(mModel);
		getSharedPreferences(ALMOSTNEXUS_PREFERENCES, Context.MODE_PRIVATE)
				.unregisterOnSharedPreferenceChangeListener(this);
		try {
			mAppWidgetHost.stopListening();
		} catch (RuntimeException e) {
			// the widget service is gone already
		}
		if (sInstance == this) {
			ThemeResource.setLauncher(null);
			sInstance = null;
		}
		super.onDestroy();
	}

	/**
	 * Home pressed while the home screen is up: whatever is open closes and the desktop and the
	 * dock go back to their default screens.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (Intent.ACTION_MAIN.equals(intent.getAction())) {
			exitEditModeIfNeed();
			if (!mPaused) {
				mWorkspace.moveToDefaultScreen();
			}
		}
	}

	/**
	 * Back closes what is open; the home screen itself stays.
	 */
	@Override
	public void onBackPressed() {
		exitEditModeIfNeed();
		Messager.sendEmptyMessage(LauncherConst.MessageID.ON_BACK_PRESSED);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		mWorkspace.readSettings();
		mWorkspace.refreshLabels();
	}

	// ---- items

	/**
	 * A tap on a desktop or dock item: an app or shortcut starts, an action runs.
	 */
	@Override
	public void onClick(View v) {
		final Object tag = v.getTag();
		if (tag instanceof ApplicationInfo) {
			startActivitySafely(((ApplicationInfo) tag).intent);
		} else if (tag instanceof ActionInfo) {
			final Message msg = Message.obtainMessage(LauncherConst.MessageID.LAUNCHER_ACTION);
			msg.arg0 = ((ActionInfo) tag).actionId;
			Messager.sendMessage(msg);
		}
	}

	public void startActivitySafely(Intent intent) {
		if (intent == null) {
			return;
		}
		final Intent start = new Intent(intent);
		start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(start);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
		} catch (SecurityException e) {
			Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The item for an activity picked in the app picker.
	 */
	public static ApplicationInfo infoFromApplicationIntent(Context context, Intent data) {
		final ComponentName component = data.getComponent();
		final PackageManager packageManager = context.getPackageManager();
		ActivityInfo info;
		try {
			info = packageManager.getActivityInfo(component, 0);
		} catch (PackageManager.NameNotFoundException nnfe) {
			info = null;
		}
		if (info == null) {
			return null;
		}
		final ApplicationInfo item = new ApplicationInfo();
		item.title = info.loadLabel(packageManager);
		if (item.title == null) {
			item.title = info.name;
		}
		item.setActivity(component, Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		item.container = -1L;
		return item;
	}

	/**
	 * The item for a shortcut an app made (ACTION_CREATE_SHORTCUT's result).
	 */
	public static ApplicationInfo infoFromShortcutIntent(Context context, Intent data) {
		final ApplicationInfo item = new ApplicationInfo();
		item.intent = (Intent) data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		item.title = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
		final Parcelable bitmap = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
		if (bitmap instanceof Bitmap) {
			item.icon = ThemeResource.createFilteredIconDrawable(
					new BitmapDrawable(context.getResources(), (Bitmap) bitmap));
		} else {
			final Parcelable extra = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
			if (extra instanceof Intent.ShortcutIconResource) {
				item.iconResource = (Intent.ShortcutIconResource) extra;
				item.icon = LauncherModel.getResourceIcon(item.iconResource);
			}
		}
		item.isShortcut = true;
		item.itemType = LauncherSettings.BaseLauncherColumns.ITEM_TYPE_SHORTCUT;
		item.container = -1L;
		return item;
	}

	// ---- dock

	public View createDockbarShortcut(int layoutResId, ViewGroup parent, ApplicationInfo info) {
		final IIconTextView view = (IIconTextView) LayoutInflater.from(this).inflate(layoutResId,
				parent, false);
		view.setIconDrawable(info.getIcon());
		view.setTag(info);
		view.setOnClickListener(this);
		return (View) view;
	}

	public View createDockbarFolder(ViewGroup parent, UserFolderInfo info) {
		final IIconTextView view = (IIconTextView) LayoutInflater.from(this).inflate(
				R.layout.item_dockbar, parent, false);
		view.setIconDrawable(info.getCloseIcon());
		view.setTag(info);
		view.setOnClickListener(this);
		return (View) view;
	}

	public View createDockbarLiveFolder(int layoutResId, ViewGroup parent, LiveFolderInfo info) {
		final IIconTextView view = (IIconTextView) LayoutInflater.from(this).inflate(layoutResId,
				parent, false);
		view.setIconDrawable(info.getIcon());
		view.setTag(info);
		view.setOnClickListener(this);
		return (View) view;
	}

	public View createDockbarActionView(ActionInfo info, ViewGroup parent) {
		final IIconTextView view = (IIconTextView) LayoutInflater.from(this).inflate(
				R.layout.item_dockbar, parent, false);
		view.setIconDrawable(info.getIcon());
		view.setTag(info);
		view.setOnClickListener(this);
		return (View) view;
	}

	// ---- state

	public Workspace getWorkspace() {
		return mWorkspace;
	}

	public DragLayer getDragLayer() {
		return mDragLayer;
	}

	public LauncherAppWidgetHost getAppWidgetHost() {
		return mAppWidgetHost;
	}

	public boolean isEditLocked() {
		return getSharedPreferences(ALMOSTNEXUS_PREFERENCES, Context.MODE_PRIVATE)
				.getBoolean(KEY_EDIT_LOCKED, false);
	}

	public void setEditLocked(boolean locked) {
		getSharedPreferences(ALMOSTNEXUS_PREFERENCES, Context.MODE_PRIVATE).edit()
				.putBoolean(KEY_EDIT_LOCKED, locked).commit();
	}

	public boolean isInEdit() {
		return mInEdit;
	}

	public void setInEdit(boolean inEdit) {
		mInEdit = inEdit;
	}

	public void exitEditModeIfNeed() {
		if (mInEdit) {
			setInEdit(false);
		}
	}

	/**
	 * Hides (true) or shows the status bar.
	 */
	public void fullScreen(boolean full) {
		if (full) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	public boolean isFullScreen() {
		return (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	/**
	 * The drawer is open when its view is shown.
	 */
	public boolean isAllAppsOpened() {
		final View allApps = findViewById(R.id.all_apps_view);
		return allApps != null && allApps.isShown();
	}

	public boolean isAllAppsClosed() {
		return !isAllAppsOpened();
	}

	// ---- the system's own apps, for the menu

	public String getSysClock() {
		return findSysPackage("clock");
	}

	public String getSysCalendar() {
		return findSysPackage("calendar");
	}

	public String getSysCalculator() {
		return findSysPackage("calculator");
	}

	public String getSysRadio() {
		return findSysPackage("radio", "fm");
	}

	/**
	 * The first system app whose package name holds one of the keys, or null.
	 */
	private String findSysPackage(String... keys) {
		if (mSysPackages == null) {
			mSysPackages = new GetSysPackage(new ArrayList<String>(), this).getListPackages();
		}
		for (String pkg : mSysPackages) {
			for (String key : keys) {
				if (pkg.contains(key)) {
					return pkg;
				}
			}
		}
		return null;
	}

	// ---- theme

	/**
	 * Called when another theme is in use: the icons, backgrounds and dots are taken from it again
	 * and the theme screens are told it is applied.
	 */
	public void applyTheme() {
		mWorkspace.readSettings();
		mWorkspace.reloadIcons();
		mIndicator.setDotDrawable("pager_dots");
		Messager.sendEmptyMessage(LauncherConst.MessageID.ON_THEME_CHANGED);
		sendBroadcast(new Intent(LauncherSettings.ThemeSettings.THEME_APPLIED));
	}

	// ---- LauncherCallbacks

	@Override
	public void startBinding() {
		mDesktopLocked = true;
		mWorkspace.clearItems();
	}

	@Override
	public void bindItems(ArrayList<ItemInfo> shortcuts, int start, int end) {
		for (int i = start; i < end; i++) {
			final ItemInfo item = shortcuts.get(i);
			if (item.container == LauncherSettings.BaseLauncherColumns.CONTAINER_DESKTOP) {
				mWorkspace.addInScreen(item.screen, item);
			}
		}
	}

	@Override
	public void finishBindingItems() {
		mDesktopLocked = false;
	}

	@Override
	public void bindAppWidget(LauncherAppWidgetInfo info) {
		final AppWidgetProviderInfo provider = AppWidgetManager.getInstance(this).getAppWidgetInfo(
				info.appWidgetId);
		final AppWidgetHostView view = mAppWidgetHost.createView(this, info.appWidgetId, provider);
		view.setTag(info);
		mWorkspace.addInScreen(view, info);
	}

	@Override
	public void bindFolders(HashMap<Long, FolderInfo> folders) {
		mFolders.clear();
		mFolders.putAll(folders);
	}

	@Override
	public void bindAllApplications(ArrayList<ApplicationInfo> apps) {
		mAllApps.clear();
		mAllApps.addAll(apps);
	}

	@Override
	public void bindAppsAdded(ArrayList<ApplicationInfo> apps) {
		mAllApps.addAll(apps);
		updateItemsOf(apps);
	}

	@Override
	public void bindAppsUpdated(ArrayList<ApplicationInfo> apps) {
		updateItemsOf(apps);
	}

	/**
	 * The items of a removed package are gone from the model and the database already; their
	 * views go too.
	 */
	@Override
	public void bindAppsRemoved(ArrayList<ApplicationInfo> apps, boolean permanent) {
		mAllApps.removeAll(apps);
		for (String pkg : packagesOf(apps)) {
			if (permanent) {
				mWorkspace.removeShortcutsOf(pkg);
			} else {
				mWorkspace.updateShortcutsOf(pkg);
			}
		}
	}

	private void updateItemsOf(ArrayList<ApplicationInfo> apps) {
		for (String pkg : packagesOf(apps)) {
			mWorkspace.updateShortcutsOf(pkg);
		}
	}

	private static String packageOf(ApplicationInfo app) {
		final ComponentName name = app.intent != null ? app.intent.getComponent() : null;
		return name != null ? name.getPackageName() : null;
	}

	private static ArrayList<String> packagesOf(ArrayList<ApplicationInfo> apps) {
		final ArrayList<String> packages = new ArrayList<String>();
		for (ApplicationInfo app : apps) {
			final String pkg = packageOf(app);
			if (pkg != null && !packages.contains(pkg)) {
				packages.add(pkg);
			}
		}
		return packages;
	}

	@Override
	public void bindPackagesUpdated() {
		mWorkspace.reloadIcons();
	}

	@Override
	public void onThemeChanged() {
		applyTheme();
	}

	@Override
	public int getCurrentWorkspaceScreen() {
		return mWorkspace.getCurrentScreen();
	}

	@Override
	public boolean isAllAppsVisible() {
		return isAllAppsOpened();
	}

	@Override
	public void bindSearchablesChanged() {
		mWorkspace.reloadIcons();
	}

	/**
	 * While the home screen is paused a reload waits for the next resume.
	 */
	@Override
	public boolean setLoadOnResume() {
		if (mPaused) {
			mOnResumeNeedsLoad = true;
			return true;
		}
		return false;
	}
}
