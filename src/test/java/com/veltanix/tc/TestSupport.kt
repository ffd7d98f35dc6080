package com.veltanix.tc

import androidx.room.RoomDatabase
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.WorkManagerInitializer
import com.veltanix.tc.database.EncounterDatabase
import com.veltanix.tc.database.EncounterDatabaseViewModelFactory
import com.veltanix.tc.database.encounter.EncounterRepository
import com.veltanix.tc.database.match.EncounterMatchRepository
import com.veltanix.tc.util.SingletonHolder
import com.veltanix.tc.util.TraceServiceData
import org.robolectric.Robolectric

/**
 * Robolectric gives every test a new application with empty files, while the app's singletons
 * live on in the shared sandbox: this resets them, and starts WorkManager as the manifest's
 * provider does on a phone.
 */
object TestSupport {
    private val creators = HashMap<SingletonHolder<*, *>, Any?>()
    private val creatorField = SingletonHolder::class.java.getDeclaredField("creator").apply { isAccessible = true }
    private val instanceField = SingletonHolder::class.java.getDeclaredField("instance").apply { isAccessible = true }

    fun resetApp() {
        for (holder in listOf<SingletonHolder<*, *>>(EncounterDatabase, EncounterRepository,
                EncounterMatchRepository, EncounterDatabaseViewModelFactory)) {
            val creator = creators.getOrPut(holder) { creatorField.get(holder) }
            (instanceField.get(holder) as? RoomDatabase)?.close()
            instanceField.set(holder, null)
            creatorField.set(holder, creator)
        }
        TraceServiceData.liveRID = null
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(WorkManagerInitializer::class.java, "com.veltanix.tc.workmanager-init")
    }
}
