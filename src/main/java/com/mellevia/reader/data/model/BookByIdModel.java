/*
 * Read-only holder of one recommended book's id, title, type and cover image; it has getters only
 * and implements Serializable.
 */
package com.mellevia.reader.data.model;

import java.io.Serializable;

/**
 * One "you may also like" book of the similarity_books answer; type 0 opens its book page.
 */
public class BookByIdModel implements Serializable {
    private int id;
    private String title;
    private int type;
    private String cover;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public String getCover() {
        return cover;
    }
}
