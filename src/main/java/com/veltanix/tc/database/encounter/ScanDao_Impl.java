/*
 * Carries out each ScanDao query against the scan table through Room. save binds a Scan's five
 * fields into one INSERT OR ABORT inside its own transaction. Every read returns LiveData whose
 * Callable Room runs again when the scan table changes. Each read acquires a pooled statement,
 * binds any Date as a Long from the shared Converters and any token hash as a blob, and keeps the
 * statement until the Callable is collected. Rows come back as Scan objects in which NULL readings
 * stay null.
 */
package com.veltanix.tc.database.encounter;

import android.database.Cursor;
import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import com.veltanix.tc.database.Converters;
import java.lang.Exception;
import java.lang.Integer;
import java.lang.Long;
import java.lang.Override;
import java.lang.String;
import java.lang.SuppressWarnings;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ScanDao_Impl implements ScanDao {
  // The insertion adapter and every LiveData query use this database. Its invalidation tracker
  // decides when reads run again.
  private final RoomDatabase __db;

  // Holds the insert SQL for Scan and the code that binds a Scan to it. save is its only user.
  private final EntityInsertionAdapter<Scan> __insertionAdapterOfScan;

  // One converter is shared by the insert and all reads, for Date to Long and back.
  private final Converters __converters = new Converters();

  public ScanDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfScan = new EntityInsertionAdapter<Scan>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a clash on the tokenHash and timestamp key throw a constraint exception.
        // save then leaves its transaction unmarked, so nothing from that call is kept.
        return "INSERT OR ABORT INTO `Scan` (`tokenHash`,`timestamp`,`rssi`,`rssiTx`,`distance`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Scan value) {
        // Placeholder numbers follow the column order in the INSERT above. Changing one side
        // without the other would store values in the wrong columns.
        if (value.getTokenHash() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindBlob(1, value.getTokenHash());
        }
        final Long _tmp;
        // The key column holds the converter's Long, so two scans of one token collide exactly
        // when their converted timestamps are equal.
        _tmp = __converters.dateToTimestamp(value.getTimestamp());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, _tmp);
        }
        // The nullable readings are widened to long for binding, and an unknown reading is stored
        // as NULL.
        if (value.getRssi() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getRssi());
        }
        if (value.getRssiTx() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getRssiTx());
        }
        if (value.getDistance() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getDistance());
        }
      }
    };
  }

  @Override
  public void save(final Scan scan) {
    // Fails at once if the thread is inside a suspending Room transaction, where this blocking
    // insert is not allowed.
    __db.assertNotSuspendingTransaction();
    // If insert throws, setTransactionSuccessful is skipped and endTransaction rolls the
    // transaction back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfScan.insert(scan);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<Scan>> getAll() {
    // Rows come newest first, and scans with equal timestamps come back in no fixed order.
    final String _sql = "SELECT * FROM scan ORDER BY timestamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Any write to scan, save included, makes Room run this Callable again and emit a freshly
    // built list.
    return __db.getInvalidationTracker().createLiveData(new String[]{"scan"}, false, new Callable<List<Scan>>() {
      @Override
      public List<Scan> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are found by name once per run. A missing column throws here instead of
          // reading the wrong field.
          final int _cursorIndexOfTokenHash = CursorUtil.getColumnIndexOrThrow(_cursor, "tokenHash");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfRssi = CursorUtil.getColumnIndexOrThrow(_cursor, "rssi");
          final int _cursorIndexOfRssiTx = CursorUtil.getColumnIndexOrThrow(_cursor, "rssiTx");
          final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
          // The list is sized to the row count so it does not grow while filling.
          final List<Scan> _result = new ArrayList<Scan>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Scan _item;
            final byte[] _tmpTokenHash;
            _tmpTokenHash = _cursor.getBlob(_cursorIndexOfTokenHash);
            final Date _tmpTimestamp;
            final Long _tmp;
            // NULL is tested first because getLong would read it as 0, the epoch.
            if (_cursor.isNull(_cursorIndexOfTimestamp)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfTimestamp);
            }
            _tmpTimestamp = __converters.fromTimestamp(_tmp);
            final Integer _tmpRssi;
            // rssi, rssiTx and distance are each tested for NULL because getInt returns 0 for
            // NULL. Without the test, an unknown reading would look the same as a stored 0.
            if (_cursor.isNull(_cursorIndexOfRssi)) {
              _tmpRssi = null;
            } else {
              _tmpRssi = _cursor.getInt(_cursorIndexOfRssi);
            }
            final Integer _tmpRssiTx;
            if (_cursor.isNull(_cursorIndexOfRssiTx)) {
              _tmpRssiTx = null;
            } else {
              _tmpRssiTx = _cursor.getInt(_cursorIndexOfRssiTx);
            }
            final Integer _tmpDistance;
            if (_cursor.isNull(_cursorIndexOfDistance)) {
              _tmpDistance = null;
            } else {
              _tmpDistance = _cursor.getInt(_cursorIndexOfDistance);
            }
            _item = new Scan(_tmpTokenHash,_tmpTimestamp,_tmpRssi,_tmpRssiTx,_tmpDistance);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The statement serves every re-run, so it is returned to the pool only when this Callable
        // is collected.
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<Scan>> getByTokenHash(final byte[] tokenHash) {
    // Blob equality is exact, and the matching scans of one token come newest first.
    final String _sql = "SELECT * FROM scan WHERE tokenHash = ? ORDER BY timestamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null tokenHash binds NULL, and tokenHash = NULL never holds, so the list is empty.
    if (tokenHash == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindBlob(_argIndex, tokenHash);
    }
    // Writes of scans for other tokens also invalidate the scan table, so this list can be rebuilt
    // even when its own rows are unchanged.
    return __db.getInvalidationTracker().createLiveData(new String[]{"scan"}, false, new Callable<List<Scan>>() {
      @Override
      public List<Scan> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfTokenHash = CursorUtil.getColumnIndexOrThrow(_cursor, "tokenHash");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfRssi = CursorUtil.getColumnIndexOrThrow(_cursor, "rssi");
          final int _cursorIndexOfRssiTx = CursorUtil.getColumnIndexOrThrow(_cursor, "rssiTx");
          final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
          final List<Scan> _result = new ArrayList<Scan>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Scan _item;
            final byte[] _tmpTokenHash;
            _tmpTokenHash = _cursor.getBlob(_cursorIndexOfTokenHash);
            final Date _tmpTimestamp;
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfTimestamp)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfTimestamp);
            }
            _tmpTimestamp = __converters.fromTimestamp(_tmp);
            final Integer _tmpRssi;
            if (_cursor.isNull(_cursorIndexOfRssi)) {
              _tmpRssi = null;
            } else {
              _tmpRssi = _cursor.getInt(_cursorIndexOfRssi);
            }
            final Integer _tmpRssiTx;
            if (_cursor.isNull(_cursorIndexOfRssiTx)) {
              _tmpRssiTx = null;
            } else {
              _tmpRssiTx = _cursor.getInt(_cursorIndexOfRssiTx);
            }
            final Integer _tmpDistance;
            if (_cursor.isNull(_cursorIndexOfDistance)) {
              _tmpDistance = null;
            } else {
              _tmpDistance = _cursor.getInt(_cursorIndexOfDistance);
            }
            _item = new Scan(_tmpTokenHash,_tmpTimestamp,_tmpRssi,_tmpRssiTx,_tmpDistance);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<Scan>> getFrom(final Date from) {
    final String _sql = "SELECT * FROM scan WHERE timestamp >= ? ORDER BY timestamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final Long _tmp;
    _tmp = __converters.dateToTimestamp(from);
    // If the converter yields null, NULL is bound and every run returns an empty list.
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp);
    }
    // from is bound once here, so later re-runs keep the same window start instead of moving it
    // forward.
    return __db.getInvalidationTracker().createLiveData(new String[]{"scan"}, false, new Callable<List<Scan>>() {
      @Override
      public List<Scan> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfTokenHash = CursorUtil.getColumnIndexOrThrow(_cursor, "tokenHash");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfRssi = CursorUtil.getColumnIndexOrThrow(_cursor, "rssi");
          final int _cursorIndexOfRssiTx = CursorUtil.getColumnIndexOrThrow(_cursor, "rssiTx");
          final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
          final List<Scan> _result = new ArrayList<Scan>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Scan _item;
            final byte[] _tmpTokenHash;
            _tmpTokenHash = _cursor.getBlob(_cursorIndexOfTokenHash);
            final Date _tmpTimestamp;
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfTimestamp)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfTimestamp);
            }
            _tmpTimestamp = __converters.fromTimestamp(_tmp_1);
            final Integer _tmpRssi;
            if (_cursor.isNull(_cursorIndexOfRssi)) {
              _tmpRssi = null;
            } else {
              _tmpRssi = _cursor.getInt(_cursorIndexOfRssi);
            }
            final Integer _tmpRssiTx;
            if (_cursor.isNull(_cursorIndexOfRssiTx)) {
              _tmpRssiTx = null;
            } else {
              _tmpRssiTx = _cursor.getInt(_cursorIndexOfRssiTx);
            }
            final Integer _tmpDistance;
            if (_cursor.isNull(_cursorIndexOfDistance)) {
              _tmpDistance = null;
            } else {
              _tmpDistance = _cursor.getInt(_cursorIndexOfDistance);
            }
            _item = new Scan(_tmpTokenHash,_tmpTimestamp,_tmpRssi,_tmpRssiTx,_tmpDistance);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<Scan>> getByTokenHashFrom(final Date from, final byte[] tokenHash) {
    // Placeholders are bound in SQL order: first the start time, then the token hash.
    final String _sql = "SELECT * FROM scan WHERE timestamp >= ? AND tokenHash = ? ORDER BY timestamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    final Long _tmp;
    _tmp = __converters.dateToTimestamp(from);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp);
    }
    // The second placeholder takes the token hash. A null hash matches no row.
    _argIndex = 2;
    if (tokenHash == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindBlob(_argIndex, tokenHash);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"scan"}, false, new Callable<List<Scan>>() {
      @Override
      public List<Scan> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfTokenHash = CursorUtil.getColumnIndexOrThrow(_cursor, "tokenHash");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfRssi = CursorUtil.getColumnIndexOrThrow(_cursor, "rssi");
          final int _cursorIndexOfRssiTx = CursorUtil.getColumnIndexOrThrow(_cursor, "rssiTx");
          final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
          final List<Scan> _result = new ArrayList<Scan>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Scan _item;
            final byte[] _tmpTokenHash;
            _tmpTokenHash = _cursor.getBlob(_cursorIndexOfTokenHash);
            final Date _tmpTimestamp;
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfTimestamp)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfTimestamp);
            }
            _tmpTimestamp = __converters.fromTimestamp(_tmp_1);
            final Integer _tmpRssi;
            if (_cursor.isNull(_cursorIndexOfRssi)) {
              _tmpRssi = null;
            } else {
              _tmpRssi = _cursor.getInt(_cursorIndexOfRssi);
            }
            final Integer _tmpRssiTx;
            if (_cursor.isNull(_cursorIndexOfRssiTx)) {
              _tmpRssiTx = null;
            } else {
              _tmpRssiTx = _cursor.getInt(_cursorIndexOfRssiTx);
            }
            final Integer _tmpDistance;
            if (_cursor.isNull(_cursorIndexOfDistance)) {
              _tmpDistance = null;
            } else {
              _tmpDistance = _cursor.getInt(_cursorIndexOfDistance);
            }
            _item = new Scan(_tmpTokenHash,_tmpTimestamp,_tmpRssi,_tmpRssiTx,_tmpDistance);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<Integer> count() {
    // COUNT(*) returns one row even on an empty table, so observers receive 0 there rather than
    // null.
    final String _sql = "SELECT COUNT(*) FROM scan";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"scan"}, false, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // The count sits in column 0 of the single result row.
          if(_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<Integer> countByTokenHash(final byte[] tokenHash) {
    // Only scans whose hash bytes equal the argument are counted. A null argument gives 0.
    final String _sql = "SELECT COUNT(*) FROM scan WHERE tokenHash = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (tokenHash == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindBlob(_argIndex, tokenHash);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"scan"}, false, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if(_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<Integer> countFrom(final Date from) {
    // With NULL bound in place of from, no scan passes the filter and the count is 0.
    final String _sql = "SELECT COUNT(*) FROM scan WHERE timestamp >= ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final Long _tmp;
    _tmp = __converters.dateToTimestamp(from);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"scan"}, false, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if(_cursor.moveToFirst()) {
            final Integer _tmp_1;
            if (_cursor.isNull(0)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getInt(0);
            }
            _result = _tmp_1;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<Integer> countByTokenHashFrom(final Date from, final byte[] tokenHash) {
    // A scan is counted only when both filters hold. If either bound value is NULL, the count is
    // 0.
    final String _sql = "SELECT COUNT(*) FROM scan WHERE timestamp >= ? AND tokenHash = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    final Long _tmp;
    _tmp = __converters.dateToTimestamp(from);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp);
    }
    _argIndex = 2;
    if (tokenHash == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindBlob(_argIndex, tokenHash);
    }
    // Any new scan re-runs this count, even one for a different token.
    return __db.getInvalidationTracker().createLiveData(new String[]{"scan"}, false, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if(_cursor.moveToFirst()) {
            final Integer _tmp_1;
            if (_cursor.isNull(0)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getInt(0);
            }
            _result = _tmp_1;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Like every read here, the shared statement goes back to the pool only once the Callable
        // is collected.
        _statement.release();
      }
    });
  }
}
