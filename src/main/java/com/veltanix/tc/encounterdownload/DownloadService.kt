package com.veltanix.tc.encounterdownload

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.util.Base64
import android.util.Log
import android.widget.Toast

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.veltanix.tc.R
import com.veltanix.tc.database.EncounterDatabase
import com.veltanix.tc.database.encounter.Encounter
import com.veltanix.tc.database.encounter.EncounterRepository
import com.veltanix.tc.database.match.EncounterMatch
import com.veltanix.tc.database.match.EncounterMatchRepository
import com.veltanix.tc.util.UISharedPreferences
import com.veltanix.tc.util.security.TcCrypto
import com.veltanix.tc.util.webservice.Webservice

import java.nio.charset.StandardCharsets
import java.security.GeneralSecurityException
import java.util.Calendar

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Streams remote encounters from the server and matches them against the locally
 * stored encounters. Found matches are saved in the EncounterMatchRepository.
 */
class DownloadService : Webservice() {

    val TAG = "KobilDownloadService"
    val scope = SupervisorJob()
    private lateinit var localEncounterRepository: EncounterRepository

    private lateinit var matchingRepository: EncounterMatchRepository
    var latestEncounterDownloadedTimestamp: Long = 0

    val encounterDownloadStatus = MutableLiveData<EncounterDownloadStatus>()
    val encounterDownloadInProgress = MutableLiveData<Boolean>()

    enum class EncounterDownloadStatus {
        CONNECTION_ERROR, SERVER_ERROR, STREAM_STARTED, DOWNLOAD_SUCCESS, WRITE_ERROR, SUCCESS
    }

    private var matchesFound: Int = 0

    private var tokenDownloadedCount: Int = 0

    private var handler: Handler? = null

    private val binder = WebserviceBinder()

    val liveData = MutableLiveData<GetEncounter>()

    //For the "download stuck workaround"
    lateinit var timeHandler: Handler
    var latestDownloadTimeStamp: Long = Calendar.getInstance().timeInMillis
    var currentTimeStamp: Long = 0
    // Set once the whole stream has been read and matched; only then is the timestamp saved.
    @Volatile private var streamRead = false
    /**
     * Seconds since the epoch, taken when the service instance is created (for example, 125000 ms
     * gives 125). stopDownload stores it as the next request's start once the whole stream has been
     * read, so encounters arriving during this run are requested again next time.
     */
    val downloadingStartedTimestamp: Int =
        (Calendar.getInstance().timeInMillis / 1000).toInt() //seconds


    override fun onCreate() {
        super.onCreate()
        val database = EncounterDatabase.getInstance(this)
        matchingRepository = EncounterMatchRepository.getInstance(database)
        localEncounterRepository = EncounterRepository.getInstance(database)
        handler = Handler()

        //For the "download stuck workaround"
        timeHandler = Handler()

    }


    @SuppressLint("ApplySharedPref")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        /** onStartCommand will always be called after startService
         * as something is needed to fire up the Service (set timer),
         * and this is its standard entry point
         */
        matchesFound = 0
        tokenDownloadedCount = 0

        /*Stops the DownloadService programatically after 3 minutes
        * */
        handler?.postDelayed(Runnable { stopDownload() }, 180000)

        val sharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // Stored as an Int in seconds and widened to Long for the request. The resource default
        // applies before the first stopDownload.
        latestEncounterDownloadedTimestamp = sharedPreferences.getInt(
            getString(R.string.latest_encounter_download_timestamp_key),
            resources.getInteger(R.integer.latest_encounter_download_timestamp_default)
        ).toLong()

        encounterDownload().observe(this, Observer {
            Log.d(TAG, "matching " + it.stateAndNonceEncryption)
        }
        )
        // If the process is killed, the system restarts the service with the same intent.
        return START_REDELIVER_INTENT
    }

    fun stopDownload() {
        val sharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val editor = sharedPreferences.edit()


        // The timestamp is saved only after the whole stream has been read and matched, so a failed
        // or cut-off download requests the same range again next run.
        if (streamRead) editor.putInt(
            getString(R.string.latest_encounter_download_timestamp_key),
            downloadingStartedTimestamp
        ).apply()

        stopSelf()

    }

    /**
     * Exposes the service's own LiveData instances, so bound clients observe the same values.
     */
    inner class WebserviceBinder : Binder() {
        val encounterDownloadStatus =
            this@DownloadService.encounterDownloadStatus

        val encounterDownloadInProgress =
            this@DownloadService.encounterDownloadInProgress


    }

    override fun onDestroy() {
        super.onDestroy()
        handler?.removeCallbacksAndMessages(null)
        timeHandler.removeCallbacksAndMessages(null)
        scope.cancel()
    }

    fun checkForTimeout() {
        currentTimeStamp = Calendar.getInstance().timeInMillis
        // Watchdog: if no line has arrived for more than 40 s, the download is stopped. Otherwise
        // it checks again in 41 s, so a stall is caught between 40 and 81 s after the last line.
        if (currentTimeStamp > latestDownloadTimeStamp + 40000) {
            stopDownload()
        } else {
            timeHandler.postDelayed({ checkForTimeout() }, 41000)
        }
    }

    fun encounterDownload(): LiveData<GetEncounter> {
        encounterDownloadInProgress.value = true
        checkForTimeout()

        /**
         * The download process works as a stream and is processed line by line.
         * Each line is mapped to a GetEncounter and matched against the local encounters.
         * The progress and result are reported through encounterDownloadStatus and
         * encounterDownloadInProgress.
         */
        val service = this.service
        // Throws if service is null.
        val call = service!!.downloadEncounters(latestEncounterDownloadedTimestamp)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                if (response.isSuccessful) {
                    val preferences = getSharedPreferences(UISharedPreferences.UI_SHARED_PREFERENCES, Context.MODE_PRIVATE)
                    // Millisecond time of the last successful server response, kept in a separate
                    // preferences file from the download timestamp.
                    preferences?.edit()?.putLong(
                        UISharedPreferences.LAST_ENCOUNTER_UPDATE_STRING,
                        Calendar.getInstance().timeInMillis
                    )?.apply()
                    Log.d(
                        TAG,
                        "server contacted"
                    )
                    encounterDownloadStatus.value = EncounterDownloadStatus.STREAM_STARTED

                    CoroutineScope(scope).launch(CoroutineExceptionHandler { _, t ->
                        Log.d(TAG, "Download broke off: $t")
                        encounterDownloadStatus.postValue(EncounterDownloadStatus.CONNECTION_ERROR)
                    }) {
                        val matchings = ArrayList<Job>()
                        val streamSize = response.body()!!.contentLength()
                        var currentSize = 0
                        response.body()?.charStream()?.forEachLine { line ->
                            ensureActive()
                            currentSize += line.length
                            Log.d(TAG, "Streamed $currentSize of $streamSize")
                            val fetchedEncounter =
                                try {
                                    Gson().fromJson(
                                        line,
                                        GetEncounter::class.java
                                    )
                                } catch (exception: JsonSyntaxException) {
                                    // Malformed JSON lines are skipped. Gson returns null for an
                                    // empty line, which is skipped too.
                                    return@forEachLine
                                } ?: return@forEachLine
                            // lifecycleScope ties each matching job to the service lifecycle, so
                            // stopping the service cancels jobs still pending. The database work
                            // runs off the main thread.
                            matchings += lifecycleScope.launch(Dispatchers.IO) {
                                val matching = async {
                                    // do matching with locally stored encounters
                                    matching(fetchedEncounter)

                                }
                                matching.await()
                            }
                            liveData.postValue(fetchedEncounter)
                            // Refreshing this on every streamed line keeps checkForTimeout from
                            // stopping a download that is still delivering data.
                            latestDownloadTimeStamp = Calendar.getInstance().timeInMillis

                        }
                        matchings.joinAll()
                        streamRead = true
                    }

                    // Reached as soon as the coroutine is launched, not when the stream has been
                    // fully read.
                    encounterDownloadStatus.value = EncounterDownloadStatus.SUCCESS

                } else {
                    Log.d(
                        TAG,
                        "Response not successful - Server contact failed"
                    )
                    encounterDownloadStatus.value = EncounterDownloadStatus.SERVER_ERROR
                }

                encounterDownloadInProgress.value = false
            }

            override fun onFailure(
                call: Call<ResponseBody>,
                t: Throwable
            ) {
                Log.getStackTraceString(t)
                Toast.makeText(
                    applicationContext,
                    R.string.no_internet_connection,
                    Toast.LENGTH_LONG
                ).show()
                encounterDownloadStatus.value = EncounterDownloadStatus.CONNECTION_ERROR
                encounterDownloadInProgress.value = false
                stopSelf()

            }
        })
        return liveData

    }

    fun matching(remoteEncounters: GetEncounter) {
        val remoteTokenHashes: List<String> = remoteEncounters.tokenHashes
        val tokenHashCount: Int = remoteTokenHashes.size
        // Counts GetEncounter records, not individual token hashes.
        tokenDownloadedCount++

        for ((remoteTokenHashIndex, remoteTokenHashBase64) in remoteTokenHashes.withIndex()) {

            val remoteTokenHash: ByteArray = try {
                Base64.decode(remoteTokenHashBase64, Base64.DEFAULT)
            } catch (exception: IllegalArgumentException) {
                // An undecodable hash skips only itself. The remaining hashes of the record are
                // still checked.
                continue //Skips all the rest of the code because of an error in decoding the tokenhash
            }


            val localEncounter: Encounter? =
                localEncounterRepository.getEncounterByTokenHash(remoteTokenHash)

            if (localEncounter == null) { // No local match
                continue
            } else if (matchingRepository.getEncounterMatchByTokenHash(remoteTokenHash) != null) {
                // already matched this encounter
                continue;
            } else { // Now we know we have a match
                val key128oftoken = TcCrypto.getKeyfromToken(localEncounter.token)

                // keyEncryptions is read in parallel with tokenHashes: hash i pairs with key i. A
                // hash with no key at its index is skipped.
                if (remoteTokenHashIndex >= remoteEncounters.keyEncryptions.size) {
                    continue // No key-encryption for this tokenhash
                }

                val decodeString = try {
                    Base64.decode(
                        remoteEncounters.stateAndNonceEncryption,
                        Base64.DEFAULT
                    )
                } catch (exception: IllegalArgumentException) {
                    continue
                }
                //decrypt remoteEncounter.stateAndNonceEncryption with RandomKey
                val decryptedNonceAndState: ByteArray = try {
                    // Two-stage decryption: the key derived from the local token decrypts the
                    // random key, and that random key decrypts stateAndNonceEncryption. Base64 or
                    // cipher failures skip only this hash.
                    val encryptionOfRandomKey: ByteArray = getEncryptionOfRandomKey(
                        remoteEncounters,
                        remoteTokenHashIndex
                    )
                    val randomKey: ByteArray =
                        TcCrypto.decryptAES(key128oftoken, encryptionOfRandomKey)
                    TcCrypto.decryptAESPadding(
                        randomKey,
                        decodeString
                    )
                } catch (exception: IllegalArgumentException) {
                    continue
                } catch (exception: GeneralSecurityException) {
                    continue
                }

                // The plaintext is expected as "nonce,state". For example, "abc,2" gives nonce
                // bytes of "abc" and state 2. Extra fields are ignored.
                val stateAndNonce: List<String> =
                    String(decryptedNonceAndState, StandardCharsets.UTF_8).split(",")
                if (stateAndNonce.size < 2) {
                    continue
                }
                Log.d(TAG, String(decodeString, StandardCharsets.UTF_8))
                val nonce = stateAndNonce[0].toByteArray(StandardCharsets.UTF_8)

                // A state that is not an integer skips this hash without saving.
                val infecState: Int = stateAndNonce[1].toIntOrNull() ?: continue

                //Save the match in the EncounterMatchRepository database
                val encounterMatchFound =
                    EncounterMatch(remoteTokenHash, nonce, infecState)
                matchingRepository.save(encounterMatchFound)
                matchesFound++
            }

        }

    }

    /**
     * Extracts a key-encryption from the mapped GetEncounter object at a given position.
     *
     * @param matchEncounter Mapped GetEncounter data.
     * @param index Position within the list.
     */
    private fun getEncryptionOfRandomKey(
        matchEncounter: GetEncounter,
        index: Int
    ): ByteArray {
        val keyEncryptionsList: List<String> = matchEncounter.keyEncryptions

        // index must be below keyEncryptions.size, which matching checks first. Bad Base64 throws
        // IllegalArgumentException, which the caller catches.
        return Base64.decode(keyEncryptionsList[index], Base64.DEFAULT)
    }
}
