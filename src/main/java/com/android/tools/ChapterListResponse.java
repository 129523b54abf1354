/*
 * Server reply carrying a list of MessageThread under data, read through getData.
 */
package com.android.tools;

import java.util.List;

public class ChapterListResponse extends BaseResponse {

    public List<MessageThread> getData() {
        return data;
    }

    private List<MessageThread> data;
}
