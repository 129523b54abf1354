/*
 * Resolves a sub-directory under AppConfig.storageRoot, creating missing parents, and reports a
 * failure as an IOException.
 */
package com.android.tools;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * Sub-directories of the app's storage root, such as "/apk" for downloaded packages.
 */
public class StorageUtil {

    /** Returns the directory, created when missing. flag is not used. */
    public static File getDir(String sub, Context context, boolean[] flag) throws IOException {
        // Plain concatenation, so sub needs its own leading separator, e.g. "/apk".
        File dir = new File(AppConfig.storageRoot + sub);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        return dir;
    }
}
