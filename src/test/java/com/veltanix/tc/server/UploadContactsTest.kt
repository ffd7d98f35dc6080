/*
 * Runs the TAN upload through UploadContactsActivity, NonceTanService and UploadService against
 * the stub server. The success test stores two encounters and uploads with the stub's known TAN.
 * It then reads the stub's download endpoint and decrypts each record with its token, expecting
 * the nonce and state 0. The failure test goes through four refusals in a fixed order. Each
 * refusal must end with the upload button enabled again and its own error set on the TAN field.
 */
package com.veltanix.tc.server

import android.util.Base64
import android.widget.Button
import android.widget.EditText
import com.google.gson.Gson
import com.veltanix.tc.R
import com.veltanix.tc.encounterdownload.GetEncounter
import com.veltanix.tc.util.security.TcCrypto
import com.veltanix.tc.view.UploadContactsActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class UploadContactsTest : ServerTestBase() {

    @Test
    fun knownTanUploadsEveryEncounter() {
        val tokens = listOf(storeEncounter(), storeEncounter())
        val (_, nonceTanService) = enterTan("TAN-1")
        idleUntil { ShadowToast.getTextOfLatestToast() != null }

        // The toast reports 2 uploaded contacts, and the user status preference becomes 1.
        assertEquals(app.getString(R.string.amountOfContactsUploaded, 2), ShadowToast.getTextOfLatestToast())
        assertEquals(1, prefs.getInt(app.getString(R.string.user_status_key), -1))
        val nonce = nonceTanService.NonceTanBinder().getNonce().value
        // lastRequestedTime=0 asks for everything. The reply has one JSON GetEncounter per line,
        // and blank lines are dropped before parsing.
        val records = URL(stub.url + "download?lastRequestedTime=0").readText().lines().filter { it.isNotEmpty() }
            .map { Gson().fromJson(it, GetEncounter::class.java) }
        assertEquals(2, records.size)
        for (token in tokens) {
            // The upload sent the hash without padding or wrapping, so the lookup string is built
            // the same way.
            val hash = Base64.encodeToString(TcCrypto.getHashofToken(token), Base64.NO_PADDING or Base64.NO_WRAP)
            val record = records.single { it.tokenHashes == listOf(hash) }
            val randomKey = TcCrypto.decryptAES(TcCrypto.getKeyfromToken(token), Base64.decode(record.keyEncryptions[0], Base64.DEFAULT))
            val stateAndNonce = TcCrypto.decryptAESPadding(randomKey, Base64.decode(record.stateAndNonceEncryption, Base64.DEFAULT))
            // Each record opens to the NonceTanService nonce followed by state 0.
            assertEquals("$nonce,0", String(stateAndNonce))
        }
    }

    @Test
    fun eachFailureReenablesTheButtonWithItsMessage() {
        // The first attempt runs with nothing stored and expects msg_no_encounter_upload. The
        // storeEncounter call below gets the later attempts past that point.
        assertRefused(enterTan("TAN-1").first, R.string.msg_no_encounter_upload)
        storeEncounter()
        assertRefused(enterTan("TAN-2").first, R.string.error_tan_invalid)
        // The right TAN but the wrong upload path must give error_upload_failed.
        assertRefused(enterTan("TAN-1", uploadUrl = stub.url + "elsewhere/").first, R.string.error_upload_failed)
        // The server is stopped last, because after this no attempt can reach it.
        stub.stop()
        assertRefused(enterTan("TAN-1").first, R.string.error_network_connection)
    }

    private fun assertRefused(activity: UploadContactsActivity, message: Int) {
        val button = activity.findViewById<Button>(R.id.upload_button)
        // Waits for the button to be enabled again, which ends each failed attempt before its
        // error is read.
        idleUntil { button.isEnabled }
        assertEquals(app.getString(message), activity.findViewById<EditText>(R.id.inputTan).error?.toString())
    }
}
