/*
 * Declares the Room database holding encounters, scans and encounter matches plus two aggregate
 * views, with Date columns handled by Converters. The companion hands a builder lambda to
 * SingletonHolder, and callers such as EncounterDatabaseViewModel reach it through getInstance
 * with a Context. DAOs for each table and view are then taken from that database object.
 */
package com.veltanix.tc.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.veltanix.tc.database.encounter.Encounter
import com.veltanix.tc.database.encounter.EncounterAggregateData
import com.veltanix.tc.database.encounter.EncounterAggregateDataDao
import com.veltanix.tc.database.encounter.EncounterDao
import com.veltanix.tc.database.encounter.Scan
import com.veltanix.tc.database.encounter.ScanDao
import com.veltanix.tc.database.match.EncounterMatch
import com.veltanix.tc.database.match.EncounterMatchAggregateData
import com.veltanix.tc.database.match.EncounterMatchAggregateDataDao
import com.veltanix.tc.database.match.EncounterMatchDao
import com.veltanix.tc.database.migration.MigrationV6
import com.veltanix.tc.database.migration.MigrationV7
import com.veltanix.tc.database.migration.MigrationV8
import com.veltanix.tc.util.SingletonHolder

/**
 * The version must match the newest migration target; changing any listed entity or view needs a
 * version bump and a migration to it, or Room fails when it opens the file.
 */
@Database(
        entities = arrayOf(Encounter::class, Scan::class, EncounterMatch::class),
        views = arrayOf(EncounterAggregateData::class, EncounterMatchAggregateData::class),
        version = 8
)
/**
 * Applies Converters so every Date field in the entities and views maps to an integer column.
 */
@TypeConverters(Converters::class)
abstract class EncounterDatabase : RoomDatabase() {
    abstract fun scanDao(): ScanDao
    abstract fun encounterDao(): EncounterDao
    abstract fun encounterAggregateDataDao(): EncounterAggregateDataDao
    abstract fun encounterMatchDao(): EncounterMatchDao
    abstract fun encounterMatchAggregateDataDao(): EncounterMatchAggregateDataDao

    companion object: SingletonHolder<EncounterDatabase, Context>({
        /**
         * Builds from the application context, not the caller's, under the file name encounter_db.
         * Upgrade and downgrade migrations between versions 5 and 8 are both registered, so Room
         * can step either way. Main-thread queries are allowed because the synchronous DAO calls
         * may run on the UI thread.
         */
        Room.databaseBuilder(it.applicationContext, EncounterDatabase::class.java,"encounter_db")
                .addMigrations(
                    MigrationV6.migration6to5,
                    MigrationV6.migration5to6,
                    MigrationV7.migration7to6,
                    MigrationV7.migration6to7,
                    MigrationV8.migration7to8,
                    MigrationV8.migration8to7
            )
            .allowMainThreadQueries()
            .build()
    })
}
