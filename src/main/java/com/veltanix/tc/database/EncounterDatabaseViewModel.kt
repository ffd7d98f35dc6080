/*
 * Base ViewModel that opens EncounterDatabase from the application context and exposes it to
 * subclasses.
 */
package com.veltanix.tc.database

import android.content.Context
import androidx.lifecycle.ViewModel

abstract class EncounterDatabaseViewModel(context: Context): ViewModel() {
    protected val database: EncounterDatabase
    init {
        database = EncounterDatabase.getInstance(context.applicationContext)
    }
}
