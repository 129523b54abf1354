/*
 * Maps the books table to BookInfo objects and back through the database that ReaderDao.db
 * returns. Every read goes through query, which turns each cursor row into a BookInfo, and every
 * write builds its columns with toValues. One shared instance is kept; each getInstance call swaps
 * in the application context of the given context, and every method hands that context to
 * ReaderDao.db.
 */
package com.android.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The shelf: rows of the books table. Lists come most recently updated first.
 */
public class BookDao {
    private static BookDao instance;
    private Context context;

    public static BookDao getInstance(Context context) {
        if (instance == null) {
            instance = new BookDao();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    public List<BookInfo> getAllBooks() {
        return query(null, null, "update_time DESC", null);
    }

    public List<BookInfo> getRecentBooks(int limit) {
        // The limit is passed as text, e.g. 5 becomes "5", and applies after the ordering, so the
        // five most recently updated rows come back.
        return query(null, null, "update_time DESC", String.valueOf(limit));
    }

    /** Inserts the given online books, skipping those whose mapping id is already on the shelf. */
    public void saveBooks(List<BookInfo> books) {
        SQLiteDatabase db = ReaderDao.db(context);
        db.beginTransaction();
        // All inserts share one transaction. If any insert throws, setTransactionSuccessful is
        // skipped and endTransaction rolls back the whole batch.
        try {
            for (BookInfo book : books) {
                if (!exists(book.getMappingId())) {
                    insert(book);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Returns the new row id and sets it on the book. */
    public Long insert(BookInfo book) {
        // insertOrThrow throws instead of returning -1 when the row is rejected, so setBookId
        // never receives a failure code.
        long id = ReaderDao.db(context).insertOrThrow("books", null, toValues(book));
        book.setBookId(id);
        return id;
    }

    public boolean exists(Integer mappingId) {
        return findByMappingId(mappingId) != null;
    }

    public BookInfo findById(Long bookId) {
        return first("id = ?", String.valueOf(bookId));
    }

    public BookInfo findByMappingId(Integer mappingId) {
        return first("mapping_id = ?", String.valueOf(mappingId));
    }

    public BookInfo findByPath(String filePath) {
        return first("file_path = ?", filePath);
    }

    /** Inserts a new book (which then has its id) or updates the stored one. */
    public void save(BookInfo book) {
        // A null id means the book was never stored. Once insert sets the id, the next save takes
        // the update branch for the same row.
        if (book.getId() == null) {
            insert(book);
        } else {
            // Matches on id only; when no row has that id, nothing is written and no row is
            // created.
            ReaderDao.db(context).update("books", toValues(book), "id = ?", new String[]{String.valueOf(book.getId())});
        }
    }

    public void deleteByBookId(Long bookId) {
        ReaderDao.db(context).delete("books", "id = ?", new String[]{String.valueOf(bookId)});
    }

    /**
     * Runs query with limit "1" and gives null when nothing matches; String.valueOf turns a null
     * key into the text "null".
     */
    private BookInfo first(String where, String arg) {
        List<BookInfo> books = query(where, new String[]{arg}, null, "1");
        return books.isEmpty() ? null : books.get(0);
    }

    private List<BookInfo> query(String where, String[] args, String orderBy, String limit) {
        List<BookInfo> books = new ArrayList<>();
        Cursor c = ReaderDao.db(context).query("books", null, where, args, null, null, orderBy, limit);
        try {
            while (c.moveToNext()) {
                // The three unused constructor slots get 0, and lastReadTime gets 0L because query
                // reads no column for it. is_online and has_update come back true only for a
                // stored value of 1.
                BookInfo book = new BookInfo(ReaderDao.getLong(c, "id"), ReaderDao.getInteger(c, "remote_id"),
                        ReaderDao.getInteger(c, "mapping_id"), ReaderDao.getString(c, "book_name"),
                        ReaderDao.getString(c, "author"), ReaderDao.getString(c, "intro"),
                        ReaderDao.getString(c, "category"), ReaderDao.getString(c, "file_type"),
                        ReaderDao.getString(c, "publisher"), ReaderDao.getString(c, "version"),
                        ReaderDao.getString(c, "file_path"), ReaderDao.getString(c, "image_url"),
                        ReaderDao.getInt(c, "is_online") == 1, ReaderDao.getInt(c, "status"),
                        ReaderDao.getInt(c, "chapter_index"), ReaderDao.getInt(c, "chapter_pos"),
                        ReaderDao.getInt(c, "source_id"), ReaderDao.getInt(c, "chapter_offset"),
                        c.getDouble(c.getColumnIndexOrThrow("percent")), ReaderDao.getInt(c, "chapter_count"), 0, 0,
                        ReaderDao.getInt(c, "has_update") == 1, ReaderDao.getInt(c, "simplified"), 0L, 0,
                        ReaderDao.getInt(c, "update_time"));
                // last_chapter is not a constructor argument, so it is set after construction.
                book.setLastChapter(ReaderDao.getString(c, "last_chapter"));
                books.add(book);
            }
        } finally {
            // Closed in finally, so the cursor is released even when getColumnIndexOrThrow finds
            // no percent column and throws.
            c.close();
        }
        return books;
    }

    /**
     * Column names mirror query: chapter_pos gets getOffset and chapter_offset gets getPosition,
     * both 0 when unset. The id column is included so an update keeps the row's key, and
     * lastReadTime is never written.
     */
    private static ContentValues toValues(BookInfo book) {
        ContentValues v = new ContentValues();
        v.put("id", book.getId());
        v.put("remote_id", book.getRemoteId());
        v.put("mapping_id", book.getMappingId());
        v.put("book_name", book.getBookName());
        v.put("author", book.getAuthor());
        v.put("intro", book.getIntro());
        v.put("category", book.getCategory());
        v.put("file_type", book.getFileType());
        v.put("publisher", book.getPublisher());
        v.put("version", book.getVersion());
        v.put("file_path", book.getFilePath());
        v.put("image_url", book.getImageUrl());
        v.put("is_online", book.isOnline());
        v.put("status", book.getStatus());
        v.put("chapter_index", book.getChapterIndex());
        v.put("chapter_pos", book.getOffset());
        v.put("source_id", book.getSourceId());
        v.put("chapter_offset", book.getPosition());
        v.put("percent", book.getProgress());
        v.put("chapter_count", book.getChapterCount());
        v.put("has_update", book.isUpdate());
        v.put("simplified", book.getSimplified());
        v.put("update_time", book.getUpdateTime());
        v.put("last_chapter", book.getLastChapter());
        return v;
    }
}
