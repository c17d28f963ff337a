/*
 * Stores the active theme package in the theme_config preferences and answers theme broadcasts.
 * Uninstalling the in-use package (not replacing it) and RESET_THEME both restore the launcher's
 * own package. SET_THEME stores a package only if ThemeFactory recognises it, and GET_THEME
 * replies with a THEME_INFO broadcast carrying the stored package. Every write goes through
 * setThemePkg, whose "ic" change ThemeListActivity observes.
 */
package com.welnotro.launcher.context;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.welnotro.launcher.common.theme.ThemeFactory;

public class ThemeReceiver extends BroadcastReceiver {

    public static final String ACTION_SET_THEME = "com.welnotro.launcher.action.SET_THEME";

    public static final String ACTION_GET_THEME = "com.welnotro.launcher.action.GET_THEME";

    public static final String ACTION_THEME_INFO = "com.welnotro.launcher.action.THEME_INFO";

    public static final String EXTRA_PACKAGE = "package";

    public static final String ACTION_RESET_THEME = "com.welnotro.launcher.action.RESET_THEME";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Updates send REMOVED with EXTRA_REPLACING set; those are ignored so an updated theme
        // stays selected.
        if (Intent.ACTION_PACKAGE_REMOVED.equals(action)
                && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            String pkg = intent.getDataString();
            pkg = pkg.substring("package:".length());
            if (pkg != null) {
                String pkgUsing = getUsingThemePkg(context);
                if (pkgUsing != null && pkgUsing.equals(pkg)) {
                    setThemePkg(context, "com.welnotro.launcher");
                }
            }
        } else if (ACTION_GET_THEME.equals(action)) {
            String pkg = getUsingThemePkg(context);
            Intent i = new Intent(ACTION_THEME_INFO);
            i.putExtra(EXTRA_PACKAGE, pkg);
            // A null permission lets any registered receiver get the reply; the package extra is
            // null when no theme was ever set.
            context.sendBroadcast(i, null);
        } else if (ACTION_SET_THEME.equals(action)) {
            String pkg = intent.getStringExtra(EXTRA_PACKAGE);
            if (pkg != null && ThemeFactory.isTheme(context, pkg)) {
                setThemePkg(context, pkg);
            }
        } else if (ACTION_RESET_THEME.equals(action)) {
            setThemePkg(context, "com.welnotro.launcher");
        }
    }

    private String getUsingThemePkg(Context context) {
        SharedPreferences sp = context.getSharedPreferences("theme_config",
                Context.MODE_PRIVATE);
        // Null when no theme has been stored yet.
        String pkg = sp.getString("ic", null);

        return pkg;
    }

    /**
     * Writes the same package to the icon, background and others keys and clears wallpaper_set;
     * commit writes synchronously and notifies preference listeners of each changed key.
     */
    private void setThemePkg(Context context, String pkg) {
        SharedPreferences sp = context.getSharedPreferences("theme_config",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("ic", pkg);
        editor.putString("bg", pkg);
        editor.putString("others", pkg);
        editor.putBoolean("wallpaper_set", false);
        editor.commit();
    }

}
