/*
 * Implements EncounterMatchDao on Room by binding arguments into SQLite statements and mapping
 * cursors back to Kotlin values. save goes through an insertion adapter inside a transaction and
 * replaces any row with the same tokenHash. getByTokenHash and countAsInt run at once on the
 * calling thread and release their statement before returning. count, countInInterval and
 * durationInInterval return LiveData that reruns the same bound statement whenever the tracker
 * reports a change to the listed tables. Date arguments become longs through the shared Converters
 * instance.
 */
package com.veltanix.tc.database.match;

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
import java.util.Date;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class EncounterMatchDao_Impl implements EncounterMatchDao {
  private final RoomDatabase __db;

  // Built once in the constructor and reused for every save. INSERT OR REPLACE deletes a row with
  // the same primary key before inserting the new one.
  private final EntityInsertionAdapter<EncounterMatch> __insertionAdapterOfEncounterMatch;

  private final Converters __converters = new Converters();

  public EncounterMatchDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEncounterMatch = new EntityInsertionAdapter<EncounterMatch>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `EncounterMatch` (`tokenHash`,`nonce`,`contactChainStatus`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EncounterMatch value) {
        // Values bind by position in INSERT column order: 1 tokenHash, 2 nonce, 3
        // contactChainStatus. A null array binds SQL NULL instead of a blob.
        if (value.getTokenHash() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindBlob(1, value.getTokenHash());
        }
        if (value.getNonce() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindBlob(2, value.getNonce());
        }
        stmt.bindLong(3, value.getContactChainStatus());
      }
    };
  }

  @Override
  public void save(final EncounterMatch encounterMatch) {
    // Throws if called inside a coroutine transaction. The insert commits only if
    // setTransactionSuccessful is reached; an exception skips that step, and endTransaction then
    // rolls back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfEncounterMatch.insert(encounterMatch);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public EncounterMatch getByTokenHash(final byte[] tokenHash) {
    final String _sql = "SELECT * FROM EncounterMatch WHERE tokenHash = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Blobs compare byte for byte, so only an identical hash matches. A null hash binds NULL,
    // which equals nothing, so the result is null.
    if (tokenHash == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindBlob(_argIndex, tokenHash);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfTokenHash = CursorUtil.getColumnIndexOrThrow(_cursor, "tokenHash");
      final int _cursorIndexOfNonce = CursorUtil.getColumnIndexOrThrow(_cursor, "nonce");
      final int _cursorIndexOfContactChainStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "contactChainStatus");
      final EncounterMatch _result;
      // tokenHash is the primary key, so at most one row comes back, and no row gives null.
      if(_cursor.moveToFirst()) {
        final byte[] _tmpTokenHash;
        _tmpTokenHash = _cursor.getBlob(_cursorIndexOfTokenHash);
        final byte[] _tmpNonce;
        _tmpNonce = _cursor.getBlob(_cursorIndexOfNonce);
        final int _tmpContactChainStatus;
        _tmpContactChainStatus = _cursor.getInt(_cursorIndexOfContactChainStatus);
        _result = new EncounterMatch(_tmpTokenHash,_tmpNonce,_tmpContactChainStatus);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<Integer> count() {
    final String _sql = "SELECT COUNT(*) FROM EncounterMatch";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"EncounterMatch"}, false, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if(_cursor.moveToFirst()) {
            final Integer _tmp;
            // COUNT(*) always yields exactly one non-null row, so this branch and the else branch
            // below are never taken.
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
        // The statement stays bound for the LiveData's lifetime and returns to Room's pool only
        // when this callable is garbage collected.
        _statement.release();
      }
    });
  }

  @Override
  public int countAsInt() {
    final String _sql = "SELECT COUNT(*) FROM EncounterMatch";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) returns a row even on an empty table, so 0 normally comes from the query itself.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<Integer> countInInterval(final Date from, final Date to) {
    final String _sql = "SELECT COUNT(*) FROM encounter WHERE timestamp >= ? AND timestamp <= ? AND tokenHash IN (SELECT tokenHash FROM EncounterMatch)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    // Placeholder 1 is from and placeholder 2 is to, and both bounds are inclusive. If the
    // converter gives null for a Date, NULL is bound, every comparison with it fails, and the
    // count is 0.
    int _argIndex = 1;
    final Long _tmp;
    _tmp = __converters.dateToTimestamp(from);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp);
    }
    _argIndex = 2;
    final Long _tmp_1;
    _tmp_1 = __converters.dateToTimestamp(to);
    if (_tmp_1 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp_1);
    }
    // Both tables are listed because writing either encounters or matches can change the result.
    return __db.getInvalidationTracker().createLiveData(new String[]{"encounter","EncounterMatch"}, false, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if(_cursor.moveToFirst()) {
            final Integer _tmp_2;
            if (_cursor.isNull(0)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getInt(0);
            }
            _result = _tmp_2;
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
  public LiveData<Integer> durationInInterval(final Date from, final Date to) {
    // For each matched encounter in the interval, the query converts to and the encounter's
    // timestamp from milliseconds to Julian days, subtracts them and multiplies by 86400 to get
    // seconds, then sums the results. Example: to = 10000 with timestamps 4000 and 7000 gives 6 +
    // 3 = 9.
    final String _sql = "SELECT SUM((julianday(? / 1000.0, 'unixepoch') - julianday(timestamp / 1000.0, 'unixepoch')) * 86400) FROM encounter WHERE timestamp >= ? AND timestamp <= ? AND tokenHash IN (SELECT tokenHash FROM EncounterMatch)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    // Placeholder 1 is to, used in the difference; placeholder 2 is from; placeholder 3 is to
    // again, used as the upper bound.
    int _argIndex = 1;
    final Long _tmp;
    _tmp = __converters.dateToTimestamp(to);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp);
    }
    _argIndex = 2;
    final Long _tmp_1;
    _tmp_1 = __converters.dateToTimestamp(from);
    if (_tmp_1 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp_1);
    }
    _argIndex = 3;
    final Long _tmp_2;
    _tmp_2 = __converters.dateToTimestamp(to);
    if (_tmp_2 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp_2);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"encounter","EncounterMatch"}, false, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if(_cursor.moveToFirst()) {
            final Integer _tmp_3;
            // SUM over no rows is NULL, so an interval without matched encounters posts null
            // rather than 0. The REAL sum is read back through getInt.
            if (_cursor.isNull(0)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getInt(0);
            }
            _result = _tmp_3;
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
