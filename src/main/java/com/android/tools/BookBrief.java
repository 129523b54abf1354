/*
 * Summary of a book's latest chapter and chapter count. The fields are boxed, so a missing value
 * reads as null; only the book ID and chapter count are readable.
 */
package com.android.tools;

import java.io.Serializable;

public class BookBrief implements Serializable {

    /**
     * 小说id
     */
    private Integer book_id;

    /**
     * 最新章节id
     */
    private String latest_chapter_id;

    /**
     * 最新章节名称
     */
    private String latest_chapter_name;

    /**
     * 最新章节时间
     */
    private Integer latest_chapter_time;

    /**
     * 小说章节数量
     */
    private Integer chapter_count;

    public Integer getBookId() {
        return book_id;
    }

    public Integer getChapterCount() {
        return chapter_count;
    }
}
