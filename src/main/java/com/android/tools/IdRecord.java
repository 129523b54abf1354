/*
 * Plain mutable bean that holds a tracked id's current value, the time that value was set, and a
 * change count. The setters store what they are given without checks, so a negative count or a
 * zero timestamp is kept as is.
 */
package com.android.tools;

/**
 * The current value of one tracked id, when it was set and how often it changed.
 */
public class IdRecord {
    private String value;
    private long timestamp;
    private int count;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
