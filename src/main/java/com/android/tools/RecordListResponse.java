/*
 * Server reply carrying a list of CoverGroup under data, read through getData.
 */
package com.android.tools;

import java.util.List;

public class RecordListResponse extends BaseResponse {

    public List<CoverGroup> getData() {
        return data;
    }

    private List<CoverGroup> data;

}
