package com.zenvavel.busRiderML.v2;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The user's settings: startup screen, speed unit and stop duration. They are kept in the default
 * preferences as the strings that MainActivity parses at the next start.
 */
public class SettingsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
