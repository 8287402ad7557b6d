package com.solrezo.qrscanner.generatedHistory;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The generated-code history database; Room builds GenerateDatabase_Impl, found by its name. One instance
 * serves the whole app, and it allows queries on the main thread, where the history screen clears.
 */
public abstract class GenerateDatabase extends RoomDatabase {
    private static GenerateDatabase instance;

    public abstract GenerateHistoryDeo historyDao();

    public static synchronized GenerateDatabase getInstance(Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context.getApplicationContext(), GenerateDatabase.class, "generate_database")
                    .allowMainThreadQueries()
                    .build();
        }
        return instance;
    }
}
