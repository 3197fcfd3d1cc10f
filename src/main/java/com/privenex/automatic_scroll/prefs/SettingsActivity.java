/*
 * Shows the preferences declared in res/xml/settings.xml; the framework stores each one under its
 * key in the default shared preferences.
 */
package com.privenex.automatic_scroll.prefs;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.privenex.automatic_scroll.R;

/* The settings screen, over the preferences that SettingsHelper reads. */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
