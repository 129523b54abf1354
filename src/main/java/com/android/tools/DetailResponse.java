/*
 * Server reply whose data is a single Ranking, read through getData.
 */
package com.android.tools;

public class DetailResponse extends BaseResponse {

    public Ranking getData() {
        return data;
    }

    private Ranking data;
}
