/*
 * Lays out cover ImageViews in a single row, all sized from the view's height at a 3:4
 * width-to-height ratio. addBookView tags each cover with its position and wires its click to the
 * listener. onMeasure computes coverWidth and coverHeight, which onLayout then uses to spread the
 * covers. clear() removes every cover, so the next cover added is tagged 0 again.
 */
package com.mellevia.reader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Strip of the recently read covers above the shelf grid. Covers overlap from left to right, the
 * last added (the newest) in front; each carries its child index as tag, and a tap asks the
 * listener to open that book.
 */
public class IndexBookShelf extends ViewGroup {

    public interface IndexBookShelfListener {
        void startBookAnimation(ImageView cover, int coverWidth, int coverHeight);
    }

    private IndexBookShelfListener listener;
    private int coverWidth;
    private int coverHeight;

    public IndexBookShelf(Context context) {
        this(context, null);
    }

    public IndexBookShelf(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(IndexBookShelfListener listener) {
        this.listener = listener;
    }

    public void clear() {
        removeAllViews();
    }

    public void addBookView(final ImageView cover) {
        // The tag equals the child index only because covers are always appended and only ever
        // removed all at once through clear().
        cover.setTag(Integer.valueOf(getChildCount()));
        cover.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Passes the cover's current laid-out size, so the values are zero if it is
                    // tapped before the first layout.
                    listener.startBookAnimation(cover, cover.getWidth(), cover.getHeight());
                }
            }
        });
        addView(cover);
    }

    public int getCoverWidth() {
        return coverWidth;
    }

    public int getCoverHeight() {
        return coverHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Defaults to 120 dp, which the parent's spec may override; the width is always the full
        // size offered.
        int height = resolveSize((int) (120 * getResources().getDisplayMetrics().density), heightMeasureSpec);
        coverHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom());
        // The cover keeps a 3:4 ratio: with a height of 160 px and no padding, covers are 120 x
        // 160.
        coverWidth = coverHeight * 3 / 4;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(coverWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(coverHeight, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        // The first cover starts at the left padding, and the spacing between starts comes from
        // the width left over after one cover. Example: 480 px wide, no padding, 120 px covers.
        // With 5 covers, free is 360 and the step is 90, so the covers overlap by 30. With 2
        // covers, 360 is capped to 120, so they sit edge to edge. A single cover gets a step of 0.
        int free = r - l - getPaddingLeft() - getPaddingRight() - coverWidth;
        int step = count > 1 ? Math.min(coverWidth, Math.max(0, free) / (count - 1)) : 0;
        for (int i = 0; i < count; i++) {
            int x = getPaddingLeft() + i * step;
            getChildAt(i).layout(x, getPaddingTop(), x + coverWidth, getPaddingTop() + coverHeight);
        }
    }
}
