/*
 * Reads and writes the bookmarks table through ReaderDao.db, with one shared instance whose
 * context is replaced on each getInstance call. Every lookup goes through query, which always
 * sorts by pos and then offset and turns the rows into Bookmark objects. Lookups key on either
 * mapping id or book id, and the two overloads of each lookup differ only in that column.
 */
package com.android.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * The bookmarks table. Online books' bookmarks are found by mapping id, local books' by book id.
 */
public class BookmarkManager {
    private static BookmarkManager instance;
    private Context context;

    public static BookmarkManager getInstance(Context context) {
        if (instance == null) {
            instance = new BookmarkManager();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    /** All bookmarks of the book, in reading order. */
    public List<Bookmark> queryBookmarks(Integer mappingId) {
        // String.valueOf turns a null id into the text "null", which is what the query binds.
        return query("mapping_id = ?", String.valueOf(mappingId));
    }

    public List<Bookmark> queryBookmarks(Long bookId) {
        return query("book_id = ?", String.valueOf(bookId));
    }

    /** The bookmarks at chapter position pos whose offset lies from from to to. */
    public List<Bookmark> queryBookmarks(Integer mappingId, Integer pos, Integer from, int to) {
        // BETWEEN includes both ends, so with pos 3, from 1000 and to 1499, a bookmark at offset
        // 1000 or 1499 is returned.
        return query("mapping_id = ? AND pos = ? AND offset BETWEEN ? AND ?", String.valueOf(mappingId),
                String.valueOf(pos), String.valueOf(from), String.valueOf(to));
    }

    public List<Bookmark> queryBookmarks(Long bookId, Integer pos, Integer from, int to) {
        return query("book_id = ? AND pos = ? AND offset BETWEEN ? AND ?", String.valueOf(bookId),
                String.valueOf(pos), String.valueOf(from), String.valueOf(to));
    }

    public void insertBookmark(Bookmark bookmark) {
        ContentValues v = new ContentValues();
        v.put("book_id", bookmark.getBookId());
        v.put("book_cover", bookmark.getBookCover());
        v.put("pos", bookmark.getPos());
        v.put("offset", bookmark.getOffset());
        v.put("chapter_title", bookmark.getChapterTitle());
        v.put("page_content", bookmark.getPageContent());
        v.put("create_time", bookmark.getCreateTime());
        v.put("mapping_id", bookmark.getMappingId());
        // insertOrThrow gives the new row id or throws, and setId stores that id on the bookmark;
        // the bookmark's own id is never written.
        bookmark.setId(ReaderDao.db(context).insertOrThrow("bookmarks", null, v));
    }

    public void deleteBookmarks(List<Bookmark> bookmarks) {
        for (Bookmark bookmark : bookmarks) {
            // Each row is deleted in its own statement with no transaction, so if one delete
            // throws, the earlier deletions stay.
            ReaderDao.db(context).delete("bookmarks", "id = ?", new String[]{String.valueOf(bookmark.getId())});
        }
    }

    public void deleteByMappingId(Integer mappingId) {
        // Removes every bookmark of the book with that mapping id.
        ReaderDao.db(context).delete("bookmarks", "mapping_id = ?", new String[]{String.valueOf(mappingId)});
    }

    private List<Bookmark> query(String where, String... args) {
        List<Bookmark> bookmarks = new ArrayList<>();
        Cursor c = ReaderDao.db(context).query("bookmarks", null, where, args, null, null, "pos, offset");
        try {
            while (c.moveToNext()) {
                bookmarks.add(new Bookmark(ReaderDao.getLong(c, "id"), ReaderDao.getLong(c, "book_id"),
                        ReaderDao.getString(c, "book_cover"), ReaderDao.getInteger(c, "pos"),
                        ReaderDao.getInteger(c, "offset"), ReaderDao.getString(c, "chapter_title"),
                        ReaderDao.getString(c, "page_content"), ReaderDao.getInteger(c, "create_time"),
                        ReaderDao.getInteger(c, "mapping_id")));
            }
        } finally {
            // Closed in finally, so the cursor is released even if building a Bookmark throws.
            c.close();
        }
        return bookmarks;
    }
}
