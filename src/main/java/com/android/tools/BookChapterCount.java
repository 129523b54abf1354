/*
 * Pairs a book ID with its chapter count. Both are set only in the constructor, and no getter
 * reads them back.
 */
package com.android.tools;

import java.io.Serializable;

public class BookChapterCount implements Serializable {
    private int book_id;
    private int chapter_count;

    public BookChapterCount(int book_id, int chapter_count) {
        this.book_id = book_id;
        this.chapter_count = chapter_count;
    }
}
