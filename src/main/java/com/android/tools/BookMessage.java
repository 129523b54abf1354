/*
 * One message line that links a Book with its own cover, intro, chapter index, position, group and
 * display mode. The number fields are boxed Integers, so getChapterIndex and getShowMode may
 * return null, and callers that unbox them must check first.
 */
package com.android.tools;

import java.io.Serializable;

public class BookMessage implements Serializable {

    /**
     * 消息ID
     */
    private Integer id;

    /**
     * 书籍信息
     */
    private Book book;

    /**
     * 封面
     */
    private String cover;

    /**
     * 简介
     */
    private String intro;

    /**
     * 章节顺序
     */
    private Integer chapter_index;

    /**
     * 消息顺序
     */
    private Integer pos;

    /**
     * 集合ID
     */
    private Integer group_id;

    /**
     * 显示方式
     */
    private Integer show_mode;

    private Integer read_mode;

    public Book getBook() { return book; }

    public Integer getChapterIndex() { return chapter_index; }

    public String getCover() { return cover; }

    public Integer getShowMode() { return show_mode; }

    public String getIntro() { return intro; }
}
