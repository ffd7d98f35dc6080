/*
 * Room DAO for the encounter table: saves with replace-on-conflict, point lookups by tokenHash or
 * rollingId, and time-filtered lists and counts. List and count queries return LiveData, while the
 * lookups and getAllAsList run synchronously on the caller's thread.
 */
package com.veltanix.tc.database.encounter

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy.REPLACE
import androidx.room.Query
import java.util.Date

@Dao
interface EncounterDao {

    /**
     * Save or replace an encounter.
     */
    @Insert(onConflict = REPLACE)
    fun save(encounter: Encounter)

    /**
     * Get an encounter by TokenHash.
     */
    @Query("SELECT * FROM encounter WHERE tokenHash = :tokenHash")
    fun getByTokenHash(tokenHash: ByteArray): Encounter?

    /**
     * Get an encounter by RollingID.
     */
    @Query("SELECT * FROM encounter WHERE rollingID = :rollingId")
    fun getByRollingId(rollingId: ByteArray): Encounter?

    /**
     * Get all encounters order by timestamp desc.
     */
    @Query("SELECT * FROM encounter ORDER BY timestamp DESC")
    fun getAllSortedByNew(): LiveData<List<Encounter>>

    /**
     * Unordered synchronous snapshot of all encounters, unlike the observable getAllSortedByNew.
     */
    @Query("SELECT * FROM encounter")
    fun getAllAsList(): List<Encounter>

    @Query("SELECT * FROM encounter WHERE timestamp >= :from ORDER BY timestamp DESC")
    fun getFrom(from: Date): LiveData<List<Encounter>>

    @Query("SELECT COUNT(*) FROM encounter")
    fun count(): LiveData<Int>

    @Query("SELECT COUNT(*) FROM encounter WHERE timestamp >= :from")
    fun countFrom(from: Date): LiveData<Int>

    @Query("SELECT COUNT(*) FROM encounter WHERE timestamp >= :from AND timestamp <= :to ORDER BY timestamp DESC")
    fun countInInterval(from: Date, to: Date): LiveData<Int>

    /**
     * For each encounter with timestamp between from and to inclusive, converts both
     * epoch-millisecond values to Julian days, subtracts, and multiplies by 86400 to get the
     * seconds from that encounter until to, then sums them. Example: encounters 10 s and 30 s
     * before to give 40. With no matching rows, SUM yields NULL.
     */
    @Query("SELECT SUM((julianday(:to / 1000.0, 'unixepoch') - julianday(timestamp / 1000.0, 'unixepoch')) * 86400) FROM encounter WHERE timestamp >= :from AND timestamp <= :to ORDER BY timestamp DESC")
    fun durationInInterval(from: Date, to: Date): LiveData<Int>


}
