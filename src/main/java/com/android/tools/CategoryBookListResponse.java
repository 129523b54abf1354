/*
 * Server reply carrying a list of Book under data, read through getData.
 */
package com.android.tools;

import java.util.List;

public class CategoryBookListResponse extends BaseResponse {

    public List<Book> getData() {
        return data;
    }

    private List<Book> data;
}
