/*
 * Moves and scales the view between a cover rectangle and its parent's bounds using only
 * translation and scale, driven by one progress value from 0 to 1. playAnimation runs progress to
 * 1 and then reports onBookAnimationEnd. recycle only acts after an opening has finished: it shows
 * the content bitmap and runs progress back to 0, then clears the image and calls hideBookView.
 * setLocation and the layout params must be set before either call, because applyProgress reads
 * both on every frame.
 */
package com.mellevia.reader.widget.bookview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Overlay for opening a book from the shelf: it starts over the tapped cover (location in the
 * window, size from its layout params), grows to fill its parent, and on return shrinks back to
 * the cover showing the reader's last page.
 */
public class BookView extends ImageView {

    public interface BookViewListener {
        void onBookAnimationEnd();

        void hideBookView();
    }

    private static final long DURATION = 500;

    private BookViewListener listener;
    /**
     * The values are copied, so the caller's array may be reused.
     */
    private final int[] location = new int[2];
    private Bitmap contentBitmap;
    /**
     * Becomes true only once an opening animation completes, and false once a closing one does.
     */
    private boolean opened;
    /**
     * The last progress applied; each new animation starts from here.
     */
    private float progress;

    public BookView(Context context) {
        super(context);
    }

    public BookView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBookViewListener(BookViewListener listener) {
        this.listener = listener;
    }

    public void setLocation(int[] locationInWindow) {
        location[0] = locationInWindow[0];
        location[1] = locationInWindow[1];
    }

    public void setContentBitmap(Bitmap page) {
        contentBitmap = page;
    }

    public void playAnimation() {
        opened = false;
        progress = 0f;
        animateTo(1f);
    }

    /**
     * Reapplies the current progress, for example after the parent has moved or been resized.
     */
    public void reset() {
        applyProgress(progress);
    }

    /**
     * Does nothing unless the view is fully open, so closing cannot begin before an opening has
     * finished.
     */
    public void recycle() {
        if (!opened) {
            return;
        }
        if (contentBitmap != null) {
            setImageBitmap(contentBitmap);
        }
        animateTo(0f);
    }

    private void animateTo(final float target) {
        // Animates from the current progress rather than from a fixed end, so the motion starts
        // where the view is now.
        ValueAnimator animator = ValueAnimator.ofFloat(progress, target);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                applyProgress((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Reapplies the exact target, since the last animated frame may not land on it.
                applyProgress(target);
                opened = target == 1f;
                if (opened) {
                    if (listener != null) {
                        listener.onBookAnimationEnd();
                    }
                } else {
                    // The bitmap and the image are dropped only after the view is back over the
                    // cover.
                    contentBitmap = null;
                    setImageDrawable(null);
                    if (listener != null) {
                        listener.hideBookView();
                    }
                }
            }
        });
        animator.start();
    }

    /** 0 = over the cover, 1 = filling the parent. */
    private void applyProgress(float p) {
        // The progress is stored even when the view is not transformed, so a later reset can apply
        // it.
        progress = p;
        View parent = (View) getParent();
        ViewGroup.LayoutParams params = getLayoutParams();
        // MATCH_PARENT and WRAP_CONTENT are negative, so the layout params must hold the cover's
        // explicit pixel size.
        if (parent == null || params == null || params.width <= 0 || params.height <= 0) {
            return;
        }
        int[] parentLocation = new int[2];
        parent.getLocationInWindow(parentLocation);
        // With the pivot at the top-left corner, scaling leaves the translated origin fixed.
        setPivotX(0);
        setPivotY(0);
        // Example: cover at window (100, 300), parent at (0, 80), params 90 x 120, parent 480 x
        // 720. At p = 0 the translation is (100, 220) and the scale is 1. At p = 0.5 the
        // translation is (50, 110) and the scale is about 3.17 by 3.5. At p = 1 the translation is
        // (0, 0) and the scale is about 5.33 by 6, so the view fills the parent.
        setTranslationX((location[0] - parentLocation[0]) * (1 - p));
        setTranslationY((location[1] - parentLocation[1]) * (1 - p));
        setScaleX(1 + ((float) parent.getWidth() / params.width - 1) * p);
        setScaleY(1 + ((float) parent.getHeight() / params.height - 1) * p);
    }
}
