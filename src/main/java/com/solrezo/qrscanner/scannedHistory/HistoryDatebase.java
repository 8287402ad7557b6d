package com.solrezo.qrscanner.scannedHistory;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The scan history database; Room builds HistoryDatebase_Impl, found by its name. One instance
 * serves the whole app, and it allows queries on the main thread, where the list deletes.
 */
public abstract class HistoryDatebase extends RoomDatabase {
    private static HistoryDatebase instance;

    public abstract HistoryDao historyDao();

    public static synchronized HistoryDatebase getInstance(Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context.getApplicationContext(), HistoryDatebase.class, "history_database")
                    .allowMainThreadQueries()
                    .build();
        }
        return instance;
    }
}
