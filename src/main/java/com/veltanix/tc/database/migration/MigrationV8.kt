/*
 * Renames the tables between schema versions 7 and 8, Encounter to Scan and EncounteredDevice to
 * Encounter, and swaps the views that read them. Each direction drops the views, renames the
 * tables, then recreates the views. The recreated view texts name the tables as they are after the
 * renames. The downgrade reuses the version 7 view texts from MigrationV7.
 */
package com.veltanix.tc.database.migration

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Updating database schema from version 7 to version 8. Only effecting views and tables names
 */
object MigrationV8 {


    const val dropEncounterMatchAggregateData = "DROP VIEW `EncounterMatchAggregateData`"

    /**
     * Has the same shape as the version 7 device view, written against the renamed tables. The
     * count is now exposed as numScans.
     */
    const val createEncounterAggregateData8 = "CREATE VIEW `EncounterAggregateData` AS SELECT `Encounter`.`tokenHash` AS `tokenHash`, `Encounter`.`token` AS `token`, `Encounter`.`rollingId` AS `rollingId`, `Encounter`.`timestamp` AS `timestamp`, COUNT(`Scan`.`tokenHash`) AS `numScans` FROM `Encounter` LEFT JOIN `Scan` ON `Scan`.`tokenHash` = `Encounter`.`tokenHash` GROUP BY `Encounter`.`tokenHash` ORDER BY `Encounter`.`timestamp` DESC"
    /**
     * Same rule as in version 7: only tokens with a match are kept, with the min and max
     * timestamp, now read from Scan.
     */
    const val createEncounterMatchAggregateData8 = "CREATE VIEW `EncounterMatchAggregateData` AS SELECT `Scan`.`tokenHash` AS `tokenHash`, MIN(`timestamp`) AS `first`, MAX(`timestamp`) AS `last` FROM `Scan`, `EncounterMatch` WHERE `Scan`.`tokenHash` = `EncounterMatch`.`tokenHash` GROUP BY `Scan`.`tokenHash`"
    const val dropEncounterAggregateData = "DROP VIEW `EncounterAggregateData`"

    /**
     * Migration for Database version 7 to 8.
     */
    val migration7to8 = object: Migration(7, 8) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // encounteredDeviceAggregate view updated
            database.execSQL(MigrationV6.dropEncounteredDeviceAggregateData)
            // Both views are dropped before the tables they read are renamed. They are recreated
            // afterwards against the new names.
            database.execSQL(dropEncounterMatchAggregateData)

            //renamed tables to reflect content
            database.execSQL("ALTER TABLE `Encounter` RENAME TO `Scan`")
            // The order matters: Encounter must become Scan first, or this rename would clash with
            // the existing Encounter table.
            database.execSQL("ALTER TABLE `EncounteredDevice` RENAME TO `Encounter`")

            //recreate views with names tables
            database.execSQL(createEncounterAggregateData8)
            // Both views from version 8 are created here. The upgrade drops them again, so they
            // must exist at version 8.
            database.execSQL(createEncounterMatchAggregateData8)
        }
    }


    /**
     * Migration for Database version 8 to 7.
     */
    val migration8to7 = object: Migration(8, 7) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // At version 8 the device view is named EncounterAggregateData, so that name is
            // dropped here.
            database.execSQL(dropEncounterAggregateData)
            database.execSQL(dropEncounterMatchAggregateData)

            //renamed tables to old names
            database.execSQL("ALTER TABLE `Encounter` RENAME TO `EncounteredDevice`")
            // The same ordering rule applies in reverse: the first rename frees the name Encounter
            // for Scan to take.
            database.execSQL("ALTER TABLE `Scan` RENAME TO `Encounter`")

            //recreate views with old names
            database.execSQL(MigrationV7.createEncounteredDeviceAggregateData7)
            // Recreates the version 7 texts, which refer to the restored table names.
            database.execSQL(MigrationV7.createEncounterMatchAggregateData7)
        }
    }
}
