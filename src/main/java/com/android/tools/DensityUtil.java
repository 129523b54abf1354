/*
 * Turns density-independent sizes into pixels, reads the navigation bar size from the platform's
 * own dimension resources, and decodes a background image no larger than the page needs. The
 * Context overloads all round the same way, while the one without a context returns an unrounded
 * float.
 */
package com.android.tools;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * dp to px for the page view and its popups, the system bar sizes, and scaled decoding of a
 * background image file.
 */
public class DensityUtil {

    /** dp to px with the system density (no context at hand). */
    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /** dp to whole px, rounded. */
    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel for positive sizes: 10 dp at
        // density 2.625 is 26.25 + 0.5, which casts to 26.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5F);
    }

    /**
     * Same result as dpToPx(Context, float), as are toPx and dipToPx below.
     */
    public static int dpToPxInt(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int toPx(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int dipToPx(Context context, float dp) {
        return dpToPx(context, dp);
    }

    /** Height of the navigation bar at the bottom of the screen, 0 when there is none. */
    public static int getVerticalInset(Context context) {
        return systemDimen(context, "navigation_bar_height");
    }

    /** Width of the navigation bar at the side of the screen (landscape), 0 when there is none. */
    public static int getHorizontalInset(Context context) {
        return systemDimen(context, "navigation_bar_width");
    }

    private static int systemDimen(Context context, String name) {
        Resources res = context.getResources();
        // getIdentifier returns 0 when the platform has no such resource, and that case is
        // reported as 0 pixels.
        int id = res.getIdentifier(name, "dimen", "android");
        return id != 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /**
     * Decodes the image file, sampled down by powers of two while it stays at least width x
     * height. Returns null when the file cannot be decoded.
     */
    public static Bitmap loadBitmap(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass only fills outWidth and outHeight; no pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Bounds that are not positive mean the file is missing or is not an image.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // The sample is doubled only while the halved image still covers the target. For a
        // 4000x3000 file and 1080x720: sample 2 gives 2000x1500 and passes, sample 4 would give
        // 1000x750, which fails on width, so the file decodes at 2.
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
