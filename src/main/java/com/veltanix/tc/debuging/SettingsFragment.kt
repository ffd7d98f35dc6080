package com.veltanix.tc.debuging

import android.os.Bundle

import androidx.preference.PreferenceFragmentCompat

import com.veltanix.tc.R

/**
 * Debug settings from xml/root_preferences. They are stored in the default shared preferences,
 * where TraceService, MainActivity and Webservice read them.
 */
class SettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.root_preferences, rootKey)
    }
}
