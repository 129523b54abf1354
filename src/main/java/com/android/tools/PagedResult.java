/*
 * Serializable page of DownloadRecord results with a count and next and previous strings; only
 * status and results have getters.
 */
package com.android.tools;

import java.io.Serializable;
import java.util.List;

public class PagedResult implements Serializable {

    private int count;
    private String next;
    private String previous;
    private List<DownloadRecord> results;
    private int status;

    public int getStatus() {
        return status;
    }

    public List<DownloadRecord> getResults() {
        return results;
    }
}
