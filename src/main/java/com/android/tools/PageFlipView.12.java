package com.android.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

public class PageFlipView extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener {
    private float scaleFactor;

    /**
     * A simple holder for the overlay layout of the {@link PageFlipView}
     */
    public class OverlayHolder {
        /**
         * Defaults to false, so a new holder is not ready until setEnabled(true) is called.
         */
        private boolean enabled;
        private RelativeLayout layout;
        private boolean shown;

        /**
         * Constructs a new holder with an empty layout
         *
         * @param context the parent context
         */
        public OverlayHolder(Context context) {
            layout = new RelativeLayout(context);
            shown = false;
        }

        /** Marks the overlay as not shown */
        public void reset() {
            // Leaves the layout and enabled flag as they are, so only the next show() notifies
            // again.
            shown = false;
        }

        /**
         * Sets the actual layout for the {@link OverlayHolder}
         *
         * @param layout the associated layout
         */
        public void setLayout(RelativeLayout layout) {
            this.layout = layout;
        }

        /**
         * Sets whether the overlay is enabled
         *
         * @param enabled true if the overlay is enabled
         */
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * Returns true if the overlay has a layout and is enabled
         *
         * @return true if the overlay should be shown
         */
        public boolean isReady() {
            // The constructor sets a layout, so this depends only on enabled unless
            // setLayout(null) was called.
            return layout != null && enabled;
        }

        /** Marks the overlay as shown, notifying the listener the first time */
        public void show() {
            // onReset fires only on the first show() after construction or reset(); repeat calls
            // stay silent. If the listener is null at that first call, shown still turns true, so
            // no notice comes until reset().
            if (listener != null && !shown) {
                listener.onReset();
            }
            shown = true;
        }

        /**
         * Returns true if the overlay is shown
         *
         * @return true if the overlay is shown
         */
        public boolean isShown() {
            return shown;
        }
    }

    /**
     * Callbacks from the view to the handler of its pages and overlay.
     */
    public interface PageListener {
        public int getPageCount();

        public Bitmap getPageBitmap();

        public String formatRange(int[] pages);

        public void onLayoutChanged();

        public void onScale(double scale);

        public void onScrollStateChanged(boolean nextActive, boolean prevActive);

        public void onReset();

        boolean handleTouch(MotionEvent e);
    }

    /**
     * Handler of touch down and touch up events.
     */
    public interface TouchHandler {
        boolean handleDown(MotionEvent e);

        boolean handleTouchUp(MotionEvent e);
    }
}
