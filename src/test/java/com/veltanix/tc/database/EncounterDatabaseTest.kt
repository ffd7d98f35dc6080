package com.veltanix.tc.database

import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import androidx.lifecycle.LiveData
import com.veltanix.tc.TestSupport
import com.veltanix.tc.database.encounter.Encounter
import com.veltanix.tc.database.encounter.EncounterRepository
import com.veltanix.tc.database.encounter.Scan
import com.veltanix.tc.database.match.EncounterMatch
import com.veltanix.tc.database.match.EncounterMatchRepository
import com.veltanix.tc.database.migration.MigrationV7
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class EncounterDatabaseTest {

    private val context get() = RuntimeEnvironment.getApplication()
    private val repository get() = EncounterRepository.getInstance(EncounterDatabase.getInstance(context))
    private val matchRepository get() = EncounterMatchRepository.getInstance(EncounterDatabase.getInstance(context))

    @Before
    fun setUp() {
        TestSupport.resetApp()
    }

    /** Room computes LiveData on its IO threads and posts to the main looper. */
    private fun <T> LiveData<T>.await(): T {
        observeForever { }
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            value?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no value")
    }

    private fun encounter(name: String, time: Long) =
        Encounter("h$name".toByteArray(), "t$name".toByteArray(), "r$name".toByteArray(), Date(time))

    @Test
    fun savedEncountersScansAndMatchesComeBackThroughTheQueries() {
        val a = encounter("a", 1000)
        val b = encounter("b", 2000)
        repository.save(a)
        repository.save(b)
        repository.save(Scan(a.tokenHash, Date(1100), -60, 8, 0))
        repository.save(Scan(a.tokenHash, Date(1500), null, null, null))
        matchRepository.save(EncounterMatch(a.tokenHash, "nonce".toByteArray(), 2))

        assertEquals(listOf(b, a), repository.allEncountersSortedByNew.await())
        assertEquals(2, repository.encounterCount.await())
        assertEquals(a, repository.getEncounterByRollingId(a.rollingId))
        assertEquals(listOf(Scan(a.tokenHash, Date(1500), null, null, null), Scan(a.tokenHash, Date(1100), -60, 8, 0)),
                repository.allScans.await())
        assertEquals(2, repository.scanCount.await())
        assertEquals(1, repository.getScanCountByTokenHashFrom(Date(1200), a.tokenHash).await())
        assertEquals(listOf(0, 2), repository.allEncounterAggregateData.await().map { it.numScans })
        assertEquals(1, repository.getEncounterAggregateDataCountFrom(Date(1500)).await())

        assertEquals(1, matchRepository.encounterMatchCount.await())
        assertEquals(1, matchRepository.encounterMatchCountAsInt)
        assertEquals(2, matchRepository.getEncounterMatchByTokenHash(a.tokenHash)!!.contactChainStatus)
        assertNull(matchRepository.getEncounterMatchByTokenHash(b.tokenHash))
        val aggregate = matchRepository.allAggregateDataSortedByNew.await().single()
        assertEquals(listOf(Date(1100), Date(1500)), listOf(aggregate.first, aggregate.last))
    }

    @Test
    fun aRepeatedTokenHashReplacesWhileARepeatedScanConflicts() {
        val a = encounter("a", 1000)
        repository.save(a)
        val newer = Encounter(a.tokenHash, "t2".toByteArray(), "r2".toByteArray(), Date(3000))
        repository.save(newer)
        assertEquals(listOf(newer), repository.getEncounters())

        matchRepository.save(EncounterMatch(a.tokenHash, "n1".toByteArray(), 0))
        matchRepository.save(EncounterMatch(a.tokenHash, "n2".toByteArray(), 1))
        assertEquals(1, matchRepository.encounterMatchCountAsInt)
        assertEquals(1, matchRepository.getEncounterMatchByTokenHash(a.tokenHash)!!.contactChainStatus)

        repository.save(Scan(a.tokenHash, Date(3000), -50, 4, 0))
        assertThrows(SQLiteConstraintException::class.java) {
            repository.save(Scan(a.tokenHash, Date(3000), -70, 4, 0))
        }
    }

    @Test
    fun intervalCountsIncludeBothBounds() {
        val times = listOf(999L, 1000L, 2000L, 2001L)
        times.forEachIndexed { i, time -> repository.save(encounter("$i", time)) }
        // Matched: the encounter before the interval and the one at its start.
        for (i in 0..1) matchRepository.save(EncounterMatch("h$i".toByteArray(), "n".toByteArray(), 0))

        assertEquals(2, repository.getEncounterCountInInterval(Date(1000), Date(2000)).await())
        assertEquals(1, matchRepository.getEncounterMatchCountInInterval(Date(1000), Date(2000)).await())
    }

    @Test
    fun aVersion7DatabaseIsMigratedTo8AndKeepsItsRows() {
        val file = context.getDatabasePath("encounter_db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).apply {
            execSQL("CREATE TABLE `EncounteredDevice` (`tokenHash` BLOB NOT NULL, `token` BLOB NOT NULL, `rollingId` BLOB NOT NULL, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`tokenHash`))")
            execSQL("CREATE TABLE `Encounter` (`tokenHash` BLOB NOT NULL, `timestamp` INTEGER NOT NULL, `rssi` INTEGER, `rssiTx` INTEGER, `distance` INTEGER, PRIMARY KEY(`tokenHash`, `timestamp`))")
            execSQL("CREATE TABLE `EncounterMatch` (`tokenHash` BLOB NOT NULL, `nonce` BLOB NOT NULL, `contactChainStatus` INTEGER NOT NULL, PRIMARY KEY(`tokenHash`))")
            execSQL(MigrationV7.createEncounteredDeviceAggregateData7)
            execSQL(MigrationV7.createEncounterMatchAggregateData7)
            execSQL("INSERT INTO `EncounteredDevice` VALUES (?, ?, ?, 1000)", arrayOf("ha".toByteArray(), "ta".toByteArray(), "ra".toByteArray()))
            execSQL("INSERT INTO `Encounter` VALUES (?, 1100, -60, 8, 0)", arrayOf("ha".toByteArray()))
            execSQL("INSERT INTO `Encounter` VALUES (?, 1500, -65, 8, 0)", arrayOf("ha".toByteArray()))
            execSQL("INSERT INTO `EncounterMatch` VALUES (?, ?, 2)", arrayOf("ha".toByteArray(), "nonce".toByteArray()))
            version = 7
            close()
        }

        assertEquals(listOf(encounter("a", 1000)), repository.getEncounters())
        assertEquals(8, EncounterDatabase.getInstance(context).openHelper.readableDatabase.version)
        assertEquals(2, repository.allEncounterAggregateData.await().single().numScans)
        assertEquals(2, matchRepository.getEncounterMatchByTokenHash("ha".toByteArray())!!.contactChainStatus)
        val aggregate = matchRepository.allAggregateData.await().single()
        assertEquals(listOf(Date(1100), Date(1500)), listOf(aggregate.first, aggregate.last))
    }
}
