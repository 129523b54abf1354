/*
 * Passes table writes, deletes and raw queries straight to the SQLiteDatabase held by
 * AppApplication's dao, adding no caching or transactions of its own. Reads come back wrapped in
 * DatabaseQuery, whose defaulted getters let a caller read a row without first checking each
 * column. Whoever calls rawQuery owns the cursor inside it and must close it.
 */
package com.android.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mellevia.reader.AppApplication;

/**
 * Thin wrapper over the one "reader-db" database, used by ReaderDataStore for the BookRemarks
 * table. Errors are thrown to the caller.
 */
public class Database {
    private final SQLiteDatabase db;

    /**
     * Private, so every wrapper comes from open.
     */
    private Database(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Each call builds a new wrapper; nothing is kept here between calls.
     */
    public static Database open(Context context) {
        return new Database(AppApplication.getDao(context).getDatabase());
    }

    public long insert(String table, ContentValues values) {
        // Returns the new row id; a failed insert throws SQLException instead of returning -1.
        return db.insertOrThrow(table, null, values);
    }

    /**
     * The cursor stays open until DatabaseQuery.close is called.
     */
    public DatabaseQuery rawQuery(String sql, String[] args) {
        return new DatabaseQuery(db.rawQuery(sql, args));
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public int delete(String table, String where, String[] args) {
        return db.delete(table, where, args);
    }

    public int update(String table, ContentValues values, String where, String[] args) {
        return db.update(table, values, where, args);
    }

    /**
     * A cursor whose getters with a default return it for a missing column (index -1) or a NULL
     * value.
     */
    public static class DatabaseQuery {
        private final Cursor cursor;

        DatabaseQuery(Cursor cursor) {
            this.cursor = cursor;
        }

        public boolean moveToNext() {
            return cursor.moveToNext();
        }

        public int getColumnIndex(String name) {
            return cursor.getColumnIndex(name);
        }

        /**
         * Unlike the getters that take a default, no check is made here: a -1 index or a NULL
         * value goes straight to the cursor.
         */
        public long getLong(int index) {
            return cursor.getLong(index);
        }

        public int getInt(int index) {
            return cursor.getInt(index);
        }

        public long getLong(int index, long def) {
            // Example: getLong(getColumnIndex("size"), 0) on a cursor with no size column gets
            // index -1 and returns 0 without touching the cursor.
            return index < 0 || cursor.isNull(index) ? def : cursor.getLong(index);
        }

        public int getInt(int index, int def) {
            return index < 0 || cursor.isNull(index) ? def : cursor.getInt(index);
        }

        public String getString(int index, String def) {
            return index < 0 || cursor.isNull(index) ? def : cursor.getString(index);
        }

        public double getDouble(int index, double def) {
            return index < 0 || cursor.isNull(index) ? def : cursor.getDouble(index);
        }

        public void close() {
            cursor.close();
        }
    }
}
