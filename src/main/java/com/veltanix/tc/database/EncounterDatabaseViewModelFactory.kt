/*
 * Creates ViewModels reflectively through a public constructor taking one Context, passing the
 * stored context; a ViewModel class without that constructor makes getConstructor throw
 * NoSuchMethodException.
 */
package com.veltanix.tc.database

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.veltanix.tc.util.SingletonHolder

class EncounterDatabaseViewModelFactory(private val context: Context)
    : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T: ViewModel?> create(modelClass: Class<T>): T {
        return modelClass.getConstructor(Context::class.java).newInstance(context) as T
    }

    companion object: SingletonHolder<EncounterDatabaseViewModelFactory, Context>({ EncounterDatabaseViewModelFactory(it) })
}
