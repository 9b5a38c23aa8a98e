package com.telnoria.takbir_mp3_takbiran_offline;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: whether the grid adjusts its columns to the screen's width.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These preferences are stored in the default shared preferences that ScreenUtils reads.
        addPreferencesFromResource(R.xml.settings);
    }
}
