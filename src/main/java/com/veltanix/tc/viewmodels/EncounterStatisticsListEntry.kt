/*
 * One interval between two dates, with its observable encounter count and duration.
 */
package com.veltanix.tc.viewmodels

import androidx.lifecycle.LiveData
import java.util.Date

data class EncounterStatisticsListEntry(
    val from: Date,
    val to: Date,
    val count: LiveData<Int>,
    val duration: LiveData<Int>
)
