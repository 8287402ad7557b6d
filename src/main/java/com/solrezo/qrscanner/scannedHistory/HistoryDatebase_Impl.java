/*
 * Provides the Room implementation of the History database, with a single `History` table holding
 * scan text, type, date, scan type and image bytes. `createOpenHelper` wires a version-1 delegate
 * into `RoomOpenHelper`. That delegate creates the schema, checks the on-disk table against the
 * expected columns, and passes open, create and destructive-migration events to registered
 * callbacks. `onOpen` stores the database and starts invalidation tracking before any callback
 * runs. `historyDao` hands out one lazily built DAO, and `clearAllTables` empties the table off
 * the main thread.
 */
package com.solrezo.qrscanner.scannedHistory;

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

public final class HistoryDatebase_Impl extends HistoryDatebase {
    /**
     * Volatile so the unlocked read in historyDao sees a fully constructed DAO once another thread
     * has published it inside the lock.
     */
    private volatile HistoryDao _historyDao;

    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration databaseConfiguration) {
        // The identity hash passed here as the first string is the same one written into
        // room_master_table by createAllTables, so a fresh database and the expected identity
        // agree.
        return databaseConfiguration.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(databaseConfiguration.context).name(databaseConfiguration.name).callback(new RoomOpenHelper(databaseConfiguration, new RoomOpenHelper.Delegate(1) {
            public void createAllTables(SupportSQLiteDatabase supportSQLiteDatabase) {
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `History` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `Text` TEXT, `Type` TEXT, `Date` TEXT, `ScaneType` TEXT, `Image` BLOB)");
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Fixed key 42 with INSERT OR REPLACE keeps exactly one identity row, however
                // often this runs.
                supportSQLiteDatabase.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '323c300b0423083079c4055f56a15575')");
            }

            // Only History is dropped; room_master_table stays, and callbacks are told a
            // destructive migration happened.
            public void dropAllTables(SupportSQLiteDatabase supportSQLiteDatabase) {
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `History`");
                if (HistoryDatebase_Impl.this.mCallbacks != null) {
                    int size = HistoryDatebase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) HistoryDatebase_Impl.this.mCallbacks.get(i)).onDestructiveMigration(supportSQLiteDatabase);
                    }
                }
            }

            public void onCreate(SupportSQLiteDatabase supportSQLiteDatabase) {
                if (HistoryDatebase_Impl.this.mCallbacks != null) {
                    int size = HistoryDatebase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) HistoryDatebase_Impl.this.mCallbacks.get(i)).onCreate(supportSQLiteDatabase);
                    }
                }
            }

            public void onOpen(SupportSQLiteDatabase supportSQLiteDatabase) {
                // The database and invalidation tracker must be set before callbacks run, so a
                // callback can already query and observe tables.
                HistoryDatebase_Impl.this.mDatabase = supportSQLiteDatabase;
                HistoryDatebase_Impl.this.internalInitInvalidationTracker(supportSQLiteDatabase);
                if (HistoryDatebase_Impl.this.mCallbacks != null) {
                    int size = HistoryDatebase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) HistoryDatebase_Impl.this.mCallbacks.get(i)).onOpen(supportSQLiteDatabase);
                    }
                }
            }

            // Drops full-text-search sync triggers before a migration, although no FTS table is
            // declared here.
            public void onPreMigrate(SupportSQLiteDatabase db) {
                DBUtil.dropFtsSyncTriggers(db);
            }

            public void onPostMigrate(SupportSQLiteDatabase supportSQLiteDatabase) {
            }

            // Expected layout: only id is NOT NULL and has primary-key position 1, while the
            // others use 0. Empty sets mean no foreign keys or indices are expected.
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase supportSQLiteDatabase) {
                HashMap hashMap = new HashMap(6);
                hashMap.put("id", new TableInfo.Column("id", "INTEGER", true, 1, (String) null, 1));
                hashMap.put("Text", new TableInfo.Column("Text", "TEXT", false, 0, (String) null, 1));
                hashMap.put("Type", new TableInfo.Column("Type", "TEXT", false, 0, (String) null, 1));
                hashMap.put("Date", new TableInfo.Column("Date", "TEXT", false, 0, (String) null, 1));
                hashMap.put("ScaneType", new TableInfo.Column("ScaneType", "TEXT", false, 0, (String) null, 1));
                hashMap.put("Image", new TableInfo.Column("Image", "BLOB", false, 0, (String) null, 1));
                TableInfo tableInfo = new TableInfo("History", hashMap, new HashSet(0), new HashSet(0));
                TableInfo read = TableInfo.read(supportSQLiteDatabase, "History");
                // Any column difference fails, e.g. an on-disk Image column typed TEXT instead of
                // BLOB. The message then prints both the expected and the found layout.
                if (tableInfo.equals(read)) {
                    return new RoomOpenHelper.ValidationResult(true, (String) null);
                }
                return new RoomOpenHelper.ValidationResult(false, "History(com.solrezo.qrscanner.scannedHistory.History).\n Expected:\n" + tableInfo + "\n Found:\n" + read);
            }
        }, "323c300b0423083079c4055f56a15575", "d8850df92063233fceb78d8c73cc7f68")).build());
    }

    public InvalidationTracker createInvalidationTracker() {
        // Only History is tracked; the empty maps mean no shadow tables or views.
        return new InvalidationTracker(this, new HashMap(0), new HashMap(0), "History");
    }

    public void clearAllTables() {
        // Throws if called on the main thread, because the delete and VACUUM block.
        super.assertNotMainThread();
        SupportSQLiteDatabase writableDatabase = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            writableDatabase.execSQL("DELETE FROM `History`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Runs after the transaction ends: a full WAL checkpoint, then VACUUM only when no
            // outer transaction is still open, because SQLite refuses VACUUM inside one.
            writableDatabase.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!writableDatabase.inTransaction()) {
                writableDatabase.execSQL("VACUUM");
            }
        }
    }

    public HistoryDao historyDao() {
        HistoryDao historyDao;
        // Fast path without locking; the synchronized block rechecks so two racing threads still
        // create only one DAO.
        if (this._historyDao != null) {
            return this._historyDao;
        }
        synchronized (this) {
            if (this._historyDao == null) {
                this._historyDao = new HistoryDao_Impl(this);
            }
            historyDao = this._historyDao;
        }
        return historyDao;
    }
}
