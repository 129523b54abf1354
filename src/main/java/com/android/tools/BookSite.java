/*
 * One site that hosts a book, with its domain, link, modification time, chapter count and latest
 * chapter. Only the ID, domain and latest chapter name have getters.
 */
package com.android.tools;

import java.io.Serializable;

public class BookSite implements Serializable {

    /**
     * 站点ID
     */
    private int id;

    /**
     * 域名
     */
    private String domain;

    /**
     * 地址
     */
    private String link;

    /**
     * 更新时间
     */
    private String gmt_modified;

    /**
     * 章节数量
     */
    private int chapter_count;

    /**
     * 最新章节名
     */
    private String last_chapter_name;

    /**
     * 最新章节链接
     */
    private String last_chapter_link;


    public int getId() {
        return id;
    }

    public String getDomain() {
        return domain;
    }

    public String getLastChapterName() {
        return last_chapter_name;
    }
}
