/*
 * Mutable record of one cache task. Its constructor takes primitives, so every field except id,
 * bookId, title, cover and mappingId is non-null when built from it. Getters without public are
 * for code in this package, and several accessors use other names for the same field.
 */
package com.android.tools;

/**
 * One chapter-cache task, a row of the cache_tasks table (CacheDbManager). It caches chapters
 * startChapter up to endChapter (the total); chapterIndex counts how far it got (the downloaded
 * count). status is 0 stopped, 1 running, 2 done.
 */
public class BookInfo2 {
    private Long id;
    private Long bookId;
    private String title;
    private String cover;
    private Integer startChapter;
    private Integer endChapter;
    private Integer chapterIndex;
    private Integer status;
    private Integer createTime;
    private Integer updateTime;
    private Integer mappingId;

    public BookInfo2(Long id, Long bookId, String title, String cover, int startChapter, int endChapter,
                     int chapterIndex, int status, int createTime, int updateTime, Integer mappingId) {
        this.id = id;
        this.bookId = bookId;
        this.title = title;
        this.cover = cover;
        this.startChapter = startChapter;
        this.endChapter = endChapter;
        this.chapterIndex = chapterIndex;
        this.status = status;
        this.createTime = createTime;
        this.updateTime = updateTime;
        this.mappingId = mappingId;
    }

    Long getId() {
        return id;
    }

    /**
     * Lets the id assigned on insert be stored back on the task.
     */
    void setId(Long id) {
        this.id = id;
    }

    public Long getBookId() {
        return bookId;
    }

    public String getTitle() {
        return title;
    }

    String getCover() {
        return cover;
    }

    public Integer getStartChapter() {
        return startChapter;
    }

    public void setStartChapter(int startChapter) {
        this.startChapter = startChapter;
    }

    public Integer getTotal() {
        // Returns endChapter, the task's total; e.g. getDownloaded 30 with getTotal 120 means 30
        // of 120 chapters are cached.
        return endChapter;
    }

    public void setEndChapter(int endChapter) {
        this.endChapter = endChapter;
    }

    public Integer getDownloaded() {
        return chapterIndex;
    }

    /**
     * setDownloaded and setChapterIndex write the same counter that getDownloaded returns.
     */
    public void setDownloaded(int chapterIndex) {
        this.chapterIndex = chapterIndex;
    }

    public void setChapterIndex(int chapterIndex) {
        this.chapterIndex = chapterIndex;
    }

    public Integer getStatus() {
        return status;
    }

    /**
     * Boxed, so unlike the constructor it accepts null.
     */
    public void setStatus(Integer status) {
        this.status = status;
    }

    Integer getCreateTime() {
        return createTime;
    }

    Integer getUpdateTime() {
        return updateTime;
    }

    /**
     * Takes a primitive, so the update time never becomes null through it.
     */
    public void setUpdateTime(int updateTime) {
        this.updateTime = updateTime;
    }

    public Integer getMappingId() {
        return mappingId;
    }
}
