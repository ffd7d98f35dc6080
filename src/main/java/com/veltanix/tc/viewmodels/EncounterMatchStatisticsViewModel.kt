/*
 * Turns an ordered list of timestamps into match statistics per interval: each timestamp is paired
 * with the next, and the repository returns that interval's match count and duration as LiveData.
 */
package com.veltanix.tc.viewmodels

import android.content.Context
import java.util.Date

class EncounterMatchStatisticsViewModel (
    context: Context,
    listOfTimestamps: List<Date>
)
    : EncounterMatchRepositoryViewModel(context)
{

    val encounterMatchStatistics : List<EncounterStatisticsListEntry>
    init {
        // Each pair of consecutive timestamps forms one interval entry
        val iter = listOfTimestamps.iterator()
        if (!iter.hasNext())
            encounterMatchStatistics = listOf()
        else
        {
            val intervalList = mutableListOf<EncounterStatisticsListEntry>()
            var begin = iter.next()
            // n timestamps give n-1 entries; for [t0, t1, t2] the entries are t0–t1 and t1–t2, and
            // a single timestamp yields an empty list.
            while (iter.hasNext())
            {
                val end = iter.next()
                intervalList.add(EncounterStatisticsListEntry(
                    begin, end,
                    repository.getEncounterMatchCountInInterval(begin, end),
                    repository.getEncounterMatchDurationInInterval(begin, end)))
                begin = end
            }
            encounterMatchStatistics = intervalList
        }
    }
}
