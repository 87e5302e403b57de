package com.selritia.speedfleet;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Map and notification switches. They are stored in the default shared preferences, where the
 * map fragments and CustomFirebaseMessagingService read them.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
