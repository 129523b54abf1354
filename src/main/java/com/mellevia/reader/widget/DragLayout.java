/*
 * Slides the main child sideways with a ViewDragHelper. The helper captures only child 1, clamps
 * it between 0 and range, and reports each move through its callback. That callback keeps mainLeft
 * as the single record of the position, which getStatus, onLayout and the listener all read.
 * Settling after a release, or an animated open or close, runs frame by frame through
 * computeScroll.
 */
package com.mellevia.reader.widget;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Side drawer of the shelf. Child 0 is the menu, child 1 the main body; the main body is dragged
 * (or toggled) to the right to uncover the menu.
 */
public class DragLayout extends FrameLayout {

    public enum Status { Drag, Open, Close }

    public interface DragListener {
        void onDragStart();

        void onDrag(float percent);

        void onDragFinished();
    }

    private final ViewDragHelper dragHelper;
    private DragListener dragListener;
    private View mainView;
    private int range;
    private int mainLeft;

    public DragLayout(Context context) {
        this(context, null);
    }

    public DragLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                // Only the main body can be dragged, so touches on the menu are never captured.
                return child == mainView;
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                return range;
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                return Math.max(0, Math.min(left, range));
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                // A rightward fling opens and a leftward one closes; with no velocity the position
                // decides. With width 1000 and range 600, a release at 350 opens and one at 250
                // closes.
                boolean open = xvel > 0 || (xvel == 0 && mainLeft > range / 2);
                dragHelper.settleCapturedViewAt(open ? range : 0, 0);
                ViewCompat.postInvalidateOnAnimation(DragLayout.this);
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                mainLeft = left;
                if (dragListener != null && range > 0) {
                    // Fraction opened, from 0 closed to 1 open; it is skipped before the first
                    // size change sets range.
                    dragListener.onDrag((float) left / range);
                }
            }

            @Override
            public void onViewDragStateChanged(int state) {
                if (dragListener == null) {
                    return;
                }
                if (state == ViewDragHelper.STATE_DRAGGING) {
                    dragListener.onDragStart();
                } else if (state == ViewDragHelper.STATE_IDLE) {
                    dragListener.onDragFinished();
                }
            }
        });
    }

    public void setDragListener(DragListener dragListener) {
        this.dragListener = dragListener;
    }

    public Status getStatus() {
        if (mainLeft == 0) {
            return Status.Close;
        }
        return mainLeft == range ? Status.Open : Status.Drag;
    }

    public void open(boolean animate) {
        moveTo(range, animate);
    }

    public void close(boolean animate) {
        moveTo(0, animate);
    }

    public void toggle() {
        if (getStatus() == Status.Close) {
            open(true);
        } else {
            close(true);
        }
    }

    private void moveTo(int left, boolean animate) {
        if (mainView == null) {
            return;
        }
        // smoothSlideViewTo returns true when there is distance to cover, and the invalidate then
        // starts the computeScroll loop.
        if (animate && dragHelper.smoothSlideViewTo(mainView, left, 0)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child 1 must exist after inflation; without it mainView stays null and moveTo does
        // nothing.
        mainView = getChildAt(1);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The body opens to 60% of the layout width, for example 600 px of 1000.
        range = (int) (w * 0.6f);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mainView != null) {
            mainLeft = Math.min(mainLeft, range);
            // super.onLayout puts the body back at its frame position, so the saved offset is
            // applied again, clamped first in case the width shrank.
            mainView.offsetLeftAndRight(mainLeft);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragHelper.processTouchEvent(event);
        // Returning true keeps the rest of the gesture coming here, so the helper sees it through
        // to the end.
        return true;
    }

    @Override
    public void computeScroll() {
        // Advances the settle animation by one frame and asks for another frame until it ends.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }
}
