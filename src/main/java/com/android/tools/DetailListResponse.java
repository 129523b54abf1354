/*
 * Server reply carrying a list of Ranking under data, read through getData.
 */
package com.android.tools;

import java.util.List;

public class DetailListResponse extends BaseResponse {

    public List<Ranking> getData() {
        return data;
    }

    private List<Ranking> data;
}
