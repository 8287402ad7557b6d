/*
 * Opens, creates, checks and clears the SQLite file behind GenerateDatabase, and hands out its one
 * DAO. createOpenHelper gives Room a delegate that builds the tables on first open and, on later
 * opens, compares the live Generate table with the expected columns. Each open also stores the
 * database in mDatabase and starts change tracking before any callbacks run. historyDao builds one
 * GenerateHistoryDeo_Impl bound to this instance, and all callers share it.
 */
package com.solrezo.qrscanner.generatedHistory;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Room database implementation with a single `Generate` table at schema version 1.
 */
public final class GenerateDatabase_Impl extends GenerateDatabase {
    /**
     * Written once inside the lock in historyDao; volatile so a thread reading it without the lock
     * sees a fully built object.
     */
    private volatile GenerateHistoryDeo _generateHistoryDeo;

    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration databaseConfiguration) {
        // The first hash passed after the delegate is the same value that createAllTables writes
        // into room_master_table. A file made by this code therefore passes Room's identity check
        // on later opens.
        return databaseConfiguration.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(databaseConfiguration.context).name(databaseConfiguration.name).callback(new RoomOpenHelper(databaseConfiguration, new RoomOpenHelper.Delegate(1) {
            public void createAllTables(SupportSQLiteDatabase supportSQLiteDatabase) {
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `Generate` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `Text` TEXT, `Type` TEXT, `Date` TEXT, `ScaneType` TEXT, `Image` BLOB)");
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Room reads this row back on later opens; INSERT OR REPLACE keeps only one such
                // row.
                supportSQLiteDatabase.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '32b919d18cfaca89383f6000dcc9c031')");
            }

            // Used on a destructive rebuild: it drops only Generate, then tells each registered
            // callback, in list order, before the tables are made again.
            public void dropAllTables(SupportSQLiteDatabase supportSQLiteDatabase) {
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `Generate`");
                if (GenerateDatabase_Impl.this.mCallbacks != null) {
                    int size = GenerateDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) GenerateDatabase_Impl.this.mCallbacks.get(i)).onDestructiveMigration(supportSQLiteDatabase);
                    }
                }
            }

            public void onCreate(SupportSQLiteDatabase supportSQLiteDatabase) {
                if (GenerateDatabase_Impl.this.mCallbacks != null) {
                    int size = GenerateDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) GenerateDatabase_Impl.this.mCallbacks.get(i)).onCreate(supportSQLiteDatabase);
                    }
                }
            }

            public void onOpen(SupportSQLiteDatabase supportSQLiteDatabase) {
                // Stores the open database before starting change tracking, so RoomDatabase and
                // the tracker have it before user callbacks see the database.
                GenerateDatabase_Impl.this.mDatabase = supportSQLiteDatabase;
                GenerateDatabase_Impl.this.internalInitInvalidationTracker(supportSQLiteDatabase);
                if (GenerateDatabase_Impl.this.mCallbacks != null) {
                    int size = GenerateDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) GenerateDatabase_Impl.this.mCallbacks.get(i)).onOpen(supportSQLiteDatabase);
                    }
                }
            }

            public void onPreMigrate(SupportSQLiteDatabase db) {
                // Removes any full-text-search sync triggers before a migration runs; this schema
                // declares no FTS tables.
                DBUtil.dropFtsSyncTriggers(db);
            }

            public void onPostMigrate(SupportSQLiteDatabase supportSQLiteDatabase) {
            }

            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase supportSQLiteDatabase) {
                // Expected shape: id is the only NOT NULL column and the only key column (primary
                // key position 1); every other column has position 0.
                HashMap hashMap = new HashMap(6);
                hashMap.put("id", new TableInfo.Column("id", "INTEGER", true, 1, (String) null, 1));
                hashMap.put("Text", new TableInfo.Column("Text", "TEXT", false, 0, (String) null, 1));
                hashMap.put("Type", new TableInfo.Column("Type", "TEXT", false, 0, (String) null, 1));
                hashMap.put("Date", new TableInfo.Column("Date", "TEXT", false, 0, (String) null, 1));
                hashMap.put("ScaneType", new TableInfo.Column("ScaneType", "TEXT", false, 0, (String) null, 1));
                hashMap.put("Image", new TableInfo.Column("Image", "BLOB", false, 0, (String) null, 1));
                TableInfo tableInfo = new TableInfo("Generate", hashMap, new HashSet(0), new HashSet(0));
                TableInfo read = TableInfo.read(supportSQLiteDatabase, "Generate");
                // Any difference, such as a missing or retyped column, fails validation, and the
                // message lists both the expected and the found shape.
                if (tableInfo.equals(read)) {
                    return new RoomOpenHelper.ValidationResult(true, (String) null);
                }
                return new RoomOpenHelper.ValidationResult(false, "Generate(com.solrezo.qrscanner.generatedHistory.Generate).\n Expected:\n" + tableInfo + "\n Found:\n" + read);
            }
        }, "32b919d18cfaca89383f6000dcc9c031", "d40d1f0113968657c4d8d36be3642950")).build());
    }

    public InvalidationTracker createInvalidationTracker() {
        // `Generate` is the only table watched for changes.
        return new InvalidationTracker(this, new HashMap(0), new HashMap(0), "Generate");
    }

    public void clearAllTables() {
        super.assertNotMainThread();
        SupportSQLiteDatabase writableDatabase = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            // Removes every row but keeps the table; SQLite's AUTOINCREMENT counter survives a
            // DELETE, so new keys continue after the highest key used before.
            writableDatabase.execSQL("DELETE FROM `Generate`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Runs after endTransaction, so it sees the committed delete. The checkpoint moves WAL
            // pages into the main file, and VACUUM, which SQLite refuses inside a transaction, is
            // skipped while an outer transaction is still open.
            writableDatabase.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!writableDatabase.inTransaction()) {
                writableDatabase.execSQL("VACUUM");
            }
        }
    }

    public GenerateHistoryDeo historyDao() {
        GenerateHistoryDeo generateHistoryDeo;
        // Double-checked locking: the fast path reads the volatile field without the lock, and the
        // second check inside the lock stops two threads from each building a DAO.
        if (this._generateHistoryDeo != null) {
            return this._generateHistoryDeo;
        }
        synchronized (this) {
            if (this._generateHistoryDeo == null) {
                this._generateHistoryDeo = new GenerateHistoryDeo_Impl(this);
            }
            generateHistoryDeo = this._generateHistoryDeo;
        }
        return generateHistoryDeo;
    }
}
