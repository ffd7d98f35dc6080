/*
 * Replaces the device aggregate view between schema versions 6 and 7, and defines a view that
 * pairs encounters with matches. It relies on MigrationV6 for the drop statement and the older
 * view text. Each direction drops the current view and then recreates the other version under the
 * same name.
 */
package com.veltanix.tc.database.migration

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Updating database schema from version 6 to version 7. Only effecting views
 */
object MigrationV7 {

    /**
     * Unlike the version 6 view, timestamp is always the device's own and ignores encounter times.
     * Rows are also ordered by that value, while numEncounters is still the left-joined count.
     */
    const val createEncounteredDeviceAggregateData7 = "CREATE VIEW `EncounteredDeviceAggregateData` AS SELECT `EncounteredDevice`.`tokenHash` AS `tokenHash`, `EncounteredDevice`.`token` AS `token`, `EncounteredDevice`.`rollingId` AS `rollingId`, `EncounteredDevice`.`timestamp` AS `timestamp`, COUNT(`Encounter`.`tokenHash`) AS `numEncounters` FROM `EncounteredDevice` LEFT JOIN `Encounter` ON `Encounter`.`tokenHash` = `EncounteredDevice`.`tokenHash` GROUP BY `EncounteredDevice`.`tokenHash` ORDER BY `EncounteredDevice`.`timestamp` DESC"
    /**
     * The inner join keeps only tokens that have EncounterMatch rows. For each token, first and
     * last are the minimum and maximum timestamp.
     */
    const val createEncounterMatchAggregateData7 = "CREATE VIEW `EncounterMatchAggregateData` AS SELECT `Encounter`.`tokenHash` AS `tokenHash`, MIN(`timestamp`) AS `first`, MAX(`timestamp`) AS `last` FROM `Encounter`, `EncounterMatch` WHERE `Encounter`.`tokenHash` = `EncounterMatch`.`tokenHash` GROUP BY `Encounter`.`tokenHash`"


    /**
     * Migration for Database version 6 to 7.
     */
    val migration6to7 = object : Migration(6, 7) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // encounteredDeviceAggregate view updated
            database.execSQL(MigrationV6.dropEncounteredDeviceAggregateData)
            // This must come after the drop, because both views use the same name.
            database.execSQL(createEncounteredDeviceAggregateData7)

        }
    }


    /**
     * Migration for Database version 7 to 6.
     */
    val migration7to6 = object: Migration(7, 6) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL(MigrationV6.dropEncounteredDeviceAggregateData)
            // Restores the version 6 definition, where timestamp is the latest encounter time.
            database.execSQL(MigrationV6.createEncounteredDeviceAggregateData6)
        }
    }

}
