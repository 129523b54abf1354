package com.android.tools;

import android.content.Context;

/**
 * Usage analytics facade: screen visits and named events. No analytics SDK is bundled, so they go
 * to the debug log.
 */
public class PageTracker {
    private static final String TAG = PageTracker.class.getSimpleName();

    public static void onPageStart(String page) {
        Logger.logDebug(TAG, "page start " + page);
    }

    public static void onPageEnd(String page) {
        Logger.logDebug(TAG, "page end " + page);
    }

    public static void onResume(Context context) {
        Logger.logDebug(TAG, "resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Logger.logDebug(TAG, "pause " + context.getClass().getSimpleName());
    }

    public static void onEvent(Context context, String event) {
        Logger.logDebug(TAG, "event " + event);
    }
}
