package com.veltanix.tc.infectionverification

import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.veltanix.tc.util.webservice.Webservice

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Sends the tan entered in UploadContactsActivity to the server and publishes the answer: the
 * nonce the upload needs, and TAN_CORRECT, TAN_INCORRECT, CONNECTION_ERROR or DB_EMPTY.
 */
class NonceTanService : Webservice() {
    private val TAG = "NonceTanService"
    private val nonceTanStatus = MutableLiveData<NonceTanStatus>()
    private val nonce = MutableLiveData<String>()
    private val binder = NonceTanBinder()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val tan = intent?.getStringExtra("tan")
        if (tan != null) {
            // Without encounters there is nothing to upload, so the tan is not spent.
            if (repository.getEncounters().isEmpty()) {
                nonceTanStatus.value = NonceTanStatus.DB_EMPTY
            } else {
                requestNonce(tan)
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent): IBinder? {
        super.onBind(intent)
        return binder
    }

    // Shares the service's nonce and tan status with UploadContactsActivity
    inner class NonceTanBinder : Binder() {
        fun getNonceTanStatus(): LiveData<NonceTanStatus> = nonceTanStatus
        fun getNonce(): LiveData<String> = nonce
    }

    private fun requestNonce(tan: String) {
        service!!.getNonce(tan).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful) {
                    // The nonce is set first, as the status observer reads it when TAN_CORRECT arrives.
                    nonce.value = response.body()!!.string().trim()
                    nonceTanStatus.value = NonceTanStatus.TAN_CORRECT
                } else {
                    Log.d(TAG, "tan refused: ${response.code()}")
                    nonceTanStatus.value = NonceTanStatus.TAN_INCORRECT
                }
                stopSelf()
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Log.d(TAG, "no connection: $t")
                nonceTanStatus.value = NonceTanStatus.CONNECTION_ERROR
                stopSelf()
            }
        })
    }
}
