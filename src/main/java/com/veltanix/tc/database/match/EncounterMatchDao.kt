package com.veltanix.tc.database.match

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy.REPLACE
import androidx.room.Query
import java.util.Date

@Dao
interface EncounterMatchDao {

    /**
     * Save or replace a match.
     */
    @Insert(onConflict = REPLACE)
    fun save(encounterMatch: EncounterMatch)

    /**
     * Null when the token hash has no match.
     */
    @Query("SELECT * FROM EncounterMatch WHERE tokenHash = :tokenHash")
    fun getByTokenHash(tokenHash: ByteArray): EncounterMatch?

    @Query("SELECT COUNT(*) FROM EncounterMatch")
    fun count(): LiveData<Int>

    /**
     * This is a synchronous query that runs on the calling thread.
     */
    @Query("SELECT COUNT(*) FROM EncounterMatch")
    fun countAsInt(): Int

    /**
     * As EncounterDao.countInInterval, restricted to matched encounters. Both bounds are inclusive.
     */
    @Query("SELECT COUNT(*) FROM encounter WHERE timestamp >= :from AND timestamp <= :to AND tokenHash IN (SELECT tokenHash FROM EncounterMatch)")
    fun countInInterval(from: Date, to: Date): LiveData<Int>

    @Query("SELECT SUM((julianday(:to / 1000.0, 'unixepoch') - julianday(timestamp / 1000.0, 'unixepoch')) * 86400) FROM encounter WHERE timestamp >= :from AND timestamp <= :to AND tokenHash IN (SELECT tokenHash FROM EncounterMatch)")
    fun durationInInterval(from: Date, to: Date): LiveData<Int>
}
