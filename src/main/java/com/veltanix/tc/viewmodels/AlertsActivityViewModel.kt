/*
 * Holds one lazily created Boolean LiveData for observers, with no initial value.
 */
package com.veltanix.tc.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class AlertsActivityViewModel : ViewModel() {
    val hasUpdated: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }
}
