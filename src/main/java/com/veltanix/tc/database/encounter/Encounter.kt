/*
 * Room entity for one encounter, keyed by tokenHash, with a unique rollingId and indexes serving
 * timestamp-ordered queries and per-tokenHash time lookups.
 */
package com.veltanix.tc.database.encounter

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.Arrays
import java.util.Date

@Entity(indices = [Index(value = ["rollingId"], name = "AK_rollingID", unique = true),
                    Index(value = ["timestamp"], name = "i_timestamp"),
                    Index(value = ["tokenHash", "timestamp"], name = "i_tokenHash_timestamp")])
data class Encounter(
    @PrimaryKey val tokenHash: ByteArray,
    val token: ByteArray,
    val rollingId: ByteArray,
    val timestamp: Date
) {

    /**
     * Compares the byte arrays by content, since the generated data class equality would compare
     * array references and make equal rows unequal.
     */
    override fun equals(other: Any?): Boolean {
        return other is Encounter &&
                tokenHash.contentEquals(other.tokenHash) &&
                token.contentEquals(other.token) &&
                rollingId.contentEquals(other.rollingId) &&
                timestamp == other.timestamp
    }

    /**
     * Combines content hashes with the usual 31 multiplier so encounters that are equal by content
     * also hash alike.
     */
    override fun hashCode(): Int {
        var result = Arrays.hashCode(tokenHash)
        result = result * 31 + Arrays.hashCode(token)
        result = result * 31 + Arrays.hashCode(rollingId)
        result = result * 31 + timestamp.hashCode()
        return result
    }

}
