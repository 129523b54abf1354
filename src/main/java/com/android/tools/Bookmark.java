/*
 * Value of one stored bookmark, with its fields set in the constructor; only setId changes one
 * afterwards. The package-private getters are read by BookmarkManager, which writes them as
 * columns.
 */
package com.android.tools;

/**
 * A bookmark, a row of the bookmarks table (BookmarkManager): pos is the chapter position and
 * offset the offset of the page start inside it.
 */
public class Bookmark {
    private Long id;
    private Long bookId;
    private String bookCover;
    private Integer pos;
    private Integer offset;
    private String chapterTitle;
    private String pageContent;
    private Integer createTime;
    private Integer mappingId;

    /**
     * All fields are boxed and may be null, and id stays null for a new bookmark until
     * insertBookmark sets it. E.g. pos 3 with offset 1200 marks a page starting 1200 into chapter
     * position 3.
     */
    public Bookmark(Long id, Long bookId, String bookCover, Integer pos, Integer offset, String chapterTitle,
                    String pageContent, Integer createTime, Integer mappingId) {
        this.id = id;
        this.bookId = bookId;
        this.bookCover = bookCover;
        this.pos = pos;
        this.offset = offset;
        this.chapterTitle = chapterTitle;
        this.pageContent = pageContent;
        this.createTime = createTime;
        this.mappingId = mappingId;
    }

    Long getId() {
        return id;
    }

    void setId(Long id) {
        this.id = id;
    }

    Long getBookId() {
        return bookId;
    }

    String getBookCover() {
        return bookCover;
    }

    public Integer getPos() {
        return pos;
    }

    public Integer getOffset() {
        return offset;
    }

    public String getChapterTitle() {
        return chapterTitle;
    }

    public String getPageContent() {
        return pageContent;
    }

    Integer getCreateTime() {
        return createTime;
    }

    Integer getMappingId() {
        return mappingId;
    }
}
