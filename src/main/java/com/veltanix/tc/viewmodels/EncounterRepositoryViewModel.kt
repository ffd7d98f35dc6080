/*
 * Base for view models that need EncounterRepository, which is obtained once at construction from
 * the database inherited from EncounterDatabaseViewModel.
 */
package com.veltanix.tc.viewmodels

import android.content.Context
import com.veltanix.tc.database.EncounterDatabaseViewModel
import com.veltanix.tc.database.encounter.EncounterRepository

abstract class EncounterRepositoryViewModel(context: Context) : EncounterDatabaseViewModel(context) {

    protected val repository: EncounterRepository

    init {
        repository = EncounterRepository.getInstance(database)
    }
}
