/*
 * Loads the launcher's items from a content provider and the package manager into in-memory lists,
 * keeps those lists and the provider in step with package broadcasts, and offers static helpers
 * that insert, move, update and delete item rows and build icons. startLoader fills the lists
 * through loadWorkspace, loadAllApps and loadRecents, then hands copies of them to the callbacks
 * in one runnable on the main looper. Package events change the same lists and post their own
 * callback runnables. The static sContext, set by the constructor, is shared by the icon helpers
 * and by the decoding of stored bitmap icons. A model must therefore be built before either of
 * those is used. Several getters return the live lists, so the adapters and the model share them.
 */
package com.welnotro.launcher;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.welnotro.launcher.adapter.ApplicationsAdapter;
import com.welnotro.launcher.bean.ActionList;
import com.welnotro.launcher.bean.ItemSortBean;
import com.welnotro.launcher.bean.ThemeResource;
import com.welnotro.launcher.common.Utilities;
import com.welnotro.launcher.config.AlmostNexusSettingsHelper;
import com.welnotro.launcher.config.LauncherSettings;
import com.welnotro.launcher.model.ActionInfo;
import com.welnotro.launcher.model.ApplicationInfo;
import com.welnotro.launcher.model.BrWidget;
import com.welnotro.launcher.model.FolderInfo;
import com.welnotro.launcher.model.ItemInfo;
import com.welnotro.launcher.model.LauncherAppWidgetInfo;
import com.welnotro.launcher.model.LiveFolderInfo;
import com.welnotro.launcher.model.UserFolderInfo;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The launcher's data: the static helpers that store items in the provider
 * (content://com.welnotro.launcher.settings: favorites for the desktop, the dockbar and their
 * folders, appdrawer for the drawer's positions, folders and hidden apps, recents), and the
 * in-memory model of the desktop, dockbar, folders, drawer, hidden and recent apps.
 * <p>
 * How the Launcher uses it:
 * <ul>
 * <li>Create it once, {@code new LauncherModel(context)}, and keep it in the static that
 * {@code Launcher.getModel()} returns.</li>
 * <li>Call {@link #startLoader(Context, LauncherCallbacks)} (e.g. in onCreate). It loads the
 * provider and the package manager's launchable apps on the calling thread, so when it returns
 * the lists are filled; the binding (startBinding, bindItems, bindFolders, bindAppWidget,
 * finishBindingItems, bindAllApplications) is posted to the main looper and reaches the callbacks
 * after the current main-thread message, in that order.</li>
 * <li>Register the model for package events:
 * {@code registerReceiver(model, LauncherModel.getPackageIntentFilter())} (PACKAGE_ADDED,
 * REMOVED, CHANGED with the package scheme) and unregister it in onDestroy. It updates its lists
 * and the provider and reports bindAppsAdded, bindAppsRemoved (the desktop, dockbar and folder
 * items of a removed package are already gone from the model and provider; the Launcher removes
 * their views) and bindAppsUpdated on the main looper.</li>
 * <li>The drawer's adapter wraps {@link #getDrawerItems()} (top-level drawer items: visible apps
 * and drawer folders) and the recent tab's wraps {@link #getRecentItems()}.</li>
 * </ul>
 */
public class LauncherModel extends BroadcastReceiver {

	/** The most recent apps kept. */
	public static final int MAX_RECENTS = 16;
	/** Items handed to bindItems in one call. */
	private static final int ITEMS_CHUNK = 6;

	/**
	 * Container ids from LauncherSettings. An item's container is one of these or the id of the
	 * folder row that holds it, and loadWorkspace and loadAllApps use it to tell top-level items
	 * from folder contents.
	 */
	private static final long DESKTOP = LauncherSettings.BaseLauncherColumns.CONTAINER_DESKTOP;
	private static final long DOCKBAR = LauncherSettings.BaseLauncherColumns.CONTAINER_DOCKBAR;
	private static final long APPDRAWER = LauncherSettings.BaseLauncherColumns.CONTAINER_APPDRAWER;

	/** For the icon helpers; set by the first model made. */
	private static Context sContext;

	/**
	 * Holding the application context rather than an Activity keeps the model, kept in a static,
	 * from holding on to an Activity.
	 */
	private final Context mContext;
	/**
	 * Bound to the main looper whatever thread builds the model, so every posted callback runs on
	 * the UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Null until startLoader. post drops every runnable while it is null, so package events before
	 * the first load reach no callbacks.
	 */
	private LauncherCallbacks mCallbacks;

	/**
	 * Desktop items other than app widgets, which go to mDesktopAppWidgets; getDesktopItems
	 * returns this list itself.
	 */
	private final ArrayList<ItemInfo> mDesktopItems = new ArrayList<ItemInfo>();
	private final ArrayList<LauncherAppWidgetInfo> mDesktopAppWidgets = new ArrayList<LauncherAppWidgetInfo>();
	/**
	 * getDockbarItems returns this list itself, so callers' changes are the model's.
	 */
	private final ArrayList<ItemInfo> mDockbarItems = new ArrayList<ItemInfo>();
	/** The desktop's and dockbar's folders by id. */
	private final HashMap<Long, FolderInfo> mFolders = new HashMap<Long, FolderInfo>();
	/** Every launchable app, hidden or not. */
	private final ArrayList<ApplicationInfo> mAllApps = new ArrayList<ApplicationInfo>();
	/** The drawer's top level: visible apps in no folder, and the drawer's folders. */
	private final ArrayList<ItemInfo> mDrawerItems = new ArrayList<ItemInfo>();
	/**
	 * The drawer's folders by id, kept apart from mFolders because their rows are in the appdrawer
	 * table, not in favorites.
	 */
	private final HashMap<Long, UserFolderInfo> mDrawerFolders = new HashMap<Long, UserFolderInfo>();
	/**
	 * Apps with isHidden set. After a load they are in mAllApps but never on the drawer's top
	 * level or in a drawer folder's contents.
	 */
	private final ArrayList<ApplicationInfo> mHiddenApps = new ArrayList<ApplicationInfo>();
	/** Recently started apps, the latest first. */
	private final ArrayList<ItemInfo> mRecentItems = new ArrayList<ItemInfo>();

	public LauncherModel(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// Each new model replaces the static, so the icon helpers and readApplication use the
		// latest model's context.
		sContext = mContext;
		// Prepares ItemSortBean before loadAllApps and resortAppDrawerItems sort with it.
		ItemSortBean.init(mContext);
	}

	/** The filter the Launcher registers the model with for package events. */
	public static IntentFilter getPackageIntentFilter() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		// Package broadcasts carry the package name in a package: data URI. A filter with no data
		// scheme would match none of them.
		filter.addDataScheme("package");
		return filter;
	}

	// ------------------------------------------------------------------ loading and binding

	/**
	 * Loads everything on the calling thread and posts the binding to the main looper.
	 */
	public void startLoader(Context context, LauncherCallbacks callbacks) {
		// Set first, so that the post at the end queues the binding instead of dropping it.
		mCallbacks = callbacks;
		// The loads run synchronously, with their provider and package-manager work on the
		// caller's thread. Each one clears its lists first, so a second call replaces the lists
		// rather than adding to them.
		loadWorkspace(context);
		loadAllApps(context);
		// Must come after loadAllApps, because it matches the recents rows against mAllApps.
		loadRecents(context);
		// These copies are taken now, so the runnable binds what was loaded even if a package
		// event changes the live lists before it runs. Only the lists are copied; the item objects
		// are shared.
		final ArrayList<ItemInfo> items = new ArrayList<ItemInfo>(mDesktopItems);
		items.addAll(mDockbarItems);
		final HashMap<Long, FolderInfo> folders = new HashMap<Long, FolderInfo>(mFolders);
		final ArrayList<LauncherAppWidgetInfo> widgets = new ArrayList<LauncherAppWidgetInfo>(mDesktopAppWidgets);
		final ArrayList<ApplicationInfo> apps = new ArrayList<ApplicationInfo>(mAllApps);
		post(new Runnable() {
			public void run() {
				// Read when the runnable runs, so after a second startLoader this binding goes to
				// the newer callbacks.
				LauncherCallbacks cb = mCallbacks;
				cb.startBinding();
				int n = items.size();
				// Chunks of ITEMS_CHUNK. With 14 items, bindItems is called with starts 0, 6 and
				// 12 and ends 6, 12 and 14.
				for (int i = 0; i < n; i += ITEMS_CHUNK) {
					cb.bindItems(items, i, Math.min(n, i + ITEMS_CHUNK));
				}
				// A single map holds both desktop and dockbar folders.
				cb.bindFolders(folders);
				for (LauncherAppWidgetInfo widget : widgets) {
					cb.bindAppWidget(widget);
				}
				// Called after every widget, and the drawer's apps are bound last.
				cb.finishBindingItems();
				cb.bindAllApplications(apps);
			}
		});
	}

	private void post(Runnable r) {
		// With no callbacks the runnable is dropped. Otherwise runnables run on the main looper in
		// the order they were posted.
		if (mCallbacks != null) {
			mHandler.post(r);
		}
	}

	/** Reads the favorites table: desktop and dockbar items, their folders and widgets. */
	private void loadWorkspace(Context context) {
		mDesktopItems.clear();
		mDesktopAppWidgets.clear();
		mDockbarItems.clear();
		mFolders.clear();
		final ContentResolver cr = context.getContentResolver();
		final PackageManager pm = context.getPackageManager();
		// Folder contents are held back until the whole cursor is read, because in cellX order a
		// folder's row may come after the rows of its items.
		final ArrayList<ItemInfo> inFolders = new ArrayList<ItemInfo>();
		// by cellX, the place of an item in its folder
		Cursor c = cr.query(LauncherSettings.Favorites.CONTENT_URI, null, null, null, "cellX, _id");
		// A null cursor leaves every workspace list empty.
		if (c == null) {
			return;
		}
		try {
			while (c.moveToNext()) {
				// Null for an unknown type, an unparsable intent or an app whose activity is gone.
				// Such rows are skipped in memory but stay in the table.
				ItemInfo item = readFavorite(c, pm);
				if (item == null) {
					continue;
				}
				// Folders are indexed whatever their container, so a dockbar folder is found by id
				// as well.
				addFolder(item);
				if (item.container == DESKTOP) {
					if (item instanceof LauncherAppWidgetInfo) {
						mDesktopAppWidgets.add((LauncherAppWidgetInfo) item);
					} else {
						mDesktopItems.add(item);
					}
				} else if (item.container == DOCKBAR) {
					mDockbarItems.add(item);
				} else {
					// Any other container is taken to be a folder's id.
					inFolders.add(item);
				}
			}
		} finally {
			c.close();
		}
		// Contents are added in cellX order, because the query is sorted by it. An item whose
		// folder is missing, or is a live folder, is left out of memory only.
		for (ItemInfo item : inFolders) {
			FolderInfo folder = mFolders.get(item.container);
			if (folder instanceof UserFolderInfo) {
				((UserFolderInfo) folder).add(item);
			}
		}
	}

	private static ItemInfo readFavorite(Cursor c, PackageManager pm) {
		// The item type picks the subclass. The columns every item shares are read after the
		// switch.
		final int itemType = c.getInt(c.getColumnIndexOrThrow(LauncherSettings.Favorites.ITEM_TYPE));
		ItemInfo item;
		switch (itemType) {
		case LauncherSettings.Favorites.ITEM_TYPE_APPLICATION:
		// Applications and shortcuts are both read by readApplication.
		case LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT:
			ApplicationInfo app = readApplication(c);
			if (app == null) {
				return null;
			}
			// Only application rows with a component and without isShortcut are checked against
			// the package manager. Shortcuts are kept even if their target is gone.
			if (itemType == LauncherSettings.Favorites.ITEM_TYPE_APPLICATION && !app.isShortcut
					&& app.intent.getComponent() != null
					&& !Utilities.checkActivityExist(pm, app.intent.getComponent())) {
				// the app is gone
				return null;
			}
			item = app;
			break;
		case LauncherSettings.Favorites.ITEM_TYPE_USER_FOLDER:
			UserFolderInfo folder = new UserFolderInfo();
			folder.title = c.getString(c.getColumnIndexOrThrow(LauncherSettings.Favorites.TITLE));
			item = folder;
			break;
		case LauncherSettings.Favorites.ITEM_TYPE_LIVE_FOLDER:
			LiveFolderInfo live = new LiveFolderInfo();
			live.title = c.getString(c.getColumnIndexOrThrow(LauncherSettings.Favorites.TITLE));
			String uri = c.getString(c.getColumnIndexOrThrow(LauncherSettings.Favorites.URI));
			// Uri.parse is only given non-null strings, so a missing URI stays null.
			live.uri = uri != null ? Uri.parse(uri) : null;
			live.baseIntent = parseIntent(c.getString(c.getColumnIndexOrThrow(LauncherSettings.Favorites.INTENT)));
			live.displayMode = c.getInt(c.getColumnIndexOrThrow(LauncherSettings.Favorites.DISPLAY_MODE));
			live.iconResource = readIconResource(c);
			item = live;
			break;
		case LauncherSettings.Favorites.ITEM_TYPE_APPWIDGET:
			// A widget row gives only its host id here; the place comes from readFromCursor.
			item = new LauncherAppWidgetInfo(c.getInt(c.getColumnIndexOrThrow(LauncherSettings.Favorites.APPWIDGET_ID)));
			break;
		case LauncherSettings.Favorites.ITEM_TYPE_ACTION:
			ActionInfo action = new ActionInfo();
			action.actionId = c.getInt(c.getColumnIndexOrThrow(LauncherSettings.Favorites.ACTION));
			action.title = c.getString(c.getColumnIndexOrThrow(LauncherSettings.Favorites.TITLE));
			item = action;
			break;
		case LauncherSettings.Favorites.ITEM_TYPE_BRWIDGET:
			item = new BrWidget(c.getInt(c.getColumnIndexOrThrow(LauncherSettings.Favorites.APPWIDGET_ID)));
			break;
		default:
			return null;
		}
		// loadWorkspace relies on this filling id and container, which addFolder and the container
		// tests read next.
		item.readFromCursor(c);
		return item;
	}

	/** An app or shortcut row of favorites, appdrawer or recents; null without an intent. */
	private static ApplicationInfo readApplication(Cursor c) {
		// No intent, or one that Intent.parseUri rejects, means no app, and the caller then treats
		// the row as gone.
		Intent intent = parseIntent(c.getString(c.getColumnIndexOrThrow(LauncherSettings.BaseLauncherColumns.INTENT)));
		if (intent == null) {
			return null;
		}
		ApplicationInfo app = new ApplicationInfo();
		app.intent = intent;
		app.title = c.getString(c.getColumnIndexOrThrow(LauncherSettings.BaseLauncherColumns.TITLE));
		app.iconName = c.getString(c.getColumnIndexOrThrow(LauncherSettings.BaseLauncherColumns.ICON_NAME));
		app.iconResource = readIconResource(c);
		if (c.getInt(c.getColumnIndexOrThrow(LauncherSettings.BaseLauncherColumns.ICON_TYPE))
				== LauncherSettings.BaseLauncherColumns.ICON_TYPE_BITMAP) {
			byte[] icon = c.getBlob(c.getColumnIndexOrThrow(LauncherSettings.BaseLauncherColumns.ICON));
			// Decoded with the static context's resources, so a model must exist before a row with
			// a bitmap icon is read.
			app.icon = new BitmapDrawable(sContext.getResources(), BitmapFactory.decodeByteArray(icon, 0, icon.length));
		}
		// Integer flags: any non-zero value counts as true.
		app.isShortcut = c.getInt(c.getColumnIndexOrThrow(LauncherSettings.BaseLauncherColumns.ISSHORTCUT)) != 0;
		app.isSystemApp = c.getInt(c.getColumnIndexOrThrow(LauncherSettings.BaseLauncherColumns.ISSYSTEM)) != 0;
		app.isHidden = c.getInt(c.getColumnIndexOrThrow(LauncherSettings.BaseLauncherColumns.ISHIDDEN)) != 0;
		return app;
	}

	private static Intent.ShortcutIconResource readIconResource(Cursor c) {
		String pkg = c.getString(c.getColumnIndexOrThrow(LauncherSettings.BaseLauncherColumns.ICON_PACKAGE));
		String res = c.getString(c.getColumnIndexOrThrow(LauncherSettings.BaseLauncherColumns.ICON_RESOURCE));
		// Both the package and the resource name are needed. If either is null there is no icon
		// resource.
		if (pkg == null || res == null) {
			return null;
		}
		Intent.ShortcutIconResource icon = new Intent.ShortcutIconResource();
		icon.packageName = pkg;
		icon.resourceName = res;
		return icon;
	}

	/**
	 * Null and malformed URIs both give null instead of an exception, so one bad row cannot stop a
	 * load.
	 */
	private static Intent parseIntent(String uri) {
		if (uri == null) {
			return null;
		}
		try {
			return Intent.parseUri(uri, 0);
		} catch (URISyntaxException e) {
			return null;
		}
	}

	/** An ApplicationInfo for a launchable activity, in the drawer and not stored yet. */
	private static ApplicationInfo makeApplicationInfo(PackageManager pm, ResolveInfo ri) {
		ApplicationInfo app = new ApplicationInfo();
		// The component built from the package and activity names is the key by which findApp,
		// loadAllApps and the package handlers match apps.
		ComponentName cn = new ComponentName(ri.activityInfo.applicationInfo.packageName, ri.activityInfo.name);
		app.setActivity(cn, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		app.title = ri.loadLabel(pm);
		// The activity's class name is used when loadLabel gives null.
		if (app.title == null) {
			app.title = ri.activityInfo.name;
		}
		app.container = APPDRAWER;
		app.topContainer = APPDRAWER;
		int flags = ri.activityInfo.applicationInfo.flags;
		// Updated system apps count as system too, so installing an update does not change the
		// flag.
		app.isSystemApp = (flags & (android.content.pm.ApplicationInfo.FLAG_SYSTEM
				| android.content.pm.ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
		try {
			PackageInfo pi = pm.getPackageInfo(cn.getPackageName(), 0);
			// createTime comes from firstInstallTime. A package that can't be found gets 0.
			app.createTime = pi.firstInstallTime;
		} catch (PackageManager.NameNotFoundException e) {
			app.createTime = 0;
		}
		return app;
	}

	private static List<ResolveInfo> queryApps(PackageManager pm, String packageName) {
		Intent main = new Intent(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		// With a package name the query is narrowed to that package's launcher activities; with
		// null it lists all of them.
		if (packageName != null) {
			main.setPackage(packageName);
		}
		List<ResolveInfo> list = pm.queryIntentActivities(main, 0);
		// A null result becomes an empty list, so callers can loop without a check.
		return list != null ? list : new ArrayList<ResolveInfo>();
	}

	/**
	 * Every launchable app of the package manager, with the positions, folders, hidden state and
	 * usage kept in the appdrawer table; rows of apps no longer installed are deleted.
	 */
	private void loadAllApps(Context context) {
		mAllApps.clear();
		mDrawerItems.clear();
		mDrawerFolders.clear();
		mHiddenApps.clear();
		final PackageManager pm = context.getPackageManager();
		final ContentResolver cr = context.getContentResolver();
		// The launcher's own activities are left out of the drawer.
		final String self = context.getPackageName();
		// Keyed by component, this drops a second ResolveInfo for the same activity and lets
		// appdrawer rows be matched without a scan.
		final HashMap<ComponentName, ApplicationInfo> byComponent = new HashMap<ComponentName, ApplicationInfo>();
		for (ResolveInfo ri : queryApps(pm, null)) {
			ApplicationInfo app = makeApplicationInfo(pm, ri);
			if (self.equals(app.intent.getComponent().getPackageName()) || byComponent.containsKey(app.intent.getComponent())) {
				continue;
			}
			byComponent.put(app.intent.getComponent(), app);
			mAllApps.add(app);
		}
		// Ids of rows whose app is no longer launchable. They are deleted after the cursor is
		// closed, not while it is being read.
		final ArrayList<Long> stale = new ArrayList<Long>();
		Cursor c = cr.query(LauncherSettings.AppDrawer.CONTENT_URI, null, null, null, null);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					int itemType = c.getInt(c.getColumnIndexOrThrow(LauncherSettings.AppDrawer.ITEM_TYPE));
					// Folder rows may come in any order relative to their apps, because apps are
					// put into folders only after this loop.
					if (itemType == LauncherSettings.AppDrawer.ITEM_TYPE_USER_FOLDER) {
						UserFolderInfo folder = new UserFolderInfo();
						folder.title = c.getString(c.getColumnIndexOrThrow(LauncherSettings.AppDrawer.TITLE));
						folder.readFromCursor(c);
						folder.topContainer = APPDRAWER;
						mDrawerFolders.put(folder.id, folder);
						continue;
					}
					ApplicationInfo row = readApplication(c);
					// Rows match by component only. The package manager's fresh ApplicationInfo is
					// kept and updated from the row.
					ApplicationInfo app = row != null ? byComponent.get(row.intent.getComponent()) : null;
					if (app == null) {
						stale.add(c.getLong(c.getColumnIndexOrThrow(LauncherSettings.AppDrawer._ID)));
						continue;
					}
					// createTime is saved around readFromCursor, so the install time from the
					// package manager wins over the stored value. The hidden flag is taken from
					// the row that readApplication read.
					long createTime = app.createTime;
					app.readFromCursor(c);
					app.topContainer = APPDRAWER;
					app.createTime = createTime;
					app.isHidden = row.isHidden;
				}
			} finally {
				c.close();
			}
		}
		for (long id : stale) {
			cr.delete(LauncherSettings.AppDrawer.getContentUri(id, false), null, null);
		}
		// Items with cellX >= 0 keep their stored index. The rest are sorted and fill the gaps.
		final ArrayList<ItemInfo> placed = new ArrayList<ItemInfo>();
		final ArrayList<ItemInfo> unplaced = new ArrayList<ItemInfo>();
		for (UserFolderInfo folder : mDrawerFolders.values()) {
			(folder.cellX >= 0 ? placed : unplaced).add(folder);
		}
		for (ApplicationInfo app : mAllApps) {
			// Hidden apps go only to mHiddenApps, even when their container is a drawer folder.
			if (app.isHidden) {
				mHiddenApps.add(app);
				continue;
			}
			// An app whose folder no longer exists goes back to the top level in memory. Its row
			// keeps the old container until it is stored again.
			if (app.container != APPDRAWER) {
				UserFolderInfo folder = mDrawerFolders.get(app.container);
				if (folder != null) {
					folder.add(app);
					continue;
				}
				app.container = APPDRAWER;
			}
			(app.cellX >= 0 ? placed : unplaced).add(app);
		}
		// the items the user placed keep their cells; the others follow in the sort order
		ItemSortBean.sort(unplaced);
		// Placed items in ascending cellX order, so each insert below sees the lower indexes
		// already filled.
		java.util.Collections.sort(placed, new java.util.Comparator<ItemInfo>() {
			public int compare(ItemInfo a, ItemInfo b) {
				return a.cellX - b.cellX;
			}
		});
		// Unplaced items come first, then each placed item is inserted at its cellX, clamped to
		// the list size. For example, with [A,B,C] unplaced and P at 1, Q at 7, P gives [A,P,B,C]
		// and Q lands at index 4, the end.
		mDrawerItems.addAll(unplaced);
		for (ItemInfo item : placed) {
			mDrawerItems.add(Math.min(item.cellX, mDrawerItems.size()), item);
		}
	}

	/** The recents table, the latest first, matched to the installed apps. */
	private void loadRecents(Context context) {
		mRecentItems.clear();
		Cursor c = context.getContentResolver().query(LauncherSettings.Recents.CONTENT_URI, null, null, null,
				LauncherSettings.Recents.LAST_VISIT + " DESC");
		if (c == null) {
			return;
		}
		try {
			// The limit counts apps kept, not rows read. Rows of uninstalled apps, or a second row
			// for an app already listed, are skipped and do not count.
			while (c.moveToNext() && mRecentItems.size() < MAX_RECENTS) {
				ApplicationInfo row = readApplication(c);
				// The ApplicationInfo from mAllApps is used, so recents and the drawer hold the
				// same object and a package change reaches both.
				ApplicationInfo app = row != null ? findApp(row.intent.getComponent()) : null;
				if (app != null && !mRecentItems.contains(app)) {
					mRecentItems.add(app);
				}
			}
		} finally {
			c.close();
		}
	}

	private ApplicationInfo findApp(ComponentName cn) {
		// A linear scan of mAllApps by component; a null component matches nothing.
		if (cn == null) {
			return null;
		}
		for (ApplicationInfo app : mAllApps) {
			if (cn.equals(app.intent.getComponent())) {
				return app;
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ package events

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		final Uri data = intent.getData();
		// The package name is the scheme-specific part of the package: data URI. Missing data or
		// an empty name ends the handling here.
		final String pkg = data != null ? data.getSchemeSpecificPart() : null;
		if (pkg == null || pkg.length() == 0) {
			return;
		}
		// During an update the system sends REMOVED and then ADDED, both with EXTRA_REPLACING set.
		// The removal is ignored and the ADDED is handled as an update, so the app's items survive
		// the update.
		final boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
		if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
			packageUpdated(context, pkg);
		} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
			if (!replacing) {
				packageRemoved(context, pkg);
			}
		} else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
			if (replacing) {
				packageUpdated(context, pkg);
			} else {
				packageAdded(context, pkg);
			}
		}
	}

	/** The package's launchable apps join the drawer, in the sort order's place at the end. */
	private void packageAdded(Context context, String pkg) {
		final PackageManager pm = context.getPackageManager();
		final ArrayList<ApplicationInfo> added = new ArrayList<ApplicationInfo>();
		for (ResolveInfo ri : queryApps(pm, pkg)) {
			ApplicationInfo app = makeApplicationInfo(pm, ri);
			// Activities that are already known are skipped, so a repeated ADDED, or the call from
			// packageUpdated, adds only new activities.
			if (findApp(app.intent.getComponent()) != null) {
				continue;
			}
			mAllApps.add(app);
			// Appended to the top level without a stored place. Its place is written when
			// updateItemsInDrawerDatabase next runs.
			mDrawerItems.add(app);
			added.add(app);
		}
		if (!added.isEmpty()) {
			post(new Runnable() {
				public void run() {
					mCallbacks.bindAppsAdded(added);
				}
			});
		}
	}

	/**
	 * The package's apps leave the drawer, its folders, the hidden and recent lists and the
	 * provider, and so do its items on the desktop, the dockbar and their folders.
	 */
	private void packageRemoved(Context context, String pkg) {
		final ArrayList<ApplicationInfo> removed = new ArrayList<ApplicationInfo>();
		for (Iterator<ApplicationInfo> it = mAllApps.iterator(); it.hasNext();) {
			ApplicationInfo app = it.next();
			// Every app in mAllApps came from makeApplicationInfo, so its intent always has a
			// component.
			if (pkg.equals(app.intent.getComponent().getPackageName())) {
				it.remove();
				removed.add(app);
			}
		}
		// Each app is removed by identity from every drawer-side list. A drawer folder that lost
		// an app has its thumbnail cleared so that it is drawn again.
		for (ApplicationInfo app : removed) {
			removeByIdentity(mDrawerItems, app);
			removeByIdentity(mHiddenApps, app);
			removeByIdentity(mRecentItems, app);
			for (UserFolderInfo folder : mDrawerFolders.values()) {
				if (removeByIdentity(folder.contents, app)) {
					folder.contentsThumb = null;
				}
			}
			// Only apps with a stored row have a row to delete.
			if (app.id != ItemInfo.NO_ID) {
				deleteItemFromDrawerDatabase(context, app);
			}
		}
		// Recents rows are found by the stored intent URI. The slash after the package keeps a
		// package whose name merely starts with pkg from matching.
		context.getContentResolver().delete(LauncherSettings.Recents.CONTENT_URI_NO_NOTIFICATION,
				LauncherSettings.Recents.INTENT + " LIKE ?", new String[] { "%component=" + pkg + "/%" });
		// Desktop, dockbar and desktop-folder items of the package are deleted from favorites too,
		// whether or not the package had launchable activities in the drawer.
		removePackageItems(context, pkg, mDesktopItems);
		removePackageItems(context, pkg, mDockbarItems);
		for (FolderInfo folder : mFolders.values()) {
			if (folder instanceof UserFolderInfo && removePackageItems(context, pkg, ((UserFolderInfo) folder).contents)) {
				((UserFolderInfo) folder).contentsThumb = null;
			}
		}
		// Reported only when the drawer lost apps. True marks a package removal; packageUpdated
		// passes false.
		if (!removed.isEmpty()) {
			post(new Runnable() {
				public void run() {
					mCallbacks.bindAppsRemoved(removed, true);
				}
			});
		}
	}

	private static boolean isOfPackage(ItemInfo item, String pkg) {
		// Only ApplicationInfo items with a component can belong to a package, so folders, widgets
		// and actions never match.
		if (!(item instanceof ApplicationInfo)) {
			return false;
		}
		Intent intent = ((ApplicationInfo) item).intent;
		ComponentName cn = intent != null ? intent.getComponent() : null;
		return cn != null && pkg.equals(cn.getPackageName());
	}

	/**
	 * Deletes each matching row from favorites as the item is removed. The result tells the caller
	 * whether to clear a folder's thumbnail.
	 */
	private static boolean removePackageItems(Context context, String pkg, ArrayList<ItemInfo> items) {
		boolean changed = false;
		for (Iterator<ItemInfo> it = items.iterator(); it.hasNext();) {
			ItemInfo item = it.next();
			if (isOfPackage(item, pkg)) {
				it.remove();
				deleteItemFromDesktopDatabase(context, item);
				changed = true;
			}
		}
		return changed;
	}

	/** New titles and icons for the package's apps; apps it no longer has are removed, new ones added. */
	private void packageUpdated(Context context, String pkg) {
		final PackageManager pm = context.getPackageManager();
		final ArrayList<ApplicationInfo> updated = new ArrayList<ApplicationInfo>();
		final ArrayList<ApplicationInfo> gone = new ArrayList<ApplicationInfo>();
		List<ResolveInfo> now = queryApps(pm, pkg);
		for (ApplicationInfo app : mAllApps) {
			if (!pkg.equals(app.intent.getComponent().getPackageName())) {
				continue;
			}
			ResolveInfo match = null;
			// Activities are matched by class name only, since the query already fixed the
			// package. If there are several matches, the last one wins.
			for (ResolveInfo ri : now) {
				if (ri.activityInfo.name.equals(app.intent.getComponent().getClassName())) {
					match = ri;
				}
			}
			if (match == null) {
				gone.add(app);
			} else {
				// Takes the new label, and drops the icon so it is drawn again from the updated
				// package.
				app.title = match.loadLabel(pm);
				app.icon = null;
				updated.add(app);
			}
		}
		// Only the in-memory drawer side changes here. The appdrawer rows and the desktop and
		// dockbar items are left as they are.
		if (!gone.isEmpty()) {
			mAllApps.removeAll(gone);
			for (ApplicationInfo app : gone) {
				removeByIdentity(mDrawerItems, app);
				removeByIdentity(mHiddenApps, app);
				removeByIdentity(mRecentItems, app);
				for (UserFolderInfo folder : mDrawerFolders.values()) {
					if (removeByIdentity(folder.contents, app)) {
						folder.contentsThumb = null;
					}
				}
			}
			post(new Runnable() {
				public void run() {
					mCallbacks.bindAppsRemoved(gone, false);
				}
			});
		}
		// Adds the activities the update brought in. Apps that already exist are skipped.
		packageAdded(context, pkg);
		// Posted last, so the callbacks see removed apps, then added ones, then updated ones.
		if (!updated.isEmpty()) {
			post(new Runnable() {
				public void run() {
					mCallbacks.bindAppsUpdated(updated);
				}
			});
		}
	}

	private static boolean removeByIdentity(ArrayList<? extends ItemInfo> list, ItemInfo item) {
		for (int i = 0; i < list.size(); i++) {
			// Compares with == rather than equals, so only that very object is removed, at its
			// first place. The result tells whether anything was removed.
			if (list.get(i) == item) {
				list.remove(i);
				return true;
			}
		}
		return false;
	}

	// ------------------------------------------------------------------ the in-memory model

	public ArrayList<ItemInfo> getDesktopItems() {
		return mDesktopItems;
	}

	public ArrayList<ItemInfo> getDockbarItems() {
		return mDockbarItems;
	}

	/** The drawer's top level, the list the drawer's adapter shows. */
	public ArrayList<ItemInfo> getDrawerItems() {
		// The same list the drawer's adapter is built on.
		return mDrawerItems;
	}

	/** Recent apps, the latest first, the list the recent tab's adapter shows. */
	public ArrayList<ItemInfo> getRecentItems() {
		return mRecentItems;
	}

	public void addDesktopItem(ItemInfo item) {
		// Widgets go to their own list and never to mDesktopItems, the same split loadWorkspace
		// makes.
		if (item instanceof LauncherAppWidgetInfo) {
			mDesktopAppWidgets.add((LauncherAppWidgetInfo) item);
			return;
		}
		mDesktopItems.add(item);
		// A folder is indexed by its id at this moment, so the id must already be set for
		// findFolderById to find it.
		addFolder(item);
	}

	public void removeDesktopItem(ItemInfo item) {
		removeByIdentity(mDesktopItems, item);
		removeFolder(item);
	}

	public void removeDesktopAppWidget(LauncherAppWidgetInfo info) {
		removeByIdentity(mDesktopAppWidgets, info);
	}

	public void addDockbarItem(ItemInfo item) {
		mDockbarItems.add(item);
		addFolder(item);
	}

	private void addFolder(ItemInfo item) {
		if (item instanceof FolderInfo) {
			// A later change of the item's id leaves it under the old key.
			mFolders.put(item.id, (FolderInfo) item);
		}
	}

	public void removeDockbarItem(ItemInfo item) {
		removeByIdentity(mDockbarItems, item);
		removeFolder(item);
	}

	private void removeFolder(ItemInfo item) {
		if (item instanceof FolderInfo) {
			// Searches the values by identity rather than by id, so a folder is removed even if
			// its id changed after it was added.
			for (Iterator<FolderInfo> it = mFolders.values().iterator(); it.hasNext();) {
				if (it.next() == item) {
					it.remove();
				}
			}
		}
	}

	/** A desktop or dockbar folder. */
	public FolderInfo findFolderById(long id) {
		return mFolders.get(id);
	}

	public void removeUserFolderItem(UserFolderInfo folder, ItemInfo item) {
		// A null folder does nothing. Only the in-memory contents change.
		if (folder != null) {
			removeByIdentity(folder.contents, item);
		}
	}

	/** Forgets a desktop or dockbar folder. */
	public void removeUserFolder(UserFolderInfo folder) {
		// Only the id map forgets the folder. The desktop and dockbar lists are changed by
		// removeDesktopItem and removeDockbarItem.
		removeFolder(folder);
	}

	/** The apps' and folders' icons are drawn again, from the theme at the icon size, when next asked for. */
	public void reloadIcons() {
		for (ApplicationInfo app : mAllApps) {
			app.icon = null;
		}
		// Covers desktop, dockbar and drawer folders. Desktop and dockbar app items are separate
		// objects from mAllApps, so their icons are not cleared here.
		ArrayList<FolderInfo> folders = new ArrayList<FolderInfo>(mFolders.values());
		folders.addAll(mDrawerFolders.values());
		for (FolderInfo folder : folders) {
			if (folder instanceof UserFolderInfo) {
				((UserFolderInfo) folder).contentsThumb = null;
			}
		}
	}

	public ArrayList<ApplicationInfo> getAllApplicationInfos() {
		// The list itself, hidden apps included.
		return mAllApps;
	}

	/** Visible apps not in a drawer folder: a new list the caller may change. */
	public ArrayList<ApplicationInfo> getLeaveApplicationInfos() {
		ArrayList<ApplicationInfo> leave = new ArrayList<ApplicationInfo>();
		for (ApplicationInfo app : mAllApps) {
			// Apps in a drawer folder have the folder's id as their container, so this test leaves
			// them out.
			if (!app.isHidden && app.container == APPDRAWER) {
				leave.add(app);
			}
		}
		return leave;
	}

	/** The hidden apps: the live list, changed in place by the drawer. */
	public ArrayList<ApplicationInfo> getHiddenApplicationInfos() {
		return mHiddenApps;
	}

	public void addFolderInAppDrawer(UserFolderInfo folder) {
		// Keyed by the id the folder has now, so it must already be stored to have its id.
		mDrawerFolders.put(folder.id, folder);
	}

	public UserFolderInfo findDrawerFolderById(long id) {
		return mDrawerFolders.get(id);
	}

	/**
	 * A drawer folder was deleted: its hidden apps go back to the drawer's top level (the shown
	 * ones the drawer moved itself), and the folder is forgotten.
	 */
	public void resetHideAppsFromDrawerFolder(Context context, long folderId) {
		// Hidden apps are written to appdrawer here, because they are not on the top level that
		// updateItemsInDrawerDatabase stores. cellX -1 puts them in the unplaced group at the next
		// load.
		for (ApplicationInfo app : mHiddenApps) {
			if (app.container == folderId) {
				app.container = APPDRAWER;
				app.topContainer = APPDRAWER;
				app.cellX = -1;
				updateItemInDrawerDatabase(context, app);
			}
		}
		// Resets in memory every app that has the folder's container, including hidden ones again.
		// No row is written here for the shown apps.
		for (ApplicationInfo app : mAllApps) {
			if (app.container == folderId) {
				app.container = APPDRAWER;
				app.topContainer = APPDRAWER;
				app.cellX = -1;
			}
		}
		// Only the in-memory map loses the folder; its row stays.
		mDrawerFolders.remove(folderId);
	}

	/** Items taken out of a drawer folder join the drawer's top level. */
	public void addItemsFromFolderInDrawer(ArrayList<ItemInfo> items) {
		for (ItemInfo item : items) {
			item.container = APPDRAWER;
			item.topContainer = APPDRAWER;
			// contains uses equals, so an item already on the top level is not added twice. New
			// items go at the end.
			if (!mDrawerItems.contains(item)) {
				mDrawerItems.add(item);
			}
		}
	}

	/** Items put in a drawer folder leave the drawer's top level. */
	public void removeItemsInDrawer(ArrayList<ItemInfo> items) {
		for (ItemInfo item : items) {
			removeByIdentity(mDrawerItems, item);
		}
	}

	/** Stores each top-level drawer item's place (cellX = its index). */
	public void updateItemsInDrawerDatabase(Context context) {
		// A copy is walked, so the stored order is the order at the time of the call. Each item
		// gets its index as cellX: with [A,B,C], B is stored at 1. Items without a row get one.
		ArrayList<ItemInfo> items = new ArrayList<ItemInfo>(mDrawerItems);
		for (int i = 0; i < items.size(); i++) {
			addOrMoveItemInDrawerDatabase(context, items.get(i), APPDRAWER, i);
		}
	}

	/** Sorts the drawer in ItemSortBean's current order and stores the new places. */
	public void resortAppDrawerItems(Context context) {
		// The lock only keeps out other code that locks on the same list.
		synchronized (mDrawerItems) {
			ItemSortBean.sort(mDrawerItems);
			updateItemsInDrawerDatabase(context);
		}
	}

	/** The app was started: it goes first in the recent apps, and its visit is stored. */
	public void addRecentApplication(Context context, ApplicationInfo app) {
		// Nothing happens for a null app or a null intent.
		if (app == null || app.intent == null) {
			return;
		}
		final ContentResolver cr = context.getContentResolver();
		// The intent's URI string is the key of a recents row, and the query looks for an earlier
		// row with the same launch intent.
		final String intent = app.intent.toUri(0);
		final long now = System.currentTimeMillis();
		app.lastVisit = now;
		Cursor c = cr.query(LauncherSettings.Recents.CONTENT_URI, new String[] { LauncherSettings.Recents._ID,
				LauncherSettings.Recents.USAGE }, LauncherSettings.Recents.INTENT + "=?", new String[] { intent }, null);
		// -1 means there is no row. usage starts at 0, so a first visit stores 1.
		long id = -1;
		int usage = 0;
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					id = c.getLong(0);
					usage = c.getInt(1);
				}
			} finally {
				c.close();
			}
		}
		ContentValues values = new ContentValues();
		values.put(LauncherSettings.Recents.LAST_VISIT, now);
		values.put(LauncherSettings.Recents.USAGE, usage + 1);
		// An existing row gets the new visit time and usage + 1, so 4 becomes 5. A new row also
		// stores the intent, title, type, system flag and creation time.
		if (id >= 0) {
			cr.update(LauncherSettings.Recents.getContentUri(id, true), values, null, null);
		} else {
			values.put(LauncherSettings.Recents.INTENT, intent);
			values.put(LauncherSettings.Recents.TITLE, app.title != null ? app.title.toString() : null);
			values.put(LauncherSettings.Recents.ITEM_TYPE, app.itemType);
			values.put(LauncherSettings.Recents.ISSYSTEM, app.isSystemApp ? 1 : 0);
			values.put(LauncherSettings.Recents.CREATE_TIME, now);
			cr.insert(LauncherSettings.Recents.CONTENT_URI, values);
		}
		// The app is taken out wherever it is and put first.
		removeByIdentity(mRecentItems, app);
		mRecentItems.remove(app);
		mRecentItems.add(0, app);
		// Cut to MAX_RECENTS, so a seventeenth app pushes out the oldest.
		while (mRecentItems.size() > MAX_RECENTS) {
			mRecentItems.remove(mRecentItems.size() - 1);
		}
		// keeps the table to the recent list's length
		cr.delete(LauncherSettings.Recents.CONTENT_URI_NO_NOTIFICATION, LauncherSettings.Recents._ID
				+ " NOT IN (SELECT " + LauncherSettings.Recents._ID + " FROM recents ORDER BY "
				+ LauncherSettings.Recents.LAST_VISIT + " DESC LIMIT ?)", new String[] { String.valueOf(MAX_RECENTS) });
	}

	/** Forgets the recent apps. */
	public void cleanRecentApplications() {
		// Deletes every recents row through the notifying URI, then empties the list.
		mContext.getContentResolver().delete(LauncherSettings.Recents.CONTENT_URI, null, null);
		mRecentItems.clear();
	}

	// ------------------------------------------------------------------ static database helpers

	private static void setPlace(ItemInfo item, long container, int screen, int cellX, int cellY) {
		// topContainer is set to the container. The drawer helpers then overwrite it with
		// APPDRAWER, because a drawer folder's id can be a container too.
		item.container = container;
		item.topContainer = container;
		item.screen = screen;
		item.cellX = cellX;
		item.cellY = cellY;
	}

	private static long insert(Context context, Uri uri, ItemInfo item) {
		ContentValues values = new ContentValues();
		item.onAddToDatabase(values);
		// The provider's result URI carries the new id as its second path segment. If the result
		// is null, item.id keeps its old value, and that value is returned.
		Uri result = context.getContentResolver().insert(uri, values);
		if (result != null) {
			item.id = Long.parseLong(result.getPathSegments().get(1));
		}
		return item.id;
	}

	/** Stores the item in favorites at the place given; item.id is the new row's id. */
	public static void addItemToDesktopDatabase(Context context, ItemInfo item, long container, int screen,
			int cellX, int cellY, boolean notify) {
		setPlace(item, container, screen, cellX, cellY);
		// createTime is set only when it is 0, so an existing time is kept.
		if (item.createTime == 0) {
			item.createTime = System.currentTimeMillis();
		}
		// The no-notification URI stores the row without notifying observers of the table.
		insert(context, notify ? LauncherSettings.Favorites.CONTENT_URI
				: LauncherSettings.Favorites.CONTENT_URI_NO_NOTIFICATION, item);
	}

	/** Stores the item in appdrawer in the container (the drawer or a drawer folder) at cellX. */
	public static void addItemToDrawerDatabase(Context context, ItemInfo item, long container, int cellX,
			boolean notify) {
		// Drawer places use only cellX; screen and cellY are -1.
		setPlace(item, container, -1, cellX, -1);
		item.topContainer = APPDRAWER;
		insert(context, notify ? LauncherSettings.AppDrawer.CONTENT_URI
				: LauncherSettings.AppDrawer.CONTENT_URI_NO_NOTIFICATION, item);
	}

	public static void addOrMoveItemInDesktopDatabase(Context context, ItemInfo item, long container, int screen,
			int cellX, int cellY) {
		// An item without a row is inserted without notification; otherwise its row is updated.
		if (item.id == ItemInfo.NO_ID) {
			addItemToDesktopDatabase(context, item, container, screen, cellX, cellY, false);
		} else {
			moveItemInDesktopDatabase(context, item, container, screen, cellX, cellY);
		}
	}

	public static void addOrMoveItemInDrawerDatabase(Context context, ItemInfo item, long container, int cellX) {
		if (item.id == ItemInfo.NO_ID) {
			addItemToDrawerDatabase(context, item, container, cellX, false);
		} else {
			moveItemInDrawerDatabase(context, item, container, cellX);
		}
	}

	/** Stores a drawer item as it is now (e.g. its usage), adding its row if it has none. */
	public static void addOrUpdateItemInDrawerDatabase(Context context, ItemInfo item) {
		if (item.id == ItemInfo.NO_ID) {
			// Stored at its current container and cellX.
			addItemToDrawerDatabase(context, item, item.container, item.cellX, false);
		} else {
			updateItemInDrawerDatabase(context, item);
		}
	}

	public static void moveItemInDesktopDatabase(Context context, ItemInfo item, long container, int screen,
			int cellX, int cellY) {
		setPlace(item, container, screen, cellX, cellY);
		// The whole item is written from onAddToDatabase, not just its place.
		update(context, LauncherSettings.Favorites.getContentUri(item.id, false), item);
	}

	public static void moveItemInDrawerDatabase(Context context, ItemInfo item, long container, int cellX) {
		setPlace(item, container, -1, cellX, -1);
		item.topContainer = APPDRAWER;
		update(context, LauncherSettings.AppDrawer.getContentUri(item.id, false), item);
	}

	private static int update(Context context, Uri uri, ItemInfo item) {
		ContentValues values = new ContentValues();
		item.onAddToDatabase(values);
		// Returns the number of rows changed, which updateItemInDatabase uses to decide whether to
		// try the other table.
		return context.getContentResolver().update(uri, values, null, null);
	}

	/** Stores the item as it is now, in the table holding it (ids are unique across the tables). */
	public static void updateItemInDatabase(Context context, ItemInfo item) {
		// At most two updates, favorites first; only when no favorites row changed is appdrawer
		// tried.
		if (update(context, LauncherSettings.Favorites.getContentUri(item.id, false), item) == 0) {
			update(context, LauncherSettings.AppDrawer.getContentUri(item.id, false), item);
		}
	}

	public static void updateItemInDesktopDatabase(Context context, ItemInfo item) {
		update(context, LauncherSettings.Favorites.getContentUri(item.id, false), item);
	}

	public static void updateItemInDrawerDatabase(Context context, ItemInfo item) {
		update(context, LauncherSettings.AppDrawer.getContentUri(item.id, false), item);
	}

	/** Deletes the item's row from the table holding it (ids are unique across the tables). */
	public static void deleteItemFromDatabase(Context context, ItemInfo item) {
		final ContentResolver cr = context.getContentResolver();
		// The same order as updateItemInDatabase: appdrawer is tried only when nothing was deleted
		// from favorites.
		if (cr.delete(LauncherSettings.Favorites.getContentUri(item.id, false), null, null) == 0) {
			cr.delete(LauncherSettings.AppDrawer.getContentUri(item.id, false), null, null);
		}
	}

	public static void deleteItemFromDesktopDatabase(Context context, ItemInfo item) {
		deleteItemFromDesktopDatabase(context, item.id);
	}

	public static void deleteItemFromDesktopDatabase(Context context, long id) {
		context.getContentResolver().delete(LauncherSettings.Favorites.getContentUri(id, false), null, null);
	}

	public static void deleteItemFromDrawerDatabase(Context context, ItemInfo item) {
		context.getContentResolver().delete(LauncherSettings.AppDrawer.getContentUri(item.id, false), null, null);
	}

	/** Deletes the rows of the folder's contents, in the table holding the folder. */
	public static void deleteUserFolderContentsFromDatabase(Context context, UserFolderInfo folder) {
		final ContentResolver cr = context.getContentResolver();
		final String[] args = new String[] { String.valueOf(folder.id) };
		final String where = LauncherSettings.BaseLauncherColumns.CONTAINER + "=?";
		// The contents' rows have the folder's id as their container. An empty desktop folder's id
		// is therefore also tried in appdrawer.
		if (cr.delete(LauncherSettings.Favorites.CONTENT_URI_NO_NOTIFICATION, where, args) == 0) {
			cr.delete(LauncherSettings.AppDrawer.CONTENT_URI_NO_NOTIFICATION, where, args);
		}
	}

	/** Deletes the folder's row and its contents' rows. */
	public static void deleteUserFolderFromDatabase(Context context, UserFolderInfo folder) {
		// Contents first, then the folder's own row.
		deleteUserFolderContentsFromDatabase(context, folder);
		deleteItemFromDatabase(context, folder);
	}

	// ------------------------------------------------------------------ icons

	/** The activity's icon from the icon theme, at the icon size (ThemeResource falls back to the app's). */
	public static Drawable getAppIcon(ComponentName component) {
		// A null component gives null without asking the theme.
		return component != null ? ThemeResource.getActivityIconWithTheme(component) : null;
	}

	/** The icon theme's drawable named e.g. "app_dialer", at the icon size; null if it has none. */
	public static Drawable getNamedIcon(String name) {
		Drawable d = name != null ? ThemeResource.getIcDrawable(name) : null;
		// A drawable found in the theme is filtered into an icon; a name the theme lacks gives
		// null.
		return d != null ? ThemeResource.createFilteredIconDrawable(d) : null;
	}

	/** A shortcut's icon from its package's resources, at the icon size; null if it can't be had. */
	public static Drawable getResourceIcon(Intent.ShortcutIconResource icon) {
		// Null when no model exists yet or when there is no resource.
		if (sContext == null || icon == null) {
			return null;
		}
		try {
			Resources res = sContext.getPackageManager().getResourcesForApplication(icon.packageName);
			// With a null type and package, getIdentifier needs a full package:type/name. A name
			// it can't find gives 0 and so null.
			int id = res.getIdentifier(icon.resourceName, null, null);
			return id != 0 ? ThemeResource.createFilteredIconDrawable(res.getDrawable(id)) : null;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		} catch (Resources.NotFoundException e) {
			return null;
		}
	}

	/** The icon of a launcher action, named by ActionList, from the icon theme; null for an empty cell. */
	public static Drawable getActionIcon(int actionId) {
		// ActionList maps the id to an icon name; an id without one gives null.
		String name = ActionList.get().getActionIconName(actionId);
		Drawable d = name != null ? ThemeResource.getIcDrawable(name) : null;
		return d != null ? ThemeResource.createActionIcon(d) : null;
	}

	/** Up to nine of the contents' icons drawn small in a 3x3 grid the size of an app icon. */
	public static Drawable createFolderThumbnail(ArrayList<Drawable> icons) {
		if (sContext == null) {
			return null;
		}
		final int size = AlmostNexusSettingsHelper.getAppSize(sContext);
		// Integer division: size 72 gives 24 px cells, while with 100 the cells are 33 and the
		// last pixel row and column stay empty.
		final int cell = size / 3;
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Only the first nine icons are drawn. A null entry leaves its cell empty but keeps its
		// place.
		int n = Math.min(9, icons.size());
		for (int i = 0; i < n; i++) {
			Drawable d = icons.get(i);
			if (d == null) {
				continue;
			}
			// Row-major order: icon i goes to column i % 3 and row i / 3, so i = 4 is the centre.
			int x = (i % 3) * cell;
			int y = (i / 3) * cell;
			android.graphics.Rect old = new android.graphics.Rect(d.getBounds());
			// A 1 px inset on every side. The old bounds are put back because the same drawable
			// may be drawn elsewhere at its own size.
			d.setBounds(x + 1, y + 1, x + cell - 1, y + cell - 1);
			d.draw(canvas);
			d.setBounds(old);
		}
		return new BitmapDrawable(sContext.getResources(), bitmap);
	}

	// ------------------------------------------------------------------ the drawer's adapter

	private ApplicationsAdapter mApplicationsAdapter;

	/** The drawer's adapter: it shows {@link #getDrawerItems()}. */
	public ApplicationsAdapter getApplicationsAdapter() {
		// Made on the first call over the live mDrawerItems, so the adapter and the model share
		// one list.
		if (mApplicationsAdapter == null) {
			mApplicationsAdapter = new ApplicationsAdapter(mContext, mDrawerItems, R.layout.item_drawer);
		}
		return mApplicationsAdapter;
	}
}
