/*
 * Uses Robolectric to drive MainActivity's menu and check the settings screen and the log share
 * and clear actions. Each test starts from TestSupport.resetApp followed by tutorialShown. The
 * first test follows the settings menu item into SettingsActivity and checks that a seek bar
 * stores an int preference. The second seeds one encounter with two scans and writes a log line.
 * It then follows the share intent, inspects the files left in filesDir and finally clears the
 * log.
 */
package com.veltanix.tc.debuging

import android.content.Intent
import android.net.Uri
import androidx.preference.PreferenceManager
import androidx.preference.SeekBarPreference
import org.robolectric.RuntimeEnvironment
import com.veltanix.tc.R
import com.veltanix.tc.TestSupport
import com.veltanix.tc.database.encounter.Scan
import com.veltanix.tc.view.MainActivity
import com.veltanix.tc.view.idleUntil
import com.veltanix.tc.view.repository
import com.veltanix.tc.view.saveEncounter
import com.veltanix.tc.view.texts
import com.veltanix.tc.view.tutorialShown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class SettingsAndLoggingTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestSupport.resetApp()
        tutorialShown(app)
    }

    /**
     * Builds MainActivity through create, start and resume with setup and returns a new instance
     * on each call.
     */
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    @Config(qualifiers = "h1000dp")
    fun settingsFromTheMenuShowTheIntervalsAsIntsTheOverrideAndTheServerUrl() {
        val main = main()
        shadowOf(main).clickMenuItem(R.id.action_settings)
        // The intent MainActivity started from the menu is passed to buildActivity, so
        // SettingsActivity receives exactly what the menu sent.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val titles = listOf("Scan interval", "Scan duration", "Advertising interval", "Advertising duration",
            "Override BLE multiple advertisement check", "Server URL")
        // Keeps running the main looper until the preference rows are laid out, because asserting
        // at once could see an empty list.
        idleUntil { texts(settings.window.decorView).containsAll(titles) }
        // Checks that some seek bar shows the plain text 10, so interval values render as ints.
        assertTrue(texts(settings.window.decorView).contains("10"))

        // TraceService reads the intervals with getInt.
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.settings_container) as SettingsFragment
        // Setting value on the SeekBarPreference persists it. The getInt read below throws
        // ClassCastException if the value had been stored as another type.
        fragment.findPreference<SeekBarPreference>("scan_duration")!!.value = 30
        assertEquals(30, PreferenceManager.getDefaultSharedPreferences(app).getInt("scan_duration", 0))
    }

    @Test
    fun shareLogWritesTheCsvsAndOffersThemThroughTheFileProviderAndClearLogEmptiesTheLog() {
        val time = Date()
        // Stores one encounter whose tokenHash keys both scans saved below.
        val encounter = saveEncounter(app, 1, time)
        repository(app).save(Scan(encounter.tokenHash, time, -60, -50, 2))
        // A test encounter's scan has no signal values: its NULLs must not end the export.
        repository(app).save(Scan(encounter.tokenHash, Date(time.time + 1000), null, null, null))
        val main = main()
        Logging.logger(main, "Tracing Started")

        shadowOf(main).clickMenuItem(R.id.action_shareLog)
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real send intent in EXTRA_INTENT, and only that inner intent
        // carries the streams.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        // EXTRA_STREAM holds one content Uri per exported file, in the order log, scans,
        // encounters.
        val uris = send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(listOf("log.txt", "Scan.csv", "Encounter.csv"), uris.map { it.lastPathSegment })
        // All three Uris must come from the same provider authority.
        assertTrue(uris.all { it.authority == ".Logging" })

        val log = File(app.filesDir, "log.txt").readText()
        // The log starts with the device manufacturer and a space, and the logged message follows
        // a colon.
        assertTrue(log.startsWith("${android.os.Build.MANUFACTURER} ") && log.contains(": Tracing Started"))
        val encounters = File(app.filesDir, "Encounter.csv").readLines()
        // Two lines: a header plus the row for the single encounter, and that row contains
        // time.toString().
        assertEquals(2, encounters.size)
        assertTrue(encounters[1], encounters[1].contains(time.toString()))
        // A header plus both scans makes three lines, so the row with null signal values is
        // written and the export continues past it.
        assertEquals(3, File(app.filesDir, "Scan.csv").readLines().size)

        shadowOf(main).clickMenuItem(R.id.action_clearLog)
        // Clearing leaves an empty log.txt rather than deleting it, since readText would throw
        // FileNotFoundException on a missing file.
        assertEquals("", File(app.filesDir, "log.txt").readText())
    }
}
