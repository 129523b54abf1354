package com.android.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Scroller;

//翻页控件
public class PageFlipView extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener {
    public int bitmapWidth;
    public int chapterIndex;
    private int tallLineHeight;
    private int extraLineHeight;

    public int topPadding = 6;
    public int bottomPadding = 10;

    public int viewWidth;
    private float accumulatedOffset;
    private float touchOffset;

    private int linesPerPage;
    private int pageNumber;
    private float scrollOffset;
    private float lineSpacing;

    private SurfaceHolder surfaceHolder;

    int animationState;
    private Canvas bufferCanvas;
    private Bitmap backBitmap;
    private Bitmap[] pageBitmaps;
    /**
     * Indices 0 and 1 follow the two page buffers, and index 2 marks the edge strip bitmap for
     * rebuilding.
     */
    private boolean[] dirtyFlags = new boolean[3];
    private Canvas[] canvases;
    private int backgroundColor = -1;
    private TextPaint textPaint;
    private Bitmap backgroundBitmap;
    private Rect coverRect;
    private Rect clipRect = new Rect();
    private int currentIndex = 0;
    private int backPageIndex = 0;
    private ChartModel.Caret cursor = new ChartModel.Caret();
    private int anchorIndex = -1;
    private int headerHeight = 0;
    private int bottomInset;
    private int lineHeight;
    private float bottomLineOffset;
    private boolean hasPendingUpdate = false;
    private int headerHeight2;
    private ChartModel layout;
    private GradientDrawable edgeShadow2;
    public int viewHeight;
    private int animationMode;
    Scroller scroller;
    private boolean handlesVisible = false;
    GradientDrawable bottomShadow;
    GradientDrawable edgeShadow;
    ChartMarker renderer;
    private int cachedStartIndex = -1;
    private int cachedEndIndex = -1;
    private boolean animate = true;
    public OverlayHolder overlay;

    public int mainTextSize;

    /**
     * Swaps the two page buffers. The shown buffer becomes the back page and the other becomes
     * current. A current index of 0 gives back 0 and current 1, and the next call reverses it.
     * This holds only while currentIndex starts at 0 or 1.
     */
    private void finishFling() {
        backPageIndex = currentIndex;
        currentIndex = ++currentIndex % 2;
    }

    private void refreshView() {
        // && binds tighter than ||, so visible handles always force a full redraw. Otherwise only
        // readMode 1 with no pending update does.
        if (ReaderDataStore.ReaderSettings.readMode == 1 && !hasPendingUpdate || handlesVisible) {
            redrawPages(true);
        } else {
            updatePage();
        }
    }

    /**
     * Starts the animation for a page change. When both buffer indices are equal there is nothing
     * to turn, and the current page is drawn directly.
     */
    private void startPageTurn() {
        int mode = 1;
        scroller.abortAnimation();
        if (backPageIndex == currentIndex) {
            drawToSurface();
        } else {
            int pageAnim = ReaderDataStore.ReaderSettings.pageAnim;
            // This mode choice must match the one in drawTurn, which draws every frame by the same
            // rules.
            if (ReaderDataStore.ReaderSettings.readMode == 0) {
                if (ReaderDataStore.ReaderSettings.gestureType != 1) {
                    if (ReaderDataStore.ReaderSettings.gestureType == 2) {
                        mode = 2;
                    } else if (ReaderDataStore.ReaderSettings.gestureType == 0) {
                        mode = 0;
                    } else {
                        mode = pageAnim;
                    }
                }
            } else {
                mode = pageAnim;
            }

            switch (mode) {
            case 0:
                animationState = 2;
                // animate is true after a forward drag and false after a backward one, so it picks
                // the direction. The extra 12 pixels equal the width of the shadow strip drawn by
                // drawLine.
                if (animate) {
                    scroller.startScroll(0, 0, viewWidth + 12, 0, ReaderDataStore.ReaderSettings.pageAnimTime);
                } else {
                    scroller.startScroll(0, 0, viewWidth, 0, ReaderDataStore.ReaderSettings.pageAnimTime);
                }

                invalidate();
                break;
            case 1:
                animationState = 2;
                if (animate) {
                    // Forward turns start near the bottom-right corner, backward ones near the
                    // bottom-left.
                    renderer.moveTo(viewWidth - 80, viewHeight - 150);
                    invalidate();
                } else {
                    renderer.moveTo(80, viewHeight - 150);
                    invalidate();
                }
                break;
            case 2:
                animationState = 2;
                scroller.startScroll(0, 0, viewWidth, 0, ReaderDataStore.ReaderSettings.pageAnimTime);
                invalidate();
                break;
            case 3:
                // fade: the scroller runs over the alpha range
                animationState = 2;
                scroller.startScroll(0, 0, 255, 0, ReaderDataStore.ReaderSettings.pageAnimTime);
                invalidate();
                break;
            case 4:
                animationState = 2;
                if (animate) {
                    scroller.startScroll(0, 0, 0, viewHeight + 12, ReaderDataStore.ReaderSettings.pageAnimTime);
                } else {
                    scroller.startScroll(0, 0, 0, viewHeight, ReaderDataStore.ReaderSettings.pageAnimTime);
                }
                invalidate();
                break;
            default:
                drawToSurface();
            }
        }
    }

    /**
     * Height of lines from up to to, counting each line's gap, extra space and the current
     * lineSpacing. from >= to gives 0. Two lines of height 20 with lineHeight 10, no extra and
     * spacing 2 give 64.
     */
    private float measureGap(int from, int to) {
        float totalHeight = 0.0F;

        for(int i = from; i < to; ++i) {
            ChartModel.Line line = this.layout.lines.get(i);
            totalHeight = totalHeight + line.height + (float)(line.tall ? this.tallLineHeight : this.lineHeight) + (float)(line.hasExtraSpace() ? this.extraLineHeight : 0) + lineSpacing;
        }

        return totalHeight;
    }

    /**
     * Draws the text one character per row at a fixed x, as a vertical column, and returns the y
     * below the last character. Empty text returns y unchanged.
     */
    private float drawTextRow(String text, Canvas canvas, Paint paint, float lineHeight, float x, float y) {
        int length = text.length();

        for(int i = 0; i < length; ++i) {
            canvas.drawText(String.valueOf(text.charAt(i)), x, y, paint);
            y += lineHeight;
        }

        return y;
    }

    // Lays out the lines of the current page starting at the given y and returns the last line index, or -1.
    private int layoutItems(float offset) {
        float lastGap = 0.0F;
        int lastIndex = -1;
        if (layout.lines.size() > 0) {
            // lineSpacing is reset first so spacing from the previous page never leaks into this
            // layout or into measureGap.
            lineSpacing = 0.0F;
            boolean supportsAutoExtra = ReaderDataStore.ReaderSettings.chapterNewBegin && ReaderDataStore.ReaderSettings.readMode != 1;
            float totalHeight = viewHeight - topPadding - bottomPadding - bottomInset - headerHeight2 - headerHeight;
            if (cursor.first != -1 && cursor.last != -1) {
                int row = cursor.first;
                float gap = 0.0F;
                float height = 0.0F;
                for (; row <= cursor.last; row++) {
                    ChartModel.Line line = this.layout.lines.get(row);
                    float next = height + line.height;
                    gap = line.tall ? this.tallLineHeight : this.lineHeight;
                    if (line.isAtChapterStart()) {
                        if (!supportsAutoExtra) {
                            gap += (float)this.extraLineHeight;
                        }
                    } else if (line.hasExtraSpace()) {
                        gap += (float)this.extraLineHeight;
                    }

                    height = next + gap;
                }

                // height still ends with the last line's gap, so height - gap is the content
                // height. Anything above totalHeight is the overflow that the split line gives up.
                if (height - gap > totalHeight) {
                    if (cursor.splitIndex == cursor.first) {
                        ChartModel.Line firstLine = this.layout.lines.get(this.cursor.first);
                        // When the split line is the first one, a quarter of layout.pageGap is
                        // added back to its visible part, so it shows that much more than the
                        // plain overflow would leave.
                        cursor.splitOffset = firstLine.height - (height - gap - totalHeight - this.layout.pageGap / 4);
                    } else if (cursor.splitIndex == cursor.last) {
                        ChartModel.Line lastLine = this.layout.lines.get(this.cursor.last);
                        cursor.splitOffset = lastLine.height - (height - gap - totalHeight);
                    }
                } else {
                    cursor.splitIndex = -1;
                    // On a nearly full page the leftover height is spread evenly over the gaps
                    // between lines. For example, 1000 usable, 970 used and 4 lines give
                    // lineSpacing 10. A single line gets no extra spacing.
                    if (height > totalHeight - layout.spacingFor((byte) 31)) {
                        float used = height - gap + bottomLineOffset;
                        if (row - cursor.first > 1) {
                            lineSpacing = (totalHeight - used) / (row - cursor.first - 1);
                        }
                    }
                }

                // Each line's top is the running y. A split line advances by its splitOffset
                // instead of its full height, and extra space is added only when chapter breaks
                // are not automatic.
                for (int current = cursor.first; current <= cursor.last; current++) {
                    ChartModel.Line line = this.layout.lines.get(current);
                    line.top = offset;
                    float rowStart = line.height;
                    if (current == cursor.splitIndex) {
                        rowStart = cursor.splitOffset;
                    }

                    float rowHeight = rowStart + (line.tall ? this.tallLineHeight : this.lineHeight);
                    offset += (line.hasExtraSpace() && !supportsAutoExtra ? this.extraLineHeight : 0) + rowHeight + lineSpacing;
                }

                lastIndex = cursor.last;
            } else {
                // Only the first line is known here, so lines are added forward until the usable
                // height is used up or the lines run out. With cursor.first at -1 the method
                // returns -1 without touching any line.
                if (cursor.last == -1 && cursor.first != -1) {
                    cursor.splitIndex = -1;
                    int textLines = this.layout.lines.size();
                    int index = cursor.first;
                    float layoutY = 0.0F;
                    boolean expanded;
                    while (true) {
                        if (index >= textLines) {
                            expanded = false;
                            break;
                        }

                        ChartModel.Line line = this.layout.lines.get(index);
                        layoutY += line.height;
                        if (!(layoutY > totalHeight)) {
                            lastGap = line.tall ? this.tallLineHeight : this.lineHeight;
                            if (line.isAtChapterStart()) {
                                if (supportsAutoExtra) {
                                    // a new chapter starts on its own page
                                    layoutY += lastGap;
                                    // With automatic chapter breaks the chapter-start line closes
                                    // this page. findIndexBefore stops before such a line, so both
                                    // directions split pages at the same place.
                                    index++;
                                    expanded = false;
                                    break;
                                }

                                lastGap = this.extraLineHeight + lastGap;
                            } else if (line.hasExtraSpace()) {
                                lastGap = this.extraLineHeight + lastGap;
                            }

                            layoutY += lastGap;
                            index++;
                            continue;
                        }

                        // An overflowing kind-10 line is kept partly when less than a third of it
                        // overflows. Height 30 with overflow 6 keeps 24 as splitOffset. Otherwise
                        // the line is dropped and its height taken back out, leaving layoutY
                        // ending with the previous line's gap, which lastGap removes below.
                        if (line.kind == 10 && layoutY - totalHeight < line.height * 0.33F) {
                            cursor.splitOffset = line.height - (layoutY - totalHeight);
                            cursor.splitIndex = index;
                            index++;
                            expanded = true;
                        } else {
                            layoutY -= line.height;
                            expanded = false;
                        }
                        break;
                    }

                    // No extra spacing is spread when the page ends on a split line.
                    if (!expanded && layoutY > totalHeight - layout.spacingFor((byte) 31)) {
                        float used = layoutY - lastGap + bottomLineOffset;
                        if (index - cursor.first > 1) {
                            lineSpacing = (totalHeight - used) / (index - cursor.first - 1);
                        }
                    }

                    for (int current = cursor.first; current < index; current++) {
                        ChartModel.Line line = this.layout.lines.get(current);
                        line.top = offset;
                        float rowStart = line.height;
                        if (current == cursor.splitIndex) {
                            rowStart = cursor.splitOffset;
                        }

                        float rowHeight = rowStart + (line.tall ? this.tallLineHeight : this.lineHeight);
                        offset += (line.hasExtraSpace() && !supportsAutoExtra ? this.extraLineHeight : 0) + rowHeight + lineSpacing;
                    }

                    // When even the first line neither fits nor splits, index stays at
                    // cursor.first, so cursor.last and the result become cursor.first - 1.
                    cursor.last = index - 1;
                    return index - 1;
                }

                lastIndex = -1;
            }
        }
        return lastIndex;
    }

    // Returns -1 when dragging back, 1 when dragging forward and 0 when the drag is out of range.
    private int clampDragOffset(float requestedOffset, float previousOffset) {
        int barState = 0;
        if (requestedOffset < 0.0F) {
            // The drag is scaled by 15 over previousOffset: requestedOffset -4 with previousOffset
            // 2 gives -30.
            float offset = 15.0F * requestedOffset / previousOffset;
            // On the page starting at cachedStartIndex, a backward drag is held at
            // accumulatedOffset instead of going further.
            if (cursor.first == cachedStartIndex && accumulatedOffset > offset) {
                offset = accumulatedOffset;
            }

            // An accepted drag lies strictly between 0 and -(pageGap + lineHeight). It sets
            // scrollOffset and the direction flag animate and clears hasPendingUpdate. A rejected
            // drag changes nothing.
            if (offset < 0.0F && offset > -layout.pageGap - lineHeight) {
                scrollOffset = offset;
                animate = false;
                hasPendingUpdate = false;
                barState = -1;
            } else {
                barState = 0;
            }
        } else if (requestedOffset > 0.0F) {
            float offset = 15.0F * requestedOffset / previousOffset;
            // When the page ends at cachedEndIndex, a forward drag is capped so that line's bottom
            // plus half its gap just reaches the bottom of the usable area. The half uses integer
            // division, so a lineHeight of 15 gives 7.
            if (anchorIndex - 1 == cachedEndIndex) {
                ChartModel.Line line = this.layout.lines.get(this.cachedEndIndex);
                float top = line.top;
                float bottom = line.height + top;
                if ((line.tall ? this.tallLineHeight : this.lineHeight) / 2 + bottom - (this.viewHeight - this.bottomPadding - this.bottomInset) < offset) {
                    float lineBottom = line.top + line.height;
                    offset = (line.tall ? this.tallLineHeight : this.lineHeight) / 2 + lineBottom - (this.viewHeight - this.bottomPadding - this.bottomInset);
                }
            }

            if (offset > 0.0F && offset < layout.pageGap + lineHeight) {
                scrollOffset = offset;
                animate = true;
                hasPendingUpdate = false;
                barState = 1;
            }
        }

        return barState;
    }

    // Walks back from the given line to find the first line of the page that ends there.
    private int findIndexBefore(int index, boolean autoExtra, int[] to) {
        boolean supportsAutoExtra = ReaderDataStore.ReaderSettings.chapterNewBegin && ReaderDataStore.ReaderSettings.readMode != 1;
        float estimatedHeight = viewHeight - topPadding - bottomPadding - bottomInset - headerHeight2 - headerHeight;
        int row = index;
        float totalHeight = 0.0F;

        // The line at index adds no gap, since it ends the page. Every earlier line adds its
        // height plus the gap below it.
        while (row >= 0) {
            ChartModel.Line line = layout.lines.get(row);
            float gap;
            if (row != index) {
                float extra;
                if (line.isAtChapterStart()) {
                    if (supportsAutoExtra) {
                        if (to != null) {
                            to[0] = -1;
                        }
                        break;
                    }

                    extra = extraLineHeight + 0.0F;
                } else {
                    extra = line.hasExtraSpace() ? extraLineHeight + 0.0F : 0.0F;
                }

                gap = extra + (line.tall ? this.tallLineHeight : lineHeight);
            } else {
                gap = 0.0F;
            }

            totalHeight = gap + totalHeight + line.height;
            if (!(totalHeight > estimatedHeight)) {
                row--;
                continue;
            }

            // An overflowing kind-10 line stays only when autoExtra is set and less than a third
            // of it overflows. Stepping row back lets the final row++ keep it. Otherwise the page
            // starts after it, and for kind 10 to[0] becomes -1.
            if (line.kind == 10) {
                if (autoExtra && totalHeight - estimatedHeight < line.height * 0.33F) {
                    row--;
                } else if (to != null) {
                    to[0] = -1;
                }
            }
            break;
        }

        if (row < 0 && to != null) {
            to[0] = -1;
        }

        row++;
        return row;
    }

    /**
     * Returns the overlay only when it is ready and has not been shown since the last reset.
     */
    private OverlayHolder getPendingOverlay() {
        return overlay.isShown() ? null : (overlay.isReady() ? overlay : null);
    }

    /**
     * Draws the stacked page edge between viewWidth and bitmapWidth, only while pageEdgeOn is set.
     */
    private void drawPage(Canvas canvas) {
        if (ReaderDataStore.ReaderSettings.pageEdgeOn) {
            boolean redraw = dirtyFlags[2];
            // The strip bitmap is chapterIndex wide and viewHeight tall. Any size change rebuilds
            // it, recycling the old one and redrawing the strips.
            if (backBitmap == null || backBitmap.getWidth() != chapterIndex || backBitmap.getHeight() != viewHeight) {
                if (backBitmap != null) {
                    backBitmap.recycle();
                }

                backBitmap = Bitmap.createBitmap(chapterIndex, viewHeight, Bitmap.Config.RGB_565);
                if (bufferCanvas == null) {
                    bufferCanvas = new Canvas(backBitmap);
                } else {
                    bufferCanvas.setBitmap(backBitmap);
                }

                redraw = true;
            }

            if (redraw) {
                int[] shadowColors = ReaderDataStore.ReaderSettings.nightMode ? new int[]{-16777216, 0} : new int[]{2130706432, 0};
                edgeShadow2 = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, shadowColors);
                edgeShadow2.setGradientType(0);
                int width;
                int barWidth;
                int i;

                Rect src;
                Rect dst;
                if (backgroundBitmap != null) {
                    width = DensityUtil.toPx(getContext(), 1.5F);
                    // The three strips are each a third of chapterIndex wide and inset further
                    // vertically each time. With chapterIndex 30 and a 3-pixel inset they span x
                    // 0–11, 11–21 and 21–30, with top insets 3, 6 and 8.
                    barWidth = chapterIndex / 3;
                    // The strips copy the right-hand columns of the background bitmap, so they
                    // continue the page's texture.
                    src = new Rect(backgroundBitmap.getWidth() - barWidth - 1, 0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight());
                    dst = new Rect(0, width, barWidth + 1, viewHeight - width);
                    bufferCanvas.drawBitmap(backgroundBitmap, src, dst, null);
                    edgeShadow2.setBounds(dst.left, dst.top, dst.left + 4, dst.bottom);
                    edgeShadow2.draw(bufferCanvas);
                    dst.offset(dst.width(), 0);
                    dst.top += width;
                    dst.bottom -= width;
                    dst.right = dst.left + barWidth;
                    src.left = src.right - barWidth;
                    bufferCanvas.drawBitmap(backgroundBitmap, src, dst, null);
                    edgeShadow2.setBounds(dst.left, dst.top, dst.left + 3, dst.bottom);
                    edgeShadow2.draw(bufferCanvas);
                    dst.offset(dst.width(), 0);
                    // The third inset step is one pixel less than width, but never below 1.
                    i = width - 1;
                    if (width <= 1) {
                        i = 1;
                    }

                    dst.top += i;
                    dst.bottom -= i;
                    dst.right = chapterIndex;
                    src.left = src.right - dst.width();
                    bufferCanvas.drawBitmap(backgroundBitmap, src, dst, null);
                    edgeShadow2.setBounds(dst.left, dst.top, dst.left + 2, dst.bottom);
                    edgeShadow2.draw(bufferCanvas);
                } else {
                    width = DensityUtil.toPx(getContext(), 1.5F);
                    barWidth = chapterIndex / 3;
                    src = new Rect(0, width, barWidth + 1, viewHeight - width);
                    bufferCanvas.save();
                    bufferCanvas.clipRect(src);
                    bufferCanvas.drawColor(backgroundColor);
                    bufferCanvas.restore();
                    edgeShadow2.setBounds(src.left, src.top, src.left + 4, src.bottom);
                    edgeShadow2.draw(bufferCanvas);
                    src.offset(src.width(), 0);
                    src.top += width;
                    src.bottom -= width;
                    src.right = src.left + barWidth;
                    bufferCanvas.save();
                    bufferCanvas.clipRect(src);
                    bufferCanvas.drawColor(backgroundColor);
                    bufferCanvas.restore();
                    edgeShadow2.setBounds(src.left, src.top, src.left + 3, src.bottom);
                    edgeShadow2.draw(bufferCanvas);
                    src.offset(src.width(), 0);
                    i = width - 1;
                    if (width <= 1) {
                        i = 1;
                    }

                    src.top += i;
                    src.bottom -= i;
                    src.right = chapterIndex;
                    bufferCanvas.save();
                    bufferCanvas.clipRect(src);
                    bufferCanvas.drawColor(backgroundColor);
                    bufferCanvas.restore();
                    edgeShadow2.setBounds(src.left, src.top, src.left + 2, src.bottom);
                    edgeShadow2.draw(bufferCanvas);
                }

                dirtyFlags[2] = false;
            }

            // A null source scales the whole strip bitmap into the target, so it stretches when
            // bitmapWidth - viewWidth differs from chapterIndex.
            Rect target = new Rect(viewWidth, 0, bitmapWidth, viewHeight);
            canvas.drawBitmap(backBitmap, null, target, null);
        }
    }

    /**
     * Draws a 12-pixel shadow right of, or below, offset. Offsets on or outside the view edges
     * draw nothing.
     */
    private void drawLine(Canvas canvas, int offset, boolean horizontal) {
        if (horizontal) {
            if (offset > 0 && offset < viewWidth) {
                if (edgeShadow == null) {
                    edgeShadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{2130706432, 0});
                    edgeShadow.setGradientType(0);
                }

                edgeShadow.setBounds(offset, 0, offset + 12, viewHeight);
                edgeShadow.draw(canvas);
            }
        } else if (offset > 0 && offset < viewHeight) {
            if (bottomShadow == null) {
                bottomShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{2130706432, 0});
                bottomShadow.setGradientType(0);
            }

            bottomShadow.setBounds(0, offset, viewWidth, offset + 12);
            bottomShadow.draw(canvas);
        }
    }

    private void drawOverlay(OverlayHolder overlayHolder) {
        Canvas canvas = canvases[currentIndex];
        if (canvas != null) {
            canvas.save();
            canvas.clipRect(clipRect);
            if (backgroundBitmap != null) {
                canvas.drawBitmap(backgroundBitmap, null, clipRect, null);
            } else {
                canvas.drawColor(backgroundColor);
            }

            overlayHolder.layout.draw(canvas);
            // The night tint comes after the overlay so the overlay is dimmed too.
            if (ReaderDataStore.ReaderSettings.nightMode) {
                canvas.drawColor(2130706432);
            }

            // The clip is restored first so drawPage is not limited to clipRect.
            canvas.restore();
            if (dirtyFlags[currentIndex]) {
                drawPage(canvas);
                dirtyFlags[currentIndex] = false;
            }

            // show() calls onReset only on the first show after reset().
            overlayHolder.show();
        }
    }

    private void drawTurn(int offset, int offset2) {
        int pageAnim = ReaderDataStore.ReaderSettings.pageAnim;
        if (ReaderDataStore.ReaderSettings.readMode == 0) {
            if (ReaderDataStore.ReaderSettings.gestureType == 1) {
                pageAnim = 1;
            } else if (ReaderDataStore.ReaderSettings.gestureType == 2) {
                pageAnim = 2;
            } else if (ReaderDataStore.ReaderSettings.gestureType == 0) {
                pageAnim = 0;
            }
        }

        // lockCanvas returns null while the surface is unavailable, and the frame is then skipped.
        Canvas canvas = surfaceHolder.lockCanvas();
        if (canvas != null) {
            switch (pageAnim) {
            case 0:
                if (animate) {
                    canvas.save();
                    // XOR against the full clip leaves the area right of viewWidth - offset, where
                    // the incoming page shows. The outgoing page is drawn shifted left by offset
                    // in the rest, so it slides away.
                    canvas.clipRect(0.0F, 0.0F, viewWidth - offset, viewHeight, Region.Op.XOR);
                    canvas.drawBitmap(pageBitmaps[currentIndex], 0.0F, 0.0F, null);
                    canvas.clipRect(0.0F, 0.0F, viewWidth - offset, viewHeight, Region.Op.REPLACE);
                    canvas.drawBitmap(pageBitmaps[backPageIndex], -offset, 0.0F, null);
                    canvas.restore();
                    drawLine(canvas, viewWidth - offset, true);
                } else {
                    canvas.save();
                    canvas.clipRect(0.0F, 0.0F, offset, viewHeight, Region.Op.XOR);
                    canvas.drawBitmap(pageBitmaps[backPageIndex], 0.0F, 0.0F, null);
                    canvas.clipRect(0.0F, 0.0F, offset, viewHeight, Region.Op.REPLACE);
                    canvas.drawBitmap(pageBitmaps[currentIndex], offset - viewWidth, 0.0F, null);
                    canvas.restore();
                    drawLine(canvas, offset, true);
                }
                break;
            case 1:
                renderer.drawMarker(canvas, offset, offset2);
                break;
            case 2:
                if (animate) {
                    canvas.drawBitmap(pageBitmaps[backPageIndex], -offset, 0.0F, null);
                    canvas.drawBitmap(pageBitmaps[currentIndex], viewWidth - offset, 0.0F, null);
                } else if (offset >= viewWidth) {
                    canvas.drawBitmap(pageBitmaps[currentIndex], 0.0F, 0.0F, null);
                } else {
                    canvas.drawBitmap(pageBitmaps[currentIndex], offset - viewWidth, 0.0F, null);
                    canvas.drawBitmap(pageBitmaps[backPageIndex], offset, 0.0F, null);
                }
                break;
            case 3:
                // textPaint is a copy of layout.basePaint, so the fade alpha never alters the
                // shared paint.
                if (textPaint == null) {
                    textPaint = new TextPaint(layout.basePaint);
                }

                // The outgoing page is drawn over the incoming one with alpha 255 - offset, fading
                // out as the scroller runs to 255.
                textPaint.setAlpha(255 - offset);
                canvas.drawColor(-1);
                canvas.drawBitmap(pageBitmaps[currentIndex], 0.0F, 0.0F, null);
                canvas.drawBitmap(pageBitmaps[backPageIndex], 0.0F, 0.0F, textPaint);
                break;
            case 4:
                if (animate) {
                    canvas.save();
                    // This mirrors the horizontal cover using offset2, with the shadow below the
                    // moving edge.
                    canvas.clipRect(0.0F, 0.0F, viewWidth, viewHeight - offset2, Region.Op.XOR);
                    canvas.drawBitmap(pageBitmaps[currentIndex], 0.0F, 0.0F, null);
                    canvas.clipRect(0.0F, 0.0F, viewWidth, viewHeight - offset2, Region.Op.REPLACE);
                    canvas.drawBitmap(pageBitmaps[backPageIndex], 0.0F, -offset2, null);
                    canvas.restore();
                    drawLine(canvas, viewHeight - offset2, false);
                } else {
                    canvas.save();
                    canvas.clipRect(0.0F, 0.0F, viewWidth, offset2, Region.Op.XOR);
                    canvas.drawBitmap(pageBitmaps[backPageIndex], 0.0F, 0.0F, null);
                    canvas.clipRect(0.0F, 0.0F, viewWidth, offset2, Region.Op.REPLACE);
                    canvas.drawBitmap(pageBitmaps[currentIndex], 0.0F, offset2 - viewHeight, null);
                    canvas.restore();
                    drawLine(canvas, offset2, false);
                }
                break;
            default:
                break;
            }

            surfaceHolder.unlockCanvasAndPost(canvas);
        }

    }

    public class OverlayHolder {
        private boolean enabled;
        private RelativeLayout layout;
        private boolean shown;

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

        public void setEnabled(boolean inited) {
            enabled = inited;
        }

        /**
         * Ready needs both a layout, which setLayout may set to null, and enabled.
         */
        public boolean isReady() {
            return layout != null && enabled;
        }

        public void show() {
            if (PageFlipView.this.listener != null && !shown) {
                PageFlipView.this.listener.onReset();
            }

            shown = true;
        }

        public boolean isShown() {
            return shown;
        }
    }

    public interface PageListener {
        int getPageCount();

        Bitmap getPageBitmap();

        String formatRange(int[] range);

        void onLayoutChanged();

        void onScale(double value);

        void onScrollStateChanged(boolean first, boolean second);

        boolean handleTouch(MotionEvent event);

        void onReset();
    }
}
