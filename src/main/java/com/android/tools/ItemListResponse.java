/*
 * Server reply carrying a list of ChapterInfo2 under data, read through getData.
 */
package com.android.tools;

import java.util.List;

public class ItemListResponse extends BaseResponse {

    public List<ChapterInfo2> getData() {
        return data;
    }

    private List<ChapterInfo2> data;
}
