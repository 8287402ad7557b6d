/*
 * Carries out the history operations as SQL against the Generate table of a RoomDatabase. The
 * constructor builds one reusable statement helper for each write operation. Each write method
 * runs its helper inside a transaction and marks it successful only after the statement has run,
 * so an exception skips that mark and endTransaction still runs in finally. Rows carry six columns
 * bound by position, and the barcode format is converted to and from a string by Converter.
 * getHistoryList reads every row through a cursor and builds a new Generate for each one.
 */
package com.solrezo.qrscanner.generatedHistory;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.solrezo.qrscanner.Converter;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class GenerateHistoryDeo_Impl implements GenerateHistoryDeo {
  // The database shared by every operation here; all transactions are opened on it.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Generate> __insertionAdapterOfGenerate;

  private final EntityDeletionOrUpdateAdapter<Generate> __deletionAdapterOfGenerate;

  private final EntityDeletionOrUpdateAdapter<Generate> __updateAdapterOfGenerate;

  private final SharedSQLiteStatement __preparedStmtOfDeleteall;

  public GenerateHistoryDeo_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGenerate = new EntityInsertionAdapter<Generate>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) stores an id of 0 as NULL, so SQLite picks the key when id is the integer
        // primary key; OR ABORT makes a constraint conflict throw and end the statement.
        return "INSERT OR ABORT INTO `Generate` (`id`,`Text`,`Type`,`Date`,`ScaneType`,`Image`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Generate value) {
        // Positions 1 to 6 follow the column list in the query: id, Text, Type, Date, ScaneType,
        // Image.
        stmt.bindLong(1, value.id);
        if (value.text == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.text);
        }
        final String _tmp;
        // The barcode format is stored as one string. getHistoryList turns it back with
        // Converter.stringToFormat.
        _tmp = Converter.formatToString(value.type);
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        if (value.date == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.date);
        }
        if (value.scanetype == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.scanetype);
        }
        // The image is bound as raw bytes, or NULL when the field is null.
        if (value.image == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindBlob(6, value.image);
        }
      }
    };
    this.__deletionAdapterOfGenerate = new EntityDeletionOrUpdateAdapter<Generate>(__db) {
      @Override
      public String createQuery() {
        // Only the id is used to find the row; the entity's other fields are ignored.
        return "DELETE FROM `Generate` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Generate value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__updateAdapterOfGenerate = new EntityDeletionOrUpdateAdapter<Generate>(__db) {
      @Override
      public String createQuery() {
        // Position 7 is the WHERE id, bound to the same value as position 1, so the row keeps its
        // key while the other columns are overwritten.
        return "UPDATE OR ABORT `Generate` SET `id` = ?,`Text` = ?,`Type` = ?,`Date` = ?,`ScaneType` = ?,`Image` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Generate value) {
        stmt.bindLong(1, value.id);
        if (value.text == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.text);
        }
        final String _tmp;
        _tmp = Converter.formatToString(value.type);
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        if (value.date == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.date);
        }
        if (value.scanetype == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.scanetype);
        }
        if (value.image == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindBlob(6, value.image);
        }
        stmt.bindLong(7, value.id);
      }
    };
    // One compiled statement shared across calls; each use must acquire it and then release it.
    this.__preparedStmtOfDeleteall = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Generate";
        return _query;
      }
    };
  }

  @Override
  public void insertHistory(final Generate generate) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfGenerate.insert(generate);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteHistory(final Generate generate) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfGenerate.handle(generate);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateHistory(final Generate generate) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfGenerate.handle(generate);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteall() {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction opens and released in finally, so it is returned for reuse
    // even if the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteall.acquire();
    __db.beginTransaction();
    try {
      // Removes every row; the returned count is ignored.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteall.release(_stmt);
    }
  }

  @Override
  public List<Generate> getHistoryList() {
    final String _sql = "SELECT * FROM Generate";
    // The query has no parameters, so 0 arguments are bound.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each lookup throws if the column is missing, so a schema mismatch fails before any row is
      // read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "Text");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "Type");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "Date");
      final int _cursorIndexOfScanetype = CursorUtil.getColumnIndexOrThrow(_cursor, "ScaneType");
      final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "Image");
      // The list is sized to the row count; an empty table gives an empty list, never null.
      final List<Generate> _result = new ArrayList<Generate>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Generate _item;
        _item = new Generate();
        // A NULL id reads as 0, and NULL text columns read as null.
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.text = _cursor.getString(_cursorIndexOfText);
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfType);
        // Converts the stored string back into the format that formatToString wrote.
        _item.type = Converter.stringToFormat(_tmp);
        _item.date = _cursor.getString(_cursorIndexOfDate);
        _item.scanetype = _cursor.getString(_cursorIndexOfScanetype);
        _item.image = _cursor.getBlob(_cursorIndexOfImage);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs even when reading a row throws, so the cursor is closed and the query object is
      // released every time.
      _cursor.close();
      _statement.release();
    }
  }
}
