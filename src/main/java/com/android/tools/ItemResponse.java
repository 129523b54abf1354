/*
 * Server reply whose data is a single TimeRange, read through getData.
 */
package com.android.tools;

public class ItemResponse extends BaseResponse {

    public TimeRange getData() {
        return data;
    }

    private TimeRange data;
}
