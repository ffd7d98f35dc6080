/*
 * Read-only Room view pairing each encounter with the number of scans sharing its tokenHash. The
 * LEFT JOIN keeps encounters that have no scans, and count(scan.tokenHash) counts only matched
 * rows, so such an encounter gets numScans 0 rather than 1.
 */
package com.veltanix.tc.database.encounter

import androidx.room.DatabaseView
import androidx.room.PrimaryKey
import java.util.Arrays
import java.util.Date

@DatabaseView(value =
    "SELECT encounter.tokenHash, encounter.token, encounter.rollingId, " +
    "encounter.timestamp, count(scan.tokenHash) AS numScans FROM encounter " +
    "LEFT JOIN scan ON encounter.tokenHash = scan.tokenHash " +
    "GROUP BY encounter.tokenHash")
data class EncounterAggregateData(
    @PrimaryKey
    val tokenHash: ByteArray,
    val token: ByteArray,
    val rollingId: ByteArray,
    val timestamp: Date?,
    val numScans: Int
) {

    /**
     * Compares arrays by content plus the scan count, as Encounter does.
     */
    override fun equals(other: Any?): Boolean {
        return other is EncounterAggregateData &&
                tokenHash.contentEquals(other.tokenHash) &&
                token.contentEquals(other.token) &&
                rollingId.contentEquals(other.rollingId) &&
                timestamp == other.timestamp &&
                numScans == other.numScans
    }

    /**
     * timestamp is nullable in this view, so a null adds 0 before the final multiply.
     */
    override fun hashCode(): Int {
        var result = Arrays.hashCode(tokenHash)
        result = result * 31 + Arrays.hashCode(token)
        result = result * 31 + Arrays.hashCode(rollingId)
        result = result * 31 + (timestamp?.hashCode() ?: 0)
        result = result * 31 + numScans
        return result
    }

}
