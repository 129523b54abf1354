/*
 * Pairs a key string with a value string and holds a description; key and value have getters, desc
 * does not.
 */
package com.android.tools;

import java.io.Serializable;

public class KeyValue implements Serializable {
    /**
     * 键
     */
    private String key;

    /**
     * 值
     */
    private String value;

    /**
     * 描述
     */
    private String desc;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
