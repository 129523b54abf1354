/*
 * Mutable record of a stay duration and the time it was recorded, each with a getter and a setter.
 * date is a boxed Long that may be null, while stay_time defaults to 0.
 */
package com.android.tools;

import java.io.Serializable;

public class StayRecord implements Serializable {
    /**
     * 停留时长
     */
    private int stay_time;

    /**
     * 记录时间
     */
    private Long date;

    public int getStayTime() {
        return stay_time;
    }

    public Long getDate() {
        return date;
    }

    public void setStayTime(int stay_time) {
        this.stay_time = stay_time;
    }

    public void setDate(Long date) {
        this.date = date;
    }
}
