/*
 * Writes book_records rows through ReaderDao.db, using one shared instance whose context is
 * replaced with the caller's application context on every getInstance call.
 */
package com.android.tools;

import android.content.ContentValues;
import android.content.Context;

/**
 * The book_records table.
 */
public class BookStore {
    private static BookStore instance;
    private Context context;

    public static BookStore getInstance(Context context) {
        if (instance == null) {
            instance = new BookStore();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    public void insert(BookRecord record) {
        ContentValues v = new ContentValues();
        v.put("id", record.getId());
        v.put("name", record.getName());
        v.put("create_time", record.getCreateTime());
        // The record's own id is written, and insertOrThrow throws rather than returning -1 if the
        // row is rejected.
        ReaderDao.db(context).insertOrThrow("book_records", null, v);
    }
}
