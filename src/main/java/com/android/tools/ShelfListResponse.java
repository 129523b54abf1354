/*
 * Server reply carrying a list of BookBrief under data, read through getData.
 */
package com.android.tools;

import java.util.List;

public class ShelfListResponse extends BaseResponse {

    public List<BookBrief> getData() {
        return data;
    }

    private List<BookBrief> data;
}
