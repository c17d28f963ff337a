/*
 * Preference screen for three transition-effect lists, kept in the shared preferences file named
 * by ALMOSTNEXUS_PREFERENCES. Each list shows its current choice as its summary, and
 * onPreferenceChange updates that summary when the user picks a new value.
 */
package com.welnotro.launcher.view;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.welnotro.launcher.R;
import com.welnotro.launcher.config.AlmostNexusSettingsHelper;

public class MenuEffectSetting extends PreferenceActivity  implements Preference.OnPreferenceChangeListener,
SharedPreferences.OnSharedPreferenceChangeListener {
	public static final String ALMOSTNEXUS_PREFERENCES = "launcher.preferences.almostnexus";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//修改pref文件名
		getPreferenceManager().setSharedPreferencesName(ALMOSTNEXUS_PREFERENCES);
		// Preferences bind to the file named by setSharedPreferencesName, so the name must be set
		// before the XML is added.
		addPreferencesFromResource(R.xml.menueffectsetting);
		

        // Stored indexes from AlmostNexusSettingsHelper pick the summary text directly; an index
        // outside the array throws on open.
        findPreference("mainScreen_effects").setSummary(getResources().getStringArray(R.array.Screen_effects)[AlmostNexusSettingsHelper.getMainScreenEffects(this)]);
        findPreference("app_effects").setSummary(getResources().getStringArray(R.array.Screen_effects)[AlmostNexusSettingsHelper.getAppScreenEffects(this)]);
        findPreference("home_effects").setSummary(getResources().getStringArray(R.array.Home_effects)[AlmostNexusSettingsHelper.getHomeScreenEffects(this)]);

        findPreference("mainScreen_effects").setOnPreferenceChangeListener(this);
        findPreference("app_effects").setOnPreferenceChangeListener(this);
        findPreference("home_effects").setOnPreferenceChangeListener(this);
	}
	


    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference.getKey().equals("mainScreen_effects")) {
            // List values arrive as strings. For example, "2" selects the third entry, from
            // Screen_effects for two keys and from Home_effects for home.
            preference.setSummary(getResources().getStringArray(R.array.Screen_effects)[Integer.parseInt((String) newValue)]);
        } else if (preference.getKey().equals("app_effects")) {
            preference.setSummary(getResources().getStringArray(R.array.Screen_effects)[Integer.parseInt((String) newValue)]);
        } else if (preference.getKey().equals("home_effects")) {
            preference.setSummary(getResources().getStringArray(R.array.Home_effects)[Integer.parseInt((String) newValue)]);
        }
        // Returning true lets the new value be saved.
        return true;
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }
}
