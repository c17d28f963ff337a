/*
 * Shows the drawer settings from a preferences resource stored in a named preferences file. It
 * keeps each list preference's summary showing its chosen entry and sets the result on every
 * change.
 */
package com.welnotro.launcher.view;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.welnotro.launcher.R;

/**
 * 功能表设置（功能表菜单里的"功能表设置"）：抽屉样式、列数、程序名、标签条。
 * 功能表在桌面启动时按这些设置建好，所以有改动时返回结果码4，让桌面重启。
 */
public class FucLauncherSettings extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName("launcher.preferences.almostnexus");
		addPreferencesFromResource(R.xml.fuc_launcher_settings);
		PreferenceScreen screen = getPreferenceScreen();
		// Only top-level preferences get the listener and the summary; preferences nested inside
		// categories or subscreens do not.
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			Preference preference = screen.getPreference(i);
			preference.setOnPreferenceChangeListener(this);
			if (preference instanceof ListPreference) {
				preference.setSummary(((ListPreference) preference).getEntry());
			}
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference instanceof ListPreference) {
			ListPreference list = (ListPreference) preference;
			// newValue is not yet stored when this runs, so the summary is looked up from it
			// rather than from the preference.
			preference.setSummary(list.getEntries()[list.findIndexOfValue((String) newValue)]);
		}
		setResult(4);
		// Returning true lets the new value be saved.
		return true;
	}
}
