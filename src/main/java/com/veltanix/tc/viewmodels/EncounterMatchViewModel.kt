/*
 * Exposes encounter match counts and aggregate lists from the inherited repository as LiveData,
 * offers a plain integer count, and saves new matches on the IO dispatcher within viewModelScope.
 */
package com.veltanix.tc.viewmodels

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.veltanix.tc.database.match.EncounterMatch
import com.veltanix.tc.database.match.EncounterMatchAggregateData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EncounterMatchViewModel(context: Context) : EncounterMatchRepositoryViewModel(context) {
    val encounterMatchCount : LiveData<Int> = repository.encounterMatchCount
    val allAggregateData : LiveData<List<EncounterMatchAggregateData>> = repository.allAggregateData
    val allAggregateDataSortedByNew : LiveData<List<EncounterMatchAggregateData>> = repository.allAggregateDataSortedByNew

    fun insert(encounterMatch: EncounterMatch) = viewModelScope.launch(Dispatchers.IO) {
        repository.save(encounterMatch)
    }

    /**
     * The value is not cached, so every read of this property calls the repository again.
     */
    val encounterMatchCountAsInt : Int
        get() = repository.encounterMatchCountAsInt

}
