/*
 * Tests the BLE handshake of Scanner, Discovery, GattClient, GattServer and Advertiser under
 * Robolectric's Bluetooth shadows, where peer is the other phone's key pair and own is the app's.
 * Client tests inject a built ScanResult into the scanner callback, wait for the connection made
 * on another thread, and check the bytes written. Server tests call GattServer's callback directly
 * with reads and writes. Each test derives the token on the peer side with
 * ECDHUtil.establishKeyAgreement, compares it and its TcCrypto hash with the stored Encounter, and
 * reads the scan table raw. Discovery.connectingRequests is shared static state, so setUp clears
 * it.
 */
package com.veltanix.tc.tracing

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Looper
import com.veltanix.tc.R
import com.veltanix.tc.TestSupport
import com.veltanix.tc.database.EncounterDatabase
import com.veltanix.tc.database.encounter.Encounter
import com.veltanix.tc.database.encounter.EncounterRepository
import com.veltanix.tc.tracing.handshake.Advertiser
import com.veltanix.tc.tracing.handshake.Discovery
import com.veltanix.tc.tracing.handshake.Scanner
import com.veltanix.tc.tracing.handshake.gatt.GattClient
import com.veltanix.tc.tracing.handshake.gatt.GattServer
import com.veltanix.tc.util.security.ECDHUtil
import com.veltanix.tc.util.security.TcCrypto
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.util.ReflectionHelpers
import java.nio.ByteBuffer
import java.time.Duration
import java.util.Date
import java.util.UUID

/** The other phone is played here with the app's own ECDHUtil and TcCrypto. */
@RunWith(RobolectricTestRunner::class)
class HandshakeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    /**
     * Fetched lazily, so the device is first used after setUp has run.
     */
    private val device by lazy { adapter.getRemoteDevice("AA:BB:CC:DD:EE:02") }
    /**
     * JUnit builds a new instance for each test, so each test gets fresh key pairs.
     */
    private val peer = ECDHUtil.generateKeyPair()
    private val own = ECDHUtil.generateKeyPair()
    private lateinit var repository: EncounterRepository

    @Before
    fun setUp() {
        TestSupport.resetApp()
        adapter.enable()
        Discovery.connectingRequests.clear()
        repository = EncounterRepository.getInstance(EncounterDatabase.getInstance(app))
    }

    /** The advertisement of a phone with the app: service UUID, rolling id 4711 + "aB3", tx power -7. */
    private fun scanResult(rssi: Int, rollingId: Boolean = true): ScanResult {
        val uuid = UUID.fromString(Advertiser.TC_APP_BLE_UUID)
        // Writes the UUID's most then least significant 64 bits and reverses the 16 bytes, giving
        // the little-endian order BLE advertisement data uses for 128-bit UUIDs.
        val uuidBytes = ByteBuffer.allocate(16).putLong(uuid.mostSignificantBits).putLong(uuid.leastSignificantBits).array().reversedArray()
        val manufacturer = if (rollingId) byteArrayOf(6, -1, 0x67, 0x12) + "aB3".toByteArray() else byteArrayOf()
        val record = byteArrayOf(2, 1, 6, 17, 7) + uuidBytes + manufacturer + byteArrayOf(2, 10, -7)
        // ScanRecord.parseFromBytes parses the record with the platform's parser, so the app sees
        // it as it would see a real scan.
        return ScanResult(device, ScanRecord.parseFromBytes(record), rssi, 0L)
    }

    private fun characteristicUuid() = UUID.fromString(app.getString(R.string.gattCharacteristicUUID))

    private fun startScanner(): Scanner = Scanner(app, own, "1234xyz").apply { startScanning() }

    /**
     * single fails if startScanning registered no callback or more than one.
     */
    private fun scanCallback() = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()

    /** GattService connects on its own thread. */
    private fun awaitGatt(): BluetoothGatt {
        // Polls every 10 ms for up to 5 seconds, after which single fails if no connection
        // appeared.
        val end = System.currentTimeMillis() + 5000
        while (shadowOf(device).bluetoothGatts.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(10)
        return shadowOf(device).bluetoothGatts.single()
    }

    /**
     * Returns rssi and rssiTx of each scan row as "rssi,tx". generateSequence stops at the first
     * null, which comes when moveToNext returns false.
     */
    private fun scans(): List<String> = EncounterDatabase.getInstance(app).query("SELECT rssi, rssiTx FROM scan", null).use {
        generateSequence { if (it.moveToNext()) "${it.getInt(0)},${it.getInt(1)}" else null }.toList()
    }

    @Test
    fun unknownPhoneInScanGetsHandshakeThroughGattClient() {
        // The peer's characteristic holds its public key, and the interceptor offers it once the
        // client connects.
        val characteristic = BluetoothGattCharacteristic(characteristicUuid(), PROPERTY_READ or PROPERTY_WRITE, PERMISSION_READ or PERMISSION_WRITE)
        characteristic.value = peer.public.encoded
        val service = BluetoothGattService(UUID.fromString(app.getString(R.string.ble_uuid)), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(characteristic)
        shadowOf(device).setGattConnectionInterceptor { shadowOf(it).addDiscoverableService(service) }
        val scanner = startScanner()

        scanCallback().onScanResult(1, scanResult(-60))
        val gatt = awaitGatt()
        // Reporting the connection lets the client finish the exchange; the checks below look at
        // the write it ends with.
        shadowOf(gatt).notifyConnection(device.address)

        // [293-byte key][3 ASCII rssi][3 ASCII tx power][own rolling id]
        val written = shadowOf(gatt).latestWrittenBytes
        // Bytes 0..292 are 293 bytes and must be exactly the app's public key.
        assertArrayEquals(own.public.encoded, written.sliceArray(0..292))
        // "-60" is the scan rssi, "-07" is tx power -7 padded to three characters, and "1234xyz"
        // is the id given to Scanner.
        assertEquals("-60-071234xyz", String(written.sliceArray(293 until written.size)))
        // The peer derives the token from its private key and the written key, and the stored
        // token must be equal to it.
        val token = ECDHUtil.establishKeyAgreement(peer.private, written.sliceArray(0..292))
        // The encounter is stored under the rolling id the peer advertised.
        val encounter = repository.getEncounterByRollingId("4711aB3".toByteArray())!!
        assertArrayEquals(token, encounter.token)
        assertArrayEquals(TcCrypto.getHashofToken(token), encounter.tokenHash)
        // One scan row with rssi -60 and tx power -7.
        assertEquals(listOf("-60,-7"), scans())
        assertTrue(shadowOf(gatt).isClosed)
        scanner.stopScanning()
    }

    @Test
    fun clientThatNeverHearsBackIsFinishedAfterTimeoutAndClosed() {
        // Built and run directly, with no scanner and no peer services.
        val client = GattClient(app, device, scanResult(-60), own, "1234xyz")
        client.execute()
        assertFalse(client.isFinished())
        // Eleven virtual seconds pass with no connection callback, after which the client reports
        // itself finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertTrue(client.isFinished())
        // checkForTimeout closes the connection that execute opened, and no encounter may be
        // stored.
        client.checkForTimeout()
        assertTrue(shadowOf(shadowOf(device).bluetoothGatts.single()).isClosed)
        assertEquals(0, repository.getEncounters().size)
    }

    @Test
    fun writeToGattServerStoresEncounterAndBadWritesStoreNothing() {
        val gattServer = GattServer(app)
        gattServer.startServer(4711, "aB3", own)
        // The server field is private, so reflection reads it to reach its shadow, service and
        // callback.
        val server = ReflectionHelpers.getField<BluetoothGattServer>(gattServer, "bluetoothGattServer")
        val characteristic = server.getService(UUID.fromString(app.getString(R.string.ble_uuid))).getCharacteristic(characteristicUuid())

        // The phone reads the app's key, then writes its own key, rssi, tx power and rolling id
        shadowOf(server).gattServerCallback.onCharacteristicReadRequest(device, 1, 0, characteristic)
        // The read response is the app's public key, from which the peer derives the token.
        val token = ECDHUtil.establishKeyAgreement(peer.private, shadowOf(server).responses.single())
        // 293 key bytes, then 6 bytes of rssi and tx power, then the 7-byte rolling id: 306 bytes
        // in all.
        val payload = peer.public.encoded + "-60-07".toByteArray() + "9876Qrs".toByteArray()
        // Three bad writes: one cut to 298 bytes, one with the non-numeric rssi "ab1", and one
        // with a 293-byte zero-filled key and no rolling id.
        val badWrites = listOf(payload.copyOf(298), peer.public.encoded + "ab1-07".toByteArray(), ByteArray(293) + "-60-07".toByteArray())
        for (bad in badWrites) shadowOf(server).notifyOnCharacteristicWriteRequest(device, 2, characteristic, false, true, 0, bad)
        assertEquals(0, repository.getEncounters().size)

        // The whole payload arrives in one write. This brings the responses to 5: one read, three
        // bad writes and this one.
        shadowOf(server).notifyOnCharacteristicWriteRequest(device, 3, characteristic, false, true, 0, payload)
        val encounter = repository.getEncounterByRollingId("9876Qrs".toByteArray())!!
        assertArrayEquals(token, encounter.token)
        assertArrayEquals(TcCrypto.getHashofToken(token), encounter.tokenHash)
        assertEquals(listOf("-60,-7"), scans())
        // every write that asks for a response gets one
        assertEquals(5, shadowOf(server).responses.size)
    }

    @Test
    fun longReadGetsTheKeyFromItsOffsetAndLongWriteIsStoredOnExecute() {
        val gattServer = GattServer(app)
        gattServer.startServer(4711, "aB3", own)
        val server = ReflectionHelpers.getField<BluetoothGattServer>(gattServer, "bluetoothGattServer")
        val characteristic = server.getService(UUID.fromString(app.getString(R.string.ble_uuid))).getCharacteristic(characteristicUuid())
        val callback = shadowOf(server).gattServerCallback

        // The peer's stack reads on at the offset of the bytes it has so far
        callback.onCharacteristicReadRequest(device, 1, 0, characteristic)
        // The read at offset 200 answers with the key from byte 200 on, so the first response cut
        // to 200 bytes plus the second rebuilds the key.
        callback.onCharacteristicReadRequest(device, 2, 200, characteristic)
        val read = shadowOf(server).responses
        assertArrayEquals(own.public.encoded, read[0].copyOf(200) + read[1])

        // and writes the payload in prepared parts, each answered with itself, then executes them
        val payload = peer.public.encoded + "-60-07".toByteArray() + "9876Qrs".toByteArray()
        // Splits the 306 bytes at 0, 150 and 300 into parts of 150, 150 and 6 bytes; minOf keeps
        // the last slice inside the array.
        val parts = listOf(0, 150, 300).map { payload.sliceArray(it until minOf(it + 150, payload.size)) }
        // Each part is a prepared write at offset i×150 with request ids 3 to 5, and the server
        // echoes each one back.
        parts.forEachIndexed { i, part -> shadowOf(server).notifyOnCharacteristicWriteRequest(device, 3 + i, characteristic, true, true, i * 150, part) }
        // Prepared parts are only buffered, so nothing is stored before execute.
        assertEquals(0, repository.getEncounters().size)
        callback.onExecuteWrite(device, 6, true)
        // Peer private with own public gives the same token the server derives from own private
        // and peer public.
        val token = ECDHUtil.establishKeyAgreement(peer.private, own.public.encoded)
        assertArrayEquals(token, repository.getEncounterByRollingId("9876Qrs".toByteArray())?.token)
        assertEquals(listOf("-60,-7"), scans())
        val responses = shadowOf(server).responses
        // Six responses: two reads, three echoed parts at indices 2 to 4, and one for execute.
        assertEquals(6, responses.size)
        assertEquals(parts.map { it.toList() }, responses.subList(2, 5).map { it.toList() })
    }

    @Test
    fun knownPhoneSeenAgainGetsItsLatestScanSavedWhenScanningStops() {
        // Stores an encounter under the advertised rolling id, so the phone counts as known.
        repository.save(Encounter(byteArrayOf(1), byteArrayOf(2), "4711aB3".toByteArray(), Date()))
        val scanner = startScanner()
        scanCallback().onScanResult(1, scanResult(-70))
        // A second result for the same phone: nothing is written while scanning, and only the
        // latest rssi, -50, should be kept.
        scanCallback().onScanResult(1, scanResult(-50))
        assertEquals(emptyList<String>(), scans())

        scanner.stopScanning()
        assertEquals(listOf("-50,-7"), scans())
        // A known phone gets no GATT connection.
        assertTrue(shadowOf(device).bluetoothGatts.isEmpty())
    }

    @Test
    fun scanningStoppedAfterBluetoothWentOffStillSavesScansAndEndsTheQueueThread() {
        repository.save(Encounter(byteArrayOf(1), byteArrayOf(2), "4711aB3".toByteArray(), Date()))
        val scanner = startScanner()
        scanCallback().onScanResult(1, scanResult(-50))
        // Bluetooth goes off before stopScanning, yet the buffered scan must still be saved.
        adapter.disable()

        scanner.stopScanning()
        assertEquals(listOf("-50,-7"), scans())
        // Reads the private discovery field to reach its gattService thread, and join waits up to
        // 5 seconds for that thread to end.
        val queue = ReflectionHelpers.getField<Discovery>(scanner, "discovery").gattService
        queue.join(5000)
        assertFalse(queue.isAlive)
    }

    @Test
    fun withoutBluetoothAdapterAdvertiserAndScannerDoNothing() {
        // With Bluetooth reported unsupported, starting and stopping both must return without
        // throwing.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        Advertiser().apply { startAdvertiser(4711, "aB3") }.stopAdvertiser()
        startScanner().stopScanning()
    }

    @Test
    fun discoveryQueuesOnlyOneClientPerUnknownRollingIdAndIgnoresResultsWithoutOne() {
        val discovery = Discovery(app, own, "1234xyz")
        // Without manufacturer data there is no rolling id, so nothing is queued.
        discovery.processResults(scanResult(-60, rollingId = false))
        assertTrue(Discovery.connectingRequests.isEmpty())

        discovery.processResults(scanResult(-60))
        discovery.processResults(scanResult(-55))
        // Two results for the same rolling id leave exactly one entry.
        assertEquals(setOf("4711aB3"), Discovery.connectingRequests)
        // The one queued client connects, and single fails if a second connection was made.
        awaitGatt()
        // Eleven virtual seconds let the client time out before terminate ends the queue thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        discovery.gattService.terminate()
    }
}
