/*
 * Holds one lazily created Boolean LiveData that starts unset and is shared through this view
 * model.
 */
package com.veltanix.tc.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class MainActivityViewModel : ViewModel() {

    val isTracing: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>()
    }


}
