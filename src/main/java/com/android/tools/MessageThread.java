/*
 * Named group of BookMessage lines with a creation time and a gender limit. getMessageLines
 * returns the list field itself, which may be null.
 */
package com.android.tools;

import java.io.Serializable;
import java.util.List;

public class MessageThread implements Serializable {

    /**
     * 消息集合ID
     */
    private Integer id;

    /**
     * 名称
     */
    private String name;

    /**
     * 时间
     */
    private Integer created_at;

    /**
     * 限制性别
     */
    private Integer gender;

    private List<BookMessage> message_lines;

    public String getName() { return name; }

    public List<BookMessage> getMessageLines() { return message_lines; }
}
