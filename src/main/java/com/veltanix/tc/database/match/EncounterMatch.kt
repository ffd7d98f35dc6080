package com.veltanix.tc.database.match

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A local encounter whose token hash was found among the downloaded records, with the nonce and
 * the contact chain (infection) status decrypted from that record.
 */
@Entity
data class EncounterMatch(
    @PrimaryKey val tokenHash: ByteArray,
    val nonce: ByteArray,
    val contactChainStatus: Int
)
