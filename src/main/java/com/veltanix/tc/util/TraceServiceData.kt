/*
 * Holds one process-wide, nullable LiveData of byte arrays.
 */
package com.veltanix.tc.util

import androidx.lifecycle.MutableLiveData

object TraceServiceData {
    // static shared data
    var liveRID: MutableLiveData<ByteArray>? = null
}
