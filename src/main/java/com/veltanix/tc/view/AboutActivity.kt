package com.veltanix.tc.view

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.veltanix.tc.BuildConfig
import com.veltanix.tc.R

/**
 * Shows the app's name and its version from BuildConfig.
 */
class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        findViewById<TextView>(R.id.about_text).text =
            getString(R.string.about_text, getString(R.string.app_name), BuildConfig.VERSION_NAME)
    }
}
