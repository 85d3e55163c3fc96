/*
 * Settings screen that places a preference fragment built from the preferences XML into its
 * container. Values chosen there go to the default shared preferences.
 */
package com.torlenex.satellitecheck;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

/**
 * Settings screen: writes the default-preference keys that the pages read (units, coordinate
 * format, theme, compass source, map options) and offers the privacy options.
 */
public class UnitsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.units_activity_layout);
        // After a recreation the fragment manager restores the existing fragment, so adding it
        // again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, new SettingsFragment())
                    .commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // rootKey chooses the starting screen of the XML; when it is null the whole hierarchy
            // is shown.
            setPreferencesFromResource(R.xml.preferences, rootKey);
        }
    }
}
