/*
 * Server reply whose data field is a list of Book, read through getData.
 */
package com.android.tools;

import java.util.List;

/**
 * 书籍列表
 *
 */
public class BookListResponse extends BaseResponse {

    public List<Book> getData() {
        return data;
    }

    private List<Book> data;
}
