package com.veltanix.tc.server

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.preference.PreferenceManager
import com.veltanix.tc.R
import com.veltanix.tc.TestSupport
import com.veltanix.tc.database.EncounterDatabase
import com.veltanix.tc.database.encounter.Encounter
import com.veltanix.tc.database.encounter.EncounterRepository
import com.veltanix.tc.database.match.EncounterMatchRepository
import com.veltanix.tc.encounterupload.UploadService
import com.veltanix.tc.infectionverification.NonceTanService
import com.veltanix.tc.util.security.TcCrypto
import com.veltanix.tc.view.UploadContactsActivity
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.WebserviceStub
import java.security.SecureRandom
import java.util.Collections
import java.util.Date
import java.util.IdentityHashMap

/** The stub server running in-process, the app pointed at it by `webservice_url`, and the system's part for services. */
abstract class ServerTestBase {
    protected lateinit var app: Application
    protected lateinit var stub: WebserviceStub
    protected val encounters get() = EncounterRepository.getInstance(EncounterDatabase.getInstance(app))
    protected val matches get() = EncounterMatchRepository.getInstance(EncounterDatabase.getInstance(app))
    protected val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    private val services = ArrayList<ServiceController<out Service>>()
    private val started = Collections.newSetFromMap(IdentityHashMap<Intent, Boolean>())

    @Before
    fun startStub() {
        TestSupport.resetApp()
        app = RuntimeEnvironment.getApplication()
        stub = WebserviceStub("TAN-1")
        pointAppAt(stub.url)
    }

    @After
    fun stopStub() = stub.stop()

    protected fun pointAppAt(url: String) = prefs.edit().putString("webservice_url", url).commit()

    /** Stores an encounter as a handshake does and returns its token. */
    protected fun storeEncounter(): ByteArray {
        val token = ByteArray(30).also { SecureRandom().nextBytes(it) }
        encounters.save(Encounter(TcCrypto.getHashofToken(token), token, token.copyOf(4), Date()))
        return token
    }

    /** Creates a service as the system would; a bound one gets its binder registered. */
    protected fun <T : Service> service(cls: Class<T>, bound: Boolean = false): T {
        val controller = Robolectric.buildService(cls).create()
        if (bound) {
            val intent = Intent(app, cls)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, cls), controller.get().onBind(intent))
        }
        services.add(controller)
        return controller.get()
    }

    /** Idles the main looper, running started services, until [done] holds (the server answers on real sockets). */
    protected fun idleUntil(done: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            // Robolectric records a bound intent as started too; the app binds and then starts the same Intent.
            shadowOf(app).nextStartedService?.takeIf { started.add(it) }?.let { intent ->
                services.last { it.get().javaClass.name == intent.component!!.className }.withIntent(intent).startCommand(0, 1)
            }
            if (done()) return
            Thread.sleep(25)
        }
        fail("condition not reached")
    }

    /** Enters [tan] on the upload screen as the user does; UploadService uploads to [uploadUrl]. */
    protected fun enterTan(tan: String, uploadUrl: String = stub.url): Pair<UploadContactsActivity, NonceTanService> {
        val nonceTanService = service(NonceTanService::class.java, bound = true)
        pointAppAt(uploadUrl)
        service(UploadService::class.java, bound = true)
        val activity = Robolectric.buildActivity(UploadContactsActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.inputTan).setText(tan)
        activity.findViewById<Button>(R.id.upload_button).performClick()
        return Pair(activity, nonceTanService)
    }
}
