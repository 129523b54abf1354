/*
 * Adds a switch that turns off all touch handling by the pager, and turns IllegalArgumentException
 * from the pager's touch code into "not handled". Both overrides check the switch first, then
 * delegate to ViewPager inside a try block.
 */
package com.mellevia.reader.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swipe paging can be switched off (pages then change only through the tabs),
 * and which ignores the pointer-index errors that ViewPager throws on some multi-touch events.
 */
public class ViewPagerFix extends ViewPager {

    private boolean pagingEnabled = true;

    public ViewPagerFix(Context context) {
        super(context);
    }

    public ViewPagerFix(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false in both handlers lets touches pass through to the pages; setCurrentItem
        // is not affected.
        if (!pagingEnabled) {
            return false;
        }
        // A failed event counts as unhandled, and the gesture continues with the next event.
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!pagingEnabled) {
            return false;
        }
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
