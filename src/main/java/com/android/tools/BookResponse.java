/*
 * Server reply whose data field holds a single Book, read through getData.
 */
package com.android.tools;

/**
 * 书籍详情
 *
 */
public class BookResponse extends BaseResponse {

    public Book getData() {
        return data;
    }

    private Book data;
}
