/*
 * Holds one chapter's row values as ChapterDao reads them from the chapters table or writes them
 * to it. The public constructor builds a new row with no id yet and turns a numeric chapter id
 * into the text form the column holds. The package constructor rebuilds a stored row, id included.
 * filePath, contentHash, status and updateTime have setters; the other fields are fixed after
 * construction, apart from the id that saveChapter sets.
 */
package com.android.tools;

/**
 * One chapter of a book, a row of the chapters table (ChapterDao). status is 0 not fetched, 1
 * cached in filePath, 2 failed (filePath then names ChapterDao.errorFilePath).
 */
public class ChapterInfo {
    /**
     * Row id; null until saveChapter stores the chapter.
     */
    private Long id;
    private Long bookId;
    private Integer sourceId;
    private String bookName;
    private String title;
    /** The chapter's source web page. */
    private String url;
    private String filePath;
    /** FileNameUtil.encode of mapping id and chapter id. */
    private String contentHash;
    /**
     * Chapter order within the book; ChapterDao sorts by it and CatalogView matches the current
     * chapter against it.
     */
    private Integer index;
    /**
     * Position from the book's contents: for a local file the "pos" value of its entry, for an
     * online chapter the same list position as index.
     */
    private Integer pos;
    private Integer status;
    private boolean online;
    /** Offset inside the chapter where reading starts. */
    private Integer offset;
    /**
     * Seconds, as ChapterLoadTask sets it from DateUtils.currentTimeSeconds.
     */
    private Integer updateTime;
    /**
     * Null for a local chapter.
     */
    private Integer mappingId;
    /**
     * Kept as text; null for a local chapter.
     */
    private String chapterId;

    public ChapterInfo(Long bookId, Integer sourceId, String bookName, String title, String url, String filePath,
                       String contentHash, int index, int pos, int status, boolean online, int offset,
                       int updateTime, Integer mappingId, Integer chapterId) {
        // A new row has a null id; a null chapter id stays null rather than becoming the text
        // "null".
        this(null, bookId, sourceId, bookName, title, url, filePath, contentHash, index, pos, status, online, offset,
                updateTime, mappingId, chapterId == null ? null : chapterId.toString());
    }

    ChapterInfo(Long id, Long bookId, Integer sourceId, String bookName, String title, String url, String filePath,
                String contentHash, int index, int pos, int status, boolean online, int offset, int updateTime,
                Integer mappingId, String chapterId) {
        this.id = id;
        this.bookId = bookId;
        this.sourceId = sourceId;
        this.bookName = bookName;
        this.title = title;
        this.url = url;
        this.filePath = filePath;
        this.contentHash = contentHash;
        this.index = index;
        this.pos = pos;
        this.status = status;
        this.online = online;
        this.offset = offset;
        this.updateTime = updateTime;
        this.mappingId = mappingId;
        this.chapterId = chapterId;
    }

    Long getId() {
        return id;
    }

    void setId(Long id) {
        this.id = id;
    }

    public Long getBookId() {
        return bookId;
    }

    Integer getSourceId() {
        return sourceId;
    }

    String getBookName() {
        return bookName;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    String getContentHash() {
        return contentHash;
    }

    public void setContentHash(String contentHash) {
        this.contentHash = contentHash;
    }

    public Integer getIndex() {
        return index;
    }

    public Integer getPos() {
        return pos;
    }

    /**
     * Returns the same value as getPos.
     */
    public Integer getChapterPos() {
        return pos;
    }

    public Integer getStatus() {
        return status;
    }

    /** The status; only 1 means cached. */
    public int getCached() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    boolean isOnline() {
        return online;
    }

    public Integer getOffset() {
        return offset;
    }

    Integer getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(int updateTime) {
        this.updateTime = updateTime;
    }

    public Integer getMappingId() {
        return mappingId;
    }

    public String getChapterId() {
        return chapterId;
    }
}
