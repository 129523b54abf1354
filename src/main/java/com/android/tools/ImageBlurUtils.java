/*
 * Blurs bitmaps off the main thread with AsyncTask and hands the result to a BlurCallback on the
 * main thread. blurAsync keeps one static CacheBlurTask and a static cachedBitmap, so a screenshot
 * identical to the previous one is dropped instead of blurred again; blurSync starts an
 * independent BlurTask that neither caches nor recycles its source. clearCache releases the cached
 * bitmap and cancels the pending cached task.
 */
package com.android.tools;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;

public class ImageBlurUtils {

    /**
     * At most one cached blur runs at a time: blurAsync cancels the previous one before starting
     * another.
     */
    private static CacheBlurTask blurTask;
    /**
     * Owns the last source passed to blurAsync; it is recycled when replaced or cleared, so
     * callers must not reuse that source themselves.
     */
    private static Bitmap cachedBitmap;

    private static final String TAG = ImageBlurUtils.class.getName();

    public static void clearCache() {
        try {
            if (cachedBitmap != null) {
                cachedBitmap.recycle();
                cachedBitmap = null;
            }
            if (blurTask != null && !blurTask.isCancelled()) {
                blurTask.cancel(true);
                blurTask = null;
            }
        } catch (Exception e) {
        }
    }

    public static void blurAsync(Activity activity, Bitmap bitmap, int radius, BlurCallback callback) {
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the older request
        // never reaches its callback.
        if (blurTask != null && !blurTask.isCancelled()) {
            blurTask.cancel(true);
            blurTask = null;
        }
        blurTask = new CacheBlurTask(activity, bitmap, radius, callback);
        // Passing new Void[0] makes the raw params array a real Void[], so the cast in
        // doInBackground succeeds.
        blurTask.execute(new Void[0]);
    }

    public static void blurSync(Activity activity, Bitmap bitmap, int radius, BlurCallback callback) {
        // Despite the name, this also runs in the background and returns before the callback
        // fires.
        new BlurTask(activity, bitmap, radius, callback).execute(new Void[0]);
    }

    static class BlurTask extends AsyncTask {
        Activity activity;
        Bitmap source;
        Bitmap result;
        int radius;
        BlurCallback callback;

        public BlurTask(Activity activity, Bitmap bitmap, int radius, BlurCallback callback) {
            this.activity = activity;
            this.source = bitmap;
            this.radius = radius;
            this.callback = callback;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return blur((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            deliverResult((Bitmap) o);
        }

        protected Bitmap blur(Void... params) {
            try {
                // The blur runs on a mutable copy, leaving the caller's bitmap untouched; any
                // exception leaves result null and no callback runs.
                Bitmap bitmap = source.copy(source.getConfig(), true);
                result = BlurUtils.blur(bitmap, radius, true);
            } catch (Exception e) {
            }
            return result;
        }

        protected void deliverResult(Bitmap result) {
            if (result != null && callback != null) {
                callback.onResult(result);
            }
            System.gc();
        }
    }

    static class CacheBlurTask extends AsyncTask {
        Activity activity;
        Bitmap source;
        Bitmap result;
        int radius;
        BlurCallback callback;

        public CacheBlurTask(Activity activity, Bitmap bitmap, int radius, BlurCallback callback) {
            this.activity = activity;
            this.source = bitmap;
            this.radius = radius;
            this.callback = callback;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return blur((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            deliverResult((Bitmap) o);
        }

        protected Bitmap blur(Void... params) {
            try {
                // Skip blurring when the source matches the cached bitmap
                if (source != null
                        && cachedBitmap != null
                        && BitmapUtils.isSameBitmap(source, cachedBitmap)) {
                    // The duplicate source is recycled and null returned, so the callback is not
                    // invoked and the earlier blurred image stays in use.
                    source.recycle();
                    source = null;
                    return null;
                }
                if (cachedBitmap != null) {
                    cachedBitmap.recycle();
                    cachedBitmap = null;
                }
                // The new source becomes the cache and is blurred through a copy, so the cache
                // keeps unblurred pixels for the next comparison.
                cachedBitmap = source;
                result = cachedBitmap.copy(cachedBitmap.getConfig(), true);
                result = BlurUtils.blur(result, radius, true);
            } catch (Exception e) {
            }
            return result;
        }

        protected void deliverResult(Bitmap result) {
            if (result != null && callback != null) {
                callback.onResult(result);
            }
            System.gc();
        }
    }

    public interface BlurCallback {
        void onResult(Bitmap result);
    }
}
