/*
 * Runs TraceService under Robolectric. It checks what a RESTART_ALL start sets up and how the
 * timed loops go on as the main looper's clock moves. It also checks how Bluetooth turning off
 * ends the service and that the scheduled worker restarts it. The started-service queue is drained
 * before each phase, so startedActions returns only the actions sent since then.
 */
package com.veltanix.tc.tracing

import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattServer
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.ParcelUuid
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.veltanix.tc.R
import com.veltanix.tc.TestSupport
import com.veltanix.tc.tracing.handshake.Advertiser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class TraceServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = BluetoothAdapter.getDefaultAdapter()

    @Before
    fun setUp() {
        TestSupport.resetApp()
        adapter.enable()
    }

    private fun startedActions() = generateSequence { shadowOf(app).nextStartedService?.action }.toList()

    @Test
    fun restartAllStartsNotificationAdvertisingGattServerAndScanAndTheLoopsGoOn() {
        // create is followed by startCommand with the RESTART_ALL intent.
        val controller = Robolectric.buildService(TraceService::class.java, Intent(TraceService.RESTART_ALL)).create().startCommand(0, 1)
        val service = controller.get()
        startedActions()

        assertNotNull(shadowOf(service).lastForegroundNotification)
        val advertisement = shadowOf(adapter.bluetoothLeAdvertiser).lastAdvertisingData
        assertEquals(listOf(ParcelUuid.fromString(Advertiser.TC_APP_BLE_UUID)), advertisement.serviceUuids)
        val manufacturer = advertisement.manufacturerSpecificData
        val liveRID = (service.onBind(Intent()) as TraceService.TraceServiceBinder).liveRID
        // The live rolling id's bytes, read as text, equal the decimal first manufacturer-data key
        // followed by that entry's bytes. So the advertisement carries the whole current id.
        assertEquals(manufacturer.keyAt(0).toString() + String(manufacturer.valueAt(0)), String(liveRID.value!!))
        // Reads the private fields gattServer and its bluetoothGattServer by name, so renaming
        // either one breaks this test at run time.
        val server = ReflectionHelpers.getField<BluetoothGattServer>(ReflectionHelpers.getField(service, "gattServer"), "bluetoothGattServer")
        assertNotNull(server.getService(UUID.fromString(app.getString(R.string.ble_uuid)))
            .getCharacteristic(UUID.fromString(app.getString(R.string.gattCharacteristicUUID))))
        // Exactly one scan is running after the start.
        assertEquals(1, shadowOf(adapter.bluetoothLeScanner).scanCallbacks.size)

        // Default scan duration and advertising duration are 20 s: both stop and schedule their start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
        assertTrue(shadowOf(server).isClosed)
        // The actions are compared as a set: the two start requests may come in either order, but
        // both must be sent and nothing else.
        assertEquals(setOf(TraceService.START_SCANNING, TraceService.START_ADVERTISING), startedActions().toSet())

        // After 30 minutes a new rolling id and the next rotation
        val rid = String(liveRID.value!!)
        // KEY_DURATION is in milliseconds. The liveRID read below is the same object; only its
        // value changes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TraceService.KEY_DURATION))
        assertNotEquals(rid, String(liveRID.value!!))
        // The only action sent in that whole span is NEW_KEYS.
        assertEquals(listOf(TraceService.NEW_KEYS), startedActions())

        // Bluetooth off stops the service and tells the user
        adapter.disable()
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED))
        shadowOf(Looper.getMainLooper()).idle()
        // The service ends itself with stopSelf on the broadcast, and the test still has to
        // destroy it.
        assertTrue(shadowOf(service).isStoppedBySelf)
        controller.destroy()
        // the notice outlives the foreground notification that onDestroy removes
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        // Exactly one notification must remain, and its title must be the stopped notice.
        assertEquals(listOf(app.getString(R.string.notification_tracing_stopped)), notifications.map { shadowOf(it).contentTitle })
    }

    @Test
    fun scheduledWorkerRestartsTracing() {
        TraceWorkManager.startWorker(app)
        // single() requires startWorker to leave exactly one work under the unique name.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(TraceWorkManager.TAG).get().single()
        startedActions()

        // startWork runs the work at once instead of after its schedule.
        WorkManagerImpl.getInstance(app).startWork(work.id.toString())
        // The worker runs on other threads, so the loop polls for up to 5000 ms and idles the main
        // looper each round. If nothing arrives, the assertion fails on an empty list.
        val end = System.currentTimeMillis() + 5000
        var actions = startedActions()
        while (actions.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle() // WorkManager starts the worker on the main thread
            actions = startedActions().also { Thread.sleep(10) }
        }
        assertEquals(listOf(TraceService.RESTART_ALL), actions)
    }
}
