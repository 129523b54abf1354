/*
 * Mutable record of one shelf book, which BookDao fills from the books table and writes back to
 * it. Many accessors are aliases: several getters and setters read or write the same field under
 * different names, so a change made through one is seen through all of them. save hands the object
 * to BookDao, which inserts it when id is null and otherwise updates the row with that id.
 */
package com.android.tools;

import java.io.File;

/**
 * One book on the shelf, a row of the books table (BookDao). id is the local key that the "bid"
 * extras, chapters, bookmarks, cache tasks and remarks refer to; remoteId is the server's book id.
 * The offset getter gives the chapter position and the position getter the offset inside the
 * chapter, as the bookmark calls use them.
 */
public class BookInfo {
    /**
     * Null until BookDao.insert sets the new row id.
     */
    private Long id;
    private Integer remoteId;
    private Integer mappingId;
    private String bookName;
    private String author;
    private String intro;
    private String category;
    /** "在线" for online books, else the lower-case file extension. */
    private String fileType;
    private String publisher;
    private String version;
    private String filePath;
    private String imageUrl;
    /**
     * Decides whether getFileName gives the mapping id or the file name, and whether bookmarks are
     * looked up by mapping id or by book id.
     */
    private boolean online;
    /** 0 serialising, 1 finished. */
    private Integer status;
    private Integer chapterIndex;
    private Integer chapterPos;
    /** Content source of an online book (1 for the default source, 0 for local books). */
    private Integer sourceId;
    private Integer chapterOffset;
    /** -1 shows the last chapter name on the shelf instead of a percentage. */
    private double percent;
    private Integer chapterCount;
    private boolean hasUpdate;
    /** 1 simplified, 0 traditional Chinese. */
    private int simplified = 1;
    /**
     * Only the constructor and setLastReadTime write it. It has no getter, and BookDao neither
     * stores nor loads it.
     */
    private long lastReadTime;
    /** Epoch seconds of the last change; the shelf lists the most recent first. */
    private int updateTime;
    private String lastChapter;

    public BookInfo() {
    }

    /**
     * Arguments 20, 21 and 25 are 0 at every call site and no member reads them.
     */
    public BookInfo(Long id, Integer remoteId, Integer mappingId, String bookName, String author, String intro,
                    String category, String fileType, String publisher, String version, String filePath,
                    String imageUrl, boolean online, int status, int chapterIndex, int chapterPos, int sourceId,
                    int chapterOffset, double percent, int chapterCount, int unused20, int unused21,
                    boolean hasUpdate, int simplified, long lastReadTime, int unused25, int updateTime) {
        this.id = id;
        this.remoteId = remoteId;
        this.mappingId = mappingId;
        this.bookName = bookName;
        this.author = author;
        this.intro = intro;
        this.category = category;
        this.fileType = fileType;
        this.publisher = publisher;
        this.version = version;
        this.filePath = filePath;
        this.imageUrl = imageUrl;
        this.online = online;
        this.status = status;
        this.chapterIndex = chapterIndex;
        this.chapterPos = chapterPos;
        this.sourceId = sourceId;
        this.chapterOffset = chapterOffset;
        this.percent = percent;
        this.chapterCount = chapterCount;
        this.hasUpdate = hasUpdate;
        this.simplified = simplified;
        this.lastReadTime = lastReadTime;
        this.updateTime = updateTime;
    }

    /** Writes this row back through BookDao. */
    public void save() {
        // Needs AppContext.init to have run, since the DAO is reached through the static context.
        BookDao.getInstance(AppContext.getContext()).save(this);
    }

    public Long getId() {
        return id;
    }

    /**
     * getId, getBookId, getBid and getLocalBookId all return this same id.
     */
    public Long getBookId() {
        return id;
    }

    public Long getBid() {
        return id;
    }

    /**
     * Unboxes id to a primitive, so call it only once the book has been stored; a null id throws
     * NullPointerException.
     */
    public long getLocalBookId() {
        return id;
    }

    public void setBookId(Long id) {
        this.id = id;
    }

    public Integer getRemoteId() {
        return remoteId;
    }

    public Integer getMappingId() {
        return mappingId;
    }

    public String getBookName() {
        return bookName;
    }

    /**
     * Alias of getBookName; setTitle and setBookName likewise write the same field.
     */
    public String getTitle() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public void setTitle(String title) {
        this.bookName = title;
    }

    public String getAuthor() {
        return author;
    }

    public String getIntro() {
        return intro;
    }

    /**
     * Writes intro, the text that getIntro returns and BookDao stores in the intro column.
     */
    public void setShelfDesc(String intro) {
        this.intro = intro;
    }

    public String getCategory() {
        return category;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getFilePath() {
        return filePath;
    }

    /** An online book's chapter-cache folder (its mapping id), else the name part of the file path. */
    public String getFileName() {
        // E.g. an online book with mapping id 42 gives "42", and a local file at /books/a.epub
        // gives "a.epub"; a local book with no path gives null.
        return online ? String.valueOf(mappingId) : filePath == null ? null : new File(filePath).getName();
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * getCover, getCoverPath, getBookCover and getImageUrl all return imageUrl unchanged.
     */
    public String getCover() {
        return imageUrl;
    }

    public String getCoverPath() {
        return imageUrl;
    }

    public String getBookCover() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public boolean isOnline() {
        return online;
    }

    /**
     * Alias of isOnline; setOnlineFlag changes what both return.
     */
    public boolean isOnlineBook() {
        return online;
    }

    public void setOnlineFlag(boolean online) {
        this.online = online;
    }

    public Integer getStatus() {
        return status;
    }

    public Integer getChapterIndex() {
        return chapterIndex;
    }

    public void setChapterIndex(Integer chapterIndex) {
        this.chapterIndex = chapterIndex;
    }

    /**
     * Writes the same field as setChapterIndex, but takes a primitive, so it never stores null.
     */
    public void setReadIndex(int chapterIndex) {
        this.chapterIndex = chapterIndex;
    }

    public void setChapterPos(Integer chapterPos) {
        this.chapterPos = chapterPos;
    }

    /**
     * The chapter position, read from chapterPos with 0 when unset; BookDao stores it in
     * chapter_pos.
     */
    public int getOffset() {
        return chapterPos == null ? 0 : chapterPos;
    }

    public Integer getSourceId() {
        return sourceId;
    }

    public Integer getSiteId() {
        return sourceId;
    }

    /**
     * Returns chapterOffset as is, which can be null on a book made with the empty constructor,
     * unlike getPosition.
     */
    public Integer getReadOffset() {
        return chapterOffset;
    }

    public void setChapterOffset(Integer chapterOffset) {
        this.chapterOffset = chapterOffset;
    }

    /**
     * The offset inside the chapter, 0 when unset; BookDao stores it in chapter_offset.
     */
    public int getPosition() {
        return chapterOffset == null ? 0 : chapterOffset;
    }

    public double getProgress() {
        return percent;
    }

    /**
     * Unboxes its argument, so a null percent throws NullPointerException.
     */
    public void setPercent(Double percent) {
        this.percent = percent;
    }

    public void setReadProgress(double percent) {
        this.percent = percent;
    }

    public Integer getChapterCount() {
        return chapterCount;
    }

    public void setChapterCount(Integer chapterCount) {
        this.chapterCount = chapterCount;
    }

    public boolean isUpdate() {
        return hasUpdate;
    }

    /**
     * Alias of isUpdate, returning hasUpdate.
     */
    public boolean getUpdateMode() {
        return hasUpdate;
    }

    /**
     * Unboxes its argument, so null throws; setUpdateMode writes the same field.
     */
    public void setHasUpdate(Boolean hasUpdate) {
        this.hasUpdate = hasUpdate;
    }

    public void setUpdateMode(boolean hasUpdate) {
        this.hasUpdate = hasUpdate;
    }

    public int getSimplified() {
        return simplified;
    }

    /**
     * Returns the simplified flag, the same value as getSimplified.
     */
    public int getPageMode() {
        return simplified;
    }

    public void setSimplified(int simplified) {
        this.simplified = simplified;
    }

    public void setLastReadTime(long lastReadTime) {
        this.lastReadTime = lastReadTime;
    }

    /**
     * Package-private so BookDao can write the column; the shelf order comes from this value.
     */
    int getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(int updateTime) {
        this.updateTime = updateTime;
    }

    public String getLastChapter() {
        return lastChapter;
    }

    public void setLastChapter(String lastChapter) {
        this.lastChapter = lastChapter;
    }
}
