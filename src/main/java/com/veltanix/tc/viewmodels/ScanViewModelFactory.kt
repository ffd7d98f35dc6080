/*
 * Builds ScanViewModel instances with an optional start date and token hash. The secondary
 * constructors cover passing neither, only a date, or only a hash.
 */
package com.veltanix.tc.viewmodels

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import java.util.Date

class ScanViewModelFactory(private val context: Context, private val from: Date? = null, private val tokenHash: ByteArray?) : ViewModelProvider.Factory {

    constructor(context: Context): this(context, null, null)
    constructor(context: Context, from: Date?): this(context, from, null)
    constructor(context: Context, tokenHash: ByteArray?): this(context, null, tokenHash)

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is ignored, so a ScanViewModel is always built and returned through an
        // unchecked cast to T.
        return ScanViewModel(context, from, tokenHash) as T
    }

}
