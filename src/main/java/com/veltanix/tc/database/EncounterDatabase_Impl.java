/*
 * Provides the Room database behind the encounter, scan and match DAOs, holding three tables
 * (Encounter, Scan, EncounterMatch) and two aggregate views built over them. createOpenHelper
 * wires a RoomOpenHelper delegate that builds the schema on first creation, drops it when asked,
 * and on each open checks that every table and view matches the expected layout before use.
 * createInvalidationTracker tells Room which tables each view reads, so observers of a view are
 * notified when those tables change. Each DAO accessor creates its implementation once, on first
 * call, and shares it afterwards; clearAllTables empties the tables in one transaction and then
 * compacts the file.
 */
package com.veltanix.tc.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.room.util.ViewInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.veltanix.tc.database.encounter.EncounterAggregateDataDao;
import com.veltanix.tc.database.encounter.EncounterAggregateDataDao_Impl;
import com.veltanix.tc.database.encounter.EncounterDao;
import com.veltanix.tc.database.encounter.EncounterDao_Impl;
import com.veltanix.tc.database.encounter.ScanDao;
import com.veltanix.tc.database.encounter.ScanDao_Impl;
import com.veltanix.tc.database.match.EncounterMatchAggregateDataDao;
import com.veltanix.tc.database.match.EncounterMatchAggregateDataDao_Impl;
import com.veltanix.tc.database.match.EncounterMatchDao;
import com.veltanix.tc.database.match.EncounterMatchDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class EncounterDatabase_Impl extends EncounterDatabase {
  // Each DAO field stays null until its accessor's first call; volatile lets the unlocked read in
  // the accessor see an instance fully built by another thread.
  private volatile ScanDao _scanDao;

  private volatile EncounterDao _encounterDao;

  private volatile EncounterAggregateDataDao _encounterAggregateDataDao;

  private volatile EncounterMatchDao _encounterMatchDao;

  private volatile EncounterMatchAggregateDataDao _encounterMatchAggregateDataDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate carries schema version 8, and the open helper is also given an identity hash,
    // which it compares with the one stored in room_master_table to detect a schema that differs
    // from the one this class expects.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(8) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The primary key is tokenHash alone, so the table holds at most one Encounter row per
        // token hash.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Encounter` (`tokenHash` BLOB NOT NULL, `token` BLOB NOT NULL, `rollingId` BLOB NOT NULL, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`tokenHash`))");
        // The composite key (tokenHash, timestamp) allows many scans per token but only one per
        // token at a given timestamp; rssi, rssiTx and distance may be null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Scan` (`tokenHash` BLOB NOT NULL, `timestamp` INTEGER NOT NULL, `rssi` INTEGER, `rssiTx` INTEGER, `distance` INTEGER, PRIMARY KEY(`tokenHash`, `timestamp`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `EncounterMatch` (`tokenHash` BLOB NOT NULL, `nonce` BLOB NOT NULL, `contactChainStatus` INTEGER NOT NULL, PRIMARY KEY(`tokenHash`))");
        // The inner join yields a row only for token hashes present in both Scan and
        // EncounterMatch, so a match with no scans has no entry. The unqualified timestamp
        // resolves to Scan because EncounterMatch has no such column. Example: scans at 100, 250
        // and 400 for one matched hash give first 100 and last 400.
        _db.execSQL("CREATE VIEW `EncounterMatchAggregateData` AS SELECT `Scan`.`tokenHash` AS `tokenHash`, MIN(`timestamp`) AS `first`, MAX(`timestamp`) AS `last` FROM `Scan`, `EncounterMatch` WHERE `Scan`.`tokenHash` = `EncounterMatch`.`tokenHash` GROUP BY `Scan`.`tokenHash`");
        // The LEFT JOIN keeps encounters that have no scans, and COUNT on Scan.tokenHash skips the
        // null joined values, so such an encounter gets numScans 0, not 1; one with three scans
        // gets 3. Rows come newest first by the encounter's timestamp.
        _db.execSQL("CREATE VIEW `EncounterAggregateData` AS SELECT `Encounter`.`tokenHash` AS `tokenHash`, `Encounter`.`token` AS `token`, `Encounter`.`rollingId` AS `rollingId`, `Encounter`.`timestamp` AS `timestamp`, COUNT(`Scan`.`tokenHash`) AS `numScans` FROM `Encounter` LEFT JOIN `Scan` ON `Scan`.`tokenHash` = `Encounter`.`tokenHash` GROUP BY `Encounter`.`tokenHash` ORDER BY `Encounter`.`timestamp` DESC");
        // The row with id 42 stores the identity hash that later opens compare against, and INSERT
        // OR REPLACE keeps it to a single row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1c3351f178a5c969c5065ebf509df006')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `Encounter`");
        _db.execSQL("DROP TABLE IF EXISTS `Scan`");
        _db.execSQL("DROP TABLE IF EXISTS `EncounterMatch`");
        _db.execSQL("DROP VIEW IF EXISTS `EncounterMatchAggregateData`");
        _db.execSQL("DROP VIEW IF EXISTS `EncounterAggregateData`");
        // mCallbacks is null when no callbacks were registered, so each loop over it is guarded;
        // here every callback is told that a destructive migration removed the schema.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored and the invalidation tracker set up before the callbacks run, so
        // a callback that queries through this database finds it ready.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes Room's full-text-search sync triggers before a migration changes the schema.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // The fourth argument of each Column is its position in the primary key, with 0 meaning
        // not part of it; tokenHash is 1 here because it is the sole key column.
        final HashMap<String, TableInfo.Column> _columnsEncounter = new HashMap<String, TableInfo.Column>(4);
        _columnsEncounter.put("tokenHash", new TableInfo.Column("tokenHash", "BLOB", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEncounter.put("token", new TableInfo.Column("token", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEncounter.put("rollingId", new TableInfo.Column("rollingId", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEncounter.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEncounter = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEncounter = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEncounter = new TableInfo("Encounter", _columnsEncounter, _foreignKeysEncounter, _indicesEncounter);
        // Reads the table's actual layout from the open database; any difference in columns,
        // types, nullability, key positions, foreign keys or indices fails validation with a
        // message listing both layouts.
        final TableInfo _existingEncounter = TableInfo.read(_db, "Encounter");
        if (! _infoEncounter.equals(_existingEncounter)) {
          return new RoomOpenHelper.ValidationResult(false, "Encounter(com.veltanix.tc.database.encounter.Encounter).\n"
                  + " Expected:\n" + _infoEncounter + "\n"
                  + " Found:\n" + _existingEncounter);
        }
        final HashMap<String, TableInfo.Column> _columnsScan = new HashMap<String, TableInfo.Column>(5);
        _columnsScan.put("tokenHash", new TableInfo.Column("tokenHash", "BLOB", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // tokenHash at position 1 and timestamp at 2 mirror the column order of Scan's composite
        // primary key.
        _columnsScan.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScan.put("rssi", new TableInfo.Column("rssi", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScan.put("rssiTx", new TableInfo.Column("rssiTx", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScan.put("distance", new TableInfo.Column("distance", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysScan = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesScan = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoScan = new TableInfo("Scan", _columnsScan, _foreignKeysScan, _indicesScan);
        final TableInfo _existingScan = TableInfo.read(_db, "Scan");
        if (! _infoScan.equals(_existingScan)) {
          return new RoomOpenHelper.ValidationResult(false, "Scan(com.veltanix.tc.database.encounter.Scan).\n"
                  + " Expected:\n" + _infoScan + "\n"
                  + " Found:\n" + _existingScan);
        }
        final HashMap<String, TableInfo.Column> _columnsEncounterMatch = new HashMap<String, TableInfo.Column>(3);
        _columnsEncounterMatch.put("tokenHash", new TableInfo.Column("tokenHash", "BLOB", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEncounterMatch.put("nonce", new TableInfo.Column("nonce", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEncounterMatch.put("contactChainStatus", new TableInfo.Column("contactChainStatus", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEncounterMatch = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEncounterMatch = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEncounterMatch = new TableInfo("EncounterMatch", _columnsEncounterMatch, _foreignKeysEncounterMatch, _indicesEncounterMatch);
        final TableInfo _existingEncounterMatch = TableInfo.read(_db, "EncounterMatch");
        if (! _infoEncounterMatch.equals(_existingEncounterMatch)) {
          return new RoomOpenHelper.ValidationResult(false, "EncounterMatch(com.veltanix.tc.database.match.EncounterMatch).\n"
                  + " Expected:\n" + _infoEncounterMatch + "\n"
                  + " Found:\n" + _existingEncounterMatch);
        }
        // Views are compared by their SQL text, so this string must stay identical to the one in
        // createAllTables; changing only one of them makes every open fail validation.
        final ViewInfo _infoEncounterMatchAggregateData = new ViewInfo("EncounterMatchAggregateData", "CREATE VIEW `EncounterMatchAggregateData` AS SELECT `Scan`.`tokenHash` AS `tokenHash`, MIN(`timestamp`) AS `first`, MAX(`timestamp`) AS `last` FROM `Scan`, `EncounterMatch` WHERE `Scan`.`tokenHash` = `EncounterMatch`.`tokenHash` GROUP BY `Scan`.`tokenHash`");
        final ViewInfo _existingEncounterMatchAggregateData = ViewInfo.read(_db, "EncounterMatchAggregateData");
        if (! _infoEncounterMatchAggregateData.equals(_existingEncounterMatchAggregateData)) {
          return new RoomOpenHelper.ValidationResult(false, "EncounterMatchAggregateData(com.veltanix.tc.database.match.EncounterMatchAggregateData).\n"
                  + " Expected:\n" + _infoEncounterMatchAggregateData + "\n"
                  + " Found:\n" + _existingEncounterMatchAggregateData);
        }
        final ViewInfo _infoEncounterAggregateData = new ViewInfo("EncounterAggregateData", "CREATE VIEW `EncounterAggregateData` AS SELECT `Encounter`.`tokenHash` AS `tokenHash`, `Encounter`.`token` AS `token`, `Encounter`.`rollingId` AS `rollingId`, `Encounter`.`timestamp` AS `timestamp`, COUNT(`Scan`.`tokenHash`) AS `numScans` FROM `Encounter` LEFT JOIN `Scan` ON `Scan`.`tokenHash` = `Encounter`.`tokenHash` GROUP BY `Encounter`.`tokenHash` ORDER BY `Encounter`.`timestamp` DESC");
        final ViewInfo _existingEncounterAggregateData = ViewInfo.read(_db, "EncounterAggregateData");
        if (! _infoEncounterAggregateData.equals(_existingEncounterAggregateData)) {
          return new RoomOpenHelper.ValidationResult(false, "EncounterAggregateData(com.veltanix.tc.database.encounter.EncounterAggregateData).\n"
                  + " Expected:\n" + _infoEncounterAggregateData + "\n"
                  + " Found:\n" + _existingEncounterAggregateData);
        }
        // Reached only when all three tables and both views matched.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "1c3351f178a5c969c5065ebf509df006", "08d609c592ecf770327aa837aa4adc37");
    // The helper is built from the caller's context and database name, with the RoomOpenHelper as
    // its callback, so schema creation, migration and validation run through the delegate above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No full-text-search tables exist, so there are no shadow tables to map.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    // View names are keyed in lowercase. A write to Scan invalidates both views, one to Encounter
    // only EncounterAggregateData, and one to EncounterMatch only EncounterMatchAggregateData.
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(2);
    HashSet<String> _tables = new HashSet<String>(2);
    _tables.add("Scan");
    _tables.add("EncounterMatch");
    _viewTables.put("encountermatchaggregatedata", _tables);
    HashSet<String> _tables1 = new HashSet<String>(2);
    _tables1.add("Encounter");
    _tables1.add("Scan");
    _viewTables.put("encounteraggregatedata", _tables1);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Encounter","Scan","EncounterMatch");
  }

  @Override
  public void clearAllTables() {
    // Guards against running this blocking work on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Deleting all three tables inside one transaction means either every table is emptied or,
      // on failure, none is.
      super.beginTransaction();
      // The views need no deletion: they hold no rows of their own and empty out with their
      // tables.
      _db.execSQL("DELETE FROM `Encounter`");
      _db.execSQL("DELETE FROM `Scan`");
      _db.execSQL("DELETE FROM `EncounterMatch`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs in finally, so it happens even if a delete threw; the full checkpoint moves
      // write-ahead log content into the main file, and the query's cursor is closed at once
      // because only its side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM runs only when no transaction is still open, since SQLite cannot vacuum inside one,
      // such as when the caller opened an outer transaction.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public ScanDao scanDao() {
    // Double-checked locking: the unlocked check serves every call after the first, and the second
    // check under the lock ensures that callers racing on the first call create only one
    // ScanDao_Impl.
    if (_scanDao != null) {
      return _scanDao;
    } else {
      synchronized(this) {
        if(_scanDao == null) {
          _scanDao = new ScanDao_Impl(this);
        }
        return _scanDao;
      }
    }
  }

  @Override
  public EncounterDao encounterDao() {
    // Same once-only creation as scanDao, here for the encounter DAO, locking on this database.
    if (_encounterDao != null) {
      return _encounterDao;
    } else {
      synchronized(this) {
        if(_encounterDao == null) {
          _encounterDao = new EncounterDao_Impl(this);
        }
        return _encounterDao;
      }
    }
  }

  @Override
  public EncounterAggregateDataDao encounterAggregateDataDao() {
    // Same once-only creation, for the DAO that reads the EncounterAggregateData view.
    if (_encounterAggregateDataDao != null) {
      return _encounterAggregateDataDao;
    } else {
      synchronized(this) {
        if(_encounterAggregateDataDao == null) {
          _encounterAggregateDataDao = new EncounterAggregateDataDao_Impl(this);
        }
        return _encounterAggregateDataDao;
      }
    }
  }

  @Override
  public EncounterMatchDao encounterMatchDao() {
    // Same once-only creation, for the EncounterMatch DAO.
    if (_encounterMatchDao != null) {
      return _encounterMatchDao;
    } else {
      synchronized(this) {
        if(_encounterMatchDao == null) {
          _encounterMatchDao = new EncounterMatchDao_Impl(this);
        }
        return _encounterMatchDao;
      }
    }
  }

  @Override
  public EncounterMatchAggregateDataDao encounterMatchAggregateDataDao() {
    // Same once-only creation, for the DAO that reads the EncounterMatchAggregateData view.
    if (_encounterMatchAggregateDataDao != null) {
      return _encounterMatchAggregateDataDao;
    } else {
      synchronized(this) {
        if(_encounterMatchAggregateDataDao == null) {
          _encounterMatchAggregateDataDao = new EncounterMatchAggregateDataDao_Impl(this);
        }
        return _encounterMatchAggregateDataDao;
      }
    }
  }
}
