/*
 * Supplies what EncounterStatisticsViewModel needs when a ViewModelProvider creates it: the date
 * range, plus the Calendar field and amount that set the period. The requested modelClass is not
 * checked.
 */
package com.veltanix.tc.viewmodels

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import java.util.Date

class EncounterStatisticsViewModelFactory(
    private val context: Context,
    private val from : Date,
    private val to : Date,
    private val periodField: Int,
    private val periodAmount: Int)
    : ViewModelProvider.Factory {
    @Suppress("unchecked_cast")
    override fun <T: ViewModel> create(modelClass: Class<T>) : T
        = EncounterStatisticsViewModel(context, from, to, periodField, periodAmount) as T
}
