/*
 * Gives access to the chapters table in ReaderDao's database. Every lookup is a where clause
 * passed to query, which maps rows to ChapterInfo in chapter_index order; first turns such a list
 * into one chapter or null. saveChapter writes all columns with replace-on-conflict, and
 * saveChapters wraps many of those calls in one transaction. queryNames gives ChapterLoadTask the
 * content hashes already stored, so that it inserts only new chapters.
 */
package com.android.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The chapters table. Online chapters are keyed by mapping id and chapter id, local ones by book
 * id; lists come in chapter order.
 */
public class ChapterDao {
    /**
     * The text file shown for a chapter that failed to download; ReaderPageManager.checkChapterFile
     * writes it.
     */
    public static final String errorFilePath = new File(AppContext.getContext().getFilesDir(), "chapter_error.txt").getPath();

    private static ChapterDao instance;
    private Context context;

    public static ChapterDao getInstance(Context context) {
        if (instance == null) {
            instance = new ChapterDao();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    /**
     * The chapters of an online book, matched on mapping id.
     */
    public List<ChapterInfo> queryChapters(Integer mappingId) {
        return query("mapping_id = ?", String.valueOf(mappingId));
    }

    /** The chapters of a local book. */
    public List<ChapterInfo> queryChapters(Long bookId) {
        return query("book_id = ?", String.valueOf(bookId));
    }

    /** The chapters of an online book before chapter index n. */
    public List<ChapterInfo> queryChapters(Long bookId, Integer mappingId, int n) {
        // Matches on mapping id and on chapter_index below n; with n = 10 it returns indexes 0 to
        // 9 in order.
        return query("mapping_id = ? AND chapter_index < ?", String.valueOf(mappingId), String.valueOf(n));
    }

    /**
     * A local book's chapters in one status, e.g. status 0 for chapters not yet fetched.
     */
    public List<ChapterInfo> queryChapters(Long bookId, int status) {
        return query("book_id = ? AND status = ?", String.valueOf(bookId), String.valueOf(status));
    }

    public ChapterInfo findChapter(long bookId, String title) {
        // The title must match exactly; when several rows match, the one with the lowest chapter
        // index is returned.
        return first(query("book_id = ? AND title = ?", String.valueOf(bookId), title));
    }

    public ChapterInfo findChapter(Long bookId, Integer mappingId, Integer chapterIndex) {
        return first(query("mapping_id = ? AND chapter_index = ?", String.valueOf(mappingId), String.valueOf(chapterIndex)));
    }

    public ChapterInfo findLocalChapter(Long bookId, Integer chapterIndex) {
        return first(query("book_id = ? AND chapter_index = ?", String.valueOf(bookId), String.valueOf(chapterIndex)));
    }

    /** The content hashes of the book's chapters. */
    public Set<String> queryNames(Integer mappingId) {
        // A set, so duplicate hashes collapse; ChapterLoadTask tests each incoming chapter's hash
        // against it.
        Set<String> names = new HashSet<>();
        for (ChapterInfo chapter : queryChapters(mappingId)) {
            names.add(chapter.getContentHash());
        }
        return names;
    }

    /** Inserts the chapter or replaces the row with its id or its mapping id and chapter id. */
    public void saveChapter(ChapterInfo chapter) {
        ContentValues v = new ContentValues();
        v.put("id", chapter.getId());
        v.put("book_id", chapter.getBookId());
        v.put("source_id", chapter.getSourceId());
        v.put("book_name", chapter.getBookName());
        v.put("title", chapter.getTitle());
        v.put("url", chapter.getUrl());
        v.put("file_path", chapter.getFilePath());
        v.put("content_hash", chapter.getContentHash());
        v.put("chapter_index", chapter.getIndex());
        v.put("chapter_pos", chapter.getPos());
        v.put("status", chapter.getStatus());
        // The boolean is stored as 1 or 0; query reads it back with == 1.
        v.put("is_online", chapter.isOnline());
        v.put("offset", chapter.getOffset());
        v.put("update_time", chapter.getUpdateTime());
        v.put("mapping_id", chapter.getMappingId());
        v.put("chapter_id", chapter.getChapterId());
        // A conflicting row is deleted and the new one inserted; insertWithOnConflict returns the
        // new row id, or -1 on error, and that value becomes the chapter's id.
        chapter.setId(ReaderDao.db(context).insertWithOnConflict("chapters", null, v, SQLiteDatabase.CONFLICT_REPLACE));
    }

    public void saveChapters(List<ChapterInfo> chapters) {
        SQLiteDatabase db = ReaderDao.db(context);
        // One transaction around the loop, so a long chapter list commits once; if a save throws,
        // setTransactionSuccessful is skipped and endTransaction rolls the batch back.
        db.beginTransaction();
        try {
            for (ChapterInfo chapter : chapters) {
                saveChapter(chapter);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void deleteByMappingId(Integer mappingId) {
        // Removes every chapter row of the online book.
        ReaderDao.db(context).delete("chapters", "mapping_id = ?", new String[]{String.valueOf(mappingId)});
    }

    private static ChapterInfo first(List<ChapterInfo> chapters) {
        return chapters.isEmpty() ? null : chapters.get(0);
    }

    private List<ChapterInfo> query(String where, String... args) {
        List<ChapterInfo> chapters = new ArrayList<>();
        // All columns, ordered by chapter_index, so callers get chapters in reading order.
        Cursor c = ReaderDao.db(context).query("chapters", null, where, args, null, null, "chapter_index");
        try {
            while (c.moveToNext()) {
                chapters.add(new ChapterInfo(ReaderDao.getLong(c, "id"), ReaderDao.getLong(c, "book_id"),
                        ReaderDao.getInteger(c, "source_id"), ReaderDao.getString(c, "book_name"),
                        ReaderDao.getString(c, "title"), ReaderDao.getString(c, "url"),
                        ReaderDao.getString(c, "file_path"), ReaderDao.getString(c, "content_hash"),
                        ReaderDao.getInt(c, "chapter_index"), ReaderDao.getInt(c, "chapter_pos"),
                        ReaderDao.getInt(c, "status"), ReaderDao.getInt(c, "is_online") == 1,
                        ReaderDao.getInt(c, "offset"), ReaderDao.getInt(c, "update_time"),
                        ReaderDao.getInteger(c, "mapping_id"), ReaderDao.getString(c, "chapter_id")));
            }
        } finally {
            c.close();
        }
        return chapters;
    }
}
