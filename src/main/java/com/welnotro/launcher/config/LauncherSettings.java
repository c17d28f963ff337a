/*
 * Defines the launcher's settings constants: action and theme type codes, helpers that convert
 * between a theme type's int and string forms, and the column names, item types and content URIs
 * of the launcher's settings provider. AppDrawer, Favorites and Recents each reuse the shared
 * columns by implementing BaseLauncherColumns and give their own table URIs. Each of their
 * getContentUri methods builds a row URI by joining the table path, the row id and a notify flag.
 */
package com.welnotro.launcher.config;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Settings defined for launcher
 * 
 * 
 */
public class LauncherSettings {
	/**
	 * ACTION_NONE is -1, outside the 0 to 5 range of real actions, so it can mark the absence of
	 * an action.
	 */
	public static class LauncherAction{
		public static final int ACTION_NONE = -1;
		public static final int ACTION_ALLAPPS = 0;
		public static final int ACTION_PREVIEWS = 1;
		public static final int ACTION_SYSTEMSETTINGS = 2;
		public static final int ACTION_DESKTOPSETTINGS = 3;
		public static final int ACTION_THEMESETTINGS = 4;
		public static final int ACTION_APPSTORE = 5;
	}
	
	public static final class ThemeSettings{
		/**
		 * TYPE_ALL is 6, and neither conversion method below handles it, so it has no string form.
		 */
		public static final int TYPE_NONE = 0;
		public static final int TYPE_IC = 1;
		public static final int TYPE_BG = 2;
		public static final int TYPE_OTHERS = 3;
		public static final int TYPE_ALL = 6;
		
		public static final String TYPE_IC_STRING = "ic";
		public static final String TYPE_BG_STRING = "bg";
		public static final String TYPE_OTHERS_STRING = "others";
		
		//xml config file of the theme;
		public static final String PREFERENCES = "theme_config";
		public static final String PACKAGE_PRE = "com.welnotro.launcher.theme";
		public static final String DEFAULT_THEME = "com.welnotro.launcher";
		public static final String THEME_APPLIED = "com.welnotro.launcher.action.THEME_APPLIED";
		public static final String TAG_PACKAGE = "package";
		public static final String TAG_IC = "ic";
		public static final String TAG_BG = "bg";
		public static final String TAG_OTHERS = "others";
		
		public static final String THEME_ACTION = "com.baoruan.launcher.ACTION_THEME";

		/**
		 * maps a theme type id to its string form; null for unknown types
		 */
		public static String toStringType(int type){
			// Starts as null, so TYPE_NONE, TYPE_ALL and any unknown code return null. For
			// example, toStringType(2) returns "bg" and toStringType(6) returns null.
			String string_type = null;
			switch (type) {
			case TYPE_IC:
				string_type = TYPE_IC_STRING;
				break;
			case TYPE_BG:
				string_type = TYPE_BG_STRING;
				break;
			case TYPE_OTHERS:
				string_type = TYPE_OTHERS_STRING;
				break;
			case TYPE_NONE:
			default:
				break;
			}
			return string_type;
		}
		/**
		 * reversed function of toStringType
		 */
		public static int toIntType(String type){
			// Starts at -1, which is not any TYPE_* value, so null or unrecognized input returns
			// -1 and not TYPE_NONE. The round trip is not symmetric: toStringType(TYPE_NONE) gives
			// null, and toIntType(null) then gives -1 rather than 0. The matching is
			// case-sensitive, so "IC" also returns -1.
			int int_type = -1;
			if(null != type){
				if(type.equals(TYPE_IC_STRING))
					int_type = TYPE_IC;
				else if(type.equals(TYPE_BG_STRING))
					int_type = TYPE_BG;
				else if(type.equals(TYPE_OTHERS_STRING))
					int_type = TYPE_OTHERS;
			}
				
			return int_type;
		}
		
    }
	
	
	/**
	 * 
	 * The data model which defined for persistant loading.
	 * 
	 */
	public interface BaseLauncherColumns extends BaseColumns {

		/**
		 * The root URI of the settings provider. Each table class declares its own CONTENT_URI,
		 * which hides this one, so a reference made through the interface type still resolves to
		 * this root.
		 */
		public static final Uri CONTENT_URI = Uri	.parse("content://com.welnotro.launcher.settings?notify=true");
		
		public static final String TITLE 		= "title";
		public static final String INTENT 		= "intent";
		public static final String ICON 		= "icon";
		public static final String ICON_NAME 	= "iconName";
		public static final String ICON_PACKAGE = "iconPackage";
		public static final String ICON_RESOURCE = "iconResource";
		public static final String ICON_TYPE 	= "iconType";
		public static final String SCREEN 		= "screen";
		/**
		 * Cell position and span give an item's place and size on a screen grid.
		 */
		public static final String CELLX 		= "cellX";
		public static final String CELLY 		= "cellY";
		public static final String SPANX 		= "spanX";
		public static final String SPANY 		= "spanY";
		public static final String CREATE_TIME 	= "createTime";
		public static final String USAGE 		= "usage";
		public static final String LAST_VISIT 	= "lastVisit";
		public static final String ISSYSTEM 	= "isSystem";
		public static final String ISSHORTCUT 	= "isShortcut";
		public static final String ISHIDDEN 	= "isHidden";
		public static final String ITEM_TYPE 	= "itemType";

		public static final String CONTAINER = "container";

		/**
		 * Base item types 0 to 2; Favorites adds further types with other values.
		 */
		public static final int ITEM_TYPE_APPLICATION = 0;
		public static final int ITEM_TYPE_SHORTCUT = 1;
		public static final int ITEM_TYPE_USER_FOLDER = 2;

		/** The icon is a resource identified by a package name and an integer id. */
		public static final int ICON_TYPE_RESOURCE = 0;
		/**
		 * Tells how the ICON column is read: a resource looked up by package and id, or bitmap
		 * data.
		 */
		public static final int ICON_TYPE_BITMAP = 1;

		/**
		 * Container codes are distinct negative constants, one for each place an item can live.
		 */
		public static final int CONTAINER_DESKTOP = -100;
		public static final int CONTAINER_DOCKBAR = -200;
		public static final int CONTAINER_APPDRAWER = -300;
	}

	/**
	 * App drawer settings
	 */
	public static final class AppDrawer implements BaseLauncherColumns {
		/**
		 * The two URIs differ only in the notify query parameter, true or false.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://com.welnotro.launcher.settings/appdrawer?notify=true");
		public static final Uri CONTENT_URI_NO_NOTIFICATION = Uri.parse("content://com.welnotro.launcher.settings/appdrawer?notify=false");

		public static Uri getContentUri(long id, boolean notify) {
			return Uri.parse("content://com.welnotro.launcher.settings/appdrawer/" + id + "?notify=" + notify);
		}
	}

	/**
	 * Adds widget, display mode, uri and action columns to the shared ones.
	 */
	public static final class Favorites implements BaseLauncherColumns {
		public static final String APPWIDGET_ID = "appWidgetId";
		public static final String DISPLAY_MODE = "displayMode";
		public static final String URI = "uri";
		public static final String ACTION = "action";

		/** Item type is "broadcast reciever widget" */
		public static final int ITEM_TYPE_BRWIDGET = 0x7d0;
		/**
		 * Item types 3 to 5 continue after the base types 0 to 2; 0x7d0 is 2000 and 0x3EA is 1002
		 * in decimal.
		 */
		public static final int ITEM_TYPE_APPWIDGET = 4;
		public static final int ITEM_TYPE_LIVE_FOLDER = 3;
		public static final int ITEM_TYPE_ACTION = 5;
		public static final int ITEM_TYPE_WIDGET_PHOTO_FRAME = 0x3EA;

		public static final Uri CONTENT_URI = Uri.parse("content://com.welnotro.launcher.settings/favorites?notify=true");
		public static final Uri CONTENT_URI_NO_NOTIFICATION = Uri.parse("content://com.welnotro.launcher.settings/favorites?notify=false");

		/**
		 * These IDs run from 2001 to 2007, just above ITEM_TYPE_BRWIDGET's value of 2000.
		 */
		public static final int BRWIDGET_CLOCK = 2001;
		public static final int BRWIDGET_SEARCH = 2002;
		public static final int BRWIDGET_TASKMAN = 2003;
		public static final int BRWIDGET_SWITCHER = 2004;
		public static final int BRWIDGET_SADVER = 2005;
		public static final int BRWIDGET_BADVER = 2006;
		public static final int BRWIDGET_WEATHERCLOCK = 2007;

		/**
		 * Builds a URI the same way as AppDrawer's, but on the favorites path.
		 */
		public static Uri getContentUri(long id, boolean notify) {
			return Uri.parse("content://com.welnotro.launcher.settings/favorites/" + id + "?notify=" + notify);
		}
	}
	
	/**
	 * Unlike AppDrawer and Favorites, this class is not final, so it can be extended.
	 */
	public static class Recents implements BaseLauncherColumns{
		public static final Uri CONTENT_URI = Uri.parse("content://com.welnotro.launcher.settings/recents?notify=true");
		public static final Uri CONTENT_URI_NO_NOTIFICATION = Uri.parse("content://com.welnotro.launcher.settings/recents?notify=false");

		/**
		 * Builds a URI the same way as AppDrawer's, but on the recents path.
		 */
		public static Uri getContentUri(long id, boolean notify) {
			return Uri.parse("content://com.welnotro.launcher.settings/recents/" + id + "?notify=" + notify);
		}
	}

}
