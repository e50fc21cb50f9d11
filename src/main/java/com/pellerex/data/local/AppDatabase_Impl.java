/*
 * Builds and opens the on-device SQLite database behind two DAOs: one table holds PIN lock state
 * and the other holds chunked upload tasks keyed by local file path. createOpenHelper hands the
 * framework a RoomOpenHelper whose delegate creates, drops, opens and validates both tables at
 * schema version 3. The invalidation tracker watches both tables so observers are told about
 * writes. Each DAO is created lazily, once per database object, and shared through a volatile
 * field guarded by double-checked locking.
 */
package com.pellerex.data.local;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Null until pinLockDao() first runs; volatile so a thread that reads a non-null value also sees
   * a fully constructed instance.
   */
  private volatile PinLockDao _pinLockDao;

  private volatile LocalUploadTaskDao _localUploadTaskDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The 3 is the schema version; the two hash strings after the delegate are identity hashes
    // that RoomOpenHelper compares with the one stored in room_master_table, to detect a database
    // whose schema does not match this code.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // One row per integer id, holding a failure counter and a lock expiry time in
        // milliseconds.
        db.execSQL("CREATE TABLE IF NOT EXISTS `pin_lock` (`id` INTEGER NOT NULL, `failCount` INTEGER NOT NULL, `lockedUntilMs` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // filePath is the primary key, so a second task for the same path conflicts with the
        // first. serverTaskId and folderId are the only nullable columns. The DEFAULT clauses fill
        // ownerId, spaceId, serverUrl, mimeType and folderId when an insert leaves them out.
        db.execSQL("CREATE TABLE IF NOT EXISTS `local_upload_task` (`filePath` TEXT NOT NULL, `fileName` TEXT NOT NULL, `fileSize` INTEGER NOT NULL, `fileMd5` TEXT NOT NULL, `totalChunks` INTEGER NOT NULL, `serverTaskId` INTEGER, `uploadedChunks` TEXT NOT NULL, `status` TEXT NOT NULL, `ownerId` INTEGER NOT NULL DEFAULT 0, `spaceId` INTEGER NOT NULL DEFAULT 0, `serverUrl` TEXT NOT NULL DEFAULT '', `mimeType` TEXT NOT NULL DEFAULT 'application/octet-stream', `folderId` INTEGER DEFAULT NULL, PRIMARY KEY(`filePath`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Records the identity hash under id 42; INSERT OR REPLACE keeps a single row there
        // however often this runs.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '359735fab935d87bdb58eeccd5ff2f9b')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        // Runs when the framework discards data instead of migrating; the callbacks'
        // onDestructiveMigration hooks run only after both tables are gone.
        db.execSQL("DROP TABLE IF EXISTS `pin_lock`");
        db.execSQL("DROP TABLE IF EXISTS `local_upload_task`");
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // mDatabase is set before the tracker is initialized and before callbacks run, so both
        // already see the open connection.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(final SupportSQLiteDatabase db) {
        // Clears full-text-search sync triggers before any migration step alters tables.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
        // Expected columns are given as name, type, NOT NULL flag, position in the primary key (1
        // for the key column, 0 otherwise) and default value. The result is compared with what
        // TableInfo.read finds on disk, and any difference fails the open with an Expected/Found
        // report.
        final HashMap<String, TableInfo.Column> _columnsPinLock = new HashMap<String, TableInfo.Column>(3);
        _columnsPinLock.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPinLock.put("failCount", new TableInfo.Column("failCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPinLock.put("lockedUntilMs", new TableInfo.Column("lockedUntilMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPinLock = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPinLock = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPinLock = new TableInfo("pin_lock", _columnsPinLock, _foreignKeysPinLock, _indicesPinLock);
        final TableInfo _existingPinLock = TableInfo.read(db, "pin_lock");
        if (!_infoPinLock.equals(_existingPinLock)) {
          return new RoomOpenHelper.ValidationResult(false, "pin_lock(com.pellerex.data.local.PinLockEntity).\n"
                  + " Expected:\n" + _infoPinLock + "\n"
                  + " Found:\n" + _existingPinLock);
        }
        // Default values are written as SQL literals that must match the DEFAULT clauses of the
        // CREATE statement exactly; changing one side without the other makes validation fail.
        final HashMap<String, TableInfo.Column> _columnsLocalUploadTask = new HashMap<String, TableInfo.Column>(13);
        _columnsLocalUploadTask.put("filePath", new TableInfo.Column("filePath", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalUploadTask.put("fileName", new TableInfo.Column("fileName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalUploadTask.put("fileSize", new TableInfo.Column("fileSize", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalUploadTask.put("fileMd5", new TableInfo.Column("fileMd5", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalUploadTask.put("totalChunks", new TableInfo.Column("totalChunks", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalUploadTask.put("serverTaskId", new TableInfo.Column("serverTaskId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalUploadTask.put("uploadedChunks", new TableInfo.Column("uploadedChunks", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalUploadTask.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalUploadTask.put("ownerId", new TableInfo.Column("ownerId", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalUploadTask.put("spaceId", new TableInfo.Column("spaceId", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalUploadTask.put("serverUrl", new TableInfo.Column("serverUrl", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalUploadTask.put("mimeType", new TableInfo.Column("mimeType", "TEXT", true, 0, "'application/octet-stream'", TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalUploadTask.put("folderId", new TableInfo.Column("folderId", "INTEGER", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLocalUploadTask = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLocalUploadTask = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLocalUploadTask = new TableInfo("local_upload_task", _columnsLocalUploadTask, _foreignKeysLocalUploadTask, _indicesLocalUploadTask);
        final TableInfo _existingLocalUploadTask = TableInfo.read(db, "local_upload_task");
        if (!_infoLocalUploadTask.equals(_existingLocalUploadTask)) {
          return new RoomOpenHelper.ValidationResult(false, "local_upload_task(com.pellerex.data.local.LocalUploadTask).\n"
                  + " Expected:\n" + _infoLocalUploadTask + "\n"
                  + " Found:\n" + _existingLocalUploadTask);
        }
        // Reached only when both tables match their expected descriptions.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "359735fab935d87bdb58eeccd5ff2f9b", "07506430e4dd35af5b7ae32a67767079");
    // The file name comes from the Room configuration, and the open callback built above receives
    // create, upgrade and open events.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    // The factory supplied in the configuration chooses the concrete SQLite helper implementation.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No full-text shadow tables or views exist, so both maps are empty and only the two named
    // tables are tracked.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "pin_lock","local_upload_task");
  }

  @Override
  public void clearAllTables() {
    // Rejects calls made on the main thread, because the deletes and VACUUM below block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so either both tables are emptied or neither is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `pin_lock`");
      _db.execSQL("DELETE FROM `local_upload_task`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint copies the write-ahead log into the main
      // file. VACUUM then shrinks the file, but SQLite refuses VACUUM inside a transaction, so
      // that step is skipped while an outer transaction is still open on this connection.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the type converter classes its implementation reports, so Room
    // can check that the required converters were supplied when the database was built.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(PinLockDao.class, PinLockDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(LocalUploadTaskDao.class, LocalUploadTaskDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs are declared, so this set is always empty.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // Empty because no auto-migrations are declared; any schema upgrade has to come from
    // migrations supplied to the builder.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public PinLockDao pinLockDao() {
    // Fast path with no lock. The synchronized block below re-checks the field, so threads racing
    // on the first call all receive the same instance.
    if (_pinLockDao != null) {
      return _pinLockDao;
    } else {
      synchronized(this) {
        if(_pinLockDao == null) {
          _pinLockDao = new PinLockDao_Impl(this);
        }
        return _pinLockDao;
      }
    }
  }

  @Override
  public LocalUploadTaskDao localUploadTaskDao() {
    // Same lazy, double-checked creation as pinLockDao(), locking on the same monitor.
    if (_localUploadTaskDao != null) {
      return _localUploadTaskDao;
    } else {
      synchronized(this) {
        if(_localUploadTaskDao == null) {
          _localUploadTaskDao = new LocalUploadTaskDao_Impl(this);
        }
        return _localUploadTaskDao;
      }
    }
  }
}
