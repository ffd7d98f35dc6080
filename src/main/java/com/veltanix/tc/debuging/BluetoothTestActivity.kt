/*
 * A test screen for starting and stopping BLE advertising, a GATT server and scanning, either on
 * their own or together through a combined button. Each button handler first calls hasPermissions,
 * which asks for Bluetooth and location when they are missing. It acts only if both are already
 * available. A single ECDH key pair, a rolling identifier and three random characters are created
 * here. The advertiser, the GATT server and the scanner all receive these values. The
 * isAdvertising, isScanning and isScAdv flags track what is running and drive the button labels.
 */
package com.veltanix.tc.debuging

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.veltanix.tc.R
import com.veltanix.tc.tracing.handshake.Advertiser
import com.veltanix.tc.tracing.handshake.Scanner
import com.veltanix.tc.tracing.handshake.gatt.GattServer
import com.veltanix.tc.util.security.ECDHUtil
import com.veltanix.tc.viewmodels.EncounterViewModel
import java.security.KeyPair
import kotlin.random.Random

class BluetoothTestActivity : AppCompatActivity() {

    var applicationUUID: String? = null
    var characteristicUUID: String? = null

    private lateinit var bluetoothAdapter: BluetoothAdapter

    private val REQUEST_ENABLE_BT = 1
    private val REQUEST_LOCATION = 2

    private var isAdvertising = false
    private var isScanning = false
    private var isScAdv = false
    private var bluetoothDeclined = false
    private var advertiser: Advertiser? = null
    private var scanner: Scanner? = null
    private var gattServer: GattServer? = null
    private lateinit var encounterViewModel: EncounterViewModel

    /**
     * Nullable only in type: it is set to a value from 1 to 65535 in onCreate and in
     * startAdvertising.
     */
    private var rollingIdentifier: Int? = 0
    private val charPool: List<Char> = ('a'..'z') + ('A'..'Z') + ('0'..'9')


    private var randomString: String? = ""


    /**
     * At construction this evaluates to "0", because randomString is still empty. onCreate
     * replaces it before any scanner is created.
     */
    private var ownRID = "$rollingIdentifier$randomString"
    /**
     * Created once for each activity instance. The same key pair goes to the GATT server and the
     * scanner.
     */
    private val ecdhKeyPair: KeyPair = ECDHUtil.generateKeyPair()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bluetooth_test)
        val toolbar =  findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        applicationUUID = getString(R.string.ble_uuid)
        characteristicUUID = getString(R.string.gattCharacteristicUUID)
        val bluetoothManager = this.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothAdapter = bluetoothManager.adapter

        if(gattServer == null) {
            gattServer = GattServer(this)
        }

        // rolling id plus three random alphanumeric characters
        rollingIdentifier = Random.nextInt(1,65536)
        // Builds three picks from the 62-character pool. For example, 4711 with "aB3" gives ownRID
        // "4711aB3".
        randomString = (1..3).map { Random.nextInt(0, charPool.size) }
            .map(charPool::get)
            .joinToString("")
        ownRID = "$rollingIdentifier$randomString"
    }

    override fun onResume() {
        super.onResume()
        // Called here only to prompt for Bluetooth and location. The result is ignored. After a
        // declined Bluetooth request only the buttons ask again, so the dialog does not reopen.
        if (!bluetoothDeclined) hasPermissions()
        checkBLESupport()
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than RESULT_OK counts as declined. This stops onResume from opening the
        // Bluetooth dialog again.
        if (requestCode == REQUEST_ENABLE_BT) bluetoothDeclined = resultCode != RESULT_OK
    }
    override fun onDestroy() {
        super.onDestroy()
        stopScanner()
        // stopScanner runs even when nothing is scanning, which just updates the label and clears
        // the scanner.
        if (isAdvertising) stopAdvertising()
    }

    fun startAdvertising(){
        // Each start of advertising makes a new identifier, so ownRID changes every time.
        rollingIdentifier = Random.nextInt(1,65536)
         randomString = (1..3).map { Random.nextInt(0, charPool.size) }
            .map(charPool::get)
            .joinToString("")
        ownRID = "$rollingIdentifier$randomString"
        if(advertiser == null) {
            advertiser = Advertiser()
        }
        // The non-null assertions hold because both values are assigned just above.
        advertiser?.startAdvertiser(rollingIdentifier!!, randomString!!)
        gattServer?.startServer(rollingIdentifier!!, randomString!!, ecdhKeyPair)
        isAdvertising = true
        findViewById<Button>(R.id.advertiseButton).text= "Stop Advertising"
    }

    fun stopAdvertising(){
        advertiser?.stopAdvertiser()
        gattServer?.stopServer()
        isAdvertising = false
        findViewById<Button>(R.id.advertiseButton).text= "Start Advertising"
    }

    fun startScanner(){
        if(scanner == null) {
            // The scanner captures ownRID when it is created. stopScanner clears it, so a
            // restarted scanner picks up the current ownRID.
            scanner = Scanner(this, ecdhKeyPair, ownRID)
        }
        scanner?.startScanning()
        isScanning = true
        findViewById<Button>(R.id.scanButton).text= "Stop Discovering"
    }

    fun stopScanner(){
        scanner?.stopScanning()
        // Clearing the scanner forces a new Scanner on the next start.
        scanner = null
        isScanning = false
        findViewById<Button>(R.id.scanButton).text= "Start Discovering"
    }

    /**
     * Only the parts not already running are started or stopped. isScAdv tracks this button alone,
     * so it can disagree with the individual toggles.
     */
    fun handleScanAdvertisement(v: View){
        if(hasPermissions()){
            if(!isScAdv){
                if(!isAdvertising)startAdvertising()
                if(!isScanning)startScanner()
                findViewById<Button>(R.id.startAll).text= "Stop All"
                isScAdv = true
            }else{
                if(isAdvertising)stopAdvertising()
                if(isScanning)stopScanner()
                findViewById<Button>(R.id.startAll).text= "Start all"
                isScAdv = false
            }
        }
   }

    fun handleScanner(v: View){
        if(hasPermissions()){
            if(!isScanning) {
                startScanner()
            }else{
                stopScanner()
            }
        }
    }

    fun handleAdvertising(v: View){
        if(hasPermissions()){
            if(!isAdvertising) {
                startAdvertising()
            }else{
                stopAdvertising()
            }
        }
    }


    private fun checkBLESupport(){
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.d("On Resume", "No LE Support.")
            finish()
        }
    }

    /**
     * Both requests are asynchronous. The returned value reflects the state before the user
     * answers, so the first tap returns false and does nothing, and the user must tap again.
     */
    private fun hasPermissions(): Boolean{
        if(!bluetoothAdapter.isEnabled){
            enableBluetooth()
        }
        if(!hasLocationPermissions()){
            requestLocationPermission()
        }
        return bluetoothAdapter.isEnabled && hasLocationPermissions()
    }
    private fun hasLocationPermissions(): Boolean{
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }
    private fun requestLocationPermission(){
        // Below Android M, location permission is granted at install, so no runtime request is
        // made.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_LOCATION)
        }
    }
    private fun enableBluetooth(){
        val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
        Log.d("Request Bluetooth", "Request ble")
    }


}
