/*
 * Stand-in for the "volleyplus" HTTP library's Cache: only the Entry type that Response.success
 * takes (the app turns caching off everywhere, so nothing is stored).
 */
package com.android.volley;

public interface Cache {
    /**
     * Entry holds nothing here and Cache declares no get or put, unlike Volley's, whose Entry
     * carries the body, ETag and expiry times.
     */
    class Entry {
    }
}
