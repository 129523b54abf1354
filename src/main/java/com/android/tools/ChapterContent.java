/*
 * Holds one chapter's name, text and word number. The name and text are readable; wordNumber has
 * no getter.
 */
package com.android.tools;

import java.io.Serializable;

public class ChapterContent implements Serializable {

    /**
     * 章节名
     */
    private String name;

    /**
     * 内容
     */
    private String content;

    /**
     * 字数
     */
    private Integer wordNumber;

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }
}
