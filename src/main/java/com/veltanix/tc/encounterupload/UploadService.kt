/*
 * On each start command, reads a nonce from the intent, builds encrypted entries from the
 * repository's encounters and posts them in one asynchronous upload through the inherited service.
 * For every encounter a fresh 128-bit key is made; that key is encrypted under a key derived from
 * the encounter's token, and it in turn encrypts the "nonce,state" string. The result of the call
 * is published through a LiveData that bound clients reach through the binder, and the service
 * stops itself once the call ends, whether it succeeded or failed.
 */
package com.veltanix.tc.encounterupload

import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.util.Log
import android.widget.Toast

import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager

import com.google.gson.annotations.SerializedName
import com.veltanix.tc.R
import com.veltanix.tc.database.encounter.Encounter
import com.veltanix.tc.util.base64String
import com.veltanix.tc.util.security.TcCrypto
import com.veltanix.tc.util.webservice.Webservice
import com.veltanix.tc.view.AlertsActivity

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UploadService : Webservice() {
    private val TAG = "UploadService"
    val uploadEncounter = UploadEncounter()
    var tokenHashesList: ArrayList<String> = ArrayList()
    var keyEncryptionsList: ArrayList<String> = ArrayList()
    var randomKeysForEachToken: ArrayList<String> = ArrayList()
    var stateAndNonceEncryptions: ArrayList<String> = ArrayList()
    private lateinit var iterator: Iterator<Encounter>
    var randNonceAndState: String = ""
    private var infectionState: Int = 0
    /**
     * Set by encounterUpload to UPLOAD_SUCCESS, UPLOAD_FAILED or UPLOAD_ERROR.
     */
    private var uploadStatus = MutableLiveData<NonceTanStatus>()
    private val binder = UploadEncounterBinder()
    private var nonce : String = ""
    var tokenHashesListSize = 0


    override fun onCreate() {
        super.onCreate()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        nonce = intent!!.getStringExtra("nonce")
        // infectionState is only assigned at its declaration, so a nonce "abc" gives "abc,0".
        randNonceAndState = "$nonce,$infectionState"
        // Taken again on each start command, so a later start encrypts every entry with its nonce.
        iterator = repository.getEncounters().iterator()
        // Cleared before building so that entries from an earlier start are not sent again
        // alongside the new ones.
        listOf(tokenHashesList, keyEncryptionsList, randomKeysForEachToken, stateAndNonceEncryptions).forEach { it.clear() }
        generateUploadMessage()
        // Saved before the asynchronous call so the success toast can report how many contacts
        // were sent.
        tokenHashesListSize = tokenHashesList.size

        
        // Must follow generateUploadMessage, because the request sends uploadEncounter as it
        // stands when the call is built.
        encounterUpload()
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent): IBinder? {
        super.onBind(intent)
        return binder
    }

    // Shares the service's upload status with bound clients
    inner class UploadEncounterBinder : Binder() {
        val uploadStatus = this@UploadService.uploadStatus
    }

    inner class UploadEncounter {
        @SerializedName("tokenHashes")
        var tokenHashes: List<String> = ArrayList()
        @SerializedName("keyEncryptions")
        var keyEncryptions: List<String> = ArrayList()
        @SerializedName("key")
        var key: List<String>? = null
        @SerializedName("stateAndNonceEncryption")
        var stateAndNonceEncryption: List<String>? = null
    }

    /**
     * Consumes the iterator set in onStartCommand, so a second call before a new start adds
     * nothing. The four lists grow in step, one entry per encounter at the same index.
     */
    fun generateUploadMessage() {
        while (iterator.hasNext()) {
            val nextPair = iterator.next()
            val localKey128 = TcCrypto.generateKey128()
            val key128OfToken = TcCrypto.getKeyfromToken(nextPair.token)
            // The random local key, encrypted with the token-derived key, is what lets a holder of
            // the token recover it.
            val keyEncryption = TcCrypto.encryptAES(key128OfToken, localKey128.encoded).base64String(-1)
            val base64TokenHash = nextPair.tokenHash.base64String(-1)
            // The same "nonce,state" text is encrypted under each encounter's own key, so every
            // entry carries a different ciphertext.
            val stateAndNonceEncryption = TcCrypto.encryptAESPadding(localKey128.encoded, randNonceAndState.toByteArray(Charsets.UTF_8)).base64String(-1)
            Log.d(TAG, "encryptedNonce: $stateAndNonceEncryption")

            tokenHashesList.add(base64TokenHash)
            keyEncryptionsList.add(keyEncryption)
            randomKeysForEachToken.add(localKey128.encoded.base64String(-1))
            stateAndNonceEncryptions.add(stateAndNonceEncryption)
            // With no encounters the loop body never runs, so uploadEncounter keeps its earlier
            // fields, which on a first start are empty lists and a null stateAndNonceEncryption.
            uploadEncounter.tokenHashes = tokenHashesList
            uploadEncounter.keyEncryptions = keyEncryptionsList
            uploadEncounter.stateAndNonceEncryption = stateAndNonceEncryptions
        }
    }

    fun encounterUpload() {
        val call = service!!.upload(uploadEncounter)
        // Under Retrofit's Android defaults these callbacks run on the main thread, which allows
        // setting LiveData.value directly.
        call.enqueue(object : Callback<UploadEncounter> {
            override fun onFailure(call: Call<UploadEncounter>, t: Throwable) {
                uploadStatus.value = NonceTanStatus.UPLOAD_ERROR
                Toast.makeText(applicationContext, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show()
                stopSelf()
            }

            override fun onResponse(call: Call<UploadEncounter>, response: Response<UploadEncounter>) {
                // Only exactly 200 counts as success; any other code, including other 2xx codes,
                // takes the failure branch.
                if (response.code() == 200) {
                    Log.d(TAG, "tokenHashes: ${uploadEncounter.tokenHashes}")
                    Log.d(TAG, "keyEncryptions: ${uploadEncounter.keyEncryptions}")
                    Log.d(TAG, "stateAndNonceEncryption: ${uploadEncounter.stateAndNonceEncryption}")
                    uploadStatus.value = NonceTanStatus.UPLOAD_SUCCESS
                    val sharedPref = PreferenceManager.getDefaultSharedPreferences(applicationContext)
                    with(sharedPref.edit()) {
                        // Success marks the user as infected in the default shared preferences;
                        // apply writes them asynchronously.
                        putInt(getString(R.string.user_status_key), AlertsActivity.STATUS_INFECTED)
                        apply()
                    }
                    Toast.makeText(applicationContext, getString(R.string.amountOfContactsUploaded, tokenHashesListSize), Toast.LENGTH_LONG).show()
                } else {
                    uploadStatus.value = NonceTanStatus.UPLOAD_FAILED

                    Log.d(TAG, "responseCode: ${response.code()}")
                }
                stopSelf()
            }

        })
    }
}
