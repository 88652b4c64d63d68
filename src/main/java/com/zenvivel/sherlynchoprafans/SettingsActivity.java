package com.zenvivel.sherlynchoprafans;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The wallpaper's settings: change time, shuffle and the fixed background that draw() reads.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This call is deprecated on PreferenceActivity, which is why the class suppresses
		// deprecation warnings.
		addPreferencesFromResource(R.xml.settings);
	}
}
