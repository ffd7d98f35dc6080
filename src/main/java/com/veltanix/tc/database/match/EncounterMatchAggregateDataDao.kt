/*
 * Exposes the view of each matched token's first and last scan as observable lists, either
 * unordered or with the most recent last scan first.
 */
package com.veltanix.tc.database.match

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query

@Dao
interface EncounterMatchAggregateDataDao {

    @Query("SELECT * FROM EncounterMatchAggregateData")
    fun getAll(): LiveData<List<EncounterMatchAggregateData>>

    /**
     * The latest contact first.
     */
    @Query("SELECT * FROM EncounterMatchAggregateData ORDER BY last DESC")
    fun getAllSortedByNew(): LiveData<List<EncounterMatchAggregateData>>
}
