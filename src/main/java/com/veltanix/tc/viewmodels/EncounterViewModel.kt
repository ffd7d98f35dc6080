/*
 * Exposes encounters and their count as LiveData from the inherited repository, covering either
 * all encounters or those from a given date onward, and saves new encounters on the IO dispatcher
 * within viewModelScope.
 */
package com.veltanix.tc.viewmodels

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.veltanix.tc.database.encounter.Encounter
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EncounterViewModel(context: Context, from: Date?=null) : EncounterRepositoryViewModel(context) {

    /**
     * The (Context) constructor that EncounterDatabaseViewModelFactory calls reflectively.
     */
    constructor(context: Context): this(context, null)

    val encounters: LiveData<List<Encounter>>
    val encounterCount : LiveData<Int>

    init {
        if (from == null) {
            encounters = repository.allEncountersSortedByNew
            encounterCount = repository.encounterCount
        }
        else
        {
            encounters = repository.getEncountersFrom(from)
            encounterCount =repository.getEncounterCountFrom(from)

        }
    }

    /**
     * The returned Job is cancelled along with viewModelScope when the view model is cleared.
     */
    fun insert(encounter: Encounter) = viewModelScope.launch(Dispatchers.IO) {
        repository.save(encounter)
    }
}
