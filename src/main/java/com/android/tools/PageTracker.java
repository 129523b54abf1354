/*
 * Logs screen visits and named events. onPageStart records the wall-clock start per page name, and
 * onPageEnd removes it and logs the elapsed milliseconds. onResume and onPause key pages by the
 * context's simple class name.
 */
package com.android.tools;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Usage analytics facade: screen visits (with the time on screen) and named events. No analytics
 * SDK is bundled, so they are recorded in the system log under the tag PageTracker.
 */
public class PageTracker {
    private static final String TAG = PageTracker.class.getSimpleName();

    /** When each page now on screen started. */
    private static final Map<String, Long> pageStarts = new HashMap<String, Long>();

    public static void onPageStart(String page) {
        synchronized (pageStarts) {
            pageStarts.put(page, System.currentTimeMillis());
        }
        Log.i(TAG, "page start " + page);
    }

    public static void onPageEnd(String page) {
        Long start;
        synchronized (pageStarts) {
            // A page ended without a start, or ended twice, finds no entry and is logged without a
            // duration. Starting the same name twice keeps only the later time.
            start = pageStarts.remove(page);
        }
        Log.i(TAG, "page end " + page + (start != null ? " after " + (System.currentTimeMillis() - start) + " ms" : ""));
    }

    public static void onResume(Context context) {
        onPageStart(context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        onPageEnd(context.getClass().getSimpleName());
    }

    public static void onEvent(Context context, String event) {
        Log.i(TAG, "event " + event);
    }
}
