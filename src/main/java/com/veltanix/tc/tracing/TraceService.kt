/*
 * Runs an Android foreground service that switches Bluetooth scanning and advertising on and off
 * on timers, and replaces its key pair and identifier every KEY_DURATION. Each timed step is
 * posted to a Handler. When it fires, it sends the next action back to this service as an Intent,
 * so onStartCommand dispatches every step and scheduleRestart keeps the loop going. The flags
 * isScanning, isAdvertising and notificationEnabled are shared state that make repeated starts and
 * stops harmless. generateNewRID writes the key pair and identifier that startScanner and
 * startAdvertising read, so new values take effect only at the next start.
 */
package com.veltanix.tc.tracing

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import androidx.work.WorkManager
import com.veltanix.tc.R
import com.veltanix.tc.debuging.Logging
import com.veltanix.tc.tracing.handshake.Advertiser
import com.veltanix.tc.tracing.handshake.Scanner
import com.veltanix.tc.tracing.handshake.gatt.GattServer
import com.veltanix.tc.util.security.ECDHUtil
import com.veltanix.tc.view.MainActivity
import java.security.KeyPair
import java.security.PublicKey
import java.security.SecureRandom
import kotlin.random.Random
import kotlin.random.asKotlinRandom

/**
 * Holds all of the service's state and is both the Intent target and the bound service, so any
 * change to one action string or flag affects both paths.
 */
class TraceService : Service() {
    val TC_NOTIFICATION_CHANNEL_ID = "TC_MAIN_CHANNEL_ID"
    /**
     * Kept different from TC_STOP_NOTIFICATION_ID so the Bluetooth-off notice and the foreground
     * notification never replace each other.
     */
    val TC_NOTIFICATION_ID = 2903
    val TC_STOP_NOTIFICATION_ID = 2904
    /**
     * Created and acquired at most once, in the first onStartCommand. It has no timeout and is
     * released only in onDestroy.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    val TAG = "TraceService"

    /**
     * There are 62 characters, so each random suffix character is one of 62 equally likely
     * choices.
     */
    private val charPool: List<Char> = ('a'..'z') + ('A'..'Z') + ('0'..'9')

    /**
     * Wraps SecureRandom in Kotlin's Random API, so the identifier and suffix come from a
     * cryptographic source.
     */
    private val rng: Random = SecureRandom().asKotlinRandom()

    // By default scanner and advertiser are stopped
    private var notificationEnabled : Boolean = false
    private var isAdvertising : Boolean = false
    private var isScanning : Boolean = false

    /**
     * Published through TraceServiceBinder. The handlers are created on the main thread, so every
     * setValue call here runs there.
     */
    private val liveRID = MutableLiveData<ByteArray>()


    // Key pair is regenerated every KEY_DURATION
    lateinit var publicKey: PublicKey
    private lateinit var ecdhKeyPair: KeyPair
    private lateinit var ownRID:String

    /**
     * Kept in the range 1..65535 by generateNewRID and passed with randomString to the advertiser
     * and GATT server.
     */
    private var rollingIdentifier = 0
    private lateinit var randomString: String

    // Handler for scanning loop
    private lateinit var scanningHandler : Handler
    private lateinit var advertisingHandler : Handler
    private lateinit var keyHandler : Handler
    lateinit var applicationUUID: String
    lateinit var characteristicUUID: String

    private lateinit var  scanner: Scanner
    private lateinit var advertiser: Advertiser
    private lateinit var gattServer: GattServer

    private val binder = TraceServiceBinder()


    override fun onCreate() {
        applicationUUID = getString(R.string.ble_uuid)
        characteristicUUID = getString(R.string.gattCharacteristicUUID)


        // A no-argument Handler binds to the current thread's looper. Here that is the main
        // thread, so all posted cycle steps run one at a time on it.
        scanningHandler = Handler()
        advertisingHandler  = Handler()
        keyHandler = Handler()



        // Must run before any start call, because startScanner and startAdvertising read the
        // lateinit key fields.
        generateNewRID()



        // Starts a key-rotation chain that does not depend on any incoming Intent. Sending
        // NEW_KEYS after 30 minutes continues it through onStartCommand.
        keyHandler.postDelayed(
            { generateNewRID()
                scheduleRestart(this,
                    NEW_KEYS
                )
            }, KEY_DURATION
        )


        // register BT receiver
        registerReceiver(mReceiver,
            IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        )

    }

    /**
     * BroadcastReceiver for bluetooth state
     */
    val mReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // The adapter is looked up once, when the receiver is built. onReceive then reads its live
        // state instead of the Intent extras.
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        override fun onReceive(
            context: Context?,
            intent: Intent
        ) {
            val action =
                intent.action

            if (action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                val state =
                    bluetoothAdapter.state
                // Only STATE_OFF acts. stopSelf leads to onDestroy, and the channel is created
                // before notifyUser so the notice is accepted on Oreo and later.
                if (state == BluetoothAdapter.STATE_OFF) {
                    this@TraceService.stopSelf()
                    createNotificationChannel()
                    notifyUser()
                }
            }
        }
    }

    /**
     * Teardown order matters here: radios stop before the flags and handlers are cleared, and all
     * pending callbacks are removed so no queued step can send a new start Intent after
     * destruction.
     */
    override fun onDestroy() {
        // Clear data
        liveRID.value = null

        stopAdvertising()
        stopScanner()
        if (wakeLock?.isHeld == true) {
            wakeLock?.release()
        }

        notificationEnabled = false
        Log.d(TAG, "stopped")

        // Remove all handlers
        scanningHandler.removeCallbacksAndMessages(null)
        advertisingHandler.removeCallbacksAndMessages(null)
        keyHandler.removeCallbacksAndMessages(null)
        unregisterReceiver(
            mReceiver
        )

        // Cancels every unfinished WorkManager job for this app, not only jobs this service
        // enqueued.
        WorkManager.getInstance(this).cancelAllWork()

        stopForegroundService()
    }

    /**
     * Every cycle step arrives here. Each branch waits for its delay, acts, and then sends the
     * opposite action. For example, with scan_interval set to 10, START_SCANNING waits 10000 ms
     * before scanning starts.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (wakeLock == null) {
            // create a new wake lock...
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                packageName + ".TRACESERVICE_WAKE_LOCK"
            )

            // ... and acquire it
            wakeLock?.acquire()
        }


        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // The preference key scan_interval feeds the idle delay before a scan, while scan_duration
        // feeds how long the scan lasts. The variable names swap these meanings, so go by the
        // branch each value is used in.
        var scanDelay = sharedPreferences.getInt("scan_interval", resources.getInteger(R.integer.scan_interval_default)).toLong()
        var scanInterval = sharedPreferences.getInt("scan_duration", resources.getInteger(R.integer.scan_duration_default)).toLong()
        var advertisingInterval = sharedPreferences.getInt("advertising_interval", resources.getInteger(R.integer.advertising_interval_default)).toLong()
        var advertisingDuration = sharedPreferences.getInt("advertising_duration", resources.getInteger(R.integer.advertising_duration_default)).toLong()

        // Convert seconds to milliseconds
        scanDelay *= 1000
        advertisingInterval *= 1000
        scanInterval *= 1000
        advertisingDuration *= 1000

        // SCHEDULING
        when (intent?.action){
            START_SCANNING->{
                scanningHandler.postDelayed({
                    startScanner()
                    scheduleRestart(this, STOP_SCANNING)
                }, scanDelay
                )

            }
            STOP_SCANNING->{
                scanningHandler.postDelayed({
                    stopScanner()
                    scheduleRestart(this, START_SCANNING)
                }, scanInterval
                )

            }
            START_ADVERTISING->{
                advertisingHandler.postDelayed({
                    startAdvertising()
                    scheduleRestart(this, STOP_ADVERTISING)
                }, advertisingInterval
                )
            }
            STOP_ADVERTISING->{
                // CANCEL ADVERTISING
                advertisingHandler.postDelayed({
                    stopAdvertising()
                    scheduleRestart(this, START_ADVERTISING)
                }, advertisingDuration
                )

            }
            // Starts both radios at once, then schedules their first stops. After that, the normal
            // START and STOP cycle takes over.
            RESTART_ALL-> {
                restartAll()

                scanningHandler.postDelayed({
                    stopScanner()
                    scheduleRestart(this, START_SCANNING)
                }, scanInterval
                )
                advertisingHandler.postDelayed({
                    stopAdvertising()
                    scheduleRestart(this, START_ADVERTISING)
                }, advertisingDuration
                )
            }
            NEW_KEYS->{
                keyHandler.postDelayed(
                    { generateNewRID()
                        scheduleRestart(
                            this,
                            NEW_KEYS
                        )
                    }, KEY_DURATION
                )
            }

        }
        // System recreates the service after it has been killed and redelivers the last intent
        return START_REDELIVER_INTENT
    }


    /**
     * Sends the action back to this same service. On Oreo and later it uses
     * startForegroundService, and the Intent is then handled by onStartCommand like any other
     * step.
     */
    fun scheduleRestart(context: Context, intentAction : String) {
        val intent = Intent(context, TraceService::class.java)
        intent.action = intentAction
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            context.startForegroundService(intent)
        }else{
            context.startService(intent)
        }
    }

    /**
     * If the foreground notification is already shown, the radios are stopped and the scan and
     * advertising queues are cleared first. This stops the old cycle timers from running alongside
     * the new ones. The key handler is left alone.
     */
    fun restartAll() {
        if (notificationEnabled){
            killAllForRestart()
        }
        startForegroundServiceNotification("Running")
        startAdvertising()
        startScanner()
    }

    /**
     * Builds the identifier from a number and a three-character suffix. For example, 4217 and
     * "xQ7" give "4217xQ7", which is 4 to 8 characters long. Its UTF-8 bytes go to liveRID.
     */
    fun generateNewRID(){
        Log.d(TAG, "new keys generated")
        ecdhKeyPair = ECDHUtil.generateKeyPair()
        publicKey = ecdhKeyPair.public

        rollingIdentifier = rng.nextInt(1, 65536)
        randomString = (1..3)
            .map { rng.nextInt(0, charPool.size) }
            .map(charPool::get)
            .joinToString("")

        ownRID = (rollingIdentifier.toString()+randomString)
        liveRID.value = ownRID.toByteArray()

        Logging.logger(this, "Current RID: $ownRID")
    }

    fun killAllForRestart(){
        stopAdvertising()
        stopScanner()
        scanningHandler.removeCallbacksAndMessages(null)
        advertisingHandler.removeCallbacksAndMessages(null)
    }

    fun startAdvertising(){
        // Check if advertising was not started
        if(!isAdvertising){
            Logging.logger(this, "Advertising Started")
            // A new Advertiser and GattServer are built on each start, so they pick up the current
            // identifier and key pair.
            advertiser = Advertiser()
            gattServer = GattServer(this)
            advertiser.startAdvertiser(rollingIdentifier, randomString)
            gattServer.startServer(rollingIdentifier, randomString, ecdhKeyPair)
        }else{
            return
        }
        // Reached only when a new start happened, because the else branch returns early.
        isAdvertising = true
    }

    fun startScanner(){
        if(!isScanning){
            // The scanner receives the key pair and ownRID that exist at this moment. A later key
            // rotation reaches it only after a stop and a start.
            scanner = Scanner(this@TraceService, ecdhKeyPair, ownRID)
            scanner.startScanning()
            isScanning = true
            Logging.logger(this, "Scanning Started")
        }
    }

    fun stopScanner(){
        // This guard also prevents reading the lateinit scanner before it has ever been assigned.
        if (isScanning){
            scanner.stopScanning()
            Logging.logger(this, "Scanning stopped")
            isScanning = false
        }
    }

    fun stopAdvertising(){
        // This guard likewise keeps the lateinit advertiser and gattServer from being used before
        // startAdvertising has set them.
        if(isAdvertising){
            advertiser.stopAdvertiser()
            gattServer.stopServer()
            Logging.logger(this, "Advertising stopped")
            isAdvertising = false
        }
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    /**
     * Starts foreground service with specific notification
     */
    private fun startForegroundServiceNotification(title: String) {
        // Only the first call per service lifetime shows a notification, so later titles are
        // ignored until onDestroy resets the flag.
        if(!notificationEnabled){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationManager()
            }
            startForeground(TC_NOTIFICATION_ID, createNotification(title, ""))

            notificationEnabled = true
        }
    }

    private fun stopForegroundService(){
        // Passing true removes the TC_NOTIFICATION_ID notification. The stop notice survives
        // because it uses a different ID.
        stopForeground(true)
        stopSelf()
    }


    private fun createNotification(title: String, text: String): Notification {
        val notificationIntent = Intent(this, MainActivity::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification
        // built here.
        val pendingIntent = PendingIntent.getActivity(
            applicationContext, 0, notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notificationBuilder = NotificationCompat.Builder(this, TC_NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_logo_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)

        return notificationBuilder.build()
    }


    /**
     * This method decides if the notification manager should be created with a specific channel
     * id. This is required for Android Oreo and above, since notifications without a channel
     * id will be dropped there.
     */
    private fun createNotificationManager(): NotificationManager {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                TC_NOTIFICATION_CHANNEL_ID, // id of the channel
                "Tracing notification",  // name of the channel
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(notificationChannel)
        }
        return notificationManager
    }


    /**
     * Registers the same channel ID as createNotificationManager. Registering an existing ID again
     * is allowed, so calling both is harmless.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                TC_NOTIFICATION_CHANNEL_ID, // id of the channel
                "Tracing notification",  // name of the channel
                NotificationManager.IMPORTANCE_DEFAULT
            )

            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(notificationChannel)
        }
    }

    /**
     * Posted after stopSelf, so the user sees that tracing stopped. Tapping it opens MainActivity.
     */
    fun notifyUser() {
        val stringContent: String = getString(R.string.notification_tracing_stopped)
        val notification: Notification = createNotification(stringContent, "")
        val notificationManager: NotificationManagerCompat = NotificationManagerCompat.from(this@TraceService)
        // Its own ID keeps it from being removed with the foreground notification by
        // stopForeground(true) in onDestroy.
        notificationManager.notify(TC_STOP_NOTIFICATION_ID, notification)
    }

    /**
     * Returns the service's own LiveData instance, so bound clients see every change to the
     * identifier and the null written in onDestroy.
     */
    inner class TraceServiceBinder : Binder() {
        val liveRID: MutableLiveData<ByteArray>
            get() = this@TraceService.liveRID
    }


    /**
     * The action strings are compared exactly in onStartCommand. A caller must use these constants
     * for a step to be scheduled.
     */
    companion object{

        // Actions for restarts
        const val RESTART_ALL = "ACTION_RESTART_ALL"
        const val STOP_ADVERTISING = "ACTION_STOP_ADVERTISING"
        const val START_ADVERTISING= "ACTION_START_ADVERTISING"
        const val STOP_SCANNING= "ACTION_STOP_SCANNING"
        const val START_SCANNING= "ACTION_START_SCANNING"
        const val NEW_KEYS= "ACTION_GENERATE_NEW_KEYS"

        // set to 30 minutes
        const val KEY_DURATION= 1800000L

    }

}
