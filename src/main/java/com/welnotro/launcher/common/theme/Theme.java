/*
 * Theme is a contract for looking up one theme's resources by name. The TYPE constants are
 * resource type names passed to getIdentifier, and ApkTheme and ZipTheme implement it.
 */
package com.welnotro.launcher.common.theme;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/*
 * 单个外部资源又分为多类资源
 */
public interface Theme {

	public static final int NONE 			   			= 0x7fffffff;
	public static final String TYPE_DRAWABLE 	= "drawable";
	public static final String TYPE_STRING      = "string";
	public static final String TYPE_BOOL   		    = "boolean";
	public static final String TYPE_COLOR       = "color";
	public static final String TYPE_SIZE             = "dimmen";
	public static final String TYPE_INT                 = "integer";
	
	Drawable getDrawable(String name);
	Drawable getDrawablePreventOverflow(String name);
	Drawable getThemeCover();
	ArrayList<Drawable> getPreviews();
	
	String getThemeName();
	String getPackageName();
	
	
	String getString(String name);
	/**
	 * Returns an int so that a failure can be reported; ApkTheme gives 1, 0 or -1.
	 */
	int getBoolean(String name);
	int getColor(String name);
	int getInteger(String name);
	boolean existRes(String type,String name);
	ColorStateList getColorStateList(String name);
	
}
