/*
 * Converts the current time to whole Unix seconds and formats a seconds value as a yyyy-MM-dd
 * date.
 */
package com.android.tools;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
    private static final DateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
    private static final DateFormat DATE_TIME_ZONE_FORMAT = new SimpleDateFormat("yyyy-MM-dd hh:mm:ssz");
    private static final DateFormat HOUR_MINUTE_FORMAT = new SimpleDateFormat("HH:mm");
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    public static int currentTimeSeconds() {
        // Truncates milliseconds to whole seconds since the epoch.
        return (int) (System.currentTimeMillis() / 1000);
    }

    public static String formatDate(int seconds) {
        StringBuilder builder = new StringBuilder();
        // Widening to long before multiplying keeps large second counts from overflowing int; in
        // the UTC zone, 86400 formats as 1970-01-02.
        builder.append(DATE_FORMAT.format(new Date((long) seconds * 1000)));
        return builder.toString();
    }
}
