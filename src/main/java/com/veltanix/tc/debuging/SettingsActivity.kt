/*
 * Hosts SettingsFragment in the settings container under a toolbar whose up arrow acts like the
 * back button.
 */
package com.veltanix.tc.debuging

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.veltanix.tc.R

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        supportFragmentManager
            .beginTransaction()
            .replace(
                R.id.settings_container,
                SettingsFragment()
            )
            .commit()
    }

    /**
     * Up navigation goes through back handling, so it leaves settings the same way the back button
     * does.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
