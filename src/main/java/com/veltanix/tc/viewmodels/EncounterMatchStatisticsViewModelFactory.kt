/*
 * Supplies the context and timestamp list that EncounterMatchStatisticsViewModel needs when a
 * ViewModelProvider creates it; the requested modelClass is not checked.
 */
package com.veltanix.tc.viewmodels

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import java.util.Date

class EncounterMatchStatisticsViewModelFactory(
    private val context: Context,
    private val listOfTimestamps: List<Date> )
    : ViewModelProvider.Factory
{
    @Suppress("unchecked_cast")
    override fun <T: ViewModel> create(modelClass: Class<T>) : T
        = EncounterMatchStatisticsViewModel(context, listOfTimestamps) as T
}
