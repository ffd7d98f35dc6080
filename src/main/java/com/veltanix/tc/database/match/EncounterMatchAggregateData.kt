package com.veltanix.tc.database.match

import androidx.room.DatabaseView
import java.util.Date

/**
 * The first and last scan of each matched token. The inner join leaves out tokens without a scan.
 */
@DatabaseView(
    "SELECT `Scan`.`tokenHash` AS `tokenHash`, MIN(`timestamp`) AS `first`, MAX(`timestamp`) AS `last` " +
    "FROM `Scan`, `EncounterMatch` WHERE `Scan`.`tokenHash` = `EncounterMatch`.`tokenHash` GROUP BY `Scan`.`tokenHash`")
data class EncounterMatchAggregateData(
    val tokenHash: ByteArray,
    val first: Date,
    val last: Date
)
