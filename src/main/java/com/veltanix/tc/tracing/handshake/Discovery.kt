/*
 * Decides, for each BLE scan result, whether to open a GATT connection or only record a sighting.
 * processResults builds a key from the advertised manufacturer data and looks it up in the
 * encounter repository. An unknown key that is not already pending is queued as a GattClient task
 * on gattService, which is started at construction. A known key has its latest Scan kept in
 * foundDevices. saveScans later writes those buffered scans; Scanner calls it on stop, before
 * clearing the shared pending set.
 */
package com.veltanix.tc.tracing.handshake

import android.content.Context
import android.bluetooth.le.ScanResult
import com.veltanix.tc.database.EncounterDatabase
import com.veltanix.tc.database.encounter.Encounter
import com.veltanix.tc.database.encounter.EncounterRepository
import com.veltanix.tc.database.encounter.Scan
import com.veltanix.tc.tracing.handshake.gatt.GattClient
import com.veltanix.tc.tracing.handshake.gatt.GattService
import java.security.KeyPair
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import java.util.Locale

/**
 * Purpose of this Object is analyse the scanning result and deciding which device should be connected
 */
class Discovery(context: Context, ecdhKeyPair: KeyPair, ownRID: String) {
    private val TAG = "Discovery"
    private var deviceID = ""
    private var rssi = ""
    private var txPower = ""
    private var timeStamp = ""
    var rollingIdentifier = 0

    val database = EncounterDatabase.getInstance(context)
    val repository = EncounterRepository.getInstance(database)

    var mContext: Context = context
    var gattService = GattService()

    private val mECDHKeyPair: KeyPair = ecdhKeyPair
    private val mOwnRID: String = ownRID
    /**
     * Keyed by rID; a later sighting replaces the earlier one, so only the newest Scan per key is
     * saved.
     */
    var foundDevices = HashMap<String, Scan>()

    companion object {
        // Shared by all instances through the companion, so a key queued by one Discovery blocks
        // re-queuing in any other until the set is cleared.
        var connectingRequests = HashSet<String>()
    }

    init {
        gattService.start()
    }

    fun getCurrentTime(timestamp: Long) : String {
        val sdf = SimpleDateFormat("dd-MM-yyyy HH-mm-ss", Locale.GERMANY)
        return sdf.format(timestamp)
    }


    fun processResults(result: ScanResult) {
        rssi = result.rssi.toString()
        deviceID = result.device.toString()
        txPower = result.scanRecord?.txPowerLevel.toString()

        val manufacturerData = result.scanRecord?.manufacturerSpecificData
        if (manufacturerData == null || manufacturerData.size() == 0) {
            return
        }
        // Only the first manufacturer entry is used, and its key is taken as the rolling
        // identifier.
        rollingIdentifier = manufacturerData.keyAt(0)


        val randomString = String(result.scanRecord?.getManufacturerSpecificData(rollingIdentifier)
                ?: ("N.A").toByteArray())
        timeStamp = getCurrentTime(System.currentTimeMillis())

        // For identifier 7 and payload "ab" the key is "7ab".
        val rID = rollingIdentifier.toString()+randomString

        val dbQuery = repository.getEncounterByRollingId(rID.toByteArray())
        if (dbQuery == null) {
            if (!connectingRequests.contains(rID)) {
                connectingRequests.add(rID)
                gattService.addTask(GattClient(mContext, result.device, result, mECDHKeyPair, mOwnRID))
            }
        }
        else {
            // If Connecting does not take place update the Scandetails
            foundDevices[rID] = getEncounterProperties(result, dbQuery)
        }
    }

    fun saveEncounter(result: ScanResult, dbQuery: Encounter) {

        val scan = getEncounterProperties(result, dbQuery)
        // Saves at once, unlike processResults, which only buffers in foundDevices.
        repository.save(scan)
    }

    fun saveScans(hashMap: HashMap<String, Scan>) {
        for (entry in hashMap.entries) {
            repository.save(entry.value)
        }
    }


    fun getEncounterProperties(result: ScanResult, dbQuery: Encounter): Scan {
        val tokenHash = dbQuery.tokenHash
        val timestamp = Calendar.getInstance().time
        val rssi = result.rssi
        // Null when the result has no scan record.
        val txPower = result.scanRecord?.txPowerLevel
        val distance = 0    // Todo: Calculate Distance


        return Scan(tokenHash, timestamp, rssi, txPower, distance)
    }



}
