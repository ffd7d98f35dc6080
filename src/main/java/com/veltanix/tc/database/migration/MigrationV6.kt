/*
 * Holds the SQL for the EncounteredDeviceAggregateData view and the two Room migrations between
 * schema versions 5 and 6: upgrading creates the view and downgrading drops it. Both statements
 * are public constants because the later migrations reuse them.
 */
package com.veltanix.tc.database.migration

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Updating database schema from version 5 to version 6. Updates and views
 */
object MigrationV6 {


    const val dropEncounteredDeviceAggregateData = "DROP VIEW `EncounteredDeviceAggregateData`"
    /**
     * Left join keeps devices with no Encounter rows: their timestamp falls back to the device's
     * own and numEncounters is 0, since COUNT skips the nulls. A device with encounters at 100 and
     * 200 gets timestamp 200 and numEncounters 2.
     */
    const val createEncounteredDeviceAggregateData6 = "CREATE VIEW `EncounteredDeviceAggregateData` AS SELECT `EncounteredDevice`.`tokenHash` AS `tokenHash`, `EncounteredDevice`.`token` AS `token`, `EncounteredDevice`.`rollingId` AS `rollingId`, IFNULL(MAX(`Encounter`.`timestamp`), `EncounteredDevice`.`timestamp`) AS `timestamp`, COUNT(`Encounter`.`tokenHash`) AS `numEncounters` FROM `EncounteredDevice` LEFT JOIN `Encounter` ON `Encounter`.`tokenHash` = `EncounteredDevice`.`tokenHash` GROUP BY `EncounteredDevice`.`tokenHash` ORDER BY IFNULL(MAX(`Encounter`.`timestamp`), `EncounteredDevice`.`timestamp`) DESC"

    /**
     * Migration for Database version 5 to 6.
     */
    val migration5to6 = object: Migration(5, 6) {
        override fun migrate(database: SupportSQLiteDatabase) {

            // Plain CREATE VIEW, so this needs the view to be absent at version 5.
            database.execSQL(createEncounteredDeviceAggregateData6)
        }
    }


    /**
     * Migration for Database version 6 to 5.
     */
    val migration6to5 = object: Migration(6, 5) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Plain DROP VIEW, so the view must exist at version 6.
            database.execSQL(dropEncounteredDeviceAggregateData)
        }
    }

}
