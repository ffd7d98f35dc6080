/*
 * Follows a first launch. After the reset MainActivity starts WelcomeActivity, and the test pages
 * through it with its Next button. It then checks the state stored when the activity finishes, and
 * that a later launch starts nothing.
 */
package com.veltanix.tc.view

import android.content.Context
import android.view.View
import android.widget.Button
import androidx.viewpager2.widget.ViewPager2
import com.veltanix.tc.R
import com.veltanix.tc.TestSupport
import com.veltanix.tc.util.UISharedPreferences.TutorialState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WelcomeActivityTest {

    @Before
    fun setUp() = TestSupport.resetApp()

    @Test
    fun firstLaunchShowsThreePagesAndNextOnTheLastRecordsTheTutorial() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(WelcomeActivity::class.java.name, intent.component?.className)

        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java, intent).setup().get()
        val pager = welcome.findViewById<ViewPager2>(R.id.pager)
        // Next is found by its visible text among the window's views, and the first Button among
        // them is used.
        val next = ArrayList<View>().also { welcome.window.decorView.findViewsWithText(it, "Next", View.FIND_VIEWS_WITH_TEXT) }
            .filterIsInstance<Button>().first()
        for ((page, title) in listOf("Welcome", "How it works", "How to use it").withIndex()) {
            // Each page is waited for until the pager sits on it and some text under the pager
            // starts with its title.
            idleUntil { pager.currentItem == page && texts(pager).any { it.startsWith(title) } }
            assertTrue(!welcome.isFinishing)
            next.performClick()
        }
        // Pressing Next on the third page finishes the activity.
        assertTrue(welcome.isFinishing)
        val prefs = welcome.getSharedPreferences("userInterface", Context.MODE_PRIVATE)
        // The default of -1 makes a missing value fail the check.
        assertEquals(TutorialState.WELCOME_ACTIVITY_SHOWN.ordinal, prefs.getInt("tutorialState", -1))

        // A second launch goes straight to the main screen.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(shadowOf(again).nextStartedActivity)
    }
}
