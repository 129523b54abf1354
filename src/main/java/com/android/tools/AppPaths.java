/*
 * Creates the folder for copied books under AppConfig.storageRoot when the class first loads and
 * keeps its path, so AppContext.init must have run first.
 */
package com.android.tools;

import java.io.File;

/**
 * Directories of the app's storage root.
 */
public class AppPaths {
    /** Where books opened from another app's content URI are copied to; it ends with '/'. */
    public static String cacheDir = makeDir(AppConfig.storageRoot + "/.Reader_Books/local_books/");

    private static String makeDir(String path) {
        new File(path).mkdirs();
        return path;
    }
}
