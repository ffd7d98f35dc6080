/*
 * Checks the statistics screen: the rows it shows for saved encounters, the seven day-long entries
 * the view model builds, and that the list adapter drops its link to an entry when a holder is
 * rebound. Encounters are saved before MainActivity launches. StatisticsActivity is then built
 * from the intent that the statistics button sent.
 */
package com.veltanix.tc.view

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.veltanix.tc.R
import com.veltanix.tc.TestSupport
import com.veltanix.tc.listadapters.EncounterStatisticsListAdapter
import com.veltanix.tc.util.atMidnight
import com.veltanix.tc.viewmodels.EncounterStatisticsListEntry
import com.veltanix.tc.viewmodels.EncounterStatisticsViewModel
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class StatisticsActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestSupport.resetApp()
        tutorialShown(app)
    }

    // 00:59:40, so each encounter lies 23 hours and 20 seconds before the end of its day.
    private fun nearlyAnHourAfterMidnight(dayOffset: Int) = Date(Calendar.getInstance().atMidnight(dayOffset).timeInMillis + 3_580_000)

    @Test
    fun threeEncountersOnTwoDaysShowTwoRowsWithTheirCounts() {
        saveEncounter(app, 1, nearlyAnHourAfterMidnight(0))
        saveEncounter(app, 2, nearlyAnHourAfterMidnight(-1))
        saveEncounter(app, 3, nearlyAnHourAfterMidnight(-1))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val button = main.findViewById<View>(R.id.more_statistics_button)
        // The button appears only once the saved encounters have loaded.
        idleUntil { button.visibility == View.VISIBLE }
        button.performClick()
        val statistics = Robolectric.buildActivity(StatisticsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val list = statistics.findViewById<RecyclerView>(R.id.recyclerview)

        // Positions without a bound holder are skipped, and a row whose layout height is 0 counts
        // as hidden.
        fun shownRows() = (0 until list.adapter!!.itemCount).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView }
            .filter { it.findViewById<View>(R.id.layout).layoutParams.height != 0 }
            .map { it.findViewById<TextView>(R.id.statistic_text).text.toString() }
        idleUntil { shownRows().size == 2 }
        // Seven rows exist, one per day, even though only the two days with encounters show.
        assertEquals(7, list.adapter!!.itemCount)
        // Newest day last: the list runs from six days ago to today.
        assertEquals(listOf("2 encounters 46 hours and 0 minutes", "1 encounter 23 hours and 0 minutes"), shownRows())
    }

    @Test
    fun statisticsCoverSevenWholeDaysEachEndingWhereTheNextBegins() {
        val from = Calendar.getInstance().atMidnight(-6).time
        // The range runs from midnight six days back to tomorrow's midnight: seven days including
        // today.
        val to = Calendar.getInstance().atMidnight(1).time
        // The range is stepped one DAY_OF_YEAR at a time, and encounterStatistics is read straight
        // after construction.
        val entries = EncounterStatisticsViewModel(app, from, to, Calendar.DAY_OF_YEAR, 1).encounterStatistics
        assertEquals(7, entries.size)
        assertEquals(from, entries.first().from)
        assertEquals(to, entries.last().to)
        entries.zipWithNext { a, b -> assertEquals(a.to, b.from) }
        // Bounds the wrong way round give no entries.
        assertEquals(0, EncounterStatisticsViewModel(app, to, from, Calendar.DAY_OF_YEAR, 1).encounterStatistics.size)
    }

    @Test
    fun aRowBoundToAnotherEntryNoLongerFollowsTheOldOne() {
        val statistics = Robolectric.buildActivity(StatisticsActivity::class.java).setup().get()
        val adapter = EncounterStatisticsListAdapter(statistics, statistics)
        val old = EncounterStatisticsListEntry(Date(0), Date(1), MutableLiveData(1), MutableLiveData())
        val new = EncounterStatisticsListEntry(Date(1), Date(2), MutableLiveData(2), MutableLiveData())
        adapter.submitList(listOf(old, new))
        val holder = adapter.createViewHolder(FrameLayout(statistics), 0)
        adapter.bindViewHolder(holder, 0)
        // The same holder is rebound from the old entry to the new one.
        adapter.bindViewHolder(holder, 1)

        val oldCount = old.count as MutableLiveData
        // A change to the old entry's count must not reach the holder, so its text stays that of
        // the new entry.
        oldCount.value = 5
        // trimEnd drops any whitespace the text carries after the count.
        assertEquals("2 encounters", holder.statisticView.text.toString().trimEnd())
        oldCount.value = 0
        // A zero on the old count must not collapse the row either: its height stays WRAP_CONTENT.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, holder.layout.layoutParams.height)
    }
}
