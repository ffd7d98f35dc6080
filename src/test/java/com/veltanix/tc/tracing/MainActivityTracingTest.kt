/*
 * Checks what MainActivity's tracing button starts, binds, schedules and stops. setUp meets the
 * four requirements that the second test takes away one at a time: the BLE feature, Bluetooth
 * being on, fine location and the battery exemption. It also registers the binder of a
 * TraceService that Robolectric creates, so a bindService to that component gets this binder. Each
 * helper drains a Robolectric started-intent queue, so a call sees only the intents sent since the
 * last drain.
 */
package com.veltanix.tc.tracing

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.widget.Button
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.veltanix.tc.R
import com.veltanix.tc.TestSupport
import com.veltanix.tc.util.TraceServiceData
import com.veltanix.tc.view.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTracingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val traceService = ComponentName(app, TraceService::class.java)
    /**
     * Set in setUp. The activity's liveRID is compared with this binder's liveRID by identity.
     */
    private lateinit var binder: TraceService.TraceServiceBinder

    @Before
    fun setUp() {
        TestSupport.resetApp()
        // Writes tutorialState 1 into the same preferences file that tutorialShown in the view
        // tests uses, before any launch reads it.
        app.getSharedPreferences("userInterface", Context.MODE_PRIVATE).edit().putInt("tutorialState", 1).commit()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        adapter.enable()
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        exempt(true)
        // onBind gets an empty Intent, and the binder it returns is handed out by the shadow
        // application.
        binder = Robolectric.buildService(TraceService::class.java).create().get().onBind(Intent()) as TraceService.TraceServiceBinder
        shadowOf(app).setComponentNameAndServiceForBindService(traceService, binder)
    }

    private fun exempt(exempt: Boolean) =
        shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager).setIgnoringBatteryOptimizations(app.packageName, exempt)

    private fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun press(activity: MainActivity) {
        activity.findViewById<Button>(R.id.tracingButton).performClick()
        // Runs what the click posted to the main looper before the test asserts anything.
        shadowOf(Looper.getMainLooper()).idle()
    }

    // bindService and startForegroundService both leave the service's intent
    private fun startedActivities() = generateSequence { shadowOf(app).nextStartedActivity?.action }.toList()

    /**
     * Drains every queued started-service intent. The set of their components gives that component
     * when all agree, and null when none was started or they differ.
     */
    private fun startedService() = generateSequence { shadowOf(app).nextStartedService?.component }.toSet().singleOrNull()

    @Test
    fun tracingButtonStartsAndBindsTraceServiceSchedulesWorkerAndStops() {
        val activity = launch().get()
        val button = activity.findViewById<Button>(R.id.tracingButton)
        val toolbar = activity.findViewById<CollapsingToolbarLayout>(R.id.toolbarLayout)
        assertEquals(activity.getString(R.string.tracing_disabled), toolbar.title)

        press(activity)
        assertEquals(traceService, startedService())
        // assertSame requires the very object the bound service exposes, not an equal copy.
        assertSame(binder.liveRID, TraceServiceData.liveRID)
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(app).getWorkInfosForUniqueWork(TraceWorkManager.TAG).get().single().state)
        assertEquals(activity.getText(R.string.stopTracing), button.text)
        assertEquals(activity.getString(R.string.tracing_enabled), toolbar.title)

        press(activity)
        assertEquals(traceService, shadowOf(app).nextStoppedService.component)
        assertEquals(activity.getText(R.string.startTracing), button.text)
        assertEquals(activity.getString(R.string.tracing_disabled), toolbar.title)

        // Bluetooth turned off stops tracing
        press(activity)
        // The broadcast Intent carries no EXTRA_STATE extra. The adapter is disabled first, so its
        // own state already reads off when the broadcast is handled.
        adapter.disable()
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(traceService, shadowOf(app).nextStoppedService.component)
        assertEquals(activity.getText(R.string.startTracing), button.text)
    }

    @Test
    fun eachMissingRequirementIsAskedForAndItsAnswerStartsTracing() {
        // Bluetooth off: the enable request's result
        adapter.disable()
        // With Bluetooth off, the press must ask to enable it instead of starting the service.
        var activity = launch().get()
        press(activity)
        assertNull(startedService())
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
        adapter.enable()
        // Bluetooth is switched on before RESULT_OK arrives, so the attempt that follows the
        // result finds it on.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(traceService, startedService())

        // No location permission: the permission result
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION)
        activity = launch().get()
        press(activity)
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        assertNull(startedService())
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // The permission result is delivered by calling the callback directly with request code 3.
        // The shadow grant comes first, so a fresh permission check also passes.
        activity.onRequestPermissionsResult(3, arrayOf(ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(traceService, startedService())

        // Battery optimised: the return from the exemption screen
        exempt(false)
        // The controller is kept so that returning from the settings screen can be played as a
        // pause and a resume.
        val controller = launch()
        press(controller.get())
        // The check uses contains, not equals, so other queued activity starts are allowed here.
        // The call also drains them all.
        assertTrue(startedActivities().contains(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS))
        assertNull(startedService())
        exempt(true)
        // Only the resume after the exemption is granted starts the service. The press alone did
        // not.
        controller.pause().resume()
        assertEquals(traceService, startedService())

        // No BLE: nothing is asked for and nothing starts
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false)
        press(launch().get())
        assertNull(startedService())
        // The drain during the battery step emptied the queue, so any activity listed here would
        // come from this press.
        assertEquals(emptyList<String>(), startedActivities())
    }
}
