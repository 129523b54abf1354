/*
 * Holds one font entry, both as it comes from the server and as a stored row. Its fields carry the
 * same snake_case names as the table's columns. id is transient, so serialization leaves it out.
 * DownloadRecordDao rebuilds stored records through the package-private constructor and is the one
 * that sets the id after an insert.
 */
package com.android.tools;

/**
 * A downloadable font: parsed from the /api/res/ list and kept as a row of the download_records
 * table (DownloadRecordDao), whose url is its key. status is -1 before any download, else a
 * DownloadManager.STATUS_* value.
 */
public class DownloadRecord {
    /** Row id; null for a record fresh from the server. */
    private transient Long id;
    private String name;
    private String extension;
    private String url;
    private String preview_url;
    private long file_size;
    private int status = -1;
    /**
     * Matched by DownloadRecordDao.findByDownloadId.
     */
    private Long download_id;
    private String file_path;

    public DownloadRecord() {
    }

    /**
     * Rebuilds a stored row; DownloadRecordDao.query passes the columns in this order.
     */
    DownloadRecord(Long id, String name, String extension, String url, String previewUrl, long fileSize,
                   int status, Long downloadId, String filePath) {
        this.id = id;
        this.name = name;
        this.extension = extension;
        this.url = url;
        this.preview_url = previewUrl;
        this.file_size = fileSize;
        this.status = status;
        this.download_id = downloadId;
        this.file_path = filePath;
    }

    /**
     * Package-private: whether id is null decides whether DownloadRecordDao.save updates or adds,
     * so only this package sets it.
     */
    Long getId() {
        return id;
    }

    void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getExtension() {
        return extension;
    }

    public String getUrl() {
        return url;
    }

    public String getPreviewUrl() {
        return preview_url;
    }

    public long getFileSize() {
        return file_size;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Long getDownloadId() {
        return download_id;
    }

    public void setDownloadId(Long downloadId) {
        this.download_id = downloadId;
    }

    public String getFilePath() {
        return file_path;
    }

    public void setFilePath(String filePath) {
        this.file_path = filePath;
    }
}
