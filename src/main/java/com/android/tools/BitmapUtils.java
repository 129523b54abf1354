/*
 * Renders views into bitmaps and compares two bitmaps pixel by pixel.
 */
package com.android.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class BitmapUtils {

    public static Bitmap captureView(View view, float scale) {
        Bitmap screenshot = null;
        if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
            // Both the bitmap size and the canvas are scaled, so a 200x100 view at scale 0.5 draws
            // fully into a 100x50 bitmap; a null or zero-sized view yields null.
            screenshot = Bitmap.createBitmap((int) (view.getWidth() * scale), (int) (view.getHeight() * scale), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(screenshot);
            canvas.scale(scale, scale);
            view.draw(canvas);
        }
        return screenshot;
    }

    public static boolean isSameBitmap(Bitmap bitmap1, Bitmap bitmap2) {
        boolean same = false;
        // Different dimensions give false at once; otherwise the first differing pixel returns
        // false.
        if (bitmap1.getWidth() == bitmap2.getWidth()
                && bitmap1.getHeight() == bitmap2.getHeight()) {
            for (int x = 0; x < bitmap1.getWidth(); x++) {
                for (int y = 0; y < bitmap1.getHeight(); y++) {
                    if (bitmap1.getPixel(x, y) != bitmap2.getPixel(x, y)) {
                        return false;
                    }
                }
            }
            same = true;
        }
        return same;
    }
}
