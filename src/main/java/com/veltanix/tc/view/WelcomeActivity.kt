package com.veltanix.tc.view

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.veltanix.tc.R
import com.veltanix.tc.util.UISharedPreferences

class WelcomeActivity : FragmentActivity() {

    companion object {
        /**
         * Drives both getItemCount and the last-page check in onNext; createFragment must handle
         * every index below it.
         */
        const val NUM_PAGES = 3
    }

    private lateinit var viewPager: ViewPager2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)

        viewPager = findViewById(R.id.pager)

        // The pager adapter, which provides the pages to the view pager widget.
        val pagerAdapter = ScreenSlidePagerAdapter(this)
        viewPager.adapter = pagerAdapter
    }

    override fun onBackPressed() {
        // Back on the first page moves the task to the background without finishing, so the
        // tutorial is not marked shown.
        if (viewPager.currentItem == 0) {
            // On the first step, move the task to the background instead of closing the activity.
            moveTaskToBack(true)
        } else {
            // Otherwise, select the previous step.
            viewPager.currentItem = viewPager.currentItem - 1
        }
    }

    /**
     * Called when clicking the 'Next'/'Got it' button.
     * Either updates the view to show the next info page or
     * closes this activity on the last page.
     */
    fun onNext(v: View) {
        // With 3 pages the last index is 2; Next there records the tutorial as shown and closes.
        if (viewPager.currentItem >= NUM_PAGES - 1) {
            setAsShown()
            finish()
        } else {
            viewPager.currentItem = viewPager.currentItem + 1
        }
    }

    private fun setAsShown() {
        val uiSharedPreferences = getSharedPreferences(UISharedPreferences.UI_SHARED_PREFERENCES, MODE_PRIVATE)
        // The state is only advanced from NOTHING_SHOWN, so a later state is never overwritten. It
        // is stored as an enum ordinal, so reordering TutorialState changes the meaning of stored
        // values.
        if (uiSharedPreferences.getInt(UISharedPreferences.TUTORIAL_STATE_STRING, UISharedPreferences.TutorialState.NOTHING_SHOWN.ordinal) ==
            UISharedPreferences.TutorialState.NOTHING_SHOWN.ordinal) {
            uiSharedPreferences.edit().putInt(
                UISharedPreferences.TUTORIAL_STATE_STRING,
                UISharedPreferences.TutorialState.WELCOME_ACTIVITY_SHOWN.ordinal).apply()
        }
    }

    private inner class ScreenSlidePagerAdapter(fa: FragmentActivity)
        : FragmentStateAdapter(fa) {

        override fun getItemCount(): Int = NUM_PAGES

        /**
         * Each call must return a new fragment, as the adapter may destroy and recreate pages.
         */
        override fun createFragment(position: Int): Fragment =
            when (position) {
                0 -> WelcomeFragment()
                1 -> HowWorkFragment()
                2 -> HowUseFragment()
                else -> WelcomeFragment()
            }
    }
}
