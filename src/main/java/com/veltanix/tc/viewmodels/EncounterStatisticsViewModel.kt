/*
 * Splits the span from "from" to "to" into steps of periodAmount units of the Calendar field
 * periodField. It then builds one entry per step, holding the repository's encounter count and
 * duration for that step as LiveData.
 */
package com.veltanix.tc.viewmodels

import android.content.Context
import java.util.Calendar
import java.util.Date

class EncounterStatisticsViewModel(
    context: Context,
    from : Date,
    to : Date,
    periodField: Int,
    periodAmount: Int)
    : EncounterRepositoryViewModel(context)
{

    val encounterStatistics : List<EncounterStatisticsListEntry>
    init {

        // Timestamps from "from" up to and including "to", one period apart
        val tempCalendar = Calendar.getInstance()
        tempCalendar.time = from
        val listOfTimestamps = mutableListOf<Date>()
        // Comparing against to plus one millisecond lets "to" itself be included. For example,
        // from Jan 1, to Jan 3 and one DAY_OF_MONTH give Jan 1, 2 and 3, and so two entries; any
        // remainder after the last full step is not covered.
        while (tempCalendar.time.before(Date(to.time+1))) {
            listOfTimestamps.add(tempCalendar.time)
            tempCalendar.add(periodField, periodAmount)
        }

        // Each pair of consecutive timestamps forms one interval entry
        val iter = listOfTimestamps.iterator()
        if (!iter.hasNext())
            encounterStatistics = listOf()
        else
        {
            val intervalList = mutableListOf<EncounterStatisticsListEntry>()
            var begin = iter.next()
            while (iter.hasNext())
            {
                val end = iter.next()
                intervalList.add(EncounterStatisticsListEntry(
                    begin, end,
                    repository.getEncounterCountInInterval(begin, end),
                    repository.getEncounterDurationInInterval(begin, end)))
                begin = end
            }
            encounterStatistics = intervalList
        }
    }
}
