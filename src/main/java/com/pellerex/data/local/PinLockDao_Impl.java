/*
 * Keeps the PIN lock state in the pin_lock table through Room. upsert writes a record, get reads
 * only the row with id 1, and reset empties the table. So get returns null both before any upsert
 * and after reset. Writes run through CoroutinesRoom.execute inside an explicit transaction. The
 * read runs outside a transaction, with a cancellation signal tied to the caller's coroutine. The
 * insert adapter and the reset statement are built once in the constructor and reused.
 */
package com.pellerex.data.local;

import android.database.Cursor;
import android.os.CancellationSignal;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import java.lang.Class;
import java.lang.Exception;
import java.lang.Object;
import java.lang.Override;
import java.lang.String;
import java.lang.SuppressWarnings;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PinLockDao_Impl implements PinLockDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<PinLockEntity> __insertionAdapterOfPinLockEntity;

  private final SharedSQLiteStatement __preparedStmtOfReset;

  public PinLockDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPinLockEntity = new EntityInsertionAdapter<PinLockEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Because conflicts replace, writing id 1 again overwrites failCount and lockedUntilMs
        // instead of adding a second row.
        return "INSERT OR REPLACE INTO `pin_lock` (`id`,`failCount`,`lockedUntilMs`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PinLockEntity entity) {
        // The id is stored as given. get reads only id 1, so a record written under any other id
        // is kept but never returned.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getFailCount());
        statement.bindLong(3, entity.getLockedUntilMs());
      }
    };
    this.__preparedStmtOfReset = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // There is no WHERE clause, so every row is removed, not only id 1.
        final String _query = "DELETE FROM pin_lock";
        return _query;
      }
    };
  }

  @Override
  public Object upsert(final PinLockEntity entity, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfPinLockEntity.insert(entity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object reset(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement has no parameters, so nothing is bound before it runs. It is released in
        // the outer finally even if the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfReset.acquire();
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfReset.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object get(final Continuation<? super PinLockEntity> $completion) {
    // The id is fixed at 1 in the SQL, so the query takes no arguments.
    final String _sql = "SELECT * FROM pin_lock WHERE id = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PinLockEntity>() {
      @Override
      @Nullable
      public PinLockEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfFailCount = CursorUtil.getColumnIndexOrThrow(_cursor, "failCount");
          final int _cursorIndexOfLockedUntilMs = CursorUtil.getColumnIndexOrThrow(_cursor, "lockedUntilMs");
          final PinLockEntity _result;
          // An empty table leaves moveToFirst false and makes the result null.
          if (_cursor.moveToFirst()) {
            final int _tmpId = _cursor.getInt(_cursorIndexOfId);
            final int _tmpFailCount = _cursor.getInt(_cursorIndexOfFailCount);
            // Read with getLong, matching the bindLong in the insert adapter, so the full 64-bit
            // value survives a round trip.
            final long _tmpLockedUntilMs = _cursor.getLong(_cursorIndexOfLockedUntilMs);
            _result = new PinLockEntity(_tmpId, _tmpFailCount, _tmpLockedUntilMs);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // No converters are needed, because id, failCount and lockedUntilMs map directly to int and
  // long.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
