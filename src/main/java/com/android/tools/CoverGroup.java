/*
 * Named group of cover strings with an ID. getCovers returns the list field itself, so changes
 * made through it affect this object.
 */
package com.android.tools;

import java.io.Serializable;
import java.util.List;

public class CoverGroup implements Serializable {

    /**
     * id
     */
    private Integer id;

    /**
     * 名称
     */
    private String name;

    /**
     * 封面
     */
    private List<String> covers;

    public Integer getId() { return id; }

    public String getName() { return name; }

    public List<String> getCovers() { return covers; }
}
