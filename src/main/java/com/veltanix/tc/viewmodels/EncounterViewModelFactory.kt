/*
 * Creates any requested view model, handing each one the stored context and the optional start
 * date.
 */
package com.veltanix.tc.viewmodels

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import java.util.Date

class EncounterViewModelFactory(private val context: Context, private val from: Date?) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Reflection requires a public (Context, Date) constructor, or getConstructor throws
        // NoSuchMethodException.
        return modelClass
                .getConstructor(Context::class.java, Date::class.java)
                .newInstance(context, from)
    }
}
