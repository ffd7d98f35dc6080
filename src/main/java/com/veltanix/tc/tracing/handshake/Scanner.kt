package com.veltanix.tc.tracing.handshake

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import android.util.Log
import java.security.KeyPair
import java.util.ArrayList

private const val TAG = "SCANNER"

class Scanner(context: Context, ecdhKeyPair: KeyPair, ownRID: String)  {
    private var scanner: BluetoothLeScanner? = null
    private lateinit var discovery: Discovery
    private val mContext: Context = context
    private val mECDHKeyPair: KeyPair = ecdhKeyPair
    private val mOwnRID: String = ownRID


    // Forward each scan result to the Discovery.
    val scanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            Log.d(TAG, "device found")
            discovery.processResults(result)


        }

        override fun onScanFailed(errorCode: Int) {
            Log.e(TAG, "Scanning failed$errorCode")
            super.onScanFailed(errorCode)
        }
    }


    fun startScanning() {
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // null while Bluetooth is off or on a device without an adapter; nothing is scanned then
        scanner = bluetoothAdapter?.bluetoothLeScanner //BLE scanner object
        // Scanfilter is used to match advertising packet with filter
        val filter: ScanFilter = ScanFilter.Builder()
                .setServiceUuid(ParcelUuid.fromString(Advertiser.TC_APP_BLE_UUID)) // get from custom var
                .build()
        val filters: ArrayList<ScanFilter> = ArrayList()

        // Settings for report delay and scan mode
        val settings: ScanSettings = ScanSettings.Builder().setReportDelay(0)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                .build()
        filters.add(filter)

        scanner?.startScan(filters, settings, scanCallback)
        discovery = Discovery(mContext, mECDHKeyPair, mOwnRID)
        Log.d(TAG, "Scanner started")

    }


    fun stopScanning() {
        // The scan is stopped only while Bluetooth is on. The latest scan for each known rID is
        // saved, the pending set is cleared so the next session can reconnect, and the GATT queue
        // is terminated also when Bluetooth is already off.
        if (isBluetoothAvailable()) {
            scanner?.stopScan(scanCallback)
        }
        discovery.saveScans(discovery.foundDevices)
        Discovery.connectingRequests.clear()
        discovery.gattService.terminate()
        Log.d(TAG, "Scanner stopped")
    }

    /**
     * This is the same check as Advertiser.isBluetoothAvailable.
     */
    fun isBluetoothAvailable(): Boolean {
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        return (bluetoothAdapter != null && bluetoothAdapter.isEnabled &&
                bluetoothAdapter.state == BluetoothAdapter.STATE_ON)
    }
}
