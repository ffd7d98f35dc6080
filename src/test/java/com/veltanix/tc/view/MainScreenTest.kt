/*
 * Checks MainActivity's encounter count text, the statistics button, the count info dialog, and
 * the about and feedback menu items. setUp clears the app and marks the tutorial as shown, so
 * launches stay on the main screen. Encounters are saved through the repository while the activity
 * runs, and idleUntil waits for the screen to catch up.
 */
package com.veltanix.tc.view

import android.content.Intent
import android.view.View
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.veltanix.tc.R
import com.veltanix.tc.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestSupport.resetApp()
        tutorialShown(app)
    }

    @Test
    fun encounterCountIsPluralAndTheStatisticsButtonAppearsOnceThereAreEncounters() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val count = main.findViewById<TextView>(R.id.scan_count)
        val statistics = main.findViewById<View>(R.id.more_statistics_button)
        // The count arrives asynchronously, so even the empty state has to be waited for.
        idleUntil { count.text.toString() == "0 encounters recorded" }
        // "Not VISIBLE" allows either GONE or INVISIBLE.
        assertNotEquals(View.VISIBLE, statistics.visibility)
        saveEncounter(app, 1, Date())
        idleUntil { count.text.toString() == "1 encounter recorded" }
        assertEquals(View.VISIBLE, statistics.visibility)
        // A different id keeps the second encounter distinct from the first.
        saveEncounter(app, 2, Date())
        idleUntil { count.text.toString() == "2 encounters recorded" }

        main.findViewById<View>(R.id.button_scan_count_info).performClick()
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The text is read from android.R.id.message, the standard message view of an alert
        // dialog.
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)
        assertEquals(app.getString(R.string.scan_count_info), message.text.toString())
    }

    @Test
    fun aboutFromTheMenuShowsNameAndVersionAndFeedbackOpensItsUrl() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main).clickMenuItem(R.id.action_about)
        // The about screen is built from the intent that the menu click recorded.
        val about = Robolectric.buildActivity(AboutActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals("TC Tracing\nVersion 1.8", about.findViewById<TextView>(R.id.about_text).text.toString())

        shadowOf(main).clickMenuItem(R.id.action_feedback)
        val feedback = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, feedback.action)
        // feedback_url is compared with the intent's data string.
        assertEquals(app.getString(R.string.feedback_url), feedback.dataString)
    }
}
