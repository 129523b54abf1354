/*
 * Main pane that takes over touch handling whenever its parent DragLayout reports a status other
 * than Close. Returning true from onInterceptTouchEvent takes the gesture away from the children
 * and sends the rest of it to onTouchEvent. There the release of the finger closes the drawer.
 */
package com.mellevia.reader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * Main body of the shelf's DragLayout. While the drawer is not closed it keeps touches from its
 * children, and a tap on it closes the drawer.
 */
public class DragRelativeLayout extends RelativeLayout {

    public DragRelativeLayout(Context context) {
        super(context);
    }

    public DragRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns null when the parent is not a DragLayout, so outside one both handlers fall through
     * to plain RelativeLayout behaviour.
     */
    private DragLayout dragLayout() {
        return getParent() instanceof DragLayout ? (DragLayout) getParent() : null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        DragLayout dragLayout = dragLayout();
        if (dragLayout != null && dragLayout.getStatus() != DragLayout.Status.Close) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        DragLayout dragLayout = dragLayout();
        if (dragLayout != null && dragLayout.getStatus() != DragLayout.Status.Close) {
            // DOWN and MOVE are consumed too, so that the matching UP is delivered here; only UP
            // calls close(true).
            if (event.getAction() == MotionEvent.ACTION_UP) {
                dragLayout.close(true);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
