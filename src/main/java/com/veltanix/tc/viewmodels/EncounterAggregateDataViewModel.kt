/*
 * Exposes encounter aggregate data and a count as LiveData from the inherited repository, covering
 * either all encounters or those from a given date onward, and saves new encounters in the
 * background.
 */
package com.veltanix.tc.viewmodels

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.veltanix.tc.database.encounter.Encounter
import com.veltanix.tc.database.encounter.EncounterAggregateData
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EncounterAggregateDataViewModel(context: Context, from: Date? = null) : EncounterRepositoryViewModel(context) {
    val aggregateData : LiveData<List<EncounterAggregateData>>
    val aggregateDataCount : LiveData<Int>

    /**
     * Each val is assigned exactly once in either branch: a null from selects the unfiltered
     * queries, and any other value passes the date to both queries.
     */
    init {
        if(from == null) {
            aggregateData = repository.allEncounterAggregateData
            aggregateDataCount = repository.encounterCount
        }
        else {
            aggregateData = repository.getEncounterAggregateDataFrom(from)
            aggregateDataCount = repository.getEncounterAggregateDataCountFrom(from)
        }
    }

    fun insert(encounter: Encounter) = viewModelScope.launch(Dispatchers.IO) {
        repository.save(encounter)
    }

}
