package com.android.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;
import com.android.tools.ChartModel.Caret;
import com.android.tools.ChartModel.ChartItem;
import com.android.tools.ChartModel.LayoutLine;
import java.util.ArrayList;
import java.util.List;

public class PageFlipView extends SurfaceView implements SurfaceHolder.Callback,
        View.OnTouchListener {

    /**
     * activeCount values 1 to 4 pick a dash style for the line under text. Only this exact value
     * switches to shading highlighted lines as one block.
     */
    private static final int MAX_ACTIVE_COUNT = 5;

    /**
     * Callbacks to the host. Every call made from this file checks for a null listener first, so
     * none of them are required.
     */
    public interface PageListener {
        int getPageCount();

        String formatRange(int[] cursors);

        void onScrollStateChanged(boolean started, boolean stopped);

        Bitmap getPageBitmap();

        void onLayoutChanged();

        boolean handleTouch(MotionEvent e);

        void onScale(double scale);

        void onReset();
    }

    /**
     * Holds an overlay layout and whether it has been shown since the last reset.
     */
    public class OverlayHolder {
        private boolean enabled;
        private boolean shown;
        private RelativeLayout layout;

        public OverlayHolder(Context context) {
            layout = new RelativeLayout(context);
            shown = false;
        }

        public void reset() {
            shown = false;
        }

        public void setLayout(RelativeLayout layout) {
            this.layout = layout;
        }

        public void setEnabled(boolean b) {
            enabled = b;
        }

        /**
         * Ready only when a layout is set and the holder is enabled. Being shown does not count.
         */
        public boolean isReady() {
            return layout != null && enabled;
        }

        /**
         * The listener's onReset runs only on the first show after construction or reset().
         * Repeated calls while shown only keep the flag set.
         */
        public void show() {
            if (listener != null && !shown) {
                listener.onReset();
            }
            shown = true;
        }

        public boolean isShown() {
            return shown;
        }
    }

    public int horizontalPadding = 12;
    public int topPadding = 6;
    public int bottomPadding = 10;
    public int linesPerPage;
    public RectF contentRect = new RectF();
    public RectF selectionRect = new RectF();
    private PageListener listener;
    private ChartModel layout;
    public int viewWidth;
    public int bitmapWidth;
    public int viewHeight;
    private float lineSpacing;
    private int lineHeight;
    private int tallLineHeight;
    private int baseline;
    private int extraLineHeight;
    private int headerHeight2;
    private int bottomInset;
    private int textColor = 0xff000000;
    private int backgroundColor = 0xffffffff;
    private int shadowColor = 0xb0c4c4c4;
    private int activeCount = 0;
    private boolean cursorLineFlag = false;
    private Path linePath = new Path();
    private int[] activeRemarkColors;
    /**
     * Intervals are 8 on and 5 off, with a phase of 1. This style is picked when activeCount is 2.
     */
    private PathEffect dashEffectLong = new DashPathEffect(new float[]{
            8.0f, 5.0f, 8.0f, 5.0f
    }, 1.0f);
    /**
     * Short 2-on, 5-off dots, picked when activeCount is 1.
     */
    private PathEffect dashEffectShort = new DashPathEffect(new float[]{
            2.0f, 5.0f, 2.0f, 5.0f
    }, 1.0f);
    /**
     * Mixed short and long dashes, picked when activeCount is 3.
     */
    private PathEffect dashDotDash = new DashPathEffect(new float[]{
            2.0f, 5.0f, 20.0f, 5.0f, 2.0f
    }, 1.0f);
    /**
     * Indexed by currentIndex, like canvases. A set flag makes the next draw of that buffer call
     * drawPage.
     */
    private boolean[] dirtyFlags = new boolean[3];
    private Bitmap backgroundBitmap;
    private Rect coverRect;
    private Canvas bufferCanvas;
    private Rect clipRect = new Rect();
    private Canvas[] canvases;
    /**
     * Selects which entry of canvases, and which dirtyFlags slot, the next draw uses.
     */
    private int currentIndex = 0;
    /**
     * Created on first use and reset before each bitmap line, so the scale and translate calls do
     * not pile up across lines.
     */
    private Matrix glyphMatrix = null;
    private Caret cursor = new Caret();
    /**
     * Starts at -1, so the first draw with lines always differs and calls onScale once.
     */
    private int anchorIndex = -1;
    private int headerHeight = 0;
    /**
     * A value of -1 means no selection. Selection is drawn only when both start and end chars are
     * set. The line values are absolute when handles are visible and relative to cursor.line
     * otherwise.
     */
    private int selStartChar = -1, selStartLine = -1, selEndChar = -1, selEndLine = -1;
    private Drawable startHandle = null;
    private Drawable endHandle = null;
    private boolean handlesVisible = false;
    /**
     * Union of the selected lines' horizontal extent. Top and bottom come from the handle
     * drawables after the line loop.
     */
    private RectF handleBounds = null;
    /**
     * Rebuilt on every draw. It holds the icon rects placed this frame so taps can be matched
     * against them.
     */
    private List<ChartItem> clickableIcons = new ArrayList<ChartModel.ChartItem>();
    private Drawable crosshairDrawable;
    private int scrollOffset2;
    private int contentPadding;
    private int animationMode;

    // Draws the current page's text lines, the selection and the remark icons to the surface canvas.
    private void drawTimeline() {
        System.currentTimeMillis();
        Canvas c = canvases[currentIndex];
        if (c != null) {
            c.save();
            c.clipRect(clipRect);
            if (backgroundBitmap != null) {
                c.drawBitmap(backgroundBitmap, null, clipRect, null);
            } else {
                c.drawColor(backgroundColor);
            }
            c.restore();

            // Cleared before the line loop so icons from the previous frame are never hit-tested
            // or drawn again.
            clickableIcons.clear();
            boolean hasSelected = false;
            if (!layout.lines.isEmpty()) {
                //绘制界面.
                TextPaint paint;
                int selStartIndex = -1, selEndIndex = -1;
                float underlineWidth = DensityUtil.dpToPx(2.0F);
                // This local shadows the field of the same name. The field receives only the last
                // selected line's rect, and contentRect receives the first line's.
                RectF selectionRect = null;
                if (selStartChar != -1 && selEndChar != -1) {
                    hasSelected = true;
                    selectionRect = new RectF();
                    selectionRect.left = horizontalPadding;
                    selectionRect.top = topPadding + headerHeight2 + headerHeight;
                    selectionRect.right = viewWidth - horizontalPadding;
                    selectionRect.bottom = selectionRect.top;
                    // The handle union and the saved first and last rects are emptied here. Lines
                    // outside the selection then leave them empty instead of stale.
                    if (handlesVisible) {
                        if (handleBounds == null) {
                            handleBounds = new RectF();
                        }
                        handleBounds.setEmpty();
                        contentRect.setEmpty();
                        this.selectionRect.setEmpty();
                    }
                }

                //选中的背景和字符颜色
                int selectedColor;
                int bgColor;
                if (AppConfig.ReaderSettings.nightMode) {
                    bgColor = 0xff393c42;
                    selectedColor = 0xff77a0b2;
                } else {
                    bgColor = 0xff006ab4;
                    selectedColor = 0xffe0edff;
                }

                float y;
                final float x = horizontalPadding;
                // topLineIndex is the last line index to draw, counted from cursor.line. The early
                // return on -1 skips the shadow, page and handle drawing for this frame.
                int topLineIndex = layoutItems((float) (topPadding + headerHeight2 + headerHeight));
                if (topLineIndex == -1) {
                    // No items
                    return;
                }
                //Selected blocks
                if (hasSelected) {
                    if (handlesVisible) {
                        selStartIndex = selStartLine;
                        selEndIndex = selEndLine;
                    } else {
                        selStartIndex = selStartLine + cursor.line;
                        selEndIndex = selEndLine + cursor.line;
                    }
                }

                paint = layout.getPaint((byte) 0);
                float descent = paint.descent();
                float amp = descent;
                // Descent is halved but never goes below 4. For example, descent 12 gives amp 6,
                // and with lineHeight 40 that gives baseLineY (40 - 6) / 2 = 17. Descent 6 gives
                // amp 4, so baseLineY is 18.
                if (amp <= 8) {
                    amp = 4;
                } else {
                    amp = amp / 2;
                }
                float offsetY = lineHeight;
                float baseLineY = (offsetY - amp) / 2;
                // Zero height at the content top. With block shading, each line moves its bottom
                // down and then its top, so consecutive shaded rects join without gaps.
                RectF multiRect = new RectF(0, topPadding + headerHeight2 + headerHeight,
                        viewWidth, topPadding + headerHeight2 + headerHeight);

                LayoutLine ll;
                float baseX;
                float h;
                boolean drawFront;
                int end;
                int i;
                int firstSectionLine = -1;

                // The loop is inclusive of topLineIndex, so i ends one past the last drawn line,
                // which is used after the loop.
                for (i = cursor.line; i <= topLineIndex; i++) {
                    baseX = x;
                    ll = layout.lines.get(i);
                    // Records whether the first drawn line is highlighted.
                    if (i == cursor.line) {
                        cursorLineFlag = ll.highlighted;
                    }

                    // Keeps the first section start seen. An end of section marks the line before
                    // it, except on the first drawn line, whose predecessor is not drawn.
                    if (firstSectionLine == -1) {
                        if (ll.isStartOfSection()) {
                            firstSectionLine = i;
                        } else if (ll.isEndOfSection() && i > cursor.line) {
                            firstSectionLine = i - 1;
                        }
                    }

                    // Chapter-title lines get a 2px rounded rule at half their height below their
                    // bottom. The color depends on whether the previous line is marked.
                    if (ll.type == 39
                            && AppConfig.ReaderSettings.chapterTitleUnderline) {  // 章頭の下線を引く.
                        h = ll.top + ll.height;
                        paint = layout.getPaint((byte) 0);
                        paint.setStyle(Style.FILL);
                        if (i > 0 && layout.lines.get(i - 1).isMarked()) {
                            paint.setColor(scrollOffset2);
                        } else {
                            paint.setColor(contentPadding);
                        }
                        paint.setStrokeCap(Cap.ROUND);
                        paint.setStyle(Style.STROKE);
                        // The paint comes from the layout and is shared across lines, so the
                        // stroke width is restored after the rule.
                        float mark = paint.getStrokeWidth();
                        paint.setStrokeWidth(2);
                        linePath.rewind();
                        linePath.moveTo(baseX, h + ll.height / 2);
                        linePath.lineTo(baseX + ll.width + horizontalPadding / 2, h + ll.height / 2);
                        c.drawPath(linePath, paint);
                        paint.setStrokeWidth(mark);

                        // The bottom is carried forward so the next selected text line starts its
                        // selection right below this one.
                        if (hasSelected) {
                            selectionRect.bottom = h + (ll.tall ? tallLineHeight : lineHeight);
                        }
                    } else if (ll.type == 10) {
                        h = ll.height;
                        if (h > 0) {
                            if (glyphMatrix == null) {
                                glyphMatrix = new Matrix();
                            } else {
                                glyphMatrix.reset();
                            }
                            baseX += ll.offsetX;
                            y = ll.top;
                            // On the cursor's line, the cursor's height replaces the line height
                            // when scaling.
                            if (i == cursor.lineIndex) {
                                h = cursor.height;
                            }
                            Bitmap b = ll.getBitmap();
                            if (b != null) {
                                float scale = h / b.getHeight();
                                float w = b.getWidth() * scale;
                                baseX += (ll.width - w) / 2f;
                                glyphMatrix.postScale(scale, scale);
                                glyphMatrix.postTranslate(baseX, y);
                                c.drawBitmap(b, glyphMatrix, null);
                            }

                            if (hasSelected) {
                                selectionRect.bottom = (ll.top + ll.height)
                                        + (ll.tall ? tallLineHeight : lineHeight);
                            }
                        }
                    } else {
                        PathEffect dotPathEffect = null;
                        drawFront = false;
                        // The paint depends on the line type. baseline is its descent, and every
                        // underline and dash is drawn at baseline + y.
                        paint = layout.getPaint(ll.type);
                        baseline = (int) paint.descent();

                        paint.setStrokeCap(Cap.ROUND);

                        final boolean hasIcon = ll.hasUnderline();
                        final boolean hasMulti = ll.isFlagged();

                        // Flagged lines always get a solid line under the text (null effect)
                        // whatever activeCount is. Other lines get one only when activeCount is 1
                        // to 4.
                        if (hasMulti) {
                            drawFront = true;
                            linePath.rewind();
                        } else if (activeCount > 0
                                && activeCount < MAX_ACTIVE_COUNT) {
                            linePath.rewind();
                            switch (activeCount) {
                                case 1:
                                    drawFront = true;
                                    dotPathEffect = dashEffectShort;
                                    break;
                                case 3:
                                    drawFront = true;
                                    dotPathEffect = dashDotDash;
                                    break;
                                case 2:
                                    drawFront = true;
                                    dotPathEffect = dashEffectLong;
                                    break;
                                case 4:
                                    drawFront = true;
                                    dotPathEffect = null;
                                    break;
                            }
                        }

                        paint.setStyle(Style.FILL);
                        // Text sits on the line's bottom edge. Marked lines are pushed down one
                        // more line height.
                        y = ll.top + ll.height;
                        if (ll.isMarked()) {
                            y += ll.height;
                        }

                        if (activeCount == MAX_ACTIVE_COUNT) { // shade highlighted lines as a block
                            // The block bottom reaches into the gap below the line. The top is
                            // then pulled up to at most one line plus spacing above that bottom,
                            // so a tall first rect does not cover the header.
                            multiRect.bottom = y + descent + baseLineY + lineSpacing / 3;
                            if (multiRect.top < multiRect.bottom - ll.height - lineHeight - lineSpacing) {
                                multiRect.top = multiRect.bottom - ll.height - lineHeight - lineSpacing;
                            }

                            // Only highlighted lines of non-special types are shaded. The rect
                            // still advances for all other lines, keeping later blocks aligned.
                            if (ll.highlighted && !ChartModel.isSpecialType(ll.type)) {
                                paint.setColor(shadowColor);
                                c.drawRect(multiRect, paint);
                            }
                            multiRect.top = multiRect.bottom;
                        }

                        if (hasSelected) {
                            // A selection that starts on this line splits the text into three
                            // runs. The part before the selection uses the normal color, the
                            // selected part uses selectedColor over bgColor, and the tail uses the
                            // normal color again.
                            if (i == selStartIndex) { //当前行是第一个选中的段落.
                                selectionRect.top = ll.top;
                                selectionRect.bottom = baseline + y + 2;
                                // Positions are x,y pairs, two floats per char, and drawPosText
                                // reads from index 0. Later runs therefore shift the pairs to the
                                // front of the array.
                                float[] marquee = layout.getCharPositions(ll, baseX,
                                        y);
                                selectionRect.left = ll.charOffsets[selStartChar] + baseX;
                                // end is the last visible char index, excluding trailing trimmed
                                // chars. charOffsets[end + 1] is its right edge, so charOffsets is
                                // read one entry past a char index.
                                end = ll.length - 1 - ll.endTrim;
                                if (selStartIndex == selEndIndex) {
                                    end = selEndChar; //当前行结尾在选中的范围中.
                                }

                                selectionRect.right = ll.charOffsets[end + 1] + baseX;

                                //绘制左右光标的位置.
                                if (handlesVisible) {
                                    startHandle.setBounds((int) selectionRect.left - startHandle.getIntrinsicWidth() / 2,
                                            (int) selectionRect.top - startHandle.getIntrinsicHeight(), (int) selectionRect.left + startHandle.getIntrinsicWidth() / 2,
                                            (int) selectionRect.top);
                                    Rect r = startHandle.getBounds();
                                    if (r.left < -DensityUtil.dpToPxInt(getContext(), 16.0F)) {
                                        r.offset(-(DensityUtil.dpToPxInt(getContext(), 16.0F) + r.left), 0);
                                    }
                                    if (r.bottom < topPadding + headerHeight2 + headerHeight) {
                                        r.offset(0, (topPadding + headerHeight2 + headerHeight) - r.bottom);
                                    }

                                    if (selStartIndex == selEndIndex) {
                                        // When the selection fits on one line, the end handle is
                                        // placed here, below the selection bottom. It is limited
                                        // to 16dp past bitmapWidth and to the bottom content
                                        // limit.
                                        endHandle.setBounds((int) selectionRect.right - endHandle.getIntrinsicWidth() / 2,
                                                (int) selectionRect.bottom, (int) selectionRect.right + endHandle.getIntrinsicWidth() / 2,
                                                (int) selectionRect.bottom + endHandle.getIntrinsicHeight());
                                        r = endHandle.getBounds();
                                        if (r.right > bitmapWidth + DensityUtil.dpToPxInt(getContext(), 16.0F)) {
                                            r.offset(bitmapWidth + DensityUtil.dpToPxInt(getContext(), 16.0F) - r.right, 0);
                                        }
                                        if (r.top > viewHeight - bottomPadding - bottomInset) {
                                            r.offset(0,
                                                    (viewHeight - bottomPadding - bottomInset) - r.top);
                                        }
                                    }

                                    handleBounds.left = selectionRect.left;
                                    handleBounds.right = selectionRect.right;
                                }
                                // Saves this first selected line's rect for callers of
                                // contentRect.
                                contentRect.set(selectionRect);

                                // draw selection background highlight.
                                paint.setColor(bgColor);
                                c.drawRect(selectionRect, paint);

                                // draw normal part of content
                                if (ll.isFlagged()) {
                                    paint.setColor(animationMode);
                                } else {
                                    paint.setColor(ll.isMarked() ? scrollOffset2 : textColor);
                                }

                                c.drawPosText(ll.text.substring(0, selStartChar),
                                        marquee, paint);
                                if (drawFront) {
                                    paint.setPathEffect(dotPathEffect);
                                    paint.setStyle(Style.STROKE);
                                    linePath.moveTo(ll.charOffsets[ll.startChar]
                                            + baseX, baseline + y);
                                    linePath.lineTo(ll.charOffsets[selStartChar]
                                            + baseX, (baseline + y));
                                    c.drawPath(linePath, paint);
                                    paint.setPathEffect(null);
                                    paint.setStyle(Style.FILL);
                                }

                                // draw the selected part of content
                                paint.setColor(selectedColor);
                                // Shifts the pairs so selStartChar's pair lands at index 0 for the
                                // selected run. For example, with selStartChar 3 the pair at
                                // floats 6 and 7 moves to 0 and 1.
                                System.arraycopy(marquee, selStartChar * 2,
                                        marquee, 0, ll.length * 2);
                                c.drawPosText(ll.text
                                        .substring(selStartChar, end + 1), marquee,
                                        paint);
                                if (drawFront) {
                                    paint.setPathEffect(dotPathEffect);
                                    paint.setStyle(Style.STROKE);
                                    linePath.rewind();
                                    linePath.moveTo(ll.charOffsets[selStartChar]
                                            + baseX, (baseline + y));
                                    linePath.lineTo(ll.charOffsets[end + 1] + baseX,
                                            (baseline + y));
                                    c.drawPath(linePath, paint);
                                    paint.setPathEffect(null);
                                    paint.setStyle(Style.FILL);
                                }

                                //draw the tail of content
                                if (ll.isFlagged()) {
                                    paint.setColor(animationMode);
                                } else {
                                    paint.setColor(ll.isMarked() ? scrollOffset2 : textColor);
                                }
                                // The offset is relative to the already shifted array. With
                                // selStartChar 3 and end 7 it shifts another (8 - 3) * 2 = 10
                                // floats, putting char 8 at index 0.
                                System.arraycopy(marquee, (end + 1 - selStartChar) * 2,
                                        marquee, 0, ll.length * 2);
                                c.drawPosText(ll.text.substring(end + 1), marquee,
                                        paint);

                                if (drawFront) {
                                    paint.setPathEffect(dotPathEffect);
                                    paint.setStyle(Style.STROKE);
                                    linePath.rewind();
                                    linePath.moveTo(ll.charOffsets[end + 1] + baseX,
                                            (baseline + y));
                                    linePath.lineTo(ll.charOffsets[ll.length
                                            - ll.endTrim]
                                            + baseX, (baseline + y));
                                    c.drawPath(linePath, paint);
                                    paint.setPathEffect(null);
                                }

                                // draw remark
                                if (hasIcon) { // draw underline
                                    linePath.rewind();
                                    float mark = paint.getStrokeWidth();
                                    paint.setStrokeWidth(underlineWidth);
                                    paint.setColor(activeRemarkColors[ll.colorIndex]);
                                    paint.setStyle(Style.STROKE);
                                    linePath.moveTo(
                                            ll.charOffsets[ll.iconStart] + baseX,
                                            (baseline + y));
                                    linePath.lineTo(
                                            ll.charOffsets[ll.iconEnd + 1] + baseX,
                                            (baseline + y));
                                    c.drawPath(linePath, paint);
                                    paint.setStrokeWidth(mark);
                                    if (ll.hasIcon()) { // draw icon
                                        // The icon starts 3px left of the underline's end and is
                                        // centered vertically on the underline. It is pushed left
                                        // when it would pass viewWidth, and it is only recorded
                                        // here; it is drawn after all lines.
                                        final int xPos = (int) (ll.charOffsets[ll.iconEnd + 1]
                                                + baseX - 3.0f);

                                        int yPos = (int) (baseline + y + underlineWidth
                                                / 2f - crosshairDrawable
                                                .getIntrinsicHeight() / 2);

                                        final Rect dr = new Rect(xPos, yPos,
                                                xPos + crosshairDrawable.getIntrinsicWidth(), yPos
                                                + crosshairDrawable.getIntrinsicHeight());

                                        if (dr.right > viewWidth) {
                                            dr.offset(viewWidth - dr.right, 0);
                                        }

                                        ChartItem item = new ChartItem();
                                        item.key = ll.itemKey;
                                        item.rect = dr;
                                        clickableIcons.add(item);
                                    }
                                }
                            } else if (i > selStartIndex && i < selEndIndex) {
                                selectionRect.top = selectionRect.bottom - 1;
                                selectionRect.bottom = baseline + y + 2;

                                float[] mq = layout.getCharPositions(ll, baseX, y);

                                selectionRect.left = ll.charOffsets[ll.startChar] + baseX;
                                selectionRect.right = ll.charOffsets[ll.length - ll.endTrim] + baseX;

                                if (handlesVisible) {
                                    if (handleBounds.left > selectionRect.left) {
                                        handleBounds.left = selectionRect.left;
                                    }
                                    if (handleBounds.right < selectionRect.right) {
                                        handleBounds.right = selectionRect.right;
                                    }
                                }

                                // draw selection background
                                paint.setColor(bgColor);
                                c.drawRect(selectionRect, paint);
                                // draw selected content
                                paint.setColor(selectedColor);
                                c.drawPosText(ll.text, mq, paint);

                                if (drawFront) {
                                    paint.setPathEffect(dotPathEffect);
                                    paint.setStyle(Style.STROKE);
                                    linePath.moveTo(ll.charOffsets[ll.startChar] + baseX,
                                            (baseline + y));
                                    linePath.lineTo(ll.charOffsets[ll.length - ll.endTrim]
                                            + baseX, (baseline + y));
                                    c.drawPath(linePath, paint);
                                    paint.setPathEffect(null);
                                }

                                // draw remark
                                if (hasIcon) {
                                    linePath.rewind();
                                    float strokeWidth = paint.getStrokeWidth();
                                    paint.setStrokeWidth(underlineWidth);
                                    paint.setColor(activeRemarkColors[ll.colorIndex]);
                                    paint.setStyle(Style.STROKE);

                                    linePath.moveTo(ll.charOffsets[ll.iconStart] + baseX,
                                            (baseline + y));
                                    linePath.lineTo(ll.charOffsets[ll.iconEnd + 1]
                                            + baseX, (baseline + y));
                                    c.drawPath(linePath, paint);
                                    paint.setStrokeWidth(strokeWidth);
                                    if (ll.hasIcon()) {
                                        final int xPos = (int) (ll.charOffsets[ll.iconEnd + 1] + baseX - 3.0f);
                                        int yPos = (int) (baseline + y + underlineWidth / 2f - crosshairDrawable
                                                .getIntrinsicHeight() / 2);

                                        final Rect dr = new Rect(xPos,
                                                yPos, xPos + crosshairDrawable.getIntrinsicWidth(),
                                                yPos + crosshairDrawable.getIntrinsicHeight());

                                        if (dr.right > viewWidth) {
                                            dr.offset(viewWidth - dr.right, 0);
                                        }

                                        ChartItem item = new ChartItem();
                                        item.key = ll.itemKey;
                                        item.rect = dr;
                                        clickableIcons.add(item);
                                    }
                                }
                            } else if (i == selEndIndex) {
                                selectionRect.top = selectionRect.bottom - 1;
                                selectionRect.bottom = baseline + y + 2;
                                float[] mq = layout.getCharPositions(ll, baseX, y);

                                selectionRect.left = ll.charOffsets[ll.startChar] + baseX;
                                selectionRect.right = ll.charOffsets[selEndChar + 1] + baseX;

                                if (handlesVisible) {
                                    endHandle.setBounds((int) selectionRect.right - endHandle.getIntrinsicWidth() / 2,
                                            (int) selectionRect.bottom, (int) selectionRect.right + endHandle.getIntrinsicWidth() / 2,
                                            (int) selectionRect.bottom + endHandle.getIntrinsicHeight());

                                    Rect r = endHandle.getBounds();
                                    if (r.right > bitmapWidth + DensityUtil.dpToPxInt(getContext(), 16.0F)) {
                                        r.offset(bitmapWidth + DensityUtil.dpToPxInt(getContext(), 16.0F) - r.right, 0);
                                    }
                                    if (r.top > viewHeight - bottomPadding - bottomInset) {
                                        r.offset(0, (viewHeight - bottomPadding - bottomInset) - r.top);
                                    }

                                    if (handleBounds.right < selectionRect.right) {
                                        handleBounds.right = selectionRect.right;
                                    }
                                }
                                // Saves the last selected line's rect for callers of the
                                // selectionRect field.
                                this.selectionRect.set(selectionRect);

                                // draw selection background
                                paint.setColor(bgColor);
                                c.drawRect(selectionRect, paint);

                                // draw selection part of content
                                paint.setColor(selectedColor);
                                c.drawPosText(ll.text.substring(0, selEndChar + 1), mq,
                                        paint);

                                if (drawFront) {
                                    paint.setPathEffect(dotPathEffect);
                                    paint.setStyle(Style.STROKE);
                                    linePath.moveTo(ll.charOffsets[ll.startChar] + baseX,
                                            (baseline + y));
                                    linePath.lineTo(ll.charOffsets[selEndChar + 1]
                                            + baseX, (baseline + y));
                                    c.drawPath(linePath, paint);
                                    paint.setPathEffect(null);
                                    paint.setStyle(Style.FILL);
                                }

                                if (ll.isFlagged()) {
                                    paint.setColor(animationMode);
                                } else {
                                    paint.setColor(ll.isMarked() ? scrollOffset2 : textColor);
                                }
                                // This is a single shift from the unshifted array, so char
                                // selEndChar + 1 moves to index 0. For example, selEndChar 4 gives
                                // an offset of 10 floats.
                                System.arraycopy(mq, (selEndChar + 1) * 2, mq, 0, ll.length * 2);
                                c.drawPosText(ll.text.substring(selEndChar + 1), mq, paint);

                                if (drawFront) {
                                    paint.setPathEffect(dotPathEffect);
                                    paint.setStyle(Style.STROKE);
                                    linePath.rewind();
                                    linePath.moveTo(ll.charOffsets[selEndChar + 1] + baseX,
                                            (baseline + y));
                                    linePath.lineTo(ll.charOffsets[ll.length - ll.endTrim]
                                            + baseX, (baseline + y));
                                    c.drawPath(linePath, paint);
                                    paint.setPathEffect(null);
                                }

                                // draw remark
                                if (hasIcon) {
                                    linePath.rewind();
                                    float strokeWidth = paint.getStrokeWidth();
                                    paint.setStrokeWidth(underlineWidth);
                                    paint.setColor(activeRemarkColors[ll.colorIndex]);
                                    paint.setStyle(Style.STROKE);

                                    linePath.moveTo(ll.charOffsets[ll.iconStart] + baseX,
                                            (baseline + y));
                                    linePath.lineTo(ll.charOffsets[ll.iconEnd + 1]
                                            + baseX, (baseline + y));
                                    c.drawPath(linePath, paint);
                                    paint.setStrokeWidth(strokeWidth);
                                    if (ll.hasIcon()) {
                                        int xPos = (int) (ll.charOffsets[ll.iconEnd + 1] + baseX - 3.0f);
                                        int yPos = (int) (baseline + y + underlineWidth / 2f - crosshairDrawable
                                                .getIntrinsicHeight() / 2);

                                        final Rect dr = new Rect(xPos, yPos,
                                                xPos + crosshairDrawable.getIntrinsicWidth(), yPos
                                                + crosshairDrawable.getIntrinsicHeight());

                                        if (dr.right > viewWidth) {
                                            dr.offset(viewWidth - dr.right, 0);
                                        }

                                        ChartItem item = new ChartItem();
                                        item.key = ll.itemKey;
                                        item.rect = dr;
                                        clickableIcons.add(item);
                                    }
                                }
                            } else {
                                // A line outside the selection range when a selection exists is
                                // drawn like normal content.
                                if (ll.isFlagged()) {
                                    paint.setColor(animationMode);
                                } else {
                                    paint.setColor(ll.isMarked() ? scrollOffset2 : textColor);
                                }
                                float[] mq = layout.getCharPositions(ll, baseX, y);
                                c.drawPosText(ll.text, mq, paint);

                                if (drawFront) {
                                    paint.setPathEffect(dotPathEffect);
                                    paint.setStyle(Style.STROKE);
                                    linePath.moveTo(ll.charOffsets[ll.startChar] + baseX,
                                            (baseline + y));
                                    linePath.lineTo(ll.charOffsets[ll.length - ll.endTrim]
                                            + baseX, (baseline + y));
                                    c.drawPath(linePath, paint);
                                    paint.setPathEffect(null);
                                }

                                if (hasIcon) {
                                    linePath.rewind();
                                    float strokeWidth = paint.getStrokeWidth();
                                    paint.setStrokeWidth(underlineWidth);
                                    paint.setColor(activeRemarkColors[ll.colorIndex]);
                                    paint.setStyle(Style.STROKE);

                                    linePath.moveTo(ll.charOffsets[ll.iconStart] + baseX,
                                            (baseline + y));
                                    linePath.lineTo(ll.charOffsets[ll.iconEnd + 1]
                                            + baseX, (baseline + y));
                                    c.drawPath(linePath, paint);
                                    paint.setStrokeWidth(strokeWidth);
                                    if (ll.hasIcon()) {
                                        int xPos = (int) (ll.charOffsets[ll.iconEnd + 1] + baseX - 3.0f);
                                        int yPos = (int) (baseline + y + underlineWidth / 2f - crosshairDrawable
                                                .getIntrinsicHeight() / 2);

                                        final Rect dr = new Rect(xPos, yPos,
                                                xPos + crosshairDrawable.getIntrinsicWidth(), yPos
                                                + crosshairDrawable.getIntrinsicHeight());

                                        if (dr.right > viewWidth) {
                                            dr.offset(viewWidth - dr.right, 0);
                                        }
                                        ChartItem item = new ChartItem();
                                        item.key = ll.itemKey;
                                        item.rect = dr;
                                        clickableIcons.add(item);
                                    }
                                }
                            }
                        } else { // normal content
                            if (ll.isFlagged()) {
                                paint.setColor(animationMode);
                            } else {
                                paint.setColor(ll.isMarked() ? scrollOffset2 : textColor);
                            }

                            final float[] mq = layout.getCharPositions(ll, baseX,
                                    y);
                            c.drawPosText(ll.text, mq, paint);

                            if (drawFront) {
                                paint.setPathEffect(dotPathEffect);
                                paint.setStyle(Style.STROKE);
                                linePath.moveTo(ll.charOffsets[ll.startChar] + baseX,
                                        (baseline + y));
                                linePath.lineTo(ll.charOffsets[ll.length - ll.endTrim]
                                        + baseX, (baseline + y));
                                c.drawPath(linePath, paint);
                                paint.setPathEffect(null);
                            }

                            if (hasIcon) {
                                linePath.rewind();
                                float strokeWidth = paint.getStrokeWidth();
                                paint.setStrokeWidth(underlineWidth);
                                paint.setColor(activeRemarkColors[ll.colorIndex]);
                                paint.setStyle(Style.STROKE);

                                linePath.moveTo(ll.charOffsets[ll.iconStart] + baseX,
                                        (baseline + y));
                                linePath.lineTo(ll.charOffsets[ll.iconEnd + 1]
                                        + baseX, (baseline + y));
                                c.drawPath(linePath, paint);
                                paint.setStrokeWidth(strokeWidth);
                                if (ll.hasIcon()) {
                                    int xPos = (int) (ll.charOffsets[ll.iconEnd + 1] + baseX - 3.0f);
                                    int yPos = (int) (baseline + y + underlineWidth / 2f - crosshairDrawable
                                            .getIntrinsicHeight() / 2);

                                    final Rect dr = new Rect(xPos, yPos, xPos
                                            + crosshairDrawable.getIntrinsicWidth(), yPos
                                            + crosshairDrawable.getIntrinsicHeight());
                                    if (dr.right > viewWidth) {
                                        dr.offset(viewWidth - dr.right, 0);
                                    }

                                    ChartItem item = new ChartItem();
                                    item.key = ll.itemKey;
                                    item.rect = dr;
                                    clickableIcons.add(item);
                                }
                            }
                        }
                    }
                }

                // Icons are drawn after every line so no later line's text or selection background
                // covers them.
                if (clickableIcons.size() > 0) {
                    for (ChartItem item : clickableIcons) {
                        crosshairDrawable.setBounds(item.rect);
                        crosshairDrawable.draw(c);
                    }
                }

                // i is now the first line not drawn. If it ends a section, the last drawn line is
                // taken as the section line.
                if (firstSectionLine == -1 && i < layout.lines.size() &&
                        layout.lines.get(i).isEndOfSection()) {
                    firstSectionLine = i - 1;
                }

                // onScale(NEGATIVE_INFINITY) is sent only when the first undrawn line index
                // changes, not on every frame.
                if (anchorIndex != i) {
                    anchorIndex = i;
                    if (listener != null) {
                        listener.onScale(Double.NEGATIVE_INFINITY);
                    }
                }

                setSelectedIndex(firstSectionLine);
                ChartModel.clearLayout();
            }

            drawShadow(c);

            // The flag is cleared after drawPage so the page is drawn once per dirty mark for this
            // buffer.
            if (dirtyFlags[currentIndex]) {
                drawPage(c);
                dirtyFlags[currentIndex] = false;
            }

            //绘制左右的光标位置
            if (hasSelected && handlesVisible) {
                if (!startHandle.getBounds().isEmpty()) {
                    handleBounds.top = startHandle.getBounds().top;
                    startHandle.draw(c);

                    // A handle that still extends past viewWidth marks this buffer dirty, so
                    // drawPage runs on its next draw.
                    if (startHandle.getBounds().right > viewWidth) {
                        dirtyFlags[currentIndex] = true;
                    }
                } else {
                    handleBounds.top = topPadding + headerHeight2 + headerHeight;
                }

                if (!endHandle.getBounds().isEmpty()) {
                    handleBounds.bottom = endHandle.getBounds().bottom;
                    endHandle.draw(c);

                    if (endHandle.getBounds().right > viewWidth) {
                        dirtyFlags[currentIndex] = true;
                    }
                } else {
                    handleBounds.bottom = viewHeight - bottomPadding - bottomInset;
                }
            }
        }
    }

}
