/*
 * Chapter listing entry with ID, name, book ID, position and word count. Only the ID and name are
 * readable, and the boxed ID may be null.
 */
package com.android.tools;

import java.io.Serializable;

public class ChapterInfo2 implements Serializable {

    /**
     * 章节id
     */
    private Integer id;

    /**
     * 章节名
     */
    private String name;

    /**
     * 小说id
     */
    private Integer book_id;

    /**
     * 章节在小说中的位置
     */
    private Integer pos;

    /**
     * 字数
     */
    private Integer word_count;

    public Integer getId() { return id; }

    public String getName() { return name; }
}
