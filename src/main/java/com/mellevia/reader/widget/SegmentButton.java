/*
 * Turns the children present at inflation into a single-choice group, with this view acting as
 * each child's click listener. onClick finds the clicked child's index and refreshes every child's
 * selected state. It calls the listener only when the index differs from the last one checked.
 */
package com.mellevia.reader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Row of mutually exclusive text items (the TextView children from the layout). A click checks
 * one item, marks only it as selected and tells the listener when the checked item changes.
 */
public class SegmentButton extends LinearLayout implements View.OnClickListener {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(View parent, int index, TextView item);
    }

    private OnCheckedChangeListener listener;
    /**
     * -1 means nothing is checked yet, so the first click always notifies, even on item 0.
     */
    private int checkedIndex = -1;

    public SegmentButton(Context context) {
        super(context);
    }

    public SegmentButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    public View getItem(int index) {
        return getChildAt(index);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            // Only the children that exist once inflation ends get this listener; items added
            // later are not part of the group.
            getChildAt(i).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View item) {
        int index = indexOfChild(item);
        // A view that is not a child of this layout is ignored, with no state change.
        if (index < 0) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            // The selected state is refreshed even when the already-checked item is clicked again.
            getChildAt(i).setSelected(i == index);
        }
        if (index != checkedIndex) {
            checkedIndex = index;
            if (listener != null) {
                // Requires every child to be a TextView, since the clicked view is cast before it
                // is passed on.
                listener.onCheckedChanged(this, index, (TextView) item);
            }
        }
    }
}
