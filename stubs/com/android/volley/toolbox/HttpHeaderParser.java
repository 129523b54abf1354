/*
 * Stand-in for the "volleyplus" HTTP library's HttpHeaderParser. Caching is off for every
 * request of the app, so no cache entry is made.
 */
package com.android.volley.toolbox;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;

public class HttpHeaderParser {
    /**
     * Always null here; Volley builds an Entry from the caching headers.
     */
    public static Cache.Entry parseCacheHeaders(NetworkResponse response) {
        return null;
    }
}
