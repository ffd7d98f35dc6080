/*
 * Reads the EncounterAggregateData table through Room and never writes to it. Every method returns
 * LiveData that Room runs again whenever its invalidation tracker sees the table change. Each
 * method acquires one pooled RoomSQLiteQuery and binds any Date argument as the Long that the
 * shared Converters instance returns. It then hands the statement to a Callable that opens a
 * cursor, maps the rows and closes the cursor on every run. The statement stays bound for as long
 * as the Callable lives and goes back to the pool only from its finalize.
 */
package com.veltanix.tc.database.encounter;

import android.database.Cursor;
import androidx.lifecycle.LiveData;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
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
public final class EncounterAggregateDataDao_Impl implements EncounterAggregateDataDao {
  // Every query reads through this database, and Room takes from it the invalidation tracker that
  // decides when each LiveData refreshes.
  private final RoomDatabase __db;

  // All methods share one converter instance: it turns Date arguments into Long before binding and
  // turns stored Long timestamps back into Date after reading.
  private final Converters __converters = new Converters();

  public EncounterAggregateDataDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  @Override
  public LiveData<List<EncounterAggregateData>> getAllSortedByNew() {
    // Rows come newest first, and rows with equal timestamps come back in no fixed order.
    final String _sql = "SELECT * FROM EncounterAggregateData ORDER BY timestamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table list tells the tracker which writes invalidate this LiveData, and false means the
    // read is not wrapped in a transaction. The Callable runs again on each invalidation while the
    // LiveData is observed, so it rebuilds the whole list every time.
    return __db.getInvalidationTracker().createLiveData(new String[]{"EncounterAggregateData"}, false, new Callable<List<EncounterAggregateData>>() {
      @Override
      public List<EncounterAggregateData> call() throws Exception {
        // The cursor is not copied (false) and no cancellation signal is passed (null), so it
        // stays open until the finally below closes it.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up once per run, not once per row. getColumnIndexOrThrow
          // throws if a column is missing, so a schema mismatch fails on the first read instead of
          // yielding wrong data.
          final int _cursorIndexOfTokenHash = CursorUtil.getColumnIndexOrThrow(_cursor, "tokenHash");
          final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
          final int _cursorIndexOfRollingId = CursorUtil.getColumnIndexOrThrow(_cursor, "rollingId");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfNumScans = CursorUtil.getColumnIndexOrThrow(_cursor, "numScans");
          // The list is sized to the row count so it does not have to grow while it fills.
          final List<EncounterAggregateData> _result = new ArrayList<EncounterAggregateData>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final EncounterAggregateData _item;
            final byte[] _tmpTokenHash;
            _tmpTokenHash = _cursor.getBlob(_cursorIndexOfTokenHash);
            final byte[] _tmpToken;
            _tmpToken = _cursor.getBlob(_cursorIndexOfToken);
            final byte[] _tmpRollingId;
            _tmpRollingId = _cursor.getBlob(_cursorIndexOfRollingId);
            final Date _tmpTimestamp;
            final Long _tmp;
            // NULL is tested first because Cursor.getLong returns 0 for NULL, which would turn an
            // unknown time into the epoch instead of a null Long.
            if (_cursor.isNull(_cursorIndexOfTimestamp)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfTimestamp);
            }
            _tmpTimestamp = __converters.fromTimestamp(_tmp);
            final int _tmpNumScans;
            // numScans is read without a NULL test, so a NULL in that column arrives as 0.
            _tmpNumScans = _cursor.getInt(_cursorIndexOfNumScans);
            _item = new EncounterAggregateData(_tmpTokenHash,_tmpToken,_tmpRollingId,_tmpTimestamp,_tmpNumScans);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Every re-run of call reuses this statement, so it can go back to the pool only once
        // nothing can call again, which is when this Callable is collected.
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<EncounterAggregateData>> getFrom(final Date from) {
    // The comparison is against the Long form the converter produces, the same form in which the
    // timestamp column is written.
    final String _sql = "SELECT * FROM EncounterAggregateData WHERE timestamp >= ? ORDER BY timestamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final Long _tmp;
    _tmp = __converters.dateToTimestamp(from);
    // If the converter yields null, NULL is bound. timestamp >= NULL is never true, so the
    // LiveData then emits an empty list.
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp);
    }
    // Binding happens once, before the LiveData exists, so every re-run compares against the same
    // from value however much later it runs.
    return __db.getInvalidationTracker().createLiveData(new String[]{"EncounterAggregateData"}, false, new Callable<List<EncounterAggregateData>>() {
      @Override
      public List<EncounterAggregateData> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfTokenHash = CursorUtil.getColumnIndexOrThrow(_cursor, "tokenHash");
          final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
          final int _cursorIndexOfRollingId = CursorUtil.getColumnIndexOrThrow(_cursor, "rollingId");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfNumScans = CursorUtil.getColumnIndexOrThrow(_cursor, "numScans");
          final List<EncounterAggregateData> _result = new ArrayList<EncounterAggregateData>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final EncounterAggregateData _item;
            final byte[] _tmpTokenHash;
            _tmpTokenHash = _cursor.getBlob(_cursorIndexOfTokenHash);
            final byte[] _tmpToken;
            _tmpToken = _cursor.getBlob(_cursorIndexOfToken);
            final byte[] _tmpRollingId;
            _tmpRollingId = _cursor.getBlob(_cursorIndexOfRollingId);
            final Date _tmpTimestamp;
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfTimestamp)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfTimestamp);
            }
            _tmpTimestamp = __converters.fromTimestamp(_tmp_1);
            final int _tmpNumScans;
            _tmpNumScans = _cursor.getInt(_cursorIndexOfNumScans);
            _item = new EncounterAggregateData(_tmpTokenHash,_tmpToken,_tmpRollingId,_tmpTimestamp,_tmpNumScans);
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
    // COUNT(*) always returns exactly one row, so an empty table gives 0 rather than null.
    final String _sql = "SELECT COUNT(*) FROM EncounterAggregateData";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"EncounterAggregateData"}, false, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // The first column of the single aggregate row holds the count, hence index 0 instead of
          // a name lookup.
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
    // With a NULL bound in place of from, no row passes the filter and the count is 0.
    final String _sql = "SELECT COUNT(*) FROM EncounterAggregateData WHERE timestamp >= ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final Long _tmp;
    _tmp = __converters.dateToTimestamp(from);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp);
    }
    // Any write to the table re-runs the count, and the window start stays the one bound above.
    return __db.getInvalidationTracker().createLiveData(new String[]{"EncounterAggregateData"}, false, new Callable<Integer>() {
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
}
