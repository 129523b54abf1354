/*
 * Reads and writes chapter-cache tasks in the cache_tasks table, mapping each row to a BookInfo2.
 * Both lookups go through query, which lists tasks with the newest update first. insert and update
 * both build their columns with toValues, so the two write the same columns. updateStatus changes
 * every row whose status is 1 at once, not one task by id.
 */
package com.android.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * The cache_tasks table: one chapter-cache task per book.
 */
public class CacheDbManager {
    private static CacheDbManager instance;
    private Context context;

    public static CacheDbManager getInstance(Context context) {
        if (instance == null) {
            instance = new CacheDbManager();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    public List<BookInfo2> getAllBooks() {
        return query(null);
    }

    public List<BookInfo2> findByMappingId(Integer mappingId) {
        return query("mapping_id = ?", String.valueOf(mappingId));
    }

    /** Inserts the task and sets its new id. */
    public void insert(BookInfo2 task) {
        // The id returned by insertOrThrow becomes the task's id, so a later update can match the
        // row; a constraint failure throws instead of returning -1.
        task.setId(ReaderDao.db(context).insertOrThrow("cache_tasks", null, toValues(task)));
    }

    public void update(BookInfo2 task) {
        // Matches the row by the task's id and rewrites every column that toValues builds.
        ReaderDao.db(context).update("cache_tasks", toValues(task), "id = ?", new String[]{String.valueOf(task.getId())});
    }

    /** Sets the status of the running task (status 1): only one task runs at a time. */
    public void updateStatus(int status) {
        ContentValues v = new ContentValues();
        v.put("status", status);
        ReaderDao.db(context).update("cache_tasks", v, "status = ?", new String[]{"1"});
    }

    private List<BookInfo2> query(String where, String... args) {
        List<BookInfo2> tasks = new ArrayList<>();
        // Ordered by update_time descending, so the most recently updated task comes first; a null
        // where with no args reads all rows.
        Cursor c = ReaderDao.db(context).query("cache_tasks", null, where, args, null, null, "update_time DESC");
        try {
            while (c.moveToNext()) {
                tasks.add(new BookInfo2(ReaderDao.getLong(c, "id"), ReaderDao.getLong(c, "book_id"),
                        ReaderDao.getString(c, "title"), ReaderDao.getString(c, "cover"),
                        ReaderDao.getInt(c, "start_chapter"), ReaderDao.getInt(c, "end_chapter"),
                        ReaderDao.getInt(c, "chapter_index"), ReaderDao.getInt(c, "status"),
                        ReaderDao.getInt(c, "create_time"), ReaderDao.getInt(c, "update_time"),
                        ReaderDao.getInteger(c, "mapping_id")));
            }
        } finally {
            c.close();
        }
        return tasks;
    }

    private static ContentValues toValues(BookInfo2 task) {
        ContentValues v = new ContentValues();
        v.put("book_id", task.getBookId());
        v.put("title", task.getTitle());
        v.put("cover", task.getCover());
        v.put("start_chapter", task.getStartChapter());
        // The task's total is stored in end_chapter and its downloaded count in chapter_index;
        // query reads those columns back into the matching constructor positions.
        v.put("end_chapter", task.getTotal());
        v.put("chapter_index", task.getDownloaded());
        v.put("status", task.getStatus());
        v.put("create_time", task.getCreateTime());
        v.put("update_time", task.getUpdateTime());
        v.put("mapping_id", task.getMappingId());
        return v;
    }
}
