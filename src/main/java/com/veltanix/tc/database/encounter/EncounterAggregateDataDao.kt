/*
 * Observable queries over the EncounterAggregateData view, newest first or from an inclusive start
 * date, plus matching row counts, returned as LiveData.
 */
package com.veltanix.tc.database.encounter

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import java.util.Date

@Dao
interface EncounterAggregateDataDao {

    @Query("SELECT * FROM EncounterAggregateData ORDER BY timestamp DESC")
    fun getAllSortedByNew(): LiveData<List<EncounterAggregateData>>

    /**
     * from is compared as epoch milliseconds through Converters, so rows exactly at from are
     * included.
     */
    @Query("SELECT * FROM EncounterAggregateData WHERE timestamp >= :from ORDER BY timestamp DESC")
    fun getFrom(from: Date): LiveData<List<EncounterAggregateData>>

    @Query("SELECT COUNT(*) FROM EncounterAggregateData")
    fun count(): LiveData<Int>

    @Query("SELECT COUNT(*) FROM EncounterAggregateData WHERE timestamp >= :from")
    fun countFrom(from: Date): LiveData<Int>
}
