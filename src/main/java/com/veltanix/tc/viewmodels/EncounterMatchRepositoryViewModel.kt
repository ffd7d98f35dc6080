/*
 * Base for view models that need EncounterMatchRepository, which is obtained once at construction
 * from the database inherited from EncounterDatabaseViewModel.
 */
package com.veltanix.tc.viewmodels

import android.content.Context
import com.veltanix.tc.database.EncounterDatabaseViewModel
import com.veltanix.tc.database.match.EncounterMatchRepository

abstract class EncounterMatchRepositoryViewModel(context: Context) : EncounterDatabaseViewModel(context) {

    protected val repository: EncounterMatchRepository

    init {
        repository = EncounterMatchRepository.getInstance(database)
    }

}
