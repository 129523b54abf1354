/*
 * Serializable book record with author, intros, cover, category, status, follower count and title;
 * only the booksites list has a getter.
 */
package com.android.tools;

import java.io.Serializable;
import java.util.List;

public class BookInfo3 implements Serializable {

    public List<BookSite> getBookSites() {
        return booksites;
    }

    private int _id;
    private String author;
    private String longIntro;
    private String cover;

    private String shortIntro;

    private String category;
    private String publishStatus;

    private int follow_count;
    private String title;
    private List<BookSite> booksites;
}
