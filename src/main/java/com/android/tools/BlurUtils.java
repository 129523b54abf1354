/*
 * Blurs a bitmap with a separable box filter. blur copies the pixels into one array, runs blurLine
 * over every row and then over every column, and writes the result back. Both passes share one
 * scratch line sized to the longer side.
 */
package com.android.tools;

import android.graphics.Bitmap;

/**
 * Box blur of a bitmap: every pixel becomes the mean of the (2 * radius + 1) pixels around it,
 * first along the rows, then along the columns.
 */
public class BlurUtils {

    /** Blurs the bitmap itself when reuse is allowed (it must be mutable), else a copy. */
    public static Bitmap blur(Bitmap source, int radius, boolean canReuseInBitmap) {
        Bitmap bitmap = canReuseInBitmap ? source : source.copy(source.getConfig(), true);
        if (radius < 1) {
            // A radius below 1 leaves the pixels unchanged, though a copy is still returned when
            // reuse is off.
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] line = new int[Math.max(w, h)];
        for (int y = 0; y < h; y++) {
            blurLine(pixels, y * w, 1, w, radius, line);
        }
        for (int x = 0; x < w; x++) {
            blurLine(pixels, x, w, h, radius, line);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /** Blurs count pixels starting at start, step apart; edge pixels repeat past the ends. */
    private static void blurLine(int[] pixels, int start, int step, int count, int radius, int[] line) {
        for (int i = 0; i < count; i++) {
            // The line is copied first because the loop below overwrites pixels while later sums
            // still need the unblurred values.
            line[i] = pixels[start + i * step];
        }
        int window = 2 * radius + 1;
        long a = 0, r = 0, g = 0, b = 0;
        // The first window is centred on index 0, and indexes below 0 are clamped to the first
        // pixel; each channel is summed separately, with alpha shifted unsigned.
        for (int k = -radius; k <= radius; k++) {
            int p = line[Math.min(Math.max(k, 0), count - 1)];
            a += p >>> 24;
            r += (p >> 16) & 0xff;
            g += (p >> 8) & 0xff;
            b += p & 0xff;
        }
        for (int i = 0; i < count; i++) {
            pixels[start + i * step] = (int) (a / window) << 24 | (int) (r / window) << 16
                    | (int) (g / window) << 8 | (int) (b / window);
            // The window slides by one: the pixel leaving at i - radius is dropped and the one
            // entering at i + radius + 1 is added, both clamped, and each mean is truncated by
            // integer division; e.g. radius 1 on 0, 30, 60 gives 10, 30, 50.
            int out = line[Math.max(i - radius, 0)];
            int in = line[Math.min(i + radius + 1, count - 1)];
            a += (in >>> 24) - (out >>> 24);
            r += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
            g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
            b += (in & 0xff) - (out & 0xff);
        }
    }
}
