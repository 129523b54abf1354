/*
 * Turns a byte count into a short string with a unit, using powers of 1024 and exactly two
 * decimals for every unit above bytes.
 */
package com.android.tools;

import java.text.NumberFormat;

public class FileSizeFormat {
    /***
     * 格式化文件大小单位,由字节换算成B,KB,MB,GB,TB
     */
    public static String formatFileSize(long fileSize) {
        String strFileSize = "";
        // 格式化数字
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(2);
        nf.setMinimumFractionDigits(2);
        // Negative counts are clamped to zero, so they print as 0B.
        if (fileSize < 0L)
            fileSize = 0;
        // Each branch divides by 1024 once more: 1536 gives 1536 / 1024 = 1.5, printed as 1.50KB,
        // while counts under 1024 keep no decimals, e.g. 512B.
        if (fileSize < 1024L) {
            // B
            strFileSize = fileSize + "B";
        } else if (fileSize / 1024.0f < 1024.0f) {
            // KB
            strFileSize = nf.format(fileSize / 1024.0) + "KB";
        } else if (fileSize / 1024.0f / 1024.0f < 1024.0f) {
            // MB
            strFileSize = nf.format(fileSize / 1024.0 / 1024.0) + "MB";
        } else if (fileSize / 1024.0f / 1024.0f / 1024.0f < 1024.0f) {
            // GB
            strFileSize = nf.format(fileSize / 1024.0 / 1024.0 / 1024.0) + "GB";
        } else if (fileSize / 1024.0f / 1024.0f / 1024.0f / 1024.0f < 1024.0f) {
            // TB
            strFileSize = nf.format(fileSize / 1024.0 / 1024.0 / 1024.0 / 1024.0) + "TB";
        }
        return strFileSize;
    }
}
