/*
 * Holds constants shared across the launcher: custom intent action strings, package names, and the
 * integer IDs of the launcher's private messages.
 */
package com.welnotro.launcher.config;

public final class LauncherConst {
	
	//user-defined intent 
	public final static String UpdateVesion="com.welnotro.launcher.action.UpdateVesion";
	/**
	 * Both action strings share the launcher package prefix followed by ".action.".
	 */
	public final static String reflashDate="com.welnotro.launcher.action.reflashDate";
	
	//launcher pakage name
	public final static String LAUNCHER_PKG = "com.welnotro.launcher";
	//screen lock package name
	public final static String SCREENLOCK_PKG = "com.lxf";
	
	/**
	 * 
	 * It`s the private message ID which defined by launcher
	 * 
	 */
	public static final class MessageID{
		/**
		 * IDs are spaced in tens by group, so new IDs must not reuse an existing value.
		 */
		public static final int ON_CREATE = 0;
		public static final int ON_DESTROY = 1;
		public static final int ON_PAUSE = 2;
		public static final int ON_RESUME = 3;
		public static final int ON_THEME_CHANGED = 10;
		public static final int ON_THEME_LOADED = 11;
		public static final int LAUNCHER_ACTION = 20;
		public static final int SHOW_OR_HIDE_ALLAPPS = 30;
		public static final int ON_SHOW_MENU = 40;
		public static final int ON_BACK_PRESSED = 50;
	}
	
}
