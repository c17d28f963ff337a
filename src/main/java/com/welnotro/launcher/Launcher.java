/*
 * Runs the home screen. onCreate sets up the shared helpers, the views, the widget host and the
 * model, then starts the loader; its callbacks (startBinding, bindItems, finishBindingItems and
 * the bind methods for package events) fill the desktop, the dock and the drawer list. Taps are
 * dispatched by the type of the view's tag. Picker and dialog results come back through
 * onActivityResult, which routes each request code to the settings, add-item, dock or widget
 * handling. The static fields expose the latest instance, and mPaused defers model reloads to the
 * next resume.
 */
package com.welnotro.launcher;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.Dialog;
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.welnotro.appwidgets.WidgetManagerActivity;
import com.welnotro.launcher.adapter.ApplicationsAdapter;
import com.welnotro.launcher.bean.ActionList;
import com.welnotro.launcher.bean.AppsMap;
import com.welnotro.launcher.bean.GetSysPackage;
import com.welnotro.launcher.bean.MenuBean;
import com.welnotro.launcher.bean.NotificationBean;
import com.welnotro.launcher.bean.ThemeResource;
import com.welnotro.launcher.common.message.Message;
import com.welnotro.launcher.common.message.Messager;
import com.welnotro.launcher.common.widget.IIconTextView;
import com.welnotro.launcher.config.AlmostNexusSettingsHelper;
import com.welnotro.launcher.config.LauncherConst;
import com.welnotro.launcher.config.LauncherSettings;
import com.welnotro.launcher.context.LauncherAppWidgetHost;
import com.welnotro.launcher.context.WallpaperService;
import com.welnotro.launcher.model.ActionInfo;
import com.welnotro.launcher.model.ApplicationInfo;
import com.welnotro.launcher.model.BrWidget;
import com.welnotro.launcher.model.FolderInfo;
import com.welnotro.launcher.model.ItemInfo;
import com.welnotro.launcher.model.LauncherAppWidgetInfo;
import com.welnotro.launcher.model.LiveFolderInfo;
import com.welnotro.launcher.model.UserFolderInfo;
import com.welnotro.launcher.view.AllAppsLayout;
import com.welnotro.launcher.view.BrWidgetHostView;
import com.welnotro.launcher.view.CellLayout;
import com.welnotro.launcher.view.DeskFolder;
import com.welnotro.launcher.view.DeleteZone;
import com.welnotro.launcher.view.Dockbar;
import com.welnotro.launcher.view.DragController;
import com.welnotro.launcher.view.DragLayer;
import com.welnotro.launcher.view.FlingGesture;
import com.welnotro.launcher.view.DragSource;
import com.welnotro.launcher.view.FuncFolder;
import com.welnotro.launcher.view.PreviewPager;
import com.welnotro.launcher.view.QuickActionWindow;
import com.welnotro.launcher.view.TabHostLayout;
import com.welnotro.launcher.view.TabLayout;
import com.welnotro.launcher.view.TabMusicLayout;
import com.welnotro.launcher.view.TabPicLayout;
import com.welnotro.launcher.view.TabVideoLayout;
import com.welnotro.launcher.view.UserFolder;
import com.welnotro.launcher.view.Workspace;
import com.welnotro.store.downloadutill.CacheHoder;

import java.net.URISyntaxException;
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

	/**
	 * This file only reads the guide page index from these preferences. The desktop settings, the
	 * bindings and the edit lock live in ALMOSTNEXUS_PREFERENCES.
	 */
	private static final String LAUNCHER_PREFERENCES = "LauncherPREFERENCES";
	private static final String ALMOSTNEXUS_PREFERENCES = "launcher.preferences.almostnexus";
	private static final String KEY_EDIT_LOCKED = "editLocked";

	/**
	 * Widget ids that mAppWidgetHost allocates belong to the host with this id.
	 */
	private static final int APPWIDGET_HOST_ID = 1024;
	/** Running this long without a crash clears the crash count. */
	private static final long CRASH_FREE_TIME = 10000;
	/** The device id the store and the update check send. */
	public static String imei;

	/**
	 * Set in every onCreate. It is cleared only by the destroy of the instance it still points to.
	 */
	private static Launcher sInstance;
	/**
	 * Overwritten by each onCreate and never cleared in this class.
	 */
	private static LauncherModel sModel;
	/**
	 * Static, so the flag outlives one activity and holds for the whole process.
	 */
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
	/**
	 * Starts as true, so a reload the model asks for before the first onResume is deferred.
	 */
	private boolean mPaused = true;
	/**
	 * Set by setLoadOnResume while paused, and used once by the next onResume.
	 */
	private boolean mOnResumeNeedsLoad;

	/**
	 * bindFolders replaces this map wholesale on every load.
	 */
	private final HashMap<Long, FolderInfo> mFolders = new HashMap<Long, FolderInfo>();
	/** Every launchable app as the model last bound them, for the drawer. */
	private final ArrayList<ApplicationInfo> mAllApps = new ArrayList<ApplicationInfo>();
	/**
	 * Filled on the first findSysPackage call and then reused for the life of this instance.
	 */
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

		// The message bus is set up first. This method later sends ON_CREATE through it.
		Messager.init(false);
		// The process's crash handler is set once: set again by a later home screen it would pass
		// the crash on to itself.
		if (!sCrashHandlerSet) {
			CrashHandler.getInstance().init(getApplicationContext());
			sCrashHandlerSet = true;
		}
		// Unlike the handler, which is installed once, this countdown restarts on every creation.
		CrashHandler.getInstance().resetCrashCountAfter(CRASH_FREE_TIME);
		readImei();
		// A trailing slash is added, so users of appCache can append a file name directly.
		CacheHoder.appCache = getCacheDir() + "/";

		ThemeResource.init(getApplicationContext());
		ThemeResource.setLauncher(this);
		AppsMap.getInstance().init(this);
		NotificationBean.getInstance().init(this);

		// Android requires window features to be requested before setContentView adds content.
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.launcher);
		setupViews();

		// Unregistered in onDestroy under the same preferences name.
		getSharedPreferences(ALMOSTNEXUS_PREFERENCES, Context.MODE_PRIVATE)
				.registerOnSharedPreferenceChangeListener(this);

		mAppWidgetHost = new LauncherAppWidgetHost(this, APPWIDGET_HOST_ID);
		// Paired with stopListening in onDestroy.
		mAppWidgetHost.startListening();

		mModel = new LauncherModel(this);
		// sModel must be set before setupAllApps, which reads the model's applications adapter and
		// recent items through it.
		sModel = mModel;
		setupAllApps();
		// The model is the broadcast receiver for package events. onDestroy unregisters it.
		registerReceiver(mModel, LauncherModel.getPackageIntentFilter());
		// The loader starts only after the views and the drawer are set up, so its callbacks find
		// them ready.
		mModel.startLoader(this, this);

		Messager.sendEmptyMessage(LauncherConst.MessageID.ON_CREATE);

		// Any stored index other than 1, including the default 0 when none is stored, opens the
		// guide again on each creation.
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
		// A null id from the telephony service, or the exception path, falls back to ANDROID_ID.
		if (imei == null) {
			imei = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		}
	}

	private void setupViews() {
		mDragLayer = (DragLayer) findViewById(R.id.drag_layer);

		mWorkspace = (Workspace) findViewById(R.id.workspace);
		mWorkspace.setLauncher(this);
		// The drag layer is the workspace's dragger. The indicator must be found before
		// readHomeSettings, which sets its visibility.
		mWorkspace.setDragger(mDragLayer);
		mIndicator = (PreviewPager) findViewById(R.id.desktop_indicator);
		mIndicator.setDotDrawable("pager_dots");
		mWorkspace.setIndicator(mIndicator);
		readHomeSettings();
	}

	/** The desktop settings' orientation and page indicator (uiDots). */
	private void readHomeSettings() {
		// Also called on every preference change, so the orientation and dots follow the settings
		// live.
		setRequestedOrientation(AlmostNexusSettingsHelper.getHomeOrientation(this));
		mIndicator.setVisibility(AlmostNexusSettingsHelper.getUIDots(this) ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mPaused = false;
		if (mOnResumeNeedsLoad) {
			// The flag is cleared before the load starts, so one deferred request causes exactly
			// one load.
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
		// ON_DESTROY goes out first, while the views and the model are still in place.
		Messager.sendEmptyMessage(LauncherConst.MessageID.ON_DESTROY);
		destroyAllApps();
		unregisterReceiver(mModel);
		getSharedPreferences(ALMOSTNEXUS_PREFERENCES, Context.MODE_PRIVATE)
				.unregisterOnSharedPreferenceChangeListener(this);
		try {
			mAppWidgetHost.stopListening();
		} catch (RuntimeException e) {
			// the widget service is gone already
		}
		// If a newer Launcher was created before this one is destroyed, sInstance already points
		// to it and the shared theme link is left alone.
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
			// When the flag is absent, the home screen was already in front before this intent.
			// Only such a press may run the home-key binding; a binding that runs ends the
			// handling.
			final boolean alreadyOnHome = (intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) == 0;
			if (alreadyOnHome && runBinding(AlmostNexusSettingsHelper.KEY_HOME_BINDING, R.string.config_homeBinding)) {
				return;
			}
			exitEditModeIfNeed();
			closeFolder();
			// While paused, the drawer closes without animation and neither screen is moved to its
			// default.
			closeAllApps(!mPaused);
			if (!mPaused) {
				mWorkspace.moveToDefaultScreen();
				getDockbar().moveToDefaultScreen();
			}
		}
	}

	/**
	 * Back closes what is open; the home screen itself stays.
	 */
	@Override
	public void onBackPressed() {
		exitEditModeIfNeed();
		// Each press closes at most one layer: an open folder first, then the drawer.
		if (mOpenFolder != null) {
			closeFolder();
		} else if (!isAllAppsClosed()) {
			// inside a picture album or a music album, back goes to the albums first
			if (mAllAppsLayout.judge()) {
				closeAllApps(true);
			} else {
				mAllAppsLayout.setToFirst();
			}
		}
		// The message is sent on every press, even when nothing was open.
		Messager.sendEmptyMessage(LauncherConst.MessageID.ON_BACK_PRESSED);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Any key in these preferences re-reads the desktop settings and labels. Only the drawer
		// background key also redraws the drawer's wallpaper.
		mWorkspace.readSettings();
		mWorkspace.refreshLabels();
		readHomeSettings();
		if (AlmostNexusSettingsHelper.KEY_DRAWER_BG.equals(key)) {
			mAllAppsLayout.updateWallpaper();
		}
	}

	// ---- items

	/**
	 * A tap on a desktop or dock item: an app or shortcut starts, an action runs.
	 */
	@Override
	public void onClick(View v) {
		final Object tag = v.getTag();
		// A tag of any other type, such as a widget's info, makes the tap do nothing.
		if (tag instanceof ApplicationInfo) {
			startActivitySafely(((ApplicationInfo) tag).intent);
		} else if (tag instanceof UserFolderInfo) {
			openFolder(v, (UserFolderInfo) tag);
		} else if (tag instanceof ActionInfo) {
			final Message msg = Message.obtainMessage(LauncherConst.MessageID.LAUNCHER_ACTION);
			// An action's id travels as arg0 of LAUNCHER_ACTION, the same message runBinding sends
			// for a bound action.
			msg.arg0 = ((ActionInfo) tag).actionId;
			Messager.sendMessage(msg);
		}
	}

	public void startActivitySafely(Intent intent) {
		if (intent == null) {
			return;
		}
		// Works on a copy, so adding NEW_TASK leaves the item's stored intent unchanged. A null
		// intent is ignored silently.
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
		// An unknown component gives null, and onAddItemResult then adds nothing.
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
		// -1 means no container yet. addToCurrentScreen passes CONTAINER_DESKTOP when it stores
		// the item.
		item.container = -1L;
		return item;
	}

	/**
	 * The item for a shortcut an app made (ACTION_CREATE_SHORTCUT's result).
	 */
	public static ApplicationInfo infoFromShortcutIntent(Context context, Intent data) {
		final ApplicationInfo item = new ApplicationInfo();
		// The intent is null when the result lacks the extra, and startActivitySafely then ignores
		// taps on the shortcut.
		item.intent = (Intent) data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		item.title = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
		final Parcelable bitmap = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
		// A bitmap icon wins over an icon resource. With neither, icon keeps the value a new
		// ApplicationInfo has.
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
		return createDockbarView(layoutResId, parent, info, info.getIcon());
	}

	public View createDockbarFolder(ViewGroup parent, UserFolderInfo info) {
		// Folders always use the fixed dock layout and their closed icon.
		return createDockbarView(R.layout.item_dockbar, parent, info, info.getCloseIcon());
	}

	public View createDockbarLiveFolder(int layoutResId, ViewGroup parent, LiveFolderInfo info) {
		return createDockbarView(layoutResId, parent, info, info.getIcon());
	}

	public View createDockbarActionView(ActionInfo info, ViewGroup parent) {
		return createDockbarView(R.layout.item_dockbar, parent, info, info.getIcon());
	}

	private View createDockbarView(int layoutResId, ViewGroup parent, ItemInfo info, Drawable icon) {
		// The layout's root must implement IIconTextView. The tag carries the item, which onClick
		// dispatches on.
		final IIconTextView view = (IIconTextView) LayoutInflater.from(this).inflate(layoutResId,
				parent, false);
		view.setIconDrawable(icon);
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
		// Read from the preferences on each call, never cached.
		return getSharedPreferences(ALMOSTNEXUS_PREFERENCES, Context.MODE_PRIVATE)
				.getBoolean(KEY_EDIT_LOCKED, false);
	}

	public void setEditLocked(boolean locked) {
		// commit writes synchronously before returning.
		getSharedPreferences(ALMOSTNEXUS_PREFERENCES, Context.MODE_PRIVATE).edit()
				.putBoolean(KEY_EDIT_LOCKED, locked).commit();
	}

	public boolean isInEdit() {
		return mInEdit;
	}

	/**
	 * Edit mode: the dock's, the drawer's and an open folder's items show their delete badge.
	 */
	public void setInEdit(boolean inEdit) {
		mInEdit = inEdit;
		// before its first layout the dock has no pages to mark
		final Dockbar dockbar = getDockbar();
		if (dockbar != null && dockbar.getChildCount() > 0) {
			dockbar.setInEdit(inEdit);
		}
		// mAllAppsLayout is null until setupAllApps has run in onCreate.
		if (mAllAppsLayout != null) {
			mAllAppsLayout.getAllApps().setInEdit(inEdit);
		}
		if (mOpenFolder != null) {
			mOpenFolder.setInEdit(inEdit);
		}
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
		// Reads the window's current flags, so the result reflects any change to FLAG_FULLSCREEN,
		// not only fullScreen calls.
		return (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	/**
	 * The drawer is open once its open effect has ended.
	 */
	public boolean isAllAppsOpened() {
		return mAllAppsLayout.isOpened();
	}

	public boolean isAllAppsClosed() {
		// Compares the drawer's state with CLOSED instead of negating isAllAppsOpened.
		return mAllAppsLayout.getState() == TabHostLayout.CLOSED;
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
		// The package list's order wins over the key order. If a package containing "fm" comes
		// before one containing "radio", the "fm" package is returned. Keys match as substrings
		// anywhere in the name.
		return findSysPackage("radio", "fm");
	}

	/**
	 * The first system app whose package name holds one of the keys, or null.
	 */
	private String findSysPackage(String... keys) {
		if (mSysPackages == null) {
			// Built once per instance, so system packages installed later are not found.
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
		// Settings are read before the icons are reloaded, and labels are refreshed after them.
		// The broadcast goes out last, once every view is updated.
		mWorkspace.readSettings();
		reloadIcons();
		mWorkspace.refreshLabels();
		mIndicator.setDotDrawable("pager_dots");
		getDockbar().updateUiWithTheme();
		((DeleteZone) findViewById(R.id.delete_zone)).updateUiWithTheme();
		updateAllAppsTheme();
		Messager.sendEmptyMessage(LauncherConst.MessageID.ON_THEME_CHANGED);
		sendBroadcast(new Intent(LauncherSettings.ThemeSettings.THEME_APPLIED));
	}

	// ---- LauncherCallbacks

	@Override
	public void startBinding() {
		// Clearing first keeps a repeated load from duplicating views. mDesktopLocked stays true
		// until finishBindingItems.
		mDesktopLocked = true;
		mWorkspace.clearItems();
		getDockbar().releaseCellViews();
	}

	@Override
	public void bindItems(ArrayList<ItemInfo> shortcuts, int start, int end) {
		// The range is half-open: start 0 and end 3 binds indices 0, 1 and 2. Items in any
		// container other than the desktop or the dock are skipped here.
		for (int i = start; i < end; i++) {
			final ItemInfo item = shortcuts.get(i);
			if (item.container == LauncherSettings.BaseLauncherColumns.CONTAINER_DESKTOP) {
				mWorkspace.addInScreen(item.screen, item);
			} else if (item.container == LauncherSettings.BaseLauncherColumns.CONTAINER_DOCKBAR) {
				bindDockbarItem(item);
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
		// The whole map is replaced, not merged.
		mFolders.clear();
		mFolders.putAll(folders);
	}

	@Override
	public void bindAllApplications(ArrayList<ApplicationInfo> apps) {
		mAllApps.clear();
		// The drawer lists are refreshed from the model after each change to mAllApps.
		mAllApps.addAll(apps);
		updateAllApps();
	}

	@Override
	public void bindAppsAdded(ArrayList<ApplicationInfo> apps) {
		mAllApps.addAll(apps);
		updateItemsOf(apps);
		updateAllApps();
	}

	@Override
	public void bindAppsUpdated(ArrayList<ApplicationInfo> apps) {
		updateItemsOf(apps);
		updateAllApps();
	}

	/**
	 * The items of a removed package are gone from the model and the database already; their
	 * views go too.
	 */
	@Override
	public void bindAppsRemoved(ArrayList<ApplicationInfo> apps, boolean permanent) {
		// Removal relies on ApplicationInfo's equals.
		mAllApps.removeAll(apps);
		updateAllApps();
		for (String pkg : packagesOf(apps)) {
			// A permanent removal drops the desktop shortcuts and the dock cells. Otherwise only
			// the desktop shortcuts are refreshed and the dock keeps its items.
			if (permanent) {
				mWorkspace.removeShortcutsOf(pkg);
				releaseDockbarItemsOf(pkg);
			} else {
				mWorkspace.updateShortcutsOf(pkg);
			}
		}
	}

	private void updateItemsOf(ArrayList<ApplicationInfo> apps) {
		final ArrayList<String> packages = packagesOf(apps);
		for (String pkg : packages) {
			mWorkspace.updateShortcutsOf(pkg);
		}
		// Iterates over a snapshot of the model's dock items. Matching dock apps get their icon
		// reloaded and are bound again.
		for (ItemInfo item : new ArrayList<ItemInfo>(mModel.getDockbarItems())) {
			if (item instanceof ApplicationInfo && packages.contains(packageOf((ApplicationInfo) item))) {
				((ApplicationInfo) item).reloadIcon();
				bindDockbarItem(item);
			}
		}
	}

	/**
	 * Empties the dock cells that start an activity of pkg (the model has dropped their items).
	 */
	private void releaseDockbarItemsOf(String pkg) {
		final Dockbar dockbar = getDockbar();
		// Each dock page is a ViewGroup whose children are its cells. Cells are released by page
		// and child index.
		for (int page = 0; page < dockbar.getChildCount(); page++) {
			final ViewGroup cells = (ViewGroup) dockbar.getChildAt(page);
			for (int x = 0; x < cells.getChildCount(); x++) {
				final Object tag = cells.getChildAt(x).getTag();
				if (tag instanceof ApplicationInfo && pkg.equals(packageOf((ApplicationInfo) tag))) {
					dockbar.releaseCellView(page, x);
				}
			}
		}
	}

	private static String packageOf(ApplicationInfo app) {
		// Null when the item has no intent or the intent names no explicit component. Such items
		// never match a package.
		final ComponentName name = app.intent != null ? app.intent.getComponent() : null;
		return name != null ? name.getPackageName() : null;
	}

	private static ArrayList<String> packagesOf(ArrayList<ApplicationInfo> apps) {
		final ArrayList<String> packages = new ArrayList<String>();
		for (ApplicationInfo app : apps) {
			final String pkg = packageOf(app);
			// Removes duplicates and keeps order: apps in packages a, a, b give [a, b]. Items
			// without a package are skipped.
			if (pkg != null && !packages.contains(pkg)) {
				packages.add(pkg);
			}
		}
		return packages;
	}

	@Override
	public void bindPackagesUpdated() {
		// Both package and searchable changes only reload the desktop's icons.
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
		// Returns true when the reload was deferred to onResume, false when the home screen is
		// running.
		if (mPaused) {
			mOnResumeNeedsLoad = true;
			return true;
		}
		return false;
	}

	// ---- the drawer and the folders

	private TabHostLayout mAllAppsLayout;
	/** The folder shown over the desktop, the dock or the drawer, or null. */
	private UserFolder mOpenFolder;

	/** A desktop or dock folder that doesn't fit under its icon moves the desktop up. */
	private final UserFolder.AnchorSpace mDesktopSpace = new UserFolder.AnchorSpace() {
		// Only a vertical scroll results, by the difference of the deltas: deltaX 10 and deltaY 50
		// scroll the desktop by 40.
		public void animeScroll(int deltaX, int deltaY) {
			mWorkspace.scrollBy(0, deltaY - deltaX);
		}
	};

	/**
	 * The drawer takes the drag layer and the model's lists: the apps tab shows the drawer's items,
	 * the recent tab the recent apps.
	 */
	private void setupAllApps() {
		mAllAppsLayout = (TabHostLayout) findViewById(android.R.id.tabhost);
		final AllAppsLayout allApps = mAllAppsLayout.getAllApps();
		allApps.setDragController(mDragLayer);
		// The apps tab uses the model's own adapter. The recent tab gets a new adapter over the
		// model's recent list; updateAllApps refreshes both.
		allApps.setApps(sModel.getApplicationsAdapter());
		allApps.setRecents(new ApplicationsAdapter(this, sModel.getRecentItems(), R.layout.item_drawer));
		allApps.setNumRows(AlmostNexusSettingsHelper.getDrawerRows(this));
		// Both drawer pages use the same margin from the settings.
		final int margin = AlmostNexusSettingsHelper.getPageHorizontalMargin(this);
		allApps.getAppsLayout().getDrawer().setPageHorizontalMargin(margin);
		allApps.getRecentLayout().getDrawer().setPageHorizontalMargin(margin);
		allApps.updateUiWithTheme();
	}

	/** The model's drawer or recent list changed. */
	private void updateAllApps() {
		final AllAppsLayout allApps = mAllAppsLayout.getAllApps();
		allApps.getAppsLayout().getDrawer().updateAppList();
		allApps.getRecentLayout().getDrawer().updateAppList();
	}

	/** The drawer lets go of its adapter and the media tabs of their storage receivers. */
	private void destroyAllApps() {
		// Each media tab unregisters what it registered, because the activity is going away.
		mAllAppsLayout.getAllApps().onDestroy();
		((TabPicLayout) findViewById(R.id.tab_pic)).unRegister();
		((TabMusicLayout) findViewById(R.id.tab_music)).unRegister();
		((TabVideoLayout) findViewById(R.id.tab_video)).unRegister();
	}

	private void updateAllAppsTheme() {
		mAllAppsLayout.updateUiWithTheme();
		mAllAppsLayout.getAllApps().updateUiWithTheme();
		mAllAppsLayout.getAllApps().clearView();
	}

	public TabHostLayout getAllAppsLayout() {
		return mAllAppsLayout;
	}

	/**
	 * Opens the drawer with the open effect the setting picks.
	 */
	public void openAllApps(boolean animated) {
		// Any open folder closes first, so none stays behind the drawer.
		closeFolder();
		mAllAppsLayout.open(animated, AlmostNexusSettingsHelper.getHomeScreenEffects(this));
	}

	/**
	 * Closes the drawer, its open menu and a folder open in it.
	 */
	public void closeAllApps(boolean animated) {
		// Works only once the drawer is fully open. A close during the open effect does nothing.
		if (mAllAppsLayout.isOpened()) {
			closeFolder();
			((TabLayout) mAllAppsLayout.getAllApps().getCurrentView()).closeMenu();
			mAllAppsLayout.close(animated, AlmostNexusSettingsHelper.getHomeScreenEffects(this));
		}
	}

	/**
	 * What covers the desktop closes: a folder and the drawer.
	 */
	public void showDesktop() {
		closeFolder();
		closeAllApps(false);
	}

	/**
	 * Opens the folder whose icon was tapped above (or below) the icon: a drawer folder inside the
	 * drawer, a desktop or dock folder over the desktop.
	 */
	private void openFolder(View icon, UserFolderInfo info) {
		// At most one folder is open: opening a second closes the first.
		closeFolder();
		final UserFolder folder;
		if (info.container == LauncherSettings.BaseLauncherColumns.CONTAINER_APPDRAWER) {
			folder = FuncFolder.fromXml(this, icon, mAllAppsLayout.getAllApps().getAppsLayout().getDrawer());
		} else {
			folder = DeskFolder.fromXml(this, icon, mDesktopSpace);
		}
		folder.setFolderIcon((IIconTextView) icon);
		// A new folder starts in the current edit state, so its badges match the rest of the
		// screen.
		folder.setInEdit(mInEdit);
		folder.show();
		mOpenFolder = folder;
	}

	public void closeFolder() {
		if (mOpenFolder != null) {
			mOpenFolder.dismiss();
			mOpenFolder = null;
		}
	}

	/**
	 * Asks the folder's new name; an empty name changes nothing.
	 */
	public void showRenameDialog(final UserFolderInfo info, final UserFolder folder) {
		final View layout = getLayoutInflater().inflate(R.layout.rename_folder, null);
		final EditText input = (EditText) layout.findViewById(R.id.folder_name);
		input.setText(info.title);
		input.selectAll();
		new AlertDialog.Builder(this).setTitle(R.string.rename_folder_title).setView(layout)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Trimming means a name of only spaces also counts as empty. The database
						// is updated before the folder's shown name.
						final String name = input.getText().toString().trim();
						if (name.length() > 0) {
							info.title = name;
							LauncherModel.updateItemInDatabase(Launcher.this, info);
							folder.setFolderName(name);
						}
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	// ---- the launcher's own widgets and the system's app widgets

	private static final int REQUEST_CREATE_APPWIDGET = 5;
	/**
	 * Every request code here and below must be distinct, because onActivityResult dispatches on
	 * the code alone.
	 */
	private static final int REQUEST_PICK_APPWIDGET = 9;

	/**
	 * Puts one of the launcher's own widgets (LauncherSettings.Favorites.BRWIDGET_*, 2001 to 2007)
	 * on the current screen where there is room; false, with a message, when there is none.
	 */
	public boolean addBrWidget(int tag) {
		final BrWidget info = new BrWidget(tag);
		switch (tag) {
		case LauncherSettings.Favorites.BRWIDGET_TASKMAN:
			info.spanX = 1;
			info.spanY = 1;
			break;
		case LauncherSettings.Favorites.BRWIDGET_SEARCH:
		case LauncherSettings.Favorites.BRWIDGET_SWITCHER:
			info.spanX = 4;
			info.spanY = 1;
			break;
		case LauncherSettings.Favorites.BRWIDGET_BADVER:
			info.spanX = 4;
			info.spanY = 3;
			break;
		// Every tag not named above gets 4 by 2 cells.
		default:
			info.spanX = 4;
			info.spanY = 2;
		}
		// A null view makes the workspace build the item's view itself through addInScreen(screen,
		// info).
		return addToCurrentScreen(info, null);
	}

	/** The view of one of the launcher's own widgets: its layout in a BrWidgetHostView. */
	public View createBrWidgetView(BrWidget info) {
		final int layout;
		switch (info.widgetId) {
		case LauncherSettings.Favorites.BRWIDGET_CLOCK:
			layout = R.layout.clock_app_ly;
			break;
		case LauncherSettings.Favorites.BRWIDGET_SEARCH:
			layout = R.layout.widgetsearch;
			break;
		case LauncherSettings.Favorites.BRWIDGET_TASKMAN:
			layout = R.layout.single_key_clearcache;
			break;
		case LauncherSettings.Favorites.BRWIDGET_SWITCHER:
			layout = R.layout.switcher_widget;
			break;
		case LauncherSettings.Favorites.BRWIDGET_SADVER:
			layout = R.layout.dayadvert_widget;
			break;
		case LauncherSettings.Favorites.BRWIDGET_BADVER:
			layout = R.layout.badvert_widget;
			break;
		case LauncherSettings.Favorites.BRWIDGET_WEATHERCLOCK:
			layout = R.layout.appwidget_weather_clock;
			break;
		default:
			// A tag with no layout here yields null.
			return null;
		}
		final BrWidgetHostView view = new BrWidgetHostView(this, layout);
		view.setTag(info);
		// A long press goes to the workspace, which starts the widget's drag.
		view.setOnLongClickListener(mWorkspace);
		return view;
	}

	/** The add dialog's system widgets: the system's picker, with an id for the new widget. */
	public void pickAppWidget() {
		final Intent pick = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
		// The id is allocated before the picker opens. onActivityResult deletes it when the pick
		// fails, is cancelled or finds no room.
		pick.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetHost.allocateAppWidgetId());
		startActivityForResult(pick, REQUEST_PICK_APPWIDGET);
	}

	// ---- desktop settings (request 15) and the gesture and home-key bindings they store

	private static final int REQUEST_DESKTOP_SETTINGS = 15;
	private FlingGesture mBindingGesture;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The settings result is handled on its own and ends the dispatch.
		if (requestCode == REQUEST_DESKTOP_SETTINGS) {
			onDesktopSettingsResult(resultCode);
			return;
		}
		if (onAddItemResult(requestCode, resultCode, data)) {
			return;
		}
		// && binds tighter than ||: the method returns for any code other than the two widget
		// requests, or when data is null.
		if (requestCode != REQUEST_PICK_APPWIDGET && requestCode != REQUEST_CREATE_APPWIDGET || data == null) {
			return;
		}
		// The extra's -1 default has no provider info, so it takes the first branch, where nothing
		// is deleted.
		final int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		final AppWidgetProviderInfo provider = AppWidgetManager.getInstance(this).getAppWidgetInfo(appWidgetId);
		if (resultCode != RESULT_OK || provider == null) {
			if (appWidgetId != -1) {
				mAppWidgetHost.deleteAppWidgetId(appWidgetId);
			}
		} else if (requestCode == REQUEST_PICK_APPWIDGET && provider.configure != null) {
			final Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
			configure.setComponent(provider.configure);
			configure.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			startActivityForResult(configure, REQUEST_CREATE_APPWIDGET);
		} else {
			final LauncherAppWidgetInfo info = new LauncherAppWidgetInfo(appWidgetId);
			// a widget of n cells asks for 70n - 30 dp
			final float density = getResources().getDisplayMetrics().density;
			final CellLayout layout = mWorkspace.getScreenLayout(mWorkspace.getCurrentScreen());
			// Example: minWidth 250 px at density 1.5 is 166.7 dp; (166.7 + 30) / 70 = 2.81,
			// rounded up to 3 cells. The result is clamped between 1 and the screen's column
			// count, and the height is computed the same way.
			info.spanX = Math.max(1, Math.min(layout.getCountX(), (int) Math.ceil((provider.minWidth / density + 30) / 70)));
			info.spanY = Math.max(1, Math.min(layout.getCountY(), (int) Math.ceil((provider.minHeight / density + 30) / 70)));
			final AppWidgetHostView view = mAppWidgetHost.createView(this, appWidgetId, provider);
			view.setTag(info);
			if (!addToCurrentScreen(info, view)) {
				// With no room, the id is released so no unplaced widget stays allocated.
				mAppWidgetHost.deleteAppWidgetId(appWidgetId);
			}
		}
	}

	/** Stores a new desktop item at the first room on the current screen and shows it. */
	private boolean addToCurrentScreen(ItemInfo info, View view) {
		final int screen = mWorkspace.getCurrentScreen();
		final int[] cell = new int[2];
		// cell receives the column and row of the free block. The result is false when no spanX by
		// spanY block is vacant.
		if (!mWorkspace.getScreenLayout(screen).findAllVacantCells(null, null).findCellForSpan(cell, info.spanX, info.spanY)) {
			Toast.makeText(this, R.string.out_of_space, Toast.LENGTH_SHORT).show();
			return false;
		}
		// The item is stored in the database first, then added to the model, then shown.
		LauncherModel.addItemToDesktopDatabase(this, info, LauncherSettings.BaseLauncherColumns.CONTAINER_DESKTOP, screen, cell[0], cell[1], false);
		sModel.addDesktopItem(info);
		if (view == null) {
			mWorkspace.addInScreen(screen, info);
		} else {
			mWorkspace.addInScreen(view, info);
		}
		return true;
	}

	/**
	 * The desktop settings' results: 3 exits the launcher; 4 restarts it, and so does 5 (its
	 * settings and database restored or reset): the process ends and an alarm starts the home
	 * screen again, which then reads them anew. Any other return reloads the icons at the size set.
	 */
	private void onDesktopSettingsResult(int resultCode) {
		switch (resultCode) {
		case 3:
			finish();
			break;
		case 4:
		case 5:
			final Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setClass(this, Launcher.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC,
					System.currentTimeMillis() + 500, PendingIntent.getActivity(this, 0, intent, 0));
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
			break;
		default:
			// The theme is initialised again so that reloadIcons reads the current settings.
			ThemeResource.init(getApplicationContext());
			reloadIcons();
			mAllAppsLayout.getAllApps().clearView();
			break;
		}
	}

	/** The desktop's, dock's and drawer's icons again, from the theme and at the icon size. */
	private void reloadIcons() {
		// The model's icons are reloaded first. Every dock item is bound again, but only apps
		// reload their icon.
		mModel.reloadIcons();
		mWorkspace.reloadIcons();
		for (ItemInfo item : new ArrayList<ItemInfo>(mModel.getDockbarItems())) {
			if (item instanceof ApplicationInfo) {
				((ApplicationInfo) item).reloadIcon();
			}
			bindDockbarItem(item);
		}
	}

	/**
	 * A fling up or down on the home screen runs what the settings bound to it.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mBindingGesture == null) {
			// Created on the first touch and reused for all later ones.
			mBindingGesture = new FlingGesture();
			mBindingGesture.setListener(new FlingGesture.FlingListener() {
				public void OnFling(int direction) {
					if (direction == 3) {
						runBinding(AlmostNexusSettingsHelper.KEY_SWIPE_UP, R.string.config_swipeup_actions);
					} else if (direction == 4) {
						runBinding(AlmostNexusSettingsHelper.KEY_SWIPE_DOWN, R.string.config_swipedown_actions);
					}
				}
			});
		}
		// Flings are only fed to the detector while the drawer is closed. Every event still goes
		// on to normal dispatch.
		if (isAllAppsClosed()) {
			mBindingGesture.ForwardTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Runs a binding of the settings (R.array.menu_binding_values): "9" starts the app picked for
	 * it, "1".."5" run ActionList's actions 0..4; false for "0", the home screen's own behaviour.
	 */
	private boolean runBinding(String key, int defaultValue) {
		final SharedPreferences sp = getSharedPreferences(ALMOSTNEXUS_PREFERENCES, Context.MODE_PRIVATE);
		// When nothing is stored, the string resource passed in is the default.
		final String value = sp.getString(key, getString(defaultValue));
		if (AlmostNexusSettingsHelper.ACTION_LAUNCH_APP.equals(value)) {
			// The app is stored under key + "_app" as an intent URI. A missing or malformed URI
			// returns false, so the caller keeps its own behaviour.
			final String uri = sp.getString(key + "_app", null);
			if (uri == null) {
				return false;
			}
			try {
				startActivitySafely(Intent.parseUri(uri, 0));
			} catch (URISyntaxException e) {
				return false;
			}
			return true;
		}
		// The stored value minus 1 is the action index: "3" gives action 2, and "0" gives -1,
		// which returns false.
		final int action = Integer.parseInt(value) - 1;
		if (action < 0) {
			return false;
		}
		final Message msg = Message.obtainMessage(LauncherConst.MessageID.LAUNCHER_ACTION);
		msg.arg0 = action;
		Messager.sendMessage(msg);
		return true;
	}
	// ---- main menu, quick actions, add dialog, wallpaper chooser

	private static final int REQUEST_ADD_APPLICATION = 11;
	private static final int REQUEST_PICK_SHORTCUT = 12;
	private static final int REQUEST_CREATE_SHORTCUT = 13;
	/** The dock's request codes, which Dockbar.onActivityResult takes. */
	private static final int REQUEST_DOCK_APPLICATION = 6;
	private static final int REQUEST_DOCK_SHORTCUT = 7;
	private static final int REQUEST_DOCK_CREATE_SHORTCUT = 1;
	/** The launcher's own entry in the dock's shortcut picker. */
	private static final String ACTIONS_SHORTCUT_NAME = "秀快捷方式";

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after onCreate, when the layout and the model exist. The dock, the delete zone and
		// the quick actions all listen to the same drag layer.
		MenuBean.getInstance().init(this);
		ActionList.get().init(this);
		mDragLayer.addDragListener(mQuickActions);
		final Dockbar dockbar = getDockbar();
		dockbar.setLauncher(this);
		dockbar.setDragger(mDragLayer);
		mDragLayer.addDragListener(dockbar);
		final DeleteZone deleteZone = (DeleteZone) findViewById(R.id.delete_zone);
		deleteZone.setLauncher(this);
		deleteZone.setDragController(mDragLayer);
		mDragLayer.addDragListener(deleteZone);
		findViewById(R.id.openDeskMenu).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MenuBean.getInstance().toggleMainMenu();
			}
		});
	}

	/**
	 * The menu key toggles the drawer's tab menu while the drawer is open, else the main menu.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// Before the open effect ends, the menu key still toggles the main menu.
			if (isAllAppsOpened()) {
				MenuBean.getInstance().toggleAppMenu();
			} else {
				MenuBean.getInstance().toggleMainMenu();
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Before a menu shows edit mode ends; true when the main menu may show (the drawer is closed).
	 */
	public boolean onPrepareOptionsMenu(int which) {
		exitEditModeIfNeed();
		// Every menu other than the main one may always show.
		return which != MenuBean.MENU_MAIN || isAllAppsClosed();
	}

	/**
	 * True when the current screen has a free cell.
	 */
	public boolean canAddItemInDesktop() {
		final CellLayout layout = mWorkspace.getScreenLayout(mWorkspace.getCurrentScreen());
		// Only a 1 by 1 cell is tested, so a larger item can still fail later in
		// addToCurrentScreen, which checks its real span.
		return layout != null && layout.findAllVacantCells(null, null).findCellForSpan(new int[2], 1, 1);
	}

	/**
	 * A desktop item long-pressed and let go where it lay gets the quick-action pop-up (rename,
	 * uninstall, delete); dragged elsewhere it just moves.
	 */
	private final DragController.DragListener mQuickActions = new DragController.DragListener() {
		private View mView;
		private int mScreen, mCellX, mCellY;

		public void onDragStart(View v, DragSource source, Object info, int dragAction) {
			// Only drags from the workspace with an ItemInfo tag are tracked. Their position
			// before the drag is saved for onDragEnd.
			mView = source == mWorkspace && info instanceof ItemInfo ? v : null;
			if (mView != null) {
				mScreen = ((ItemInfo) info).screen;
				mCellX = ((ItemInfo) info).cellX;
				mCellY = ((ItemInfo) info).cellY;
			}
		}

		public void onDragEnd() {
			final View v = mView;
			mView = null;
			// A view with no parent was removed during the drag, for example by the delete zone,
			// so no pop-up shows.
			if (v != null && v.getParent() != null && v.getTag() instanceof ItemInfo) {
				final ItemInfo item = (ItemInfo) v.getTag();
				if (item.container == LauncherSettings.BaseLauncherColumns.CONTAINER_DESKTOP
						&& item.screen == mScreen && item.cellX == mCellX && item.cellY == mCellY) {
					new QuickActionWindow(Launcher.this, v).showActions(item, v);
				}
			}
		}
	};

	/**
	 * The add dialog (the menu's "添加"): apps, shortcuts, a folder, system widgets, the launcher's
	 * own widgets, actions and wallpapers, put on the current screen.
	 */
	public void addItems() {
		// Shows the same out-of-space toast that addToCurrentScreen gives, but before any dialog
		// opens.
		if (!canAddItemInDesktop()) {
			Toast.makeText(this, R.string.out_of_space, Toast.LENGTH_SHORT).show();
			return;
		}
		final int[] groups = { R.string.group_applications, R.string.group_shortcuts, R.string.group_folder,
				R.string.group_widgets, R.string.group_brwidget, R.string.group_action, R.string.group_wallpapers };
		final String[] names = new String[groups.length];
		for (int i = 0; i < groups.length; i++) {
			names[i] = getString(groups[i]);
		}
		new AlertDialog.Builder(this).setTitle(R.string.menu_item_add_item)
				.setItems(names, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The switch uses groups[which], so the labels and their handling stay
						// matched if the array is reordered.
						switch (groups[which]) {
						case R.string.group_applications:
							pickActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
									R.string.group_applications, REQUEST_ADD_APPLICATION);
							break;
						case R.string.group_shortcuts:
							pickActivity(new Intent(Intent.ACTION_CREATE_SHORTCUT), R.string.group_shortcuts,
									REQUEST_PICK_SHORTCUT);
							break;
						case R.string.group_folder:
							final UserFolderInfo folder = new UserFolderInfo();
							folder.title = getString(R.string.group_folder);
							addToCurrentScreen(folder, null);
							break;
						case R.string.group_widgets:
							pickAppWidget();
							break;
						case R.string.group_brwidget:
							startActivity(new Intent(Launcher.this, WidgetManagerActivity.class));
							break;
						case R.string.group_action:
							final ListAdapter actions = ActionList.get().getSelectActionAdapter();
							new AlertDialog.Builder(Launcher.this).setTitle(R.string.group_action)
									.setAdapter(actions, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface d, int position) {
											// A new ActionInfo is built from the chosen entry for
											// each item added.
											addToCurrentScreen(new ActionInfo((ActionInfo) actions.getItem(position)), null);
										}
									}).show();
							break;
						case R.string.group_wallpapers:
							startWallpaper();
							break;
						}
					}
				}).show();
	}

	/**
	 * A stored dock item goes into its cell once the dock has laid out its pages.
	 */
	private void bindDockbarItem(final ItemInfo item) {
		final Dockbar dockbar = getDockbar();
		// Posting queues the call on the dock's message queue, so it runs after the current work
		// and in the order the items were posted.
		dockbar.post(new Runnable() {
			public void run() {
				dockbar.setItemInDockbar(item);
			}
		});
	}

	/**
	 * The dock bar of the launcher layout.
	 */
	public Dockbar getDockbar() {
		// Looked up on each call, not cached.
		return (Dockbar) findViewById(R.id.dockbar);
	}

	/**
	 * What the quick actions hand a dock item's delete to: the dock bar.
	 */
	public Object getDrawerHandle() {
		return getDockbar();
	}

	/**
	 * The dock's add dialog for the cell the dock recorded: an app or a shortcut (the pickers'
	 * results go to the dock), a folder, the all-apps action, the cell's default, or a blank cell;
	 * a blank cell being replaced is not offered blank again.
	 */
	public void showDockbarAddDialog(boolean replace) {
		final int[] groups = { R.string.group_applications, R.string.group_shortcuts, R.string.group_folder,
				R.string.group_allapps, R.string.group_reset, R.string.group_blank };
		// Replacing drops the last entry (blank). which indexes into groups: 2 folder, 3 all apps,
		// 4 reset, 5 blank go to the dock.
		final String[] names = new String[replace ? groups.length - 1 : groups.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = getString(groups[i]);
		}
		new AlertDialog.Builder(this).setTitle(R.string.dockbar_add_item)
				.setItems(names, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							pickActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
									R.string.group_applications, REQUEST_DOCK_APPLICATION);
						} else if (which == 1) {
							pickDockShortcut();
						} else {
							getDockbar().setItemFromAddDialog(which);
						}
					}
				}).show();
	}

	/**
	 * The dock's shortcut picker lists the apps' shortcuts and the launcher's own entry, which
	 * Dockbar answers with the list of actions.
	 */
	private void pickDockShortcut() {
		final ArrayList<String> names = new ArrayList<String>();
		// names and icons are parallel lists: index 0 of each describes the single extra entry the
		// picker shows next to the shortcut activities.
		names.add(ACTIONS_SHORTCUT_NAME);
		final ArrayList<Intent.ShortcutIconResource> icons = new ArrayList<Intent.ShortcutIconResource>();
		icons.add(Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_allapps));
		final Intent pick = new Intent(Intent.ACTION_PICK_ACTIVITY);
		pick.putExtra(Intent.EXTRA_INTENT, new Intent(Intent.ACTION_CREATE_SHORTCUT));
		pick.putExtra(Intent.EXTRA_TITLE, getString(R.string.group_shortcuts));
		pick.putStringArrayListExtra(Intent.EXTRA_SHORTCUT_NAME, names);
		pick.putParcelableArrayListExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icons);
		startActivityForResult(pick, REQUEST_DOCK_SHORTCUT);
	}

	private void pickActivity(Intent filter, int title, int requestCode) {
		final Intent pick = new Intent(Intent.ACTION_PICK_ACTIVITY);
		pick.putExtra(Intent.EXTRA_INTENT, filter);
		pick.putExtra(Intent.EXTRA_TITLE, getString(title));
		startActivityForResult(pick, requestCode);
	}

	/**
	 * The add dialogs' pickers' results (the dock's go to the dock); false for other requests.
	 */
	private boolean onAddItemResult(int requestCode, int resultCode, Intent data) {
		// The dock's codes are forwarded even when cancelled or when data is null; the dock
		// decides what to do. The method returns true even with no dock.
		if (requestCode == REQUEST_DOCK_APPLICATION || requestCode == REQUEST_DOCK_SHORTCUT
				|| requestCode == REQUEST_DOCK_CREATE_SHORTCUT) {
			if (getDockbar() != null) {
				getDockbar().onActivityResult(requestCode, resultCode, data);
			}
			return true;
		}
		if (requestCode != REQUEST_ADD_APPLICATION && requestCode != REQUEST_PICK_SHORTCUT
				&& requestCode != REQUEST_CREATE_SHORTCUT) {
			return false;
		}
		if (resultCode == RESULT_OK && data != null) {
			if (requestCode == REQUEST_PICK_SHORTCUT) {
				// The picked activity is started to create the shortcut. Its result returns as
				// REQUEST_CREATE_SHORTCUT and is turned into an item by infoFromShortcutIntent.
				startActivityForResult(data, REQUEST_CREATE_SHORTCUT);
			} else {
				final ApplicationInfo info = requestCode == REQUEST_ADD_APPLICATION
						? infoFromApplicationIntent(this, data) : infoFromShortcutIntent(this, data);
				if (info != null) {
					addToCurrentScreen(info, null);
				}
			}
		}
		// True for every add code, including cancelled ones, so onActivityResult stops here.
		return true;
	}

	/**
	 * The chooser of the launcher's own wallpapers (R.array.wallpapers, thumbnails name_small); the
	 * chosen one is set by WallpaperService, and CommonReceiver remembers its name.
	 */
	public void startWallpaper() {
		final ArrayList<String> names = new ArrayList<String>();
		for (String name : getResources().getStringArray(R.array.wallpapers)) {
			// A name is listed only when both its drawable and its name + "_small" thumbnail
			// exist.
			if (drawableId(name) != 0 && drawableId(name + "_small") != 0) {
				names.add(name);
			}
		}
		final String using = getSharedPreferences("launcher_profile", Context.MODE_PRIVATE).getString("wallpaper_name", "");
		final Dialog chooser = new Dialog(this, android.R.style.Theme_NoTitleBar_Fullscreen);
		chooser.setContentView(R.layout.wallpaper_chooser);
		final ImageView preview = (ImageView) chooser.findViewById(R.id.wallpaper);
		final Gallery gallery = (Gallery) chooser.findViewById(R.id.gallery);
		// The resource id 0 is never used, because getView inflates wallpaper_item itself.
		gallery.setAdapter(new ArrayAdapter<String>(this, 0, names) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled view is reused, so its thumbnail and used mark are set again every
				// time.
				final View view = convertView != null ? convertView
						: getLayoutInflater().inflate(R.layout.wallpaper_item, parent, false);
				final String name = getItem(position);
				((ImageView) view.findViewById(R.id.wallpaper_item_thumb)).setImageResource(drawableId(name + "_small"));
				view.findViewById(R.id.wallpaper_item_used).setVisibility(name.equals(using) ? View.VISIBLE : View.GONE);
				return view;
			}
		});
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				preview.setImageResource(drawableId(names.get(position)));
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// A stored name that isn't in the list makes indexOf give -1, so the first wallpaper is
		// selected.
		gallery.setSelection(Math.max(0, names.indexOf(using)));
		chooser.findViewById(R.id.set).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final int position = gallery.getSelectedItemPosition();
				// With an empty list the selected position is invalid, so nothing is sent and the
				// chooser just closes.
				if (position >= 0 && position < names.size()) {
					final String name = names.get(position);
					// setPackage limits the broadcast to receivers in this app.
					sendBroadcast(new Intent("com.welnotro.launcher.action.SET_WALLPAPER")
							.setPackage(getPackageName()).putExtra("wallpaper_name", name));
					startService(new Intent(Launcher.this, WallpaperService.class)
							.putExtra(WallpaperService.TAG_FROM_CHOOSER, true)
							.putExtra(WallpaperService.TAG_WALLPAPER_ID, drawableId(name)));
				}
				chooser.dismiss();
			}
		});
		chooser.show();
	}

	private int drawableId(String name) {
		// getIdentifier returns 0 when no drawable has that name.
		return getResources().getIdentifier(name, "drawable", getPackageName());
	}
}
