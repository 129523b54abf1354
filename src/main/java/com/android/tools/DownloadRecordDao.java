/*
 * Stores font download records in the download_records table through ReaderDao's database, one row
 * per url. save merges server data into existing rows without touching their download progress.
 * update rewrites a stored row by id. The finders rebuild DownloadRecord objects in id order. One
 * shared instance serves every caller.
 */
package com.android.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * The download_records table of font downloads, keyed by url.
 */
public class DownloadRecordDao {
    private static DownloadRecordDao instance;
    /**
     * Replaced with the application context on every getInstance call, so the shared instance
     * keeps no activity alive.
     */
    private Context context;

    public static DownloadRecordDao getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadRecordDao();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    /**
     * A stored record (one with an id) is written whole. A record fresh from the server is added,
     * or refreshes the row with its url while that row keeps its download state.
     */
    public void save(DownloadRecord record) {
        if (record.getId() != null) {
            update(record);
            return;
        }
        ContentValues v = new ContentValues();
        v.put("name", record.getName());
        v.put("extension", record.getExtension());
        v.put("preview_url", record.getPreviewUrl());
        v.put("file_size", record.getFileSize());
        // Tries first to refresh the row that has this url. Only when no row matched is the record
        // inserted, along with its own status, download id and file path. Example: a font already
        // downloaded with status 8, fetched again from the server, has its name and size updated
        // and stays at status 8.
        if (ReaderDao.db(context).update("download_records", v, "url = ?", new String[]{record.getUrl()}) == 0) {
            v.put("url", record.getUrl());
            v.put("status", record.getStatus());
            v.put("download_id", record.getDownloadId());
            v.put("file_path", record.getFilePath());
            // Only an insert gives the record an id; after a matched update the record still has a
            // null id. A failed insert throws SQLException.
            record.setId(ReaderDao.db(context).insertOrThrow("download_records", null, v));
        }
    }

    public void update(DownloadRecord record) {
        ContentValues v = new ContentValues();
        v.put("name", record.getName());
        v.put("extension", record.getExtension());
        v.put("url", record.getUrl());
        v.put("preview_url", record.getPreviewUrl());
        v.put("file_size", record.getFileSize());
        v.put("status", record.getStatus());
        v.put("download_id", record.getDownloadId());
        v.put("file_path", record.getFilePath());
        // Every column is overwritten, url included, so the record passed in must carry all its
        // fields, not only the changed ones.
        ReaderDao.db(context).update("download_records", v, "id = ?", new String[]{String.valueOf(record.getId())});
    }

    public DownloadRecord findByDownloadId(Long downloadId) {
        List<DownloadRecord> records = query("download_id = ?", String.valueOf(downloadId));
        // When several rows share the download id, the one with the lowest id is returned.
        return records.isEmpty() ? null : records.get(0);
    }

    /**
     * As DownloadManager.Query.setFilterByStatus: the records whose status is one of the
     * STATUS_* flags in the mask; 0 filters nothing (the font list, downloaded or not).
     */
    public List<DownloadRecord> queryByStatus(int flags) {
        // Each row's status is tested bitwise against the mask, so flags 8 | 16 picks rows whose
        // status has either of those bits set.
        return flags == 0 ? query(null) : query("(status & ?) != 0", String.valueOf(flags));
    }

    private List<DownloadRecord> query(String where, String... args) {
        List<DownloadRecord> records = new ArrayList<>();
        // Rows come back in id order. file_size is read with getColumnIndexOrThrow, so a table
        // without that column fails here.
        Cursor c = ReaderDao.db(context).query("download_records", null, where, args, null, null, "id");
        try {
            while (c.moveToNext()) {
                records.add(new DownloadRecord(ReaderDao.getLong(c, "id"), ReaderDao.getString(c, "name"),
                        ReaderDao.getString(c, "extension"), ReaderDao.getString(c, "url"),
                        ReaderDao.getString(c, "preview_url"), c.getLong(c.getColumnIndexOrThrow("file_size")),
                        ReaderDao.getInt(c, "status"), ReaderDao.getLong(c, "download_id"),
                        ReaderDao.getString(c, "file_path")));
            }
        } finally {
            // Closed even when building a record throws.
            c.close();
        }
        return records;
    }
}
