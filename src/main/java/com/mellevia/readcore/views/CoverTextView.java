/*
 * Lays out and draws text one code point at a time. breakLines measures each char with the normal
 * or the enlarged paint and records line starts in lineStarts. onDraw walks those same starts with
 * the same paints, so the two must agree. Every setter that changes widths calls relayout, which
 * clears the starts and asks for a new measure; the off-screen view, never measured, breaks lines
 * in onDraw or setTextAndLayout.
 */
package com.mellevia.readcore.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Multi-line text broken character by character (CJK text has no spaces to break at; '\n' starts
 * a new line). An optional icon leads the first line and the first few characters can be drawn
 * larger. Used inflated (the remark popup) and off-screen at a given size (the cover page's
 * intro box), where it is drawn from (0, 0) without a layout pass.
 */
public class CoverTextView extends View {

    private static final float BIG_CHAR_SCALE = 1.3f;

    private final TextPaint paint;
    private final TextPaint bigPaint;
    private final int fixedWidth;
    private final int fixedHeight;
    private CharSequence text = "";
    private Drawable headDrawable;
    private float lineSpacing;
    private int textPaddingLeft, textPaddingTop, textPaddingRight, textPaddingBottom;
    private int bigCharCount;
    /** Start index of each line, plus the text length at the end. */
    private List<Integer> lineStarts;
    private int laidOutWidth = -1;

    public CoverTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15,
                context.getResources().getDisplayMetrics()));
        bigPaint = new TextPaint(paint);
        fixedWidth = 0;
        fixedHeight = 0;
        // Defaults to a third of the text size; the off-screen constructor leaves it at 0 until
        // setLineSpacing is called.
        lineSpacing = paint.getTextSize() / 3;
    }

    public CoverTextView(Context context, TextPaint textPaint, int width, int height) {
        super(context);
        paint = new TextPaint(textPaint);
        bigPaint = new TextPaint(textPaint);
        fixedWidth = width;
        fixedHeight = height;
    }

    public void setHeadDrawable(Drawable drawable) {
        headDrawable = drawable;
        relayout();
    }

    public void setText(CharSequence text) {
        this.text = text == null ? "" : text;
        relayout();
    }

    public void setTextAndLayout(String text) {
        setText(text);
        // Breaks lines now rather than waiting for a layout pass that an off-screen view never
        // gets.
        breakLines(fixedWidth > 0 ? fixedWidth : getWidth());
    }

    public void setTextColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setLineSpacing(float spacing) {
        lineSpacing = spacing;
        relayout();
    }

    public void setTextPadding(int left, int top, int right, int bottom) {
        textPaddingLeft = left;
        textPaddingTop = top;
        textPaddingRight = right;
        textPaddingBottom = bottom;
        relayout();
    }

    public void setBigCharCount(int count) {
        bigCharCount = count;
        relayout();
    }

    private void relayout() {
        lineStarts = null;
        requestLayout();
        invalidate();
    }

    private TextPaint paintFor(int index) {
        if (index < bigCharCount) {
            // The big paint is recopied from paint on every call, so color and typeface changes
            // reach the big chars too.
            bigPaint.set(paint);
            bigPaint.setTextSize(paint.getTextSize() * BIG_CHAR_SCALE);
            return bigPaint;
        }
        return paint;
    }

    private float headWidth() {
        // The icon slot is 1.2 line heights of the normal paint, leaving a gap after the square
        // icon that onDraw draws.
        return headDrawable == null ? 0 : lineHeightOf(paint) * 1.2f;
    }

    private static float lineHeightOf(Paint p) {
        Paint.FontMetrics fm = p.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    private float lineHeight() {
        float h = lineHeightOf(paint);
        if (bigCharCount > 0) {
            // When there are big chars, every line takes their height, not only the first line.
            h = Math.max(h, lineHeightOf(paintFor(0)));
        }
        return h + lineSpacing;
    }

    private void breakLines(int width) {
        laidOutWidth = width;
        lineStarts = new ArrayList<Integer>();
        lineStarts.add(0);
        float available = width - textPaddingLeft - textPaddingRight - getPaddingLeft() - getPaddingRight();
        float x = headWidth();
        int i = 0;
        while (i < text.length()) {
            int step = Character.charCount(Character.codePointAt(text, i));
            // The newline stays at the end of the line it closes, and the next line starts after
            // it: text "ab\n" gives starts [0, 3, 3], which is two lines with the second one
            // empty.
            if (text.charAt(i) == '\n') {
                i += step;
                lineStarts.add(i);
                x = 0;
                continue;
            }
            float w = paintFor(i).measureText(text, i, i + step);
            // x > 0 keeps at least one char on a line even when it is wider than the space, and
            // available > 0 stops a zero width from breaking after every char. With 100 px free
            // and 15 px chars, the 7th char would reach 105, so a new line starts at index 6.
            if (x > 0 && x + w > available && available > 0) {
                lineStarts.add(i);
                x = 0;
            }
            x += w;
            i += step;
        }
        lineStarts.add(text.length());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = fixedWidth;
        if (width <= 0) {
            // An unspecified width asks for the whole text on one line; the +1 covers the fraction
            // lost by the int cast, which could otherwise wrap the last char.
            width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                    ? (int) (paint.measureText(text, 0, text.length()) + headWidth() + textPaddingLeft
                    + textPaddingRight + getPaddingLeft() + getPaddingRight() + 1)
                    : MeasureSpec.getSize(widthMeasureSpec);
        }
        breakLines(width);
        int lines = lineStarts.size() - 1;
        // Spacing sits below each line, so the last line's share is taken off: 3 lines of 20 px
        // text plus 5 px spacing give 75 - 5 = 70.
        int height = (int) Math.ceil(lines * lineHeight() - (lines > 0 ? lineSpacing : 0))
                + textPaddingTop + textPaddingBottom + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, fixedHeight > 0 ? fixedHeight : resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = fixedWidth > 0 ? fixedWidth : getWidth();
        int height = fixedHeight > 0 ? fixedHeight : getHeight();
        // Lines are broken again here when none exist yet, as for the unmeasured off-screen view,
        // or when the width has changed since the last break.
        if (lineStarts == null || laidOutWidth != width) {
            breakLines(width);
        }
        float lineHeight = lineHeight();
        float left = textPaddingLeft + getPaddingLeft();
        float top = textPaddingTop + getPaddingTop();
        float bottomLimit = height - textPaddingBottom - getPaddingBottom();
        for (int line = 0; line < lineStarts.size() - 1; line++) {
            float lineTop = top + line * lineHeight;
            // Lines that would cross the bottom padding are dropped, but the first line is always
            // drawn, and a height of 0 means no limit.
            if (height > 0 && line > 0 && lineTop + lineHeight - lineSpacing > bottomLimit) {
                break;
            }
            // All chars of a line share one baseline set by the normal paint's descent, so big
            // chars rise above it instead of pushing it down.
            float baseline = lineTop + lineHeight - lineSpacing - paint.getFontMetrics().descent;
            float x = left;
            if (line == 0 && headDrawable != null) {
                int size = (int) lineHeightOf(paint);
                int iconTop = (int) (baseline + paint.getFontMetrics().descent - size);
                headDrawable.setBounds((int) x, iconTop, (int) x + size, iconTop + size);
                headDrawable.draw(canvas);
                x += headWidth();
            }
            int end = lineStarts.get(line + 1);
            for (int i = lineStarts.get(line); i < end; ) {
                int step = Character.charCount(Character.codePointAt(text, i));
                if (text.charAt(i) != '\n') {
                    TextPaint p = paintFor(i);
                    canvas.drawText(text, i, i + step, x, baseline, p);
                    x += p.measureText(text, i, i + step);
                }
                i += step;
            }
        }
    }
}
