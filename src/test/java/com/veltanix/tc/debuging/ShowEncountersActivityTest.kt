/*
 * Checks ShowEncountersActivity, opened from MainActivity's menu, against a database seeded with
 * the view test helpers. It covers the encounter list with per-encounter scan counts, the time
 * filter toggled from the toolbar, and creating a test encounter through NewEncounterActivity.
 * Activities are chained by hand: each nextStartedActivity intent is fed to
 * Robolectric.buildActivity, and results go back through receiveResult. Database state is read
 * with raw COUNT(*) queries, and idleUntil runs the main looper until asynchronous loads reach the
 * views.
 */
package com.veltanix.tc.debuging

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.MutableLiveData
import org.robolectric.RuntimeEnvironment
import com.veltanix.tc.R
import com.veltanix.tc.TestSupport
import com.veltanix.tc.database.EncounterDatabase
import com.veltanix.tc.database.encounter.Scan
import com.veltanix.tc.util.TraceServiceData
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
import org.robolectric.shadows.ShadowToast
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ShowEncountersActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestSupport.resetApp()
        tutorialShown(app)
    }

    /** Opens the screen from the main menu, as a user does. */
    private fun showEncounters(): ShowEncountersActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main).clickMenuItem(R.id.action_show_encounters)
        return Robolectric.buildActivity(ShowEncountersActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    /**
     * Runs COUNT(*) straight on the table, where an empty table yields 0. The use block closes the
     * cursor even if moveToFirst or getInt throws.
     */
    private fun count(table: String) = EncounterDatabase.getInstance(app).query("SELECT COUNT(*) FROM $table", null)
        .use { it.moveToFirst(); it.getInt(0) }

    /**
     * Casts the Toolbar's menu to MenuBuilder so that performIdentifierAction and
     * performItemAction can be called on it.
     */
    private fun Activity.toolbarMenu() = findViewById<Toolbar>(R.id.toolbar).menu as MenuBuilder

    @Test
    fun listsEncountersWithTheirScansAndTheFilterShowsOnlyWhatComesFromNow() {
        // One minute in the past, so every scan predates the moment the filter is switched on and
        // the filter then hides them all.
        val past = Date(System.currentTimeMillis() - 60_000)
        val seen = saveEncounter(app, 1, past)
        // A second encounter with no scans, which gives the row ending in ", 0 scans".
        saveEncounter(app, 2, past)
        repository(app).save(Scan(seen.tokenHash, past, -60, -50, 2))
        repository(app).save(Scan(seen.tokenHash, Date(past.time + 1000), -70, -50, 3))
        // Sets the liveRID value that the toolbar title is expected to reflect below.
        TraceServiceData.liveRID = MutableLiveData(byteArrayOf(1, 2, 3))

        val screen = showEncounters()
        val root = screen.window.decorView
        // Waits for both the total "2 scans" and two scan rows whose text contains "distance".
        idleUntil { screen.findViewById<TextView>(R.id.scan_count).text.toString() == "2 scans" &&
                texts(root).count { it.contains("distance") } == 2 }
        val items = texts(screen.findViewById(R.id.recyclerview)).filter { it.startsWith("Token hash") }
        // Each row reads "Token hash <value>, N scans". The values between prefix and comma are
        // sorted, because list order is not asserted.
        assertEquals(listOf("AQE", "AQI"), items.map { it.substringAfter("Token hash ").substringBefore(",") }.sorted())
        assertTrue(items.any { it.endsWith(", 2 scans") } && items.any { it.endsWith(", 0 scans") })
        assertEquals("Own ID: AQID", screen.supportActionBar?.title)

        // The first toggle turns the filter on: the count becomes "0 of 2 scans since …" and no
        // encounter row remains.
        screen.toolbarMenu().performIdentifierAction(R.id.action_filter, 0)
        idleUntil { screen.findViewById<TextView>(R.id.scan_count).text.startsWith("0 of 2 scans since ") &&
                texts(screen.findViewById(R.id.recyclerview)).none { it.startsWith("Token hash") } }
        // The second toggle turns the filter off, and both encounter rows come back.
        screen.toolbarMenu().performIdentifierAction(R.id.action_filter, 0)
        idleUntil { texts(screen.findViewById(R.id.recyclerview)).count { it.startsWith("Token hash") } == 2 }
    }

    /** Taps the menu item that opens NewEncounterActivity, fills it in and hands its result back. */
    private fun newEncounter(screen: ShowEncountersActivity, text: String, match: Boolean): Int {
        val menu = screen.toolbarMenu()
        // Finds the item by its title by walking all menu.size() items; first throws if no item
        // matches.
        menu.performItemAction((0 until menu.size()).map { menu.getItem(it) }.first { it.title == "New test encounter" }, 0)
        // The started-for-result record carries the request code, so receiveResult below routes
        // the result to the matching onActivityResult.
        val started = shadowOf(screen).nextStartedActivityForResult
        val form = Robolectric.buildActivity(NewEncounterActivity::class.java, started.intent).setup().get()
        form.findViewById<EditText>(R.id.edit_encounter).setText(text)
        form.findViewById<CheckBox>(R.id.create_encounter_match).isChecked = match
        form.findViewById<Button>(R.id.button_save).performClick()
        // Save must finish the form before its result code and intent are read.
        assertTrue(form.isFinishing)
        shadowOf(screen).receiveResult(started.intent, shadowOf(form).resultCode, shadowOf(form).resultIntent)
        return shadowOf(form).resultCode
    }

    @Test
    fun aNewTestEncounterWithAMatchStoresEncounterScanAndMatch() {
        val screen = showEncounters()
        // Waits until the empty list has loaded, so the later "1 scans" shows the screen updating
        // after the save.
        idleUntil { screen.findViewById<TextView>(R.id.scan_count).text.toString() == "0 scans" }
        assertEquals(Activity.RESULT_OK, newEncounter(screen, "test token", match = true))
        // A test encounter with a match writes exactly one row into each of Encounter, Scan and
        // EncounterMatch.
        idleUntil { count("Encounter") == 1 && count("Scan") == 1 && count("EncounterMatch") == 1 }
        idleUntil { screen.findViewById<TextView>(R.id.scan_count).text.toString() == "1 scans" }
    }

    @Test
    fun anEmptyNewEncounterIsCancelledAndNotSaved() {
        val screen = showEncounters()
        // Empty text comes back as RESULT_CANCELED, with a toast and no Encounter row.
        assertEquals(Activity.RESULT_CANCELED, newEncounter(screen, "", match = true))
        assertEquals("Nothing was entered, so no encounter was saved.", ShadowToast.getTextOfLatestToast())
        assertEquals(0, count("Encounter"))
    }
}
