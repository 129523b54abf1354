/*
 * A user's start and end times as boxed Integers, so either getter may return null; nothing here
 * checks that start comes before end.
 */
package com.android.tools;

import java.io.Serializable;

public class TimeRange implements Serializable {

    /**
     * 用户ID
     */
    private Integer user_id;

    /**
     * 开始时间
     */
    private Integer start_time;

    /**
     * 结束时间
     */
    private Integer end_time;

    public Integer getStartTime() {
        return start_time;
    }

    public Integer getEndTime() {
        return end_time;
    }
}
