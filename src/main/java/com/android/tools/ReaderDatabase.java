/*
 * Wraps one open SQLite connection and hands out ReaderDao objects that all work on it. The nested
 * helpers decide how the file is created and upgraded: OpenHelper builds the whole schema in a
 * single onCreate, and OpenHelperImpl adds an upgrade step that leaves the tables alone and only
 * raises an application flag. A caller opens the database through OpenHelperImpl and passes the
 * resulting SQLiteDatabase to the constructor.
 */
package com.android.tools;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mellevia.reader.AppApplication;

/**
 * The one "reader-db" database: shelf books, chapters, bookmarks, remarks, cache tasks, font
 * downloads, background presets and book records.
 */
public class ReaderDatabase {
    /**
     * SQLiteOpenHelper compares this with the version stored in the file. A new file gets
     * onCreate, and a file with a lower version gets onUpgrade.
     */
    public static final int SCHEMA_VERSION = 1;

    /**
     * This class never opens or closes the connection, and every DAO it creates shares it.
     */
    private final SQLiteDatabase db;

    public ReaderDatabase(SQLiteDatabase db) {
        this.db = db;
    }

    public ReaderDao newDao() {
        return new ReaderDao(db);
    }

    /** Creates every table of the schema. */
    public static abstract class OpenHelper extends SQLiteOpenHelper {
        /**
         * OpenHelper stays abstract because onUpgrade is left to subclasses. The version passed up
         * is always SCHEMA_VERSION.
         */
        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        /**
         * SQLiteOpenHelper runs this once, on a file with no schema, inside a transaction, so a
         * failing statement leaves no partial set of tables.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE books (id INTEGER PRIMARY KEY AUTOINCREMENT, remote_id INTEGER,"
                    + " mapping_id INTEGER, book_name TEXT, author TEXT, intro TEXT, category TEXT, file_type TEXT,"
                    + " publisher TEXT, version TEXT, file_path TEXT, image_url TEXT, is_online INTEGER,"
                    + " status INTEGER, chapter_index INTEGER, chapter_pos INTEGER, source_id INTEGER,"
                    + " chapter_offset INTEGER, percent REAL, chapter_count INTEGER, has_update INTEGER,"
                    + " simplified INTEGER, update_time INTEGER, last_chapter TEXT)");
            // The UNIQUE pair makes a second row with the same mapping_id and chapter_id a
            // constraint conflict. SQLite treats NULLs as distinct here, so rows with a null in
            // either column never collide.
            db.execSQL("CREATE TABLE chapters (id INTEGER PRIMARY KEY AUTOINCREMENT, book_id INTEGER,"
                    + " source_id INTEGER, book_name TEXT, title TEXT, url TEXT, file_path TEXT, content_hash TEXT,"
                    + " chapter_index INTEGER, chapter_pos INTEGER, status INTEGER, is_online INTEGER,"
                    + " offset INTEGER, update_time INTEGER, mapping_id INTEGER, chapter_id TEXT,"
                    + " UNIQUE(mapping_id, chapter_id))");
            db.execSQL("CREATE INDEX chapters_book ON chapters (book_id, chapter_index)");
            db.execSQL("CREATE TABLE bookmarks (id INTEGER PRIMARY KEY AUTOINCREMENT, book_id INTEGER,"
                    + " book_cover TEXT, pos INTEGER, offset INTEGER, chapter_title TEXT, page_content TEXT,"
                    + " create_time INTEGER, mapping_id INTEGER)");
            // Unlike the other tables, create_time here is text, which SQLite fills with local
            // time when an insert leaves it out.
            db.execSQL("CREATE TABLE BookRemarks (id INTEGER PRIMARY KEY AUTOINCREMENT, book_id INTEGER,"
                    + " percent REAL, begin_pos INTEGER, begin_offset INTEGER, end_pos INTEGER, end_offset INTEGER,"
                    + " content TEXT, comment TEXT, chapter TEXT, color INTEGER, layout_param INTEGER,"
                    + " page_begin_pos INTEGER, page_begin_offset INTEGER,"
                    + " create_time TEXT DEFAULT (datetime('now','localtime')), update_time TEXT)");
            db.execSQL("CREATE INDEX remarks_book ON BookRemarks (book_id)");
            db.execSQL("CREATE TABLE cache_tasks (id INTEGER PRIMARY KEY AUTOINCREMENT, book_id INTEGER,"
                    + " title TEXT, cover TEXT, start_chapter INTEGER, end_chapter INTEGER, chapter_index INTEGER,"
                    + " status INTEGER, create_time INTEGER, update_time INTEGER, mapping_id INTEGER)");
            // Because url is unique, there is one record per address, and a new row starts with
            // status -1 unless the insert sets one.
            db.execSQL("CREATE TABLE download_records (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                    + " extension TEXT, url TEXT UNIQUE, preview_url TEXT, file_size INTEGER,"
                    + " status INTEGER DEFAULT -1, download_id INTEGER, file_path TEXT)");
            db.execSQL("CREATE TABLE brightness_presets (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                    + " type INTEGER, bg_image TEXT, text_color INTEGER, title_text_color INTEGER,"
                    + " create_time INTEGER)");
            db.execSQL("CREATE TABLE book_records (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                    + " create_time INTEGER)");
        }
    }

    /**
     * After a schema upgrade the chapter rows are re-keyed once: the flag starts MainActivity's
     * migration task.
     */
    public static class OpenHelperImpl extends OpenHelper {
        public OpenHelperImpl(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        /**
         * Alters no table, so the schema stays as onCreate made it and the application flag is the
         * only trace of the upgrade. It runs only when the stored version is below SCHEMA_VERSION.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            AppApplication.getInstance().setPendingFlag(true);
        }
    }
}
