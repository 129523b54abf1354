/*
 * Works out where the reader keeps its files and whether the device is a tablet. storageRoot is
 * computed once, when the class first loads, so AppContext.init must have run before AppConfig is
 * first used.
 */
package com.android.tools;

import android.content.Context;
import android.content.res.Configuration;

import java.io.File;

/**
 * Storage root of the chapter caches and the screen class of the device.
 */
public class AppConfig {
    /**
     * The app's external files directory (no permission needed), or its internal one when no
     * external storage is mounted.
     */
    public static String storageRoot = getStorageRoot(AppContext.getContext());

    private static String getStorageRoot(Context context) {
        File dir = context.getExternalFilesDir(null);
        return (dir != null ? dir : context.getFilesDir()).getPath();
    }

    public static boolean isTablet() {
        // A smallest width of 600dp or more counts as a tablet, e.g. 411 gives false and 800 gives
        // true.
        return AppContext.getContext().getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
