/*
 * Declares the Room queries over stored scans. There is one insert, and every read returns
 * LiveData that filters by token hash, by a start time, or both. Reads return either a list
 * ordered newest first or a count.
 */
package com.veltanix.tc.database.encounter

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import java.util.Date

@Dao
interface ScanDao {

    /**
     * Save a scan. A second scan with the same tokenHash and timestamp conflicts and throws.
     */
    @Insert
    fun save(scan: Scan)

    @Query("SELECT * FROM scan ORDER BY timestamp DESC")
    fun getAll(): LiveData<List<Scan>>

    /**
     * Blob comparison is byte for byte, so only an array holding exactly the stored bytes matches.
     */
    @Query("SELECT * FROM scan WHERE tokenHash = :tokenHash ORDER BY timestamp DESC")
    fun getByTokenHash(tokenHash: ByteArray): LiveData<List<Scan>>

    /**
     * The lower bound is inclusive and compared in epoch milliseconds.
     */
    @Query("SELECT * FROM scan WHERE timestamp >= :from ORDER BY timestamp DESC")
    fun getFrom(from: Date): LiveData<List<Scan>>

    @Query("SELECT * FROM scan WHERE timestamp >= :from AND tokenHash = :tokenHash ORDER BY timestamp DESC")
    fun getByTokenHashFrom(from: Date, tokenHash: ByteArray): LiveData<List<Scan>>

    @Query("SELECT COUNT(*) FROM scan")
    fun count(): LiveData<Int>

    @Query("SELECT COUNT(*) FROM scan WHERE tokenHash = :tokenHash")
    fun countByTokenHash(tokenHash: ByteArray): LiveData<Int>

    @Query("SELECT COUNT(*) FROM scan WHERE timestamp >= :from")
    fun countFrom(from: Date): LiveData<Int>

    /**
     * A scan is counted only when both conditions hold, and the count refreshes as scans for the
     * token are saved.
     */
    @Query("SELECT COUNT(*) FROM scan WHERE timestamp >= :from AND tokenHash = :tokenHash")
    fun countByTokenHashFrom(from: Date, tokenHash: ByteArray): LiveData<Int>
}
