/*
 * Wraps one SQLiteDatabase and offers cursor readers by column name. db(context) fetches the
 * shared instance through AppApplication.getDao.
 */
package com.android.tools;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mellevia.reader.AppApplication;

/**
 * Handle on the open "reader-db" database that the DAOs and stores work on, with the cursor
 * helpers they share.
 */
public class ReaderDao {
    private final SQLiteDatabase db;

    public ReaderDao(SQLiteDatabase db) {
        this.db = db;
    }

    public SQLiteDatabase getDatabase() {
        return db;
    }

    static SQLiteDatabase db(Context context) {
        return AppApplication.getDao(context).getDatabase();
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException for an unknown column. An SQL NULL
     * cell gives null here instead of a number.
     */
    static Integer getInteger(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : cursor.getInt(index);
    }

    static Long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : cursor.getLong(index);
    }

    /**
     * getInt and getString do no NULL check, so for a NULL cell the result is whatever the Cursor
     * returns. getInteger or getLong are the readers that report NULL.
     */
    static int getInt(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    static String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }
}
