/*
 * Immutable value of one book_records row: an id, a name and an integer creation time, all fixed
 * in the constructor and exposed only through getters.
 */
package com.android.tools;

/**
 * A row of the book_records table (BookStore); the first launch inserts one.
 */
public class BookRecord {
    private Long id;
    private String name;
    private int createTime;

    public BookRecord(Long id, String name, int createTime) {
        this.id = id;
        this.name = name;
        this.createTime = createTime;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getCreateTime() {
        return createTime;
    }
}
