/*
 * Common server reply fields; only cur_time is exposed, as a nullable Integer.
 */
package com.android.tools;

import java.io.Serializable;

public class BaseResponse implements Serializable {

    public Integer getCurTime() {
        return cur_time;
    }

    private Integer status;
    private Integer cur_time;
    private String message;
}
