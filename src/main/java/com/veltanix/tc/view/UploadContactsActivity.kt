package com.veltanix.tc.view

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.veltanix.tc.R
import com.veltanix.tc.databinding.ActivityUploadContactsBinding
import com.veltanix.tc.encounterupload.UploadService
import com.veltanix.tc.infectionverification.NonceTanService
import com.veltanix.tc.util.webservice.Webservice

// Queries server if tan is correct and send contact data in a second step
class UploadContactsActivity : AppCompatActivity() {

    private lateinit var viewBinding: ActivityUploadContactsBinding
    private lateinit var view: View
    lateinit var text: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewBinding = ActivityUploadContactsBinding.inflate(layoutInflater)
        view = viewBinding.root
        setContentView(view)
        setSupportActionBar(view.findViewById(R.id.toolbar))

        val btUpload: Button = view.findViewById(R.id.upload_button)
        // The button is enabled on creation so a tan can be entered even if the layout starts it
        // disabled.
        if (btUpload.isEnabled.not()) {
            btUpload.isEnabled = true
        }
    }

    /**
     * Click handler: disables the upload button and sends the entered tan to {@link NonceTanService}.
     */
    fun checkTan(v: View) {
        text = findViewById(R.id.inputTan)
        val text: EditText = view.findViewById(R.id.inputTan)
        val tan = text.text.toString()
        val btUpload: Button = view.findViewById(R.id.upload_button)
        // The button stays disabled until a status arrives; error statuses re-enable it through
        // enableUploadButton.
        btUpload.isEnabled = false
        // start background service nonceTanService if not already started
        val nonceTanServiceIntent = Intent(this, NonceTanService::class.java)
        // Binding first lets the status observer be attached; BIND_AUTO_CREATE creates the service
        // if it is not running.
        bindService(nonceTanServiceIntent, nonceTanConnection, Context.BIND_AUTO_CREATE)
        Log.d(TAG, "tan entered")
        // The tan is added to the intent only after binding, and is delivered by startService.
        nonceTanServiceIntent.putExtra("tan", tan)
        startService(nonceTanServiceIntent)
    }

    /**
     * Enables the "Upload" button again, clears the tan input and shows the given error on it.
     */
    fun enableUploadButton(errorMsg: String) {
        val btUpload: Button = view.findViewById(R.id.upload_button)
        btUpload.isEnabled = true
        val text: EditText = view.findViewById(R.id.inputTan)
        // A rejected tan is cleared, so the user must type it again; the error is shown on the
        // field.
        text.text.clear()
        text.error = errorMsg
        Log.d(TAG, "reenabled Upload Button")
    }

    /**
     * Starts a service {@link UploadService} that uploads tracked encounters to the server. The service
     * only gets started if a nonce is given.
     *
     * @param nonce that was returned by the server after checking the tan.
     */
    private fun startUploadService(nonce: String?) {
        // With a null nonce nothing is started and the upload button stays disabled.
        if (nonce != null) {
            val uploadIntent = Intent(this, UploadService::class.java)
            // Binding attaches uploadEncounterConnection, so upload statuses reach the same
            // handler as tan statuses.
            bindService(uploadIntent, uploadEncounterConnection, Context.BIND_AUTO_CREATE)
            uploadIntent.putExtra("nonce", nonce)
            startService(uploadIntent)
        }
    }

    /**
     * Observer for status changes of {@link NonceTanService} and {@link UploadService}. It reacts according to the new status
     */
    internal fun nonceTanObserver(status: Webservice.NonceTanStatus, nonce: String?) {
        Log.d("nonceTanObserver", "status: ${status.name}")
        // TAN_CORRECT continues with the upload and the listed errors re-enable input; every other
        // status unbinds both connections.
        when (status) {
            Webservice.NonceTanStatus.TAN_CORRECT -> startUploadService(nonce)
            Webservice.NonceTanStatus.UPLOAD_FAILED -> enableUploadButton(getString(R.string.error_upload_failed))
            Webservice.NonceTanStatus.UPLOAD_ERROR, Webservice.NonceTanStatus.CONNECTION_ERROR ->
                enableUploadButton(getString(R.string.error_network_connection))
            Webservice.NonceTanStatus.TAN_INCORRECT -> enableUploadButton(getString(R.string.error_tan_invalid))
            Webservice.NonceTanStatus.DB_EMPTY -> enableUploadButton(getString(R.string.msg_no_encounter_upload))
            else -> {
                unbindService(nonceTanConnection)
                unbindService(uploadEncounterConnection)
            }
        }
    }

    companion object {
        private const val TAG = "UploadContactsActivity"
    }

    // observes the LiveData nonceTanStatus in the service class
    private var nonceTanStatus: LiveData<Webservice.NonceTanStatus>? = null
    /**
     * Connects to the tan service, keeps its status LiveData and observes it for the lifetime of
     * this activity.
     */
    private val nonceTanConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            val nonceTanBinder = (service as NonceTanService.NonceTanBinder)
            nonceTanStatus = nonceTanBinder.getNonceTanStatus()
            val nonce = nonceTanBinder.getNonce()
            Log.d(TAG, "binder: " + (nonceTanBinder == null))
            // nonce.value is read when each status arrives, so the nonce passed is the one current
            // at that moment.
            val nonceTanObserver = Observer<Webservice.NonceTanStatus> { status ->
                nonceTanObserver(status, nonce.value)
            }
            // Observing with the activity as owner delivers statuses only while it is started and
            // removes the observer when it is destroyed.
            nonceTanBinder.getNonceTanStatus().observe(this@UploadContactsActivity, nonceTanObserver)
            Log.d(TAG, "nonceTan onServiceConnect")
        }

        // Only logs; observers registered earlier are not removed here.
        override fun onServiceDisconnected(name: ComponentName?) {
            Log.d(TAG, "onServiceDisconnect")
        }
    }

    // observes the LiveData uploadStatus in the service class
    val uploadEncounterConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            val uploadEncounterBinder = (service as UploadService.UploadEncounterBinder)
            // Upload statuses use the same handler with an empty string as the nonce, not null.
            val nonceTanObserver = Observer<Webservice.NonceTanStatus> { status ->
                nonceTanObserver(status, "")
            }
            uploadEncounterBinder.uploadStatus.observe(this@UploadContactsActivity, nonceTanObserver)
            Log.d(TAG, "uploadEncounter onServiceConnect")
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            Log.d(TAG, "uploadEncounter onServiceDisconnect")
        }
    }
}
