/*
 * Stores and reads Encounter rows through Room. One write path runs through an insertion adapter
 * built in the constructor. Some reads run synchronously on the caller's thread, and others are
 * wrapped in LiveData that Room runs again whenever the encounter table changes. Synchronous reads
 * release their pooled statement in the same finally that closes the cursor, while LiveData reads
 * keep theirs until their Callable is collected. The last two queries aggregate over a time
 * window: one counts encounters and one sums, in seconds, how long before the window end each
 * encounter happened.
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
public final class EncounterDao_Impl implements EncounterDao {
  // The insertion adapter, the synchronous reads and the LiveData trackers all use this one
  // database.
  private final RoomDatabase __db;

  // Holds the insert SQL together with the code that binds an Encounter to it. save is its only
  // user here.
  private final EntityInsertionAdapter<Encounter> __insertionAdapterOfEncounter;

  private final Converters __converters = new Converters();

  public EncounterDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEncounter = new EntityInsertionAdapter<Encounter>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means an insert that clashes with an existing row's primary or unique key
        // deletes that row and writes the new one. Saving the same encounter again therefore
        // overwrites it instead of throwing.
        return "INSERT OR REPLACE INTO `Encounter` (`tokenHash`,`token`,`rollingId`,`timestamp`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Encounter value) {
        // Placeholders are numbered from 1 in the order of the column list above. A null array
        // binds NULL, which leaves it to any NOT NULL constraint in the schema to reject the row.
        if (value.getTokenHash() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindBlob(1, value.getTokenHash());
        }
        if (value.getToken() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindBlob(2, value.getToken());
        }
        if (value.getRollingId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindBlob(3, value.getRollingId());
        }
        final Long _tmp;
        // The Date is stored as the Long the converter returns, or as NULL when that is null.
        _tmp = __converters.dateToTimestamp(value.getTimestamp());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
      }
    };
  }

  @Override
  public void save(final Encounter encounter) {
    // Fails at once if the thread is inside a suspending Room transaction, where this blocking
    // write is not allowed.
    __db.assertNotSuspendingTransaction();
    // The insert runs in its own transaction. If insert throws, setTransactionSuccessful is
    // skipped and endTransaction rolls the write back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfEncounter.insert(encounter);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Encounter getByTokenHash(final byte[] tokenHash) {
    // Blob equality is byte for byte, so the caller's array must hold exactly the stored bytes.
    final String _sql = "SELECT * FROM encounter WHERE tokenHash = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null tokenHash binds NULL, and tokenHash = NULL is never true, so the method then returns
    // null.
    if (tokenHash == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindBlob(_argIndex, tokenHash);
    }
    __db.assertNotSuspendingTransaction();
    // The query runs at once on the calling thread. Room rejects this on the main thread unless
    // main-thread queries were allowed when the database was built.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfTokenHash = CursorUtil.getColumnIndexOrThrow(_cursor, "tokenHash");
      final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
      final int _cursorIndexOfRollingId = CursorUtil.getColumnIndexOrThrow(_cursor, "rollingId");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final Encounter _result;
      // Only the first row is mapped, so if several rows match, the others are ignored. An empty
      // result gives null instead of throwing.
      if(_cursor.moveToFirst()) {
        final byte[] _tmpTokenHash;
        _tmpTokenHash = _cursor.getBlob(_cursorIndexOfTokenHash);
        final byte[] _tmpToken;
        _tmpToken = _cursor.getBlob(_cursorIndexOfToken);
        final byte[] _tmpRollingId;
        _tmpRollingId = _cursor.getBlob(_cursorIndexOfRollingId);
        final Date _tmpTimestamp;
        final Long _tmp;
        // The NULL test keeps a missing timestamp null, because getLong would read it as 0.
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        _tmpTimestamp = __converters.fromTimestamp(_tmp);
        _result = new Encounter(_tmpTokenHash,_tmpToken,_tmpRollingId,_tmpTimestamp);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // This statement has no other holder once the method returns, so it goes back to the pool
      // right after the cursor closes.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Encounter getByRollingId(final byte[] rollingId) {
    // SQLite matches table and column names regardless of case, so encounter and rollingID resolve
    // to the Encounter table and its rollingId column.
    final String _sql = "SELECT * FROM encounter WHERE rollingID = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // As with tokenHash, a null rollingId matches nothing and the method returns null.
    if (rollingId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindBlob(_argIndex, rollingId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfTokenHash = CursorUtil.getColumnIndexOrThrow(_cursor, "tokenHash");
      final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
      final int _cursorIndexOfRollingId = CursorUtil.getColumnIndexOrThrow(_cursor, "rollingId");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final Encounter _result;
      if(_cursor.moveToFirst()) {
        final byte[] _tmpTokenHash;
        _tmpTokenHash = _cursor.getBlob(_cursorIndexOfTokenHash);
        final byte[] _tmpToken;
        _tmpToken = _cursor.getBlob(_cursorIndexOfToken);
        final byte[] _tmpRollingId;
        _tmpRollingId = _cursor.getBlob(_cursorIndexOfRollingId);
        final Date _tmpTimestamp;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        _tmpTimestamp = __converters.fromTimestamp(_tmp);
        _result = new Encounter(_tmpTokenHash,_tmpToken,_tmpRollingId,_tmpTimestamp);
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
  public LiveData<List<Encounter>> getAllSortedByNew() {
    // Rows come newest first, and ties in timestamp come back in no fixed order.
    final String _sql = "SELECT * FROM encounter ORDER BY timestamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Room runs this Callable again after any write to encounter, including one from save.
    // Observers therefore see new encounters without polling.
    return __db.getInvalidationTracker().createLiveData(new String[]{"encounter"}, false, new Callable<List<Encounter>>() {
      @Override
      public List<Encounter> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfTokenHash = CursorUtil.getColumnIndexOrThrow(_cursor, "tokenHash");
          final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
          final int _cursorIndexOfRollingId = CursorUtil.getColumnIndexOrThrow(_cursor, "rollingId");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          // The list is sized to the row count so it does not grow during the loop.
          final List<Encounter> _result = new ArrayList<Encounter>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Encounter _item;
            final byte[] _tmpTokenHash;
            _tmpTokenHash = _cursor.getBlob(_cursorIndexOfTokenHash);
            final byte[] _tmpToken;
            _tmpToken = _cursor.getBlob(_cursorIndexOfToken);
            final byte[] _tmpRollingId;
            _tmpRollingId = _cursor.getBlob(_cursorIndexOfRollingId);
            final Date _tmpTimestamp;
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfTimestamp)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfTimestamp);
            }
            _tmpTimestamp = __converters.fromTimestamp(_tmp);
            _item = new Encounter(_tmpTokenHash,_tmpToken,_tmpRollingId,_tmpTimestamp);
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
  public List<Encounter> getAllAsList() {
    // There is no ORDER BY, so rows come back in whatever order SQLite scans them.
    final String _sql = "SELECT * FROM encounter";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Like the lookups above, this read blocks the calling thread until every row is mapped.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfTokenHash = CursorUtil.getColumnIndexOrThrow(_cursor, "tokenHash");
      final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
      final int _cursorIndexOfRollingId = CursorUtil.getColumnIndexOrThrow(_cursor, "rollingId");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final List<Encounter> _result = new ArrayList<Encounter>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Encounter _item;
        final byte[] _tmpTokenHash;
        _tmpTokenHash = _cursor.getBlob(_cursorIndexOfTokenHash);
        final byte[] _tmpToken;
        _tmpToken = _cursor.getBlob(_cursorIndexOfToken);
        final byte[] _tmpRollingId;
        _tmpRollingId = _cursor.getBlob(_cursorIndexOfRollingId);
        final Date _tmpTimestamp;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        _tmpTimestamp = __converters.fromTimestamp(_tmp);
        _item = new Encounter(_tmpTokenHash,_tmpToken,_tmpRollingId,_tmpTimestamp);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<Encounter>> getFrom(final Date from) {
    // The lower bound is inclusive: an encounter stamped exactly at from is returned.
    final String _sql = "SELECT * FROM encounter WHERE timestamp >= ? ORDER BY timestamp DESC";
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
    // The bound value is fixed at call time, so the window start does not move forward on later
    // re-runs.
    return __db.getInvalidationTracker().createLiveData(new String[]{"encounter"}, false, new Callable<List<Encounter>>() {
      @Override
      public List<Encounter> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfTokenHash = CursorUtil.getColumnIndexOrThrow(_cursor, "tokenHash");
          final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
          final int _cursorIndexOfRollingId = CursorUtil.getColumnIndexOrThrow(_cursor, "rollingId");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final List<Encounter> _result = new ArrayList<Encounter>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Encounter _item;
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
            _item = new Encounter(_tmpTokenHash,_tmpToken,_tmpRollingId,_tmpTimestamp);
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
    // COUNT(*) gives one row even on an empty table, so observers receive 0 there rather than
    // null.
    final String _sql = "SELECT COUNT(*) FROM encounter";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"encounter"}, false, new Callable<Integer>() {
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
    // Encounters stamped exactly at from are counted. A NULL bound makes the count 0.
    final String _sql = "SELECT COUNT(*) FROM encounter WHERE timestamp >= ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final Long _tmp;
    _tmp = __converters.dateToTimestamp(from);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"encounter"}, false, new Callable<Integer>() {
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
  public LiveData<Integer> countInInterval(final Date from, final Date to) {
    // Both bounds are inclusive, so encounters stamped exactly at from or at to are counted. A
    // from later than to matches nothing and gives 0.
    final String _sql = "SELECT COUNT(*) FROM encounter WHERE timestamp >= ? AND timestamp <= ? ORDER BY timestamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    final Long _tmp;
    _tmp = __converters.dateToTimestamp(from);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp);
    }
    // The index moves to the second placeholder, the upper bound. Binding order has to follow the
    // order of the ? marks in the SQL.
    _argIndex = 2;
    final Long _tmp_1;
    _tmp_1 = __converters.dateToTimestamp(to);
    if (_tmp_1 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp_1);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"encounter"}, false, new Callable<Integer>() {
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
    // For each encounter in the window, the query reads to and the timestamp as milliseconds since
    // the epoch. It takes their difference in days through julianday, multiplies by 86400 to get
    // seconds, and sums. For example, with to at 3,600,000 ms and encounters at 3,540,000 and
    // 1,800,000 ms, the terms are 60 and 1800, giving 1860.
    final String _sql = "SELECT SUM((julianday(? / 1000.0, 'unixepoch') - julianday(timestamp / 1000.0, 'unixepoch')) * 86400) FROM encounter WHERE timestamp >= ? AND timestamp <= ? ORDER BY timestamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    // The first placeholder sits inside the SUM and takes to; the second and third are the WHERE
    // bounds from and to. So to is bound twice, and the SQL and this binding order must change
    // together.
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
    return __db.getInvalidationTracker().createLiveData(new String[]{"encounter"}, false, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // SUM over no rows is NULL in SQLite, so an empty window yields null rather than 0. The
          // sum is a real number, and reading it with getInt drops any fraction of a second.
          if(_cursor.moveToFirst()) {
            final Integer _tmp_3;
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
