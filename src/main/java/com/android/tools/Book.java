/*
 * Novel record with IDs, author, cover, intro, latest-chapter data, counts, source details, tags
 * and gender channel. Only part of these have getters, and state is exposed only as display text.
 */
package com.android.tools;

import java.io.Serializable;

public class Book implements Serializable {

    /**
     * 小说ID
     */
    private int id;

    /**
     * 小说名称
     */
    private String name;

    /**
     * 映射ID
     */
    private int mapping_id;

    /**
     * 作者
     */
    private String author;

    /**
     * 最新章节时间
     */
    private int latest_chapter_time;

    /**
     * 封面
     */
    private String cover;

    /**
     * 小说简介
     */
    private String intro;

    /**
     * 状态
     */
    private int state;

    /**
     * 最新章节名称
     */
    private String latest_chapter_name;

    /**
     * 小说分类
     */
    private String category;

    /**
     * 最新章节ID
     */
    private String latest_chapter_id;

    /**
     * 章节数量
     */
    private int chapter_count;

    /**
     * 字数
     */
    private int word_count;

    /**
     * 源小说ID
     */
    private String source_id;

    /**
     * 源小说名称
     */
    private String source_name;

    /**
     * 源小说类型
     */
    private int source_type;

    /**
     * 标签
     */
    private String tags;

    /**
     * 性别频道
     */
    private int gender;

    public int getId() { return id; }

    public String getName() { return name; }

    public int getMappingId() { return mapping_id; }


    public String getAuthor() { return author; }

    /**
     * Raw int; this class applies no unit or conversion.
     */
    public int getLatestChapterTime() { return latest_chapter_time; }

    public String getCover() { return cover; }

    public String getIntro() { return intro; }

    /**
     * A state of 1 gives the serializing label. Every other value, including 0 from an unset
     * field, gives the completed label; for example, state 2 shows as completed.
     */
    public String getStateText() {
        return state == 1 ? "连载" : "完本";
    }

    public String getLatestChapterName() { return latest_chapter_name; }

    public String getCategory() { return category; }
}
