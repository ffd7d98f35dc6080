package com.veltanix.tc.tracing.handshake

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.os.ParcelUuid
import android.util.Log

private const val TAG = "ADVERTISER"

/**
 * Advertises this app's BLE service UUID with a rolling identifier and a random string as
 * manufacturer data, which Discovery reads back.
 */
class Advertiser {

    private var advertiser: BluetoothLeAdvertiser? = null

    companion object {
        const val TC_APP_BLE_UUID = "295f54e3-9686-4dee-b298-f2ca352b2903"
    }

    private val advertiseCallback: AdvertiseCallback = object : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
            Log.i(TAG, "Advertising Succeeded")
            super.onStartSuccess(settingsInEffect)
        }

        override fun onStartFailure(errorCode: Int) {
            Log.e(TAG, "Advertising Failed $errorCode")
            super.onStartFailure(errorCode)
        }
    }


    fun startAdvertiser(rollingIdentifier: Int, randomString: String) {

        // The adapter is null on a device without one, the advertiser while Bluetooth is off;
        // nothing is advertised then.
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        advertiser = bluetoothAdapter?.bluetoothLeAdvertiser

        val settings = AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_ULTRA_LOW)
                .setConnectable(true)
                .setTimeout(0)
                .build()


        // ParcelUuid identifies the app's BLE service
        val parcelUuid = ParcelUuid.fromString(TC_APP_BLE_UUID)
        val advertiseData = AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .addServiceUuid(parcelUuid)
                .setIncludeTxPowerLevel(true)
                .addManufacturerData(rollingIdentifier, randomString.toByteArray())
                .build()
        // Failures thrown here are logged and dropped. Failures reported later arrive in
        // onStartFailure.
        try {
            Log.d(TAG, "Advertising started")
            advertiser?.startAdvertising(settings, advertiseData, advertiseCallback)
        } catch (t: Throwable) {
            Log.d(TAG, "stopped$t")
        }

    }

    fun stopAdvertiser() {
        // advertiser is only set by startAdvertiser, so before it, or when it found none, no
        // stop call is made. If Bluetooth is off, no stop call is made either.
        if (isBluetoothAvailable()) {
            advertiser?.stopAdvertising(advertiseCallback)
        }
        Log.d(TAG, "Advertising Stopped")
    }

    /**
     * True only when an adapter exists, is enabled and reports STATE_ON.
     */
    fun isBluetoothAvailable(): Boolean {
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        return (bluetoothAdapter != null && bluetoothAdapter.isEnabled &&
                bluetoothAdapter.state == BluetoothAdapter.STATE_ON)
    }
}
