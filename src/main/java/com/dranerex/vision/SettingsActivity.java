package com.dranerex.vision;

import android.app.Activity;
import android.os.Bundle;

/**
 * Hosts SettingsFragment; opened from the main screen's action bar.
 */
public class SettingsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }
}
