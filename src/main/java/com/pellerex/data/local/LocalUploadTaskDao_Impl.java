/*
 * Implements LocalUploadTaskDao with Room for the local_upload_task table: one upsert, a delete by
 * file path, and two reads that turn rows back into LocalUploadTask objects. Each write runs
 * through CoroutinesRoom.execute inside its own beginTransaction, setTransactionSuccessful and
 * endTransaction, so a bind or execute that throws leaves the table unchanged. Each read prepares
 * a RoomSQLiteQuery before the suspend call, finds every column index by name, and builds entities
 * in constructor order. The cursor and query are freed in finally whether mapping succeeds or
 * throws. The insert adapter and the delete statement are built once in the constructor and reused
 * by every call.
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
import java.lang.Long;
import java.lang.Object;
import java.lang.Override;
import java.lang.String;
import java.lang.SuppressWarnings;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LocalUploadTaskDao_Impl implements LocalUploadTaskDao {
  // The database that every statement and transaction of this DAO runs against, as passed to the
  // constructor.
  private final RoomDatabase __db;

  // Writes whole LocalUploadTask rows; both the SQL text and the binding order live in this one
  // adapter.
  private final EntityInsertionAdapter<LocalUploadTask> __insertionAdapterOfLocalUploadTask;

  // Shared DELETE statement. acquire hands out a compiled statement and release returns it for
  // reuse, so release has to happen even when the delete throws.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByPath;

  public LocalUploadTaskDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLocalUploadTask = new EntityInsertionAdapter<LocalUploadTask>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // INSERT OR REPLACE: if the new row clashes with an existing one on a primary or unique
        // key, SQLite removes the old row and inserts the new one, so upsert does not fail on a
        // duplicate.
        return "INSERT OR REPLACE INTO `local_upload_task` (`filePath`,`fileName`,`fileSize`,`fileMd5`,`totalChunks`,`serverTaskId`,`uploadedChunks`,`status`,`ownerId`,`spaceId`,`serverUrl`,`mimeType`,`folderId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final LocalUploadTask entity) {
        // Indices 1 to 13 follow the column list in createQuery one for one. Adding or reordering
        // a column means changing both places together.
        statement.bindString(1, entity.getFilePath());
        statement.bindString(2, entity.getFileName());
        statement.bindLong(3, entity.getFileSize());
        statement.bindString(4, entity.getFileMd5());
        statement.bindLong(5, entity.getTotalChunks());
        // serverTaskId is a nullable Long. A null is bound as SQL NULL, because unboxing it for
        // bindLong would throw NullPointerException.
        if (entity.getServerTaskId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getServerTaskId());
        }
        statement.bindString(7, entity.getUploadedChunks());
        statement.bindString(8, entity.getStatus());
        statement.bindLong(9, entity.getOwnerId());
        statement.bindLong(10, entity.getSpaceId());
        statement.bindString(11, entity.getServerUrl());
        statement.bindString(12, entity.getMimeType());
        // folderId may also be null and is handled the same way as serverTaskId.
        if (entity.getFolderId() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getFolderId());
        }
      }
    };
    this.__preparedStmtOfDeleteByPath = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The file path is the only parameter. A path with no row deletes nothing and raises no
        // error.
        final String _query = "DELETE FROM local_upload_task WHERE filePath = ?";
        return _query;
      }
    };
  }

  @Override
  public Object upsert(final LocalUploadTask task, final Continuation<? super Unit> $completion) {
    // The flag true makes Room treat this work as a write transaction. The explicit begin and end
    // below make the single insert atomic.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // insert binds the entity through bind above and then executes the statement.
          __insertionAdapterOfLocalUploadTask.insert(task);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteByPath(final String path, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The path is bound before the transaction opens. The outer finally returns the statement
        // even if the transaction code throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByPath.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, path);
        try {
          __db.beginTransaction();
          try {
            // The count of deleted rows is ignored, so deleting zero rows counts as success.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteByPath.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getPending(final Continuation<? super List<LocalUploadTask>> $completion) {
    // Status is compared with the literal 'pending', so rows with any other value, including a
    // different case such as 'Pending', are left out.
    final String _sql = "SELECT * FROM local_upload_task WHERE status = 'pending'";
    // Zero arguments, because the SQL has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Lets Room abort the running query when the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The flag false means a plain read that is not wrapped in a transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<LocalUploadTask>>() {
      @Override
      @NonNull
      public List<LocalUploadTask> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indices are looked up by name once per query. A missing column throws
          // IllegalArgumentException before any row is read.
          final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "fileSize");
          final int _cursorIndexOfFileMd5 = CursorUtil.getColumnIndexOrThrow(_cursor, "fileMd5");
          final int _cursorIndexOfTotalChunks = CursorUtil.getColumnIndexOrThrow(_cursor, "totalChunks");
          final int _cursorIndexOfServerTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverTaskId");
          final int _cursorIndexOfUploadedChunks = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadedChunks");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerId");
          final int _cursorIndexOfSpaceId = CursorUtil.getColumnIndexOrThrow(_cursor, "spaceId");
          final int _cursorIndexOfServerUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "serverUrl");
          final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
          final int _cursorIndexOfFolderId = CursorUtil.getColumnIndexOrThrow(_cursor, "folderId");
          // The list is sized from getCount. A query with no matching rows returns an empty list,
          // not null.
          final List<LocalUploadTask> _result = new ArrayList<LocalUploadTask>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final LocalUploadTask _item;
            final String _tmpFilePath;
            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            final String _tmpFileName;
            _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            final long _tmpFileSize;
            _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
            final String _tmpFileMd5;
            _tmpFileMd5 = _cursor.getString(_cursorIndexOfFileMd5);
            final int _tmpTotalChunks;
            _tmpTotalChunks = _cursor.getInt(_cursorIndexOfTotalChunks);
            final Long _tmpServerTaskId;
            // isNull is checked first because getLong on a NULL column returns 0, which could not
            // be told apart from a real id.
            if (_cursor.isNull(_cursorIndexOfServerTaskId)) {
              _tmpServerTaskId = null;
            } else {
              _tmpServerTaskId = _cursor.getLong(_cursorIndexOfServerTaskId);
            }
            final String _tmpUploadedChunks;
            _tmpUploadedChunks = _cursor.getString(_cursorIndexOfUploadedChunks);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final long _tmpOwnerId;
            _tmpOwnerId = _cursor.getLong(_cursorIndexOfOwnerId);
            final long _tmpSpaceId;
            _tmpSpaceId = _cursor.getLong(_cursorIndexOfSpaceId);
            final String _tmpServerUrl;
            _tmpServerUrl = _cursor.getString(_cursorIndexOfServerUrl);
            final String _tmpMimeType;
            _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
            final Long _tmpFolderId;
            if (_cursor.isNull(_cursorIndexOfFolderId)) {
              _tmpFolderId = null;
            } else {
              _tmpFolderId = _cursor.getLong(_cursorIndexOfFolderId);
            }
            // The argument order matches the table columns, with the two nullable ids passed as
            // boxed Long values.
            _item = new LocalUploadTask(_tmpFilePath, _tmpFileName, _tmpFileSize, _tmpFileMd5, _tmpTotalChunks, _tmpServerTaskId, _tmpUploadedChunks, _tmpStatus, _tmpOwnerId, _tmpSpaceId, _tmpServerUrl, _tmpMimeType, _tmpFolderId);
            _result.add(_item);
          }
          // Rows come back in whatever order SQLite returns them, since the query has no ORDER BY.
          return _result;
        } finally {
          // Freeing both in finally means a row that fails to map still closes the cursor and
          // returns the query.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getByPath(final String path, final Continuation<? super LocalUploadTask> $completion) {
    // LIMIT 1 gives at most one row, even if several rows share the same path.
    final String _sql = "SELECT * FROM local_upload_task WHERE filePath = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The path is bound here, before the suspend call. The callable then only runs the prepared
    // query.
    _statement.bindString(_argIndex, path);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<LocalUploadTask>() {
      @Override
      @Nullable
      public LocalUploadTask call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "fileSize");
          final int _cursorIndexOfFileMd5 = CursorUtil.getColumnIndexOrThrow(_cursor, "fileMd5");
          final int _cursorIndexOfTotalChunks = CursorUtil.getColumnIndexOrThrow(_cursor, "totalChunks");
          final int _cursorIndexOfServerTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverTaskId");
          final int _cursorIndexOfUploadedChunks = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadedChunks");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerId");
          final int _cursorIndexOfSpaceId = CursorUtil.getColumnIndexOrThrow(_cursor, "spaceId");
          final int _cursorIndexOfServerUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "serverUrl");
          final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
          final int _cursorIndexOfFolderId = CursorUtil.getColumnIndexOrThrow(_cursor, "folderId");
          final LocalUploadTask _result;
          // moveToFirst returns false on an empty result, so an unknown path yields null instead
          // of throwing.
          if (_cursor.moveToFirst()) {
            final String _tmpFilePath;
            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            final String _tmpFileName;
            _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            final long _tmpFileSize;
            _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
            final String _tmpFileMd5;
            _tmpFileMd5 = _cursor.getString(_cursorIndexOfFileMd5);
            final int _tmpTotalChunks;
            _tmpTotalChunks = _cursor.getInt(_cursorIndexOfTotalChunks);
            final Long _tmpServerTaskId;
            if (_cursor.isNull(_cursorIndexOfServerTaskId)) {
              _tmpServerTaskId = null;
            } else {
              _tmpServerTaskId = _cursor.getLong(_cursorIndexOfServerTaskId);
            }
            final String _tmpUploadedChunks;
            _tmpUploadedChunks = _cursor.getString(_cursorIndexOfUploadedChunks);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final long _tmpOwnerId;
            _tmpOwnerId = _cursor.getLong(_cursorIndexOfOwnerId);
            final long _tmpSpaceId;
            _tmpSpaceId = _cursor.getLong(_cursorIndexOfSpaceId);
            final String _tmpServerUrl;
            _tmpServerUrl = _cursor.getString(_cursorIndexOfServerUrl);
            final String _tmpMimeType;
            _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
            final Long _tmpFolderId;
            if (_cursor.isNull(_cursorIndexOfFolderId)) {
              _tmpFolderId = null;
            } else {
              _tmpFolderId = _cursor.getLong(_cursorIndexOfFolderId);
            }
            _result = new LocalUploadTask(_tmpFilePath, _tmpFileName, _tmpFileSize, _tmpFileMd5, _tmpTotalChunks, _tmpServerTaskId, _tmpUploadedChunks, _tmpStatus, _tmpOwnerId, _tmpSpaceId, _tmpServerUrl, _tmpMimeType, _tmpFolderId);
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

  // No type converters are needed, because every column maps directly to a String, long, int or
  // Long.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
