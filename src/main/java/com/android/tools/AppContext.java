/*
 * init stores one Context in a static field for getContext to return; getContext gives null until
 * init has run.
 */
package com.android.tools;

import android.content.Context;

/**
 * Holds the application context for the static helpers (ReaderDataStore, ReaderSettingsHelper).
 */
public class AppContext {
    private static Context context;

    public static void init(Context ctx) {
        // Stores the application context, not ctx itself, so no activity passed in is held.
        context = ctx.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
