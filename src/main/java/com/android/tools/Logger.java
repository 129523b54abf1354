/*
 * Forwards debug messages to Log.d only when the byte logLevel is at least 4.
 */
package com.android.tools;

import android.util.Log;

public class Logger {

    private static final String TAG = Logger.class.getName();
    private static byte logLevel;


    public static void logDebug(String tag, String content) {
        if (logLevel >= 4) {
            Log.d(tag, content);
        }
    }
}
