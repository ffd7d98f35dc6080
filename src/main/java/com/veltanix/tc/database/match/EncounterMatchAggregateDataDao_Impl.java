/*
 * Reads the EncounterMatchAggregateData view into lists for EncounterMatchAggregateDataDao on
 * Room. Each method prepares its statement once and hands a callable to the invalidation tracker's
 * LiveData. The LiveData reruns the callable whenever the tracker reports a change to the view,
 * then posts the fresh list. Each run opens a cursor, converts the first and last columns from
 * stored longs to Date through the shared Converters instance, and closes the cursor before
 * returning. The two methods differ only in their ORDER BY clause.
 */
package com.veltanix.tc.database.match;

import android.database.Cursor;
import androidx.lifecycle.LiveData;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import com.veltanix.tc.database.Converters;
import java.lang.Exception;
import java.lang.Long;
import java.lang.Override;
import java.lang.String;
import java.lang.SuppressWarnings;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class EncounterMatchAggregateDataDao_Impl implements EncounterMatchAggregateDataDao {
  private final RoomDatabase __db;

  // Shared by both queries to turn stored timestamp longs back into Date values.
  private final Converters __converters = new Converters();

  public EncounterMatchAggregateDataDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  @Override
  public LiveData<List<EncounterMatchAggregateData>> getAll() {
    final String _sql = "SELECT * FROM EncounterMatchAggregateData";
    // Acquired once per LiveData and reused by every rerun; there are no arguments to bind.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The false flag runs each rerun of the callable outside a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"EncounterMatchAggregateData"}, false, new Callable<List<EncounterMatchAggregateData>>() {
      @Override
      public List<EncounterMatchAggregateData> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are looked up by name on each run, and a missing column throws rather than
          // reading the wrong index.
          final int _cursorIndexOfTokenHash = CursorUtil.getColumnIndexOrThrow(_cursor, "tokenHash");
          final int _cursorIndexOfFirst = CursorUtil.getColumnIndexOrThrow(_cursor, "first");
          final int _cursorIndexOfLast = CursorUtil.getColumnIndexOrThrow(_cursor, "last");
          // Sized from the cursor's row count; no rows give an empty list, not null.
          final List<EncounterMatchAggregateData> _result = new ArrayList<EncounterMatchAggregateData>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final EncounterMatchAggregateData _item;
            final byte[] _tmpTokenHash;
            _tmpTokenHash = _cursor.getBlob(_cursorIndexOfTokenHash);
            final Date _tmpFirst;
            final Long _tmp;
            // A NULL column reaches the converter as a null Long rather than 0, so the converter
            // decides what Date it maps to.
            if (_cursor.isNull(_cursorIndexOfFirst)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfFirst);
            }
            _tmpFirst = __converters.fromTimestamp(_tmp);
            final Date _tmpLast;
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfLast)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfLast);
            }
            _tmpLast = __converters.fromTimestamp(_tmp_1);
            _item = new EncounterMatchAggregateData(_tmpTokenHash,_tmpFirst,_tmpLast);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closed on every run, even when a conversion throws, while the statement stays alive
          // for the next rerun.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the statement to Room's pool only when this callable is garbage collected.
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<EncounterMatchAggregateData>> getAllSortedByNew() {
    // Newest last scan first: rows with last 9000 and 5000 come back in that order, and ties have
    // no set order.
    final String _sql = "SELECT * FROM EncounterMatchAggregateData ORDER BY last DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"EncounterMatchAggregateData"}, false, new Callable<List<EncounterMatchAggregateData>>() {
      @Override
      public List<EncounterMatchAggregateData> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfTokenHash = CursorUtil.getColumnIndexOrThrow(_cursor, "tokenHash");
          final int _cursorIndexOfFirst = CursorUtil.getColumnIndexOrThrow(_cursor, "first");
          final int _cursorIndexOfLast = CursorUtil.getColumnIndexOrThrow(_cursor, "last");
          final List<EncounterMatchAggregateData> _result = new ArrayList<EncounterMatchAggregateData>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final EncounterMatchAggregateData _item;
            final byte[] _tmpTokenHash;
            _tmpTokenHash = _cursor.getBlob(_cursorIndexOfTokenHash);
            final Date _tmpFirst;
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfFirst)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfFirst);
            }
            _tmpFirst = __converters.fromTimestamp(_tmp);
            final Date _tmpLast;
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfLast)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfLast);
            }
            // Same conversion as for first; the constructor takes the values in view column order.
            _tmpLast = __converters.fromTimestamp(_tmp_1);
            _item = new EncounterMatchAggregateData(_tmpTokenHash,_tmpFirst,_tmpLast);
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
}
