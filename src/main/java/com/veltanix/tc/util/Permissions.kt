/*
 * Checks whether fine location is granted and whether the app is exempt from battery optimization,
 * and opens the system dialog that asks for that exemption. Launching the dialog sets
 * askingForBattery to true, and nothing here resets it.
 */
package com.veltanix.tc.util

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.content.ContextCompat

class Permissions(var context: Context) {

    var askingForBattery = false

    val TAG = "PERMISSION"
    val REQUEST_ENABLE_BT = 2
    val REQUEST_LOCATION = 3


    fun hasLocationPermissions(): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }
    fun requestBatteryOptimization() {
        askingForBattery = true
        context.startActivity(Intent().apply {
            action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
            // The package URI names this app, so the dialog asks about exempting this package
            // only.
            data = Uri.parse("package:${context.packageName}")
        })
    }

    fun isBatteryNotOptimized(): Boolean {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return when {
            // isIgnoringBatteryOptimizations exists only from API 23 (M), hence the version check.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
                powerManager.isIgnoringBatteryOptimizations(context.packageName)
            }
            else -> TODO("VERSION.SDK_INT < M")
        }
    }
}
