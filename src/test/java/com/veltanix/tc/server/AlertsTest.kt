/*
 * Exercises DownloadService and AlertsActivity against the in-process stub server from
 * ServerTestBase, plus the TcCrypto calls that downloads depend on. The end-to-end test uploads
 * this phone's own encounter with a TAN so the stub holds a record, then clears preferences so the
 * phone carries no status. It then downloads and checks the stored EncounterMatch and the alert
 * list. A repeat download must add nothing and save the resume timestamp after three idle minutes.
 * The other tests check a failed download, cipher errors, and hand-built GetEncounter records fed
 * straight into matching.
 */
package com.veltanix.tc.server

import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veltanix.tc.R
import com.veltanix.tc.database.encounter.Scan
import com.veltanix.tc.encounterdownload.DownloadService
import com.veltanix.tc.encounterdownload.GetEncounter
import com.veltanix.tc.util.security.TcCrypto
import com.veltanix.tc.view.AlertsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.security.GeneralSecurityException
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class AlertsTest : ServerTestBase() {

    @Test
    fun openingAlertsDownloadsAndShowsTheMatch() {
        // The infected phone uploads its encounter; this phone holds the same token (same row) and no status.
        val token = storeEncounter()
        val hash = TcCrypto.getHashofToken(token)
        encounters.save(Scan(hash, Date(), -60, -50, 1))
        // The NonceTanService binder's nonce is the value the upload encrypted into the stub's
        // record.
        val nonce = enterTan("TAN-1").second.NonceTanBinder().getNonce()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        // Clearing every preference also drops the server URL, so pointAppAt must set it again
        // before downloading.
        prefs.edit().clear().commit()
        pointAppAt(stub.url)

        // Registered before the activity starts, so idleUntil can route the activity's start of
        // DownloadService to this controller.
        service(DownloadService::class.java)
        val activity = Robolectric.buildActivity(AlertsActivity::class.java).setup().get()
        val matchCount = activity.findViewById<TextView>(R.id.match_count)
        // match_count shows 1 once the download has matched the stored token.
        idleUntil { matchCount.text.contains("1") }

        val match = matches.getEncounterMatchByTokenHash(hash)!!
        // The stored nonce equals the uploaded one, so the record was opened with the key derived
        // from the shared token.
        assertEquals(nonce.value, String(match.nonce))
        assertEquals(0, match.contactChainStatus)
        assertEquals(activity.getString(R.string.user_status_exposed_text), activity.findViewById<TextView>(R.id.user_status_textview).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.description).visibility)
        val list = activity.findViewById<RecyclerView>(R.id.recyclerview)
        // A RecyclerView creates no child views until it is measured and laid out; an exact
        // 1000×1000 layout makes row 0 exist for getChildAt.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 1000)
        assertEquals(1, list.adapter!!.itemCount)
        assertTrue(list.getChildAt(0).findViewById<TextView>(R.id.alert_text).text.startsWith("Contact from"))

        // A second download streams the same record again and adds nothing.
        val second = service(DownloadService::class.java)
        activity.downloadEncounters()
        idleUntil { second.liveData.value != null }
        assertEquals(1, matches.encounterMatchCountAsInt)
        // None of the second service's log lines contains the nonce.
        assertTrue(ShadowLog.getLogsForTag(second.TAG).none { nonce.value!! in it.msg })
        // Once the whole stream is read, the 3-minute stop saves where the next download starts.
        idleUntil { second.scope.children.none() }
        // Advancing the main looper clock by three minutes runs the delayed stop that writes the
        // timestamp.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
        assertTrue(prefs.contains(app.getString(R.string.latest_encounter_download_timestamp_key)))
    }

    @Test
    fun aFailedDownloadSavesNoTimestampSoItsRangeIsRequestedAgain() {
        // With the stub stopped the connection fails, and three virtual minutes later there is
        // still no timestamp.
        stub.stop()
        val download = Robolectric.buildService(DownloadService::class.java).create().startCommand(0, 1).get()
        idleUntil { download.encounterDownloadStatus.value == DownloadService.EncounterDownloadStatus.CONNECTION_ERROR }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
        assertFalse(prefs.contains(app.getString(R.string.latest_encounter_download_timestamp_key)))
    }

    @Test
    fun ciphersThrowOnWrongLengthOrKeyInsteadOfPassingTheInputOn() {
        // A 16-byte key with 15-byte inputs, which is not a whole AES block, so both unpadded
        // calls must throw.
        val key = ByteArray(16) { 1 }
        assertThrows(GeneralSecurityException::class.java) { TcCrypto.encryptAES(key, ByteArray(15)) }
        assertThrows(GeneralSecurityException::class.java) { TcCrypto.decryptAES(key, ByteArray(15)) }
        val sealed = TcCrypto.encryptAESPadding(key, "nonce,1".toByteArray())
        // Opening padded data with a different key must throw rather than return bytes.
        assertThrows(GeneralSecurityException::class.java) { TcCrypto.decryptAESPadding(ByteArray(16) { 2 }, sealed) }
    }

    @Test
    fun matchingSkipsUndecodableHashMissingKeyAndBadState() {
        val download = service(DownloadService::class.java)
        // Four stored encounters, one per record below; only the first record is expected to
        // match.
        val tokens = List(4) { storeEncounter() }
        // An undecodable hash paired with an empty key is placed first. Matching must skip that
        // pair and still match the real pair behind it.
        download.matching(record(tokens[0], "n0,1").apply {
            tokenHashes = listOf("!!!") + tokenHashes
            keyEncryptions = listOf("") + keyEncryptions
        })
        // The hash is known, but there is no key encryption to open.
        download.matching(record(tokens[1], "n1,1").apply { keyEncryptions = listOf() })
        // "n2" has no state after a comma and "n3,x" has a non-numeric one, and neither may be
        // stored.
        download.matching(record(tokens[2], "n2"))
        download.matching(record(tokens[3], "n3,x"))

        assertNotNull(matches.getEncounterMatchByTokenHash(TcCrypto.getHashofToken(tokens[0])))
        // Exactly one match in total, the one from record 0.
        assertEquals(1, matches.encounterMatchCountAsInt)
    }

    /** A record as the infected phone's UploadService builds it for [token]. */
    private fun record(token: ByteArray, nonceAndState: String) = GetEncounter().apply {
        // A fresh 128-bit key seals nonce and state. That key is itself encrypted under the key
        // derived from the token, so only a holder of the token can open the record.
        val key = TcCrypto.generateKey128().encoded
        tokenHashes = listOf(Base64.encodeToString(TcCrypto.getHashofToken(token), Base64.NO_WRAP))
        keyEncryptions = listOf(Base64.encodeToString(TcCrypto.encryptAES(TcCrypto.getKeyfromToken(token), key), Base64.NO_WRAP))
        stateAndNonceEncryption = Base64.encodeToString(TcCrypto.encryptAESPadding(key, nonceAndState.toByteArray()), Base64.NO_WRAP)
    }
}
