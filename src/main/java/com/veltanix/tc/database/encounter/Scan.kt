package com.veltanix.tc.database.encounter

import androidx.room.Entity
import java.util.Arrays
import java.util.Date

/**
 * One sighting of an encounter's device. The key (tokenHash, timestamp) allows one scan per token
 * per timestamp; rssi, rssiTx and distance may be unknown.
 */
@Entity(primaryKeys = ["tokenHash", "timestamp"])
data class Scan(
    val tokenHash: ByteArray,
    val timestamp: Date,
    val rssi: Int?,
    val rssiTx: Int?,
    val distance: Int?
) {

    /**
     * The token hash is compared by content, matching hashCode below.
     */
    override fun equals(other: Any?): Boolean {
        return other is Scan &&
                tokenHash.contentEquals(other.tokenHash) &&
                timestamp == other.timestamp &&
                rssi == other.rssi &&
                rssiTx == other.rssiTx &&
                distance == other.distance
    }

    override fun hashCode(): Int {
        var result = Arrays.hashCode(tokenHash)
        result = result * 31 + timestamp.hashCode()
        result = result * 31 + (rssi ?: 0)
        result = result * 31 + (rssiTx ?: 0)
        result = result * 31 + (distance ?: 0)
        return result
    }

}
