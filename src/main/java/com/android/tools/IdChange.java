/*
 * Mutable holder for one change of a tracked id: its key, the old and new value, and a timestamp,
 * all filled through setters. The private values have no getters in this class, and key is also a
 * public field.
 */
package com.android.tools;

/**
 * One change of a tracked id from its old value to its new one.
 */
public class IdChange {
    public String key;
    private String newValue;
    private String oldValue;
    private long timestamp;

    public void setKey(String key) {
        this.key = key;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }

    public void setOldValue(String oldValue) {
        this.oldValue = oldValue;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
