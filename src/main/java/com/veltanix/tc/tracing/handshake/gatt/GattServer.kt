package com.veltanix.tc.tracing.handshake.gatt

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.database.sqlite.SQLiteConstraintException
import android.util.Log

import com.veltanix.tc.database.EncounterDatabase
import com.veltanix.tc.database.encounter.Encounter
import com.veltanix.tc.database.encounter.EncounterRepository
import com.veltanix.tc.database.encounter.Scan
import com.veltanix.tc.util.security.ECDHUtil
import com.veltanix.tc.util.security.TcCrypto

import java.security.KeyPair
import java.security.PrivateKey
import java.security.PublicKey
import java.util.Calendar
import java.util.UUID

import kotlin.properties.Delegates

/**
 * Kept lowercase because the read handler compares against UUID.toString(), which is lowercase.
 */
internal const val APPLICATIONUUID = "835f54e3-9686-4dee-b298-f2ca352bc213"
internal const val CHARACTERISTICUUID = "db8b641a-f742-4d48-95d7-b0a68239c3ee"
internal const val TAG = "GATTSERVER"

/**
 * Gatt server is used to write and read services
 * onConnectionStateChange logs connection state changes
 * onCharacteristicReadRequest is the initial handshake. Sends its public key
 * onCharacteristicWriteRequest receives the TC info from the other device and stores it
 * onExecuteWrite stores it when it came as a long (prepared) write
**/


class GattServer constructor(context: Context) {

    private var bluetoothManager : BluetoothManager by Delegates.notNull()
    // null while Bluetooth is off, when openGattServer gives no server; nothing is served then
    private var bluetoothGattServer: BluetoothGattServer? = null
    private var gattService: BluetoothGattService by Delegates.notNull()
    private lateinit var bluetoothGattCharacteristic: BluetoothGattCharacteristic
    private val mContext = context
    private var mRollingIdentifier : Int = 0
    private var mRandomString : String = ""
    private lateinit var mPrivateKey: PrivateKey
    private lateinit var mPublicKey: PublicKey
    // The parts of each device's prepared (long) write, placed at their offsets until executed
    private val preparedValues = HashMap<BluetoothDevice?, ByteArray>()

    /**
     * Starts the server and all the related constructors
     */
    fun startServer(rollingIdentifier : Int, randomString: String, ecdhKey: KeyPair){
        // Keys are stored before the server opens, so callbacks arriving right after
        // openGattServer can read them. startServer must run before any request; otherwise the
        // lateinit fields throw.
        mRollingIdentifier = rollingIdentifier
        mRandomString = randomString
        mPublicKey = ecdhKey.public
        mPrivateKey = ecdhKey.private

        bluetoothManager = mContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothGattServer = bluetoothManager.openGattServer(mContext, gattServerCallback)
        gattService = BluetoothGattService(UUID.fromString(APPLICATIONUUID), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        bluetoothGattCharacteristic = BluetoothGattCharacteristic(UUID.fromString(
            CHARACTERISTICUUID),
            BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE)
        // The characteristic is attached before addService, so the service is registered together
        // with it.
        gattService.addCharacteristic(bluetoothGattCharacteristic)
        bluetoothGattServer?.addService(gattService)
    }

    /**
     * Stops the server
     */
    fun stopServer(){
        bluetoothGattServer?.clearServices()
        bluetoothGattServer?.close()
    }

    private val gattServerCallback = object : BluetoothGattServerCallback(){
        override fun onConnectionStateChange(device: BluetoothDevice?, status: Int, newState: Int) {
            if(newState == BluetoothProfile.STATE_CONNECTED){
                Log.d(TAG,"Connected with $device")
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED){
                Log.d(TAG,"Disconnected from $device")
            }
        }

        override fun onCharacteristicReadRequest(device: BluetoothDevice?, requestId: Int, offset: Int, characteristic: BluetoothGattCharacteristic?) {
            // A null characteristic gives the string "null" here, so it falls into the failure
            // branch.
            if(characteristic?.uuid.toString() == CHARACTERISTICUUID){
                // The key is sent from the requested offset on, so the follow-up reads of a long
                // read get the rest of it.
                bluetoothGattServer?.sendResponse(device,
                    requestId,
                    BluetoothGatt.GATT_SUCCESS,
                    offset,
                    mPublicKey.encoded.sliceArray(offset until mPublicKey.encoded.size))

            }else{
                bluetoothGattServer?.sendResponse(device,
                    requestId,
                    BluetoothGatt.GATT_FAILURE,
                    0,
                    ByteArray(0))
            }
        }

        override fun onCharacteristicWriteRequest(device: BluetoothDevice?, requestId: Int, characteristic: BluetoothGattCharacteristic?, preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray?) {
            // The response echoes offset and value, as a prepared write's must. A prepared part is
            // only collected; onExecuteWrite handles the whole value.
            if (responseNeeded) bluetoothGattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
            if (preparedWrite) {
                preparedValues[device] = (preparedValues[device] ?: ByteArray(0)).copyOf(offset) + (value ?: ByteArray(0))
                return
            }
            if (value != null) {
                // Layout: bytes 0..292 hold the peer public key (293 bytes), 293..295 the RSSI and
                // 296..298 the transmit power, each as 3 ASCII characters. Any bytes from 299
                // onward are the RID. A 299-byte value is accepted with an empty RID.
                if (value.size < 299) {
                    Log.d(TAG,"Received value too short")
                    return
                }
                // Non-numeric text such as "ab1" gives null and the value is dropped. A signed
                // value like "-60" parses to -60.
                val rssi = String(value.sliceArray(293..295)).toIntOrNull()
                val transmitPower = String(value.sliceArray(296..298)).toIntOrNull()
                if (rssi == null || transmitPower == null) {
                    Log.d(TAG,"Received value malformed")
                    return
                }

                val otherPublicKey : ByteArray = value.sliceArray(0..292)
                // Any failure in key agreement drops the value without storing anything.
                val token = try {
                    ECDHUtil.establishKeyAgreement(mPrivateKey,otherPublicKey)
                } catch (e: Exception) {
                    Log.d(TAG,"Received public key invalid")
                    return
                }

                val receivedRID = value.sliceArray(299..value.size-1)/////////Received TC

                val distance = 0
                val timeStamp = Calendar.getInstance().time

                // The encounter and the scan share the token hash as key, so the scan links back
                // to its encounter.
                val encounter = Encounter(TcCrypto.getHashofToken(token),token,receivedRID,timeStamp)
                val scan = Scan(TcCrypto.getHashofToken(token),timeStamp,rssi,transmitPower,distance)

                val encounterDatabase : EncounterDatabase = EncounterDatabase.getInstance(mContext)
                val encounterRepository = EncounterRepository.getInstance(encounterDatabase)
                // A constraint error on the encounter also skips the scan. If only the scan
                // conflicts, the encounter stays saved.
                try {
                    encounterRepository.save(encounter)
                    encounterRepository.save(scan)
                    Log.d(TAG,"Encounter Saved")
                } catch (e: SQLiteConstraintException){
                    Log.d(TAG,"Encounter already stored")
                }
            }
        }

        override fun onExecuteWrite(device: BluetoothDevice?, requestId: Int, execute: Boolean) {
            val value = preparedValues.remove(device)
            bluetoothGattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
            if (execute) onCharacteristicWriteRequest(device, requestId, bluetoothGattCharacteristic, false, false, 0, value)
        }

    }
}
