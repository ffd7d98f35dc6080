/*
 * Main screen that shows the stored encounter count and starts or stops the tracing service.
 * Tapping the tracing button runs checkRequirements, which can launch a request to enable
 * Bluetooth, a location permission request or a battery optimization request. Each of those
 * requests comes back through onActivityResult, onRequestPermissionsResult or onResume, and each
 * calls startTracing again, so the checks are retried until they all pass. The isTracing LiveData
 * in MainActivityViewModel is the single on/off state: startTracing, stopTracing and the Bluetooth
 * receiver write it, and one observer repaints the button and toolbar from it.
 */
package com.veltanix.tc.view

import android.app.Activity
import android.app.ActivityManager
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager

import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.veltanix.tc.R
import com.veltanix.tc.database.EncounterDatabaseViewModelFactory
import com.veltanix.tc.debuging.BluetoothTestActivity
import com.veltanix.tc.debuging.Logging
import com.veltanix.tc.debuging.SettingsActivity
import com.veltanix.tc.debuging.ShowEncountersActivity
import com.veltanix.tc.tracing.TraceService
import com.veltanix.tc.tracing.TraceWorkManager
import com.veltanix.tc.util.Permissions
import com.veltanix.tc.util.TraceServiceData
import com.veltanix.tc.util.UISharedPreferences
import com.veltanix.tc.util.UISharedPreferences.TutorialState
import com.veltanix.tc.viewmodels.EncounterMatchViewModel
import com.veltanix.tc.viewmodels.EncounterViewModel
import com.veltanix.tc.viewmodels.MainActivityViewModel

class MainActivity : AppCompatActivity() {
    /**
     * Holds the on/off flag that startTracing and stopTracing write and the observer in onCreate
     * reads; it is seeded in onCreate from the list of running services.
     */
    private val mainActivityViewModel: MainActivityViewModel by viewModels()

    private lateinit var encounterMatchViewModel: EncounterMatchViewModel
    private lateinit var tracingServiceButton: Button
    private lateinit var actionBarLayout: CollapsingToolbarLayout

    // Global variable for use with Bluetooth initalize, and is also used of for other
    // onActivityResult use
    private lateinit var permission: Permissions

    /**
     * Delegates to the Permissions object, so it must not be read before onCreate assigns
     * permission; onResume runs after onCreate, so its read is in order.
     */
    private var askingForBattery get() = permission.askingForBattery; set(value) { permission.askingForBattery = value }

    private lateinit var uiSharedPreferences: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // A missing key defaults to NOTHING_SHOWN, so a first launch always opens WelcomeActivity;
        // onCreate still goes on and builds the main screen behind it.
        uiSharedPreferences = getSharedPreferences(UISharedPreferences.UI_SHARED_PREFERENCES, MODE_PRIVATE)
        if (uiSharedPreferences.getInt(UISharedPreferences.TUTORIAL_STATE_STRING,
                        TutorialState.NOTHING_SHOWN.ordinal)
                == TutorialState.NOTHING_SHOWN.ordinal) {
            // Show the welcome tutorial
            val intent = Intent(this, WelcomeActivity::class.java)
            this.startActivity(intent)
        }

        // Inflate view
        setContentView(R.layout.activity_main)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // Nullable with safe calls below, so a layout without this button is tolerated; the code
        // here only ever makes it visible and never hides it again.
        val statisticsButton: Button? = findViewById(R.id.more_statistics_button)

        encounterMatchViewModel = ViewModelProvider(this, EncounterDatabaseViewModelFactory.getInstance(applicationContext)).get(EncounterMatchViewModel::class.java)
        val encounterViewModel: EncounterViewModel = ViewModelProvider(this, EncounterDatabaseViewModelFactory.getInstance(applicationContext)).get(EncounterViewModel::class.java)

        val scanCountView = findViewById<TextView>(R.id.scan_count)
        encounterViewModel.encounterCount.observe(this, object : Observer<Int> {
            override fun onChanged(count: Int?) {
                // The `!!` throws if the LiveData emits null; count serves both as the plural
                // selector and as the format argument, so 1 picks the "one" form and 3 the "other"
                // form in English.
                val encounterCount = resources.getQuantityString(R.plurals.encounters, count!!, count)
                // The plural text is parsed as legacy HTML, so markup in the resource is shown as
                // styling rather than as raw tags.
                val scanCountText = HtmlCompat.fromHtml(encounterCount, HtmlCompat.FROM_HTML_MODE_LEGACY)
                if (count > 0) {
                    statisticsButton?.visibility = View.VISIBLE
                }

                scanCountView.text = scanCountText

            }
        })

        tracingServiceButton = findViewById(R.id.tracingButton)
        actionBarLayout = findViewById(R.id.toolbarLayout)
        mainActivityViewModel.isTracing.observe(this, object: Observer<Boolean> {
            override fun onChanged(tracing: Boolean?) {
                // A null value is painted the same as false, i.e. as tracing disabled.
                if (tracing != null && tracing) {
                    tracingServiceButton.text = getText(R.string.stopTracing);
                    tracingServiceButton.setBackgroundColor(ContextCompat.getColor(this@MainActivity, R.color.colorStop))
                    actionBarLayout.title = getString(R.string.tracing_enabled)
                    actionBarLayout.setBackgroundColor(ContextCompat.getColor(this@MainActivity, R.color.colorPrimary))
                } else {
                    tracingServiceButton.text = getText(R.string.startTracing);
                    tracingServiceButton.setBackgroundColor(ContextCompat.getColor(this@MainActivity, R.color.colorAccent))
                    actionBarLayout.title = getString(R.string.tracing_disabled)
                    actionBarLayout.setBackgroundColor(ContextCompat.getColor(this@MainActivity, R.color.colorOff))
                }
            }
        })
        // Seeding from the system's running services lets the button show "stop" when TraceService
        // is already running, for example after the activity was recreated.
        mainActivityViewModel.isTracing.value = isMyServiceRunning(TraceService::class.java)



        // Created after the observers but before any code path that uses permission
        // (checkRequirements, onResume, the result callbacks).
        permission = Permissions(this)

        // Registers for the Bluetooth off event. See onDestroy for unRegister.
        registerReceiver(receiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
    }

    override fun onDestroy() {
        super.onDestroy()

        // Pairs with the registerReceiver call at the end of onCreate; both run once per activity
        // instance.
        unregisterReceiver(receiver)
    }

    override fun onResume() {
        super.onResume()
        // Runs when the user returns from the battery optimization request; on API 23+ the state
        // is checked again: if still optimized only a message is shown, otherwise tracing starts.
        if(askingForBattery) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if(!permission.isBatteryNotOptimized()) {
                    showMessage(R.string.battery_optimized)
                } else {
                    // start tracing
                    startTracing()
                }
            } else {
                // start tracing
                startTracing()
            }
            // Cleared whatever the outcome, so each battery request is handled on one resume only.
            askingForBattery = false
        }
    }

    /**
     * Builds the main menu in the toolbar
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.menu_main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Specify actions when menu options are pressed
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handled items fall through to return true; unknown ids go to the superclass, which
        // reports them as unhandled.
        when (item.itemId) {
            R.id.action_shareLog -> Logging.shareLog(this)
            R.id.action_clearLog -> Logging.clearLog(this)
            R.id.action_about -> startActivity(Intent(this, AboutActivity::class.java))
            R.id.action_bluetooth_test -> startActivity(Intent(this, BluetoothTestActivity::class.java))
            R.id.action_show_encounters -> startActivity(Intent(this, ShowEncountersActivity::class.java))
            R.id.action_settings -> startActivity(Intent(this, SettingsActivity::class.java))
            R.id.action_feedback -> feedback()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }


    private fun feedback() {
        val openURL = Intent(Intent.ACTION_VIEW)
        // The feedback address comes from a string resource and is opened by whichever app handles
        // ACTION_VIEW for it.
        openURL.data = Uri.parse(resources.getString(R.string.feedback_url))
        startActivity(openURL)
    }


    /**
     * The single View parameter is the shape Android needs for a click handler named in a layout's
     * onClick attribute; the same holds for showStatistics, uploadContacts, startTracing(View) and
     * onInfoButtonPressed.
     */
    fun showAlerts(v: View) {
        val intent = Intent(this, AlertsActivity::class.java)
        startActivity(intent)
    }


    fun showStatistics(v: View) {
        val intent = Intent(this, StatisticsActivity::class.java)
        startActivity(intent)
    }


    fun uploadContacts(v: View) {
        val intent = Intent(this, UploadContactsActivity::class.java)
        startActivity(intent)
    }


    /**
     * Synchronized on the activity instance. The binding is made before the service is started so
     * that the connection can copy liveRID. isTracing is set to true only at the end, and that is
     * the value the guard below tests.
     */
    @Synchronized
    fun startTracing() {
        // checkRequirements runs first because of the short-circuit order, so its prompts can
        // appear even when the flag is already true; any false result leaves everything unchanged
        // until a callback retries.
        if(!checkRequirements() || mainActivityViewModel.isTracing.value == true) {
            return
        }
        // Start TraceService
        val intent = Intent(this, TraceService::class.java)
        // fetch LiveRID
        bindService(intent, traceServiceConnection, Context.BIND_AUTO_CREATE)

        Log.d(TAG, "Tracing started")
        Logging.logger(this, "Tracing Started");

        // startService
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O on, a service started this way must call startForeground within the
            // platform's time limit.
            this.startForegroundService(intent)
        } else {
            this.startService(intent)
        }

        // start background tasks
        TraceWorkManager.startWorker(this)

        // and set toggle
        mainActivityViewModel.isTracing.value = true
    }


    /**
     * The toggle reads the current flag: true stops tracing, and false or null tries to start it.
     */
    fun startTracing(v: android.view.View) {
        if (mainActivityViewModel.isTracing.value == true) {
            stopTracing()
        } else {
            startTracing()
        }
    }


    /**
     * Sets the flag to false without checking whether the service was running, so the observer
     * always shows the stopped state afterwards.
     */
    fun stopTracing() {
        // Stop TraceService
        val intent = Intent(this, TraceService::class.java)
        Log.d(TAG, "StopService")
        Logging.logger(this, "Tracing Stopped");
        stopService(intent)
        mainActivityViewModel.isTracing.value = false
    }


    /**
     * Used for one exchange only: once connected, it copies liveRID into the shared
     * TraceServiceData holder and unbinds itself straight away. The cast throws if the binder is
     * of another type.
     */
    private val traceServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder: TraceService.TraceServiceBinder = service as TraceService.TraceServiceBinder
            TraceServiceData.liveRID = binder.liveRID
            unbindService(this)
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            Log.e(TAG, "onServiceDisconnected")
        }
    }


    /**
     * Only the enable-Bluetooth request is handled; on RESULT_OK startTracing runs every check
     * again, and a cancelled request does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == permission.REQUEST_ENABLE_BT) {
            if(resultCode == Activity.RESULT_OK) {
                startTracing()
            }
        }
    }

    /**
     * Displays a dialog with the given dialog messages
     *
     * @param dialog_message Message resource string id
     * @param title_message Title resource string id
     */
    private fun showMessage(
        dialog_message: Int,
        title_message: Int? = null
    ) {
        // The title is set only when one is given; the OK handler is empty, so the button just
        // closes the dialog.
        val builder = MaterialAlertDialogBuilder(this)

        if (title_message != null) {
            builder.setTitle(title_message)
        }

        builder.setMessage(dialog_message)
            .setPositiveButton(resources.getString(R.string.button_ok)
            ) { dialog, id -> }.show()
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // An empty grantResults, which occurs when the request is cancelled, counts as a denial
        // and shows the message.
        if(requestCode == permission.REQUEST_LOCATION) {
            if(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startTracing()
            } else {
                showMessage(R.string.location_not_allowed)
            }
        } else {
            return
        }

    }

    // check if needed permissions are granted
    private fun checkRequirements(): Boolean {

        // is phone <23 then continue.
        // is phone 23 and up, is location turned on.
        // Giving the user an alert that location service is needed. This redundant right now due
        // to above. The scanning stops if bluetooth is turned off.
        var startTracing = true

        /* Detect available Bluetooth feature on the device.
         *
         * Also needed in the manifest eg.
         *
         * <uses-feature
         *   android:name="android.hardware.bluetooth_le.."
         *   android:required="true" />
         */
        if (!this.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // A device without BLE stops the check at once, so no other request is made.
            showMessage(R.string.ble_not_supported)
            Log.e(TAG, "BLE not supported");
            return false;
        }

        // If BLE supported, get a reference to BluetoothAdapter
        val bleAdapter = BluetoothAdapter.getDefaultAdapter()

        // If Bluetooth is off, the enable request is launched and the call returns false;
        // onActivityResult retries later. The location and battery checks below still run, so one
        // tap can start several requests.
        if (!bleAdapter.isEnabled) {
            startTracing = false
            enableBluetooth()
        } else {
            // is BLE advertisements supported
            val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            // A user preference from the settings screen skips the multiple-advertisement warning.
            if(prefs.getBoolean("override_ble_ma_check", false)) {
                // user sets "BLE MA check overridden" in the settings menu
                Log.i(TAG, "BLE MA check overridden")
            } else {
                // Missing multiple-advertisement support only shows a warning; startTracing stays
                // true, so tracing can still begin.
                if (!bleAdapter.isMultipleAdvertisementSupported) {
                    showMessage(R.string.ble_ma_not_supported)
                    Log.e(TAG, "BLE MA not supported")
                }
            }
        }

        // Location access is needed for BLE scanning in Android >= 6.0 (API lvl 23)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23+, missing location permission starts the request;
            // onRequestPermissionsResult then retries or explains the denial.
            if (!permission.hasLocationPermissions()) {
                startTracing = false
                requestLocationPermission()
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // When the app is still battery optimized, the request is launched; onResume handles
            // the return from it.
            if(!permission.isBatteryNotOptimized()) {
                permission.requestBatteryOptimization()
                startTracing = false
            }
        }

        return startTracing
    }


    private fun enableBluetooth(){
        val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        // The request code links the result to the branch in onActivityResult.
        startActivityForResult(enableBtIntent, permission.REQUEST_ENABLE_BT)
    }


    private  fun requestLocationPermission() {
        val permissions: Array<String> = arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION)
        // A single fine-location permission is requested, so onRequestPermissionsResult checks
        // only grantResults[0].
        requestPermissions(permissions, permission.REQUEST_LOCATION);
    }


    /**
     * Displays information belonging to the pressed info button
     *
     * @param v View
     */
    fun onInfoButtonPressed(v: View) {
        // Maps the pressed info button to its explanation; any other id falls back to
        // info_not_found.
        val info_message = when (v.id) {
            R.id.button_scan_count_info -> R.string.scan_count_info
            R.id.button_tan_entry_info -> R.string.tan_entry_info
            else -> R.string.info_not_found
        }
        showMessage(info_message)
    }

    /**
     * Returns true if service with serviceClass is currently running
     *
     * @param serviceClass of service to be checked
     * @return true if running, false if not
     */
    private fun isMyServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Int.MAX_VALUE means the list is not capped; a match is decided by comparing fully
        // qualified class names. From Android O on, this call returns only the caller's own
        // services, which is enough for TraceService.
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                Log.d("SERVICE", "Running")
                return true
            }
        }
        Log.d("SERVICE", "Not Running")
        return false
    }

    // Bluetooth monitoring zone
    /**
     * Checks for bluetooth OFF state
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        // The adapter is fetched once, when the activity object is built, and reused for every
        // broadcast.
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

        override fun onReceive(context: Context?, intent: Intent) {

            val action = intent.action

            if (action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                // The adapter's current state is read instead of the intent's extras; any change
                // that ends in STATE_OFF calls stopTracing, even when tracing was not on.
                if (bluetoothAdapter.state == BluetoothAdapter.STATE_OFF) {
                    stopTracing()
                }
            }
        }
    }

    companion object {
        /**
         * Log tag for this activity; isMyServiceRunning logs under its own "SERVICE" tag instead.
         */
        private const val TAG = "MAINACTIVITY"
    }
}
