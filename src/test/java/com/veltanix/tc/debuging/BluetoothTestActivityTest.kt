/*
 * Robolectric tests of the Bluetooth test screen, checking through shadows of the adapter, scanner
 * and advertiser what each button actually starts or stops. setUp resets the app, turns Bluetooth
 * on, grants fine location, declares BLE support and marks the tutorial as seen, so each test
 * begins from the same ready state. The first test reaches the screen through the main menu; the
 * second builds it directly with Bluetooth off to follow the enable-request flow.
 */
package com.veltanix.tc.debuging

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.Button
import com.veltanix.tc.R
import com.veltanix.tc.TestSupport
import com.veltanix.tc.view.MainActivity
import com.veltanix.tc.view.tutorialShown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BluetoothTestActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = BluetoothAdapter.getDefaultAdapter()

    @Before
    fun setUp() {
        TestSupport.resetApp()
        adapter.enable()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        // Without this flag, MainActivity would open on the tutorial rather than the screen whose
        // menu item is clicked below.
        tutorialShown(app)
    }

    @Test
    fun buttonsStartAndStopAdvertisingScanningAndBoth() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main).clickMenuItem(R.id.action_bluetooth_test)
        // The screen is built from the exact intent the menu click started, so it gets whatever
        // that intent carries.
        val intent = shadowOf(app).nextStartedActivity
        val controller = Robolectric.buildActivity(BluetoothTestActivity::class.java, intent).setup()
        val screen = controller.get()
        val all = screen.findViewById<Button>(R.id.startAll)
        val advertise = screen.findViewById<Button>(R.id.advertiseButton)
        val scan = screen.findViewById<Button>(R.id.scanButton)
        val scanner = adapter.bluetoothLeScanner
        val advertiser = shadowOf(adapter.bluetoothLeAdvertiser)

        all.performClick()
        // Idling runs any work the click posted to the main thread before the button texts and
        // shadows are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Stop All", "Stop Advertising", "Stop Discovering"), listOf(all, advertise, scan).map { it.text.toString() })
        assertNotNull(advertiser.lastAdvertisingData)
        assertEquals(1, shadowOf(scanner).scanCallbacks.size)

        advertise.performClick()
        scan.performClick()
        assertEquals(listOf("Start Advertising", "Start Discovering"), listOf(advertise, scan).map { it.text.toString() })
        // Zero means the advertisement started by "Start all" was stopped by the single
        // Advertising click.
        assertEquals(0, advertiser.advertisementRequestCount)
        assertEquals(0, shadowOf(scanner).scanCallbacks.size)

        // With both parts already stopped, "Stop All" only switches its own text back
        all.performClick()
        assertEquals("Start all", all.text.toString())
        scan.performClick()
        assertEquals(1, shadowOf(scanner).scanCallbacks.size)
        // Destroying the screen must unregister the scan callback that was restarted just above,
        // so the count drops from 1 to 0.
        controller.destroy()
        assertEquals(0, shadowOf(scanner).scanCallbacks.size)
    }

    @Test
    fun aDeclinedBluetoothRequestIsNotReopenedOnResumeButAButtonAsksAgain() {
        // With the adapter off, setup() is expected to launch the system enable request read
        // below.
        adapter.disable()
        val controller = Robolectric.buildActivity(BluetoothTestActivity::class.java).setup()
        val screen = controller.get()
        val request = shadowOf(screen).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        // After a cancelled request, a pause/resume cycle must not ask again, so nothing new is
        // queued.
        controller.pause().resume()
        assertNull(shadowOf(screen).nextStartedActivityForResult)

        screen.findViewById<Button>(R.id.scanButton).performClick()
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(screen).nextStartedActivityForResult.intent.action)
    }
}
