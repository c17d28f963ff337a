/*
 * Gathers theme resource names as string constants, grouped into nested classes by kind: wallpaper
 * and preview names, backgrounds, strings, colors, booleans and icons. Nothing here is computed;
 * each field only pairs a Java name with the resource name it stands for. The two often differ, so
 * a search for where a resource is used should look for the string value rather than the field
 * name. The nested classes ic, bg and others have the same names as the type strings in
 * LauncherSettings.ThemeSettings.
 */
package com.welnotro.launcher.config;

/**
 * a brief overview of the resources of launcher theme:
 * 	1.bg: all files should be located in the "drawable" directory, with naming convention of the wallpapers:
 * 			1.wallpaper? : wallpaper file.
 * 			2.cover? : preview file with the same suffix number as the corresponding wallpaper file.
 * 	2.ic: all icons.
 * 	3.others: tbd.	
 *
 */
public class BR {
	
	//for wallpaper
	public static final class others{
		/**
		 * These are base names only; by the naming rule above, a numeric suffix is added to
		 * wallpaper and cover, so wallpaper1 pairs with cover1.
		 */
		public final static String wallpaper = "wallpaper";
		/**
		 * The value ends with an underscore, so anything appended to it follows directly after
		 * "preview_" with no separator to add.
		 */
		public final static String preview_pre = "preview_";
		public final static String cover = "cover";
	}
	
	/**
	 * Holds background, folder, tab and counter image names for the theme.
	 */
	public static final class bg{
	
		/**
		 * The base background has three numbered variants next to the unnumbered one, and each is
		 * a separate resource name.
		 */
		public final static String app_base = "app_bg_base";
		public final static String app_base1 = "app_bg_base1";
		public final static String app_base2 = "app_bg_base2";
		public final static String app_base3 = "app_bg_base3";
		public final static String app_shade = "app_bg_shade";
		public final static String bg_menu_main = "bg_menu_main_default";
		public final static String menu_item_background = "menu_item_background";
		
		public final static String bg_delete = "bg_delete_selector";
		public final static String bg_home = "bg_home";
		public final static String bg_dockbar = "bg_dockbar";
		public final static String bg_move = "bg_move";
		public final static String bg_drawer = "bg_drawer";
		public final static String bg_menu_drawer = "bg_menu_drawer";
		public final static String tabs_apps_selector = "tabs_apps_selector";
		public final static String tabs_music_selector = "tabs_music_selector";
		public final static String tabs_video_selector = "tabs_video_selector";
		public final static String tabs_pic_selector = "tabs_pic_selector";
		
		public final static String folder_arrow_up = "folder_arrow_up";
		public final static String folder_arrow_down = "folder_arrow_down";
		public final static String folder_bg  = "folder_bg";
		public final static String folder_shade_open = "folder_shade_open";
		public final static String folder_shade_close = "folder_shade_close";
		
		/**
		 * The field is counter_bg but the resource it names is "app_counter".
		 */
		public final static String counter_bg = "app_counter";
		
		//theme independent
		public final static String selector_desktop = "shortcut_selector";
		/**
		 * All three selectors hold the same value "shortcut_selector", so desktop, dockbar and
		 * drawer resolve to a single resource; giving one field its own value is the only way to
		 * split them.
		 */
		public final static String selector_dockbar = "shortcut_selector";
		public final static String selector_drawer = "shortcut_selector";
		
		//gesture
		public final static String openmenu = "openmenu";
		/**
		 * These task, search and tab names come after the gesture entry but are background names
		 * of their own.
		 */
		public final static String task_progress_bg = "task_progress_bg";
		public final static String task_ram_bg = "task_ram_bg";
		public final static String search_bg = "search_bg";
		public final static String tabwidget_bg = "tabwidget_bg";
		public final static String bottom_tabwidget_bg = "bottom_tabwidget_bg";
		
		/**
		 * The declaration has a trailing space after the semicolon; the value itself has no extra
		 * characters.
		 */
		public final static String  bottom_tab_selector = "bottom_tab_selector"; 
		
		public final static String tab_bg_selector = "tab_bg_selector";
		/**
		 * The field is res_menu_bg but the resource it names is "res_menu_item_bg".
		 */
		public final static String res_menu_bg = "res_menu_item_bg";
		public final static String folder_base = "folder_base";
		public final static String folder_edit ="folder_edit";
	}
	
	/**
	 * Text keys for a theme's metadata.
	 */
	public static final class string {
		
		/**
		 * A theme's display name is read from the key "app_name", not from a key named theme_name.
		 */
		public final static String theme_name = "app_name";
		
		public final static String theme_description = "theme_description";
	}
	
	/**
	 * Declared with no members, so it names no integer resources.
	 */
	public static final class integer {
	}
	
	/**
	 * Names of color resources, one for each place where the launcher draws text or counters.
	 */
	public static final class color{
		
		public final static String tab_text_color = "tab_text_color";
		public final static String desktop_text_bg_color = "desktop_text_bg_color";
		public final static String desktop_text_color = "desktop_text_color";
		public final static String drawer_text_color = "drawer_text_color";
		public final static String task_text_color = "task_text_color";
		public final static String menu_text_color = "menu_text_color";
		public final static String move_text_color = "move_text_color";
		public final static String app_counter_text_color = "app_counter_text_color";
	}
	
	/**
	 * Names of boolean resources that switch text and tab display on or off.
	 */
	public static final class bool{
		
		public final static String tab_text_show = "tab_text_show";
		public final static String desk_text_show = "desk_text_show";
		public final static String drawer_text_show = "drawer_text_show";
		public final static String show_tabs = "show_tabs";
	}
	

	/*
	 * for icons
	 */
	public static final class ic{
		/*
		 * for folder icon
		 */
		public final static String dockbar_add = "dockbar_add";
		/**
		 * Despite the folder heading above, dockbar_add names a dockbar icon; folder_addapp is the
		 * folder one.
		 */
		public final static String folder_addapp = "folder_addapp";
		//for folder close icon
		public final static String folder_close_selector = "folder_close_selector";
		
		/*
		 * for tabwidget icon
		 */
		public final static String tab_allapps = "tab_allapps_selector";
		/**
		 * Tab names carry a "_selector" suffix in their values, while the Java names leave it out.
		 */
		public final static String tab_running = "tab_running_selector";
		public final static String tab_recent = "tab_recent_selector";
		public final static String task_progress_layer = "task_progress_layer";
		public final static String task_kill = "task_kill_selector";
		public final static String task_killall = "task_killall_selector";
		/*
		 * for pager dots icon
		 */
		public final static String pager_dots = "pager_dots";
		/**
		 * Two separate dot resources: one named pager_dots and one with a "func_" prefix.
		 */
		public final static String func_pager_dots = "func_pager_dots";
		
		/*
		 * for task manager icon
		 */
		public final static String ic_delete = "ic_delete";
		/**
		 * Some task manager values end in "_selector" (ic_clean) and others do not (ic_delete), so
		 * the field name alone doesn't tell which resource kind is meant.
		 */
		public final static String ic_clean = "ic_clean_selector";
		public final static String ic_music = "ic_music";
		public final static String ic_pic = "ic_pic";
		public final static String ic_video = "ic_video";
		/*
		 * for rom application
		 */
		public  final static String ic_app = "ic_app";
		/**
		 * A normal icon and a pressed icon, given as two separate names rather than a single
		 * selector.
		 */
		public  final static String ic_app_pressed = "ic_app_pressed";
		
		/*
		 * for rom appstore
		 */
		
		public  final static String ic_home = "ic_home_selector";
		/*
		 * for search bar icon
		 */
		public final static String search_button_selector = "search_button_selector";
		/**
		 * Each search bar value is a "_selector" name.
		 */
		public final static String search_input_selector = "search_input_selector";
		public final static String search_voice_selector = "search_voice_selector";
		
		/**
		 * allapps and action_allapps both hold "ic_allapps", so they point to the same icon.
		 */
		public final static String allapps = "ic_allapps";
		
		public final static String action_allapps = "ic_allapps";
		public final static String action_edit = "action_edit";
		public final static String action_desktop_settings = "action_desktop_settings";
		public final static String action_system_settings = "action_system_settings";
		public final static String action_theme_settings = "action_theme_settings";
		public final static String action_appstore = "action_appstore";
		
		/**
		 * Several menu fields name resources with different words: menu_allapps_settings maps to
		 * "menu_fun_settings" and menu_preview to "menu_edit_default". Most other menu values add
		 * a "_default" suffix.
		 */
		public final static String menu_allapps_settings = "menu_fun_settings";
		public final static String menu_preview = "menu_edit_default";
		public final static String menu_desktop_settings = "menu_desktop_settings_default";
		public final static String menu_system_settings = "menu_system_settings_default";
		public final static String menu_theme = "menu_theme_default";
		public final static String menu_lock = "menu_lock_default";
		public final static String menu_tasklock = "menu_tasklock";
		public final static String menu_hideapps = "menu_hideapps";
		public final static String menu_newfolder = "menu_newfolder";
		public final static String menu_store = "menu_store_default";
		public final static String menu_add = "menu_add_default";		
		public final static String menu_sort = "menu_sort";
		public final static String menu_wallpaper = "menu_wallpaper_default";
		
		/**
		 * Icon names for common applications, each formed as "app_" followed by the application
		 * kind.
		 */
		public final static String app_market = "app_market";
		public final static String app_music = "app_music";
		public final static String app_email = "app_email";
		public final static String app_gmail = "app_gmail";
		public final static String app_calendar = "app_calendar";
		public final static String app_calculator = "app_calculator";
		public final static String app_contacts = "app_contacts";
		public final static String app_alarmclock = "app_alarmclock";
		public final static String app_maps = "app_maps";
		public final static String app_settings = "app_settings";
		public final static String app_mms = "app_mms";
		public final static String app_camera = "app_camera";
		public final static String app_photogallery = "app_photogallery";
		public final static String app_dialer = "app_dialer";
		public final static String app_browser = "app_browser";
		
		/**
		 * Icon names for delete and uninstall actions, in the same "app_" naming pattern.
		 */
		public final static String app_delete = "app_delete";
		public final static String app_uninstall = "app_uninstall";		
		
	}
		
}
