/*
 * Exposes stored scans and their count as LiveData, filtered by an optional start date and an
 * optional token hash. The repository queries are chosen once, at construction. Inserts run on the
 * IO dispatcher in the view model's scope.
 */
package com.veltanix.tc.viewmodels

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.veltanix.tc.database.encounter.Scan
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ScanViewModel(context: Context, from: Date?, tokenHash: ByteArray?) : EncounterRepositoryViewModel(context) {

    constructor(context: Context): this(context, null, null)
    constructor(context: Context, from: Date?): this(context, from, null)

    val scans: LiveData<List<Scan>>
    val scanCount: LiveData<Int>

    /**
     * Each null combination picks a matching pair of repository queries, so the list and the count
     * always share a filter. For example, a non-null date with a null hash uses getScansFrom and
     * getScanCountFrom. The filter cannot change later.
     */
    init {
        if (tokenHash == null) {
            if (from == null) {
                scans = repository.allScans
                scanCount = repository.scanCount
            } else {
                scans = repository.getScansFrom(from)
                scanCount = repository.getScanCountFrom(from)
            }
        } else {
            if (from == null) {
                scans = repository.getScansByTokenHash(tokenHash)
                scanCount = repository.getScanCountByTokenHash(tokenHash)
            } else {
                scans = repository.getScansByTokenHashFrom(from, tokenHash)
                scanCount = repository.getScanCountByTokenHashFrom(from, tokenHash)
            }
        }
    }

    /**
     * Saving runs off the main thread and is cancelled when the view model is cleared. The
     * returned Job lets callers wait for the save or cancel it.
     */
    fun insert(scan: Scan) = viewModelScope.launch(Dispatchers.IO) {
        repository.save(scan)
    }

}
