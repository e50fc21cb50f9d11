/*
 * Room database for local upload tasks and PIN lock entries at schema version 3, opened once per
 * process through getInstance. Each registered upgrade only adds columns to local_upload_task, so
 * existing rows survive the migration.
 */
package com.pellerex.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [LocalUploadTask::class, PinLockEntity::class], version = 3)
abstract class AppDatabase : RoomDatabase() {
    abstract fun localUploadTaskDao(): LocalUploadTaskDao
    abstract fun pinLockDao(): PinLockDao
    
    companion object {
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite requires a default when a NOT NULL column is added, so existing rows get
                // ownerId 0, an empty serverUrl and the generic binary MIME type.
                db.execSQL("ALTER TABLE local_upload_task ADD COLUMN ownerId INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE local_upload_task ADD COLUMN serverUrl TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE local_upload_task ADD COLUMN mimeType TEXT NOT NULL DEFAULT 'application/octet-stream'")
                db.execSQL("ALTER TABLE local_upload_task ADD COLUMN folderId INTEGER DEFAULT NULL")
            }
        }
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE local_upload_task ADD COLUMN spaceId INTEGER NOT NULL DEFAULT 0")
            }
        }
        @Volatile private var INSTANCE: AppDatabase? = null
        fun getInstance(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext, AppDatabase::class.java, "pellerex_local.db"
                ).addMigrations(MIGRATION_1_2, MIGRATION_2_3).build().also { INSTANCE = it }
            }
    }
}
