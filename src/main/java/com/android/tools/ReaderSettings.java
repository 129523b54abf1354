package com.android.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.DashPathEffect;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

// Page view that lays out text lines, turns pages and routes taps to links and tap zones.
public class ReaderSettings extends SurfaceView implements
        SurfaceHolder.Callback, View.OnTouchListener {

    private static final int tapTimeout = ViewConfiguration.getTapTimeout();

    public interface PageListener {
        int getPageCount();

        String formatRange(int[] pageRange);

        Bitmap getPageBitmap();

        void onScrollStateChanged(boolean active, boolean fromTouch);

        void onScale(double scale);

        void onLayoutChanged();

        boolean handleTouch(MotionEvent ev);

        void onReset();
    }

    public interface TouchHandler {
        boolean handleTouchUp(MotionEvent ev);

        boolean handleDown(MotionEvent ev);
    }

    public int linesPerPage;
    private int lineHeight;
    private int tallLineHeight;
    private int topInset;
    private int bottomInset;
    public int horizontalPadding = 12;
    public int topPadding = 6;
    public int bottomPadding = 10;
    private float lineSpacing;
    public RectF selectionRect = new RectF();
    private float bottomLineOffset;
    private GradientDrawable edgeShadow;
    private TouchHandler gestureHandler;
    public boolean autoTurning;
    private PathEffect dashDotDash = new DashPathEffect(new float[]{
            2.0F, 5.0F, 20.0F, 5.0F, 2.0F
    }, 1.0F);
    private boolean[] dirtyFlags = new boolean[3];
    private int axisWidth;
    private Rect coverRect;
    private Rect clipRect = new Rect();
    private Bitmap backgroundBitmap;
    private Bitmap[] pageBitmaps;
    private int currentIndex = 0;
    private int backPageIndex = 0;
    private PageLayout.TextCursor cursor = new PageLayout.TextCursor();
    private PageLayout.TextCursor savedCursor = new PageLayout.TextCursor();
    /**
     * Page start cursors pushed before each forward turn, and cleared on every seek.
     */
    private Stack<PageLayout.TextCursor> cursorHistory = new Stack<>();
    /**
     * One past the last line index of the page shown, or -1 when no page is laid out.
     */
    private int anchorIndex = -1;
    private int headerHeight = 0;
    private String timeText;
    private boolean hasPendingUpdate = false;
    private float scrollOffset;
    private float centerY;
    private int lastSelectedY = Integer.MIN_VALUE;
    private Handler uiHandler = null;
    private boolean isPaused = false;
    public boolean allowBackFlip;
    public boolean allowFrontFlip;
    private Drawable background = null;
    private List<PageLayout.ChartItem> clickableIcons = new ArrayList<>();
    private boolean isReady = false;
    private long lastUpdateTime = -1L;
    private Rect firstBoxRect = new Rect();
    private Rect secondBoxRect = new Rect();
    private Time clock = new Time();
    private String currentText = "";
    private ScrollController scrollController;
    private boolean animate = true;
    private VelocityTracker velocityTracker = VelocityTracker.obtain();
    private float touchOffset;
    private boolean allowTurnDrag = false;
    private int flipAttempts = 0;
    private float downX;
    private int chapterCountDefault = 1;
    private boolean animatingTurn = false;
    private boolean flipPending = false;
    private boolean isDoubleTap = false;
    public boolean isAnimating;
    public int chapterIndex;
    public int bitmapWidth;
    public int viewWidth;
    public int viewHeight;
    private float accumulatedOffset;
    Scroller scroller;
    boolean dragging;
    private boolean animating;
    CurlRenderer renderer;
    private PageLayout layout;
    int animationState;
    private int animationMode;
    private int pageState;
    private PageListener listener;
    public OverlayHolder overlay;

    public class OverlayHolder {

        private boolean enabled;
        private RelativeLayout layout;
        private boolean shown;

        public OverlayHolder(Context context) {
            this.layout = new RelativeLayout(context);
            this.shown = false;
        }

        public void reset() {
            this.shown = false;
        }

        public void setLayout(RelativeLayout layout) {
            this.layout = layout;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * Requires both a layout and the enabled flag.
         */
        public boolean isReady() {
            return this.layout != null && this.enabled;
        }

        /**
         * onReset fires only on the first show after construction or reset().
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

    /**
     * Collects the lines from the cursor up to, but not including, anchorIndex. Lines of kind 39
     * or 10 are left out. The result is empty when anchorIndex is not past the cursor.
     */
    public String getPageText() {
        StringBuilder buffer = new StringBuilder();
        for (int i = cursor.lineIndex; i < anchorIndex; ++i) {
            PageLayout.LayoutLine line = layout.lines.get(i);
            if (line.kind != 39 && line.kind != 10) {
                buffer.append(line.text);
                if (line.hasNewline) {
                    buffer.append('\n');
                }
            }
        }
        return buffer.toString();
    }

    /**
     * The time text is always refreshed. The page is redrawn only when no scroll, drag or turn
     * animation is running.
     */
    public void updateClock() {
        clock.setToNow();
        timeText = clock.format("%H:%M");
        if (scroller.isFinished() && !animating && !dragging && !animatingTurn) {
            drawContent();
            drawToSurface();
        }
    }

    public void seekToOffset(int charOffset) {
        resetLayout();
        layout.reset();
        clearState();
        Iterator<PageLayout.LayoutLine> iterator = layout.lines.iterator();
        int targetLine = 0;
        while (true) {
            if (!iterator.hasNext()) {
                // offset lies past the last line: start from the first one
                targetLine = 0;
                break;
            }
            PageLayout.LayoutLine line = iterator.next();
            if (charOffset < line.offset + line.length) {
                break;
            }
            ++targetLine;
        }

        if (targetLine < 0) {
            targetLine = 0;
        }

        // Shifts anchorIndex by the same amount the cursor moves, before layoutPage runs.
        anchorIndex += targetLine - cursor.lineIndex;
        cursor.set(targetLine, -1);
        cursorHistory.clear();
        layoutPage();
        scrollOffset = 0.0F;
        lastSelectedY = Integer.MIN_VALUE;
        currentText = "";
        allowBackFlip = false;
        allowFrontFlip = false;
    }

    /**
     * Sets bottomPadding. When reset is true, the animation and back history are dropped, and the
     * cursor keeps its line but loses its column.
     */
    public void setLineSpacing(int spacing, boolean reset) {
        bottomPadding = spacing;
        if (reset) {
            stopAnimation();
            clearState();
            cursor.set(cursor.lineIndex, -1);
            cursorHistory.clear();
        }
    }

    public void addStyle(PageLayout.LayoutListener listener) {
        layout.addStyle(listener);
    }

    public void setBoldText(boolean bold) {
        layout.textPaint.setFakeBoldText(bold);
    }

    public boolean isNearStart() {
        return cursor.lineIndex < linesPerPage * 2;
    }

    /**
     * While an overlay turn is animating, touches go to the listener. Otherwise icons are checked
     * first, then the text lines, then the top 50 dp band. With no lines, the method always
     * returns false.
     */
    public boolean handleLinkTouch(MotionEvent ev) {
        if (this.animatingTurn) {
            return this.listener != null && this.listener.handleTouch(ev);
        } else {
            boolean consumed = false;
            int lineCount = layout.lines.size();
            if (lineCount > 0) {
                float touchX = ev.getX();
                float touchY = ev.getY();
                Rect chartItemRect = new Rect();
                int horizontalSlop = ScreenUtil.dipToPx(getContext(), 5.0F);
                int verticalSlop = ScreenUtil.dipToPx(getContext(), 10.0F);

                for (int iconIndex = 0; iconIndex < clickableIcons.size(); ++iconIndex) {
                    PageLayout.ChartItem item = clickableIcons.get(iconIndex);
                    // Icon hit areas are widened by 5 dp on each side and 10 dp above and below.
                    chartItemRect.set(item.bounds.left - horizontalSlop, item.bounds.top - verticalSlop, item.bounds.right + horizontalSlop, item.bounds.bottom + verticalSlop);
                    if (chartItemRect.contains((int) touchX, (int) touchY)) {
                        // Any queued message of the same kind is removed first, so only the latest
                        // tap is handled.
                        eventHandler.removeMessages(50005);
                        eventHandler.obtainMessage(50005, item).sendToTarget();
                        return true;
                    }
                }

                int bottomLimit = viewHeight - bottomPadding - bottomInset;
                // The rectangle starts with zero height at the top of the text. Each line's top is
                // set to the previous bottom, so the hit areas tile down the page without gaps.
                RectF pageContentRect = new RectF(
                        horizontalPadding, topInset + headerHeight + topPadding,
                        viewWidth - horizontalPadding,
                        topInset + headerHeight + topPadding
                );

                int i;
                PageLayout.LayoutLine selectedLine = null;
                for (i = cursor.lineIndex; i < lineCount && i < anchorIndex; ++i) {
                    PageLayout.LayoutLine currentLine = layout.lines.get(i);
                    pageContentRect.top = pageContentRect.bottom;
                    pageContentRect.left = horizontalPadding + currentLine.charX[currentLine.startIndex];
                    pageContentRect.right = horizontalPadding + currentLine.charX[currentLine.length - currentLine.endTrim];
                    // The hit area reaches half a line gap below the line, using the taller gap
                    // after a newline. It is clipped at the bottom text limit.
                    pageContentRect.bottom = currentLine.topOffset + currentLine.height + (currentLine.hasNewline ? tallLineHeight : lineHeight) / 2;
                    if (pageContentRect.bottom > bottomLimit) {
                        pageContentRect.bottom = bottomLimit;
                    }

                    if (pageContentRect.contains(touchX, touchY)) {
                        selectedLine = currentLine;
                        if (selectedLine.hasRemark() || selectedLine.hasImage()) {
                            consumed = true;
                        }
                        break;
                    }
                }

                if (consumed) {
                    // markEnd + 1 makes the right edge of the last marked character count as a
                    // hit.
                    if (selectedLine.hasRemark() && touchX >= horizontalPadding + selectedLine.charX[selectedLine.markStart] && touchX <= horizontalPadding + selectedLine.charX[selectedLine.markEnd + 1]) {
                        eventHandler.removeMessages(50004);
                        eventHandler.obtainMessage(50004, selectedLine.id).sendToTarget();
                        return true;
                    }

                    if (selectedLine.getRemark() != null) {
                        uiHandler.removeMessages(50001);
                        uiHandler.obtainMessage(50001, selectedLine.getRemark()).sendToTarget();
                        return true;
                    }

                    if (selectedLine.getLink() != null) {
                        uiHandler.removeMessages(50002);
                        uiHandler.obtainMessage(50002, selectedLine.getLink()).sendToTarget();
                        return true;
                    }
                }

                if (touchY < ScreenUtil.dipToPx(getContext(), 50.0F)) {
                    uiHandler.removeMessages(50003);
                    uiHandler.obtainMessage(50003).sendToTarget();
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Branches are tried in this order: ending an auto turn, a double tap with an overlay, an
     * overlay between chapters, restoring a saved cursor, and finally laying out the next page.
     * Each branch that changes page toggles currentIndex between 0 and 1 and keeps the old value
     * in backPageIndex.
     */
    public boolean turnPage(boolean animate) {
        if (this.autoTurning) {
            allowBackFlip = false;
            allowFrontFlip = false;
            this.autoTurning = false;
            backPageIndex = currentIndex;
            currentIndex = ++currentIndex % 2;
            this.animate = true;
            savedCursor.reset();
            isDoubleTap = false;
            flipPending = false;
            animatingTurn = false;
            return true;
        } else if (isDoubleTap && overlay != null) {
            backPageIndex = currentIndex;
            currentIndex = ++currentIndex % 2;
            this.animate = true;
            if (ReaderConfig.settings.readMode != 1) {
                cursorHistory.push(cursor.copy());
            }

            savedCursor.reset();
            isDoubleTap = false;
            flipPending = false;
            animatingTurn = true;
            drawOverlay(overlay);
            return true;
        } else {
            PageLayout.LayoutLine nextLine;
            if (!animate && !animatingTurn && allowTurnDrag && layout.lines.size() > anchorIndex) {
                nextLine = layout.lines.get(anchorIndex - 1);
                PageLayout.LayoutLine currentLine = layout.lines.get(anchorIndex);
                // between chapters: show the overlay page once enough turns have gone by
                if (nextLine.endsParagraph() && currentLine.isChapterStart()) {
                    ++flipAttempts;
                    if (flipAttempts >= chapterCountDefault) {
                        OverlayHolder nextOverlay = getOverlay();
                        if (nextOverlay != null) {
                            axisWidth = flipAttempts;
                            flipAttempts = 0;
                            backPageIndex = currentIndex;
                            currentIndex = ++currentIndex % 2;
                            this.animate = true;
                            if (ReaderConfig.settings.readMode != 1) {
                                cursorHistory.push(cursor.copy());
                            }

                            savedCursor.reset();
                            isDoubleTap = false;
                            flipPending = false;
                            animatingTurn = true;
                            overlay = nextOverlay;
                            drawOverlay(nextOverlay);
                            return true;
                        }
                    }
                }
            } else if (animatingTurn && savedCursor.isValid()) {
                cursor.set(savedCursor);
                savedCursor.reset();
                backPageIndex = currentIndex;
                currentIndex = ++currentIndex % 2;
                this.animate = true;
                isDoubleTap = false;
                flipPending = true;
                animatingTurn = false;
                finishSwipe();
                return true;
            }

            allowBackFlip = false;
            allowFrontFlip = false;
            this.autoTurning = false;
            scrollController.startScroll(Integer.MIN_VALUE, 1, 0, 0);
            nextLine = null;
            int lineIndex = anchorIndex;
            boolean isOutOfBounds;
            // anchorIndex is one past the last line shown. When it is 0 or less no page has been
            // laid out, so this only sets allowBackFlip and returns false.
            if (lineIndex <= 0) {
                allowBackFlip = true;
                isOutOfBounds = false;
            } else if (lineIndex >= layout.lines.size()) {
                nextLine = layout.lines.get(lineIndex - 1);
                if (nextLine.topOffset + nextLine.height > viewHeight - bottomPadding - bottomInset) {
                    --lineIndex;
                    isOutOfBounds = true;
                } else {
                    allowBackFlip = true;
                    isOutOfBounds = false;
                }
            } else {
                isOutOfBounds = false;
            }

            if (allowBackFlip) {
                if (!animating) {
                    backPageIndex = currentIndex;
                    currentIndex = ++currentIndex % 2;
                    this.animate = true;
                    drawEndMarker(-1);
                }

                return false;
            } else {
                if (!isOutOfBounds) {
                    nextLine = layout.lines.get(lineIndex - 1);
                }

                if (!isOutOfBounds) {
                    if (animate) {
                        if (ReaderConfig.settings.readMode == 1) {
                            // In readMode 1, a kind 10 line is carried to the next page when it
                            // overflows by more than a third of its height. For example, height 90
                            // with 40 px below the limit gives 40 > 29.7, so it moves.
                            if (nextLine.kind == 10 && nextLine.topOffset + nextLine.height - (viewHeight - bottomPadding - bottomInset) > nextLine.height * 0.33F) {
                                --lineIndex;
                            } else if (nextLine.height + nextLine.topOffset > viewHeight - bottomPadding - bottomInset) {
                                --lineIndex;
                            }
                        }
                    } else if (ReaderConfig.settings.reserveLine) {
                        --lineIndex;
                        if (ReaderConfig.settings.readMode != 1) {
                            if (nextLine.kind == 10) {
                                ++lineIndex;
                            } else if (ReaderConfig.settings.chapterNewBegin && nextLine.endsParagraph()) {
                                ++lineIndex;
                            }
                        } else if (nextLine.kind == 10 && nextLine.topOffset + nextLine.height - (viewHeight - bottomPadding - bottomInset) < nextLine.height * 0.33F) {
                            ++lineIndex;
                        }
                    } else if (ReaderConfig.settings.readMode == 1) {
                        if (nextLine.kind == 10 && nextLine.topOffset + nextLine.height - (viewHeight - bottomPadding - bottomInset) > nextLine.height * 0.33F) {
                            --lineIndex;
                        } else if (nextLine.height + nextLine.topOffset > viewHeight - bottomPadding - bottomInset) {
                            --lineIndex;
                        }
                    }
                }

                // The old cursor is pushed before it moves, except while an overlay turn is in
                // progress or in readMode 1.
                if (!animatingTurn && ReaderConfig.settings.readMode != 1) {
                    cursorHistory.push(cursor.copy());
                }

                cursor.set(lineIndex, -1);
                savedCursor.reset();
                scrollOffset = 0.0F;
                accumulatedOffset = 0.0F;
                backPageIndex = currentIndex;
                currentIndex = ++currentIndex % 2;
                this.animate = true;
                // After an overlay turn, flipPending stays set. The next plain turn then clears it
                // and resets the overlay so it can be shown again.
                if (animatingTurn) {
                    flipPending = true;
                    isDoubleTap = false;
                } else if (flipPending) {
                    flipPending = false;
                    overlay.reset();
                }

                animatingTurn = false;
                finishSwipe();
                return true;
            }
        }
    }

    /**
     * Only acts while isPaused. While the scroller runs, each frame is drawn from its current
     * position. Once it stops, the finish step for animationState runs a single time, because the
     * state is reset to 0.
     */
    @Override
    public void computeScroll() {
        super.computeScroll();
        if (isPaused) {
            if (scroller.computeScrollOffset() && animationState != 0) {
                if (hasPendingUpdate) {
                    int curX = scroller.getCurrX();
                    int curY = scroller.getCurrY();
                    invalidate();
                    drawTurn(curX, curY);
                } else {
                    if (ReaderConfig.settings.readMode == 0) {
                        int currentX = scroller.getCurrX();
                        int currentY = scroller.getCurrY();
                        invalidate();
                        drawPages(currentX, currentY);
                    } else if (animationState == 3) {
                        int currentX = scroller.getCurrX();
                        int currentY = scroller.getCurrY();
                        invalidate();
                        drawPages(currentX, currentY);
                    } else {
                        // Vertical scrolling passes only the change since the last frame. For
                        // example, centerY 100 and currY 130 give scrollOffset 30. centerY is
                        // updated after applyScroll so the next change is measured from here.
                        float currentY = scroller.getCurrY();
                        scrollOffset = currentY - centerY;
                        invalidate();
                        applyScroll(false);
                        centerY = currentY;
                    }
                }
            } else {
                if (animationState == 1) {
                    if (animate) {
                        scrollController.startScroll(0, 1, 0, 0);
                    } else {
                        scrollController.startScroll(0, 0, 0, 1);
                    }

                    // Clearing anchorIndex before notifyPageChanged marks the page as not laid
                    // out.
                    anchorIndex = -1;
                    notifyPageChanged();
                } else if (animationState != 2) {
                    if (animationState == 3) {
                        finishFling();
                    }
                }

                animationState = 0;
            }
        }
    }

    public String getNearbyText() {
        StringBuilder buffer = new StringBuilder();
        int endIndex = cursor.lineIndex + 5 > anchorIndex - 1 ? anchorIndex - 1 : cursor.lineIndex + 5;

        for (int i = cursor.lineIndex; i <= endIndex; ++i) {
            PageLayout.LayoutLine line = layout.lines.get(i);
            buffer.append(line.text);
            if (line.hasNewline) {
                buffer.append('\n');
            }
        }

        return buffer.toString();
    }

    public void clearRects() {
        firstBoxRect.setEmpty();
        secondBoxRect.setEmpty();
    }

    public void seekToCharPosition(int targetOffset) {
        resetLayout();
        layout.reset();
        clearState();
        Iterator<PageLayout.LayoutLine> iterator = layout.lines.iterator();
        int lineIndex = 0;
        while (true) {
            if (!iterator.hasNext()) {
                // offset lies past the last line: start from the first one
                lineIndex = 0;
                break;
            }
            PageLayout.LayoutLine line = iterator.next();
            if (targetOffset >= line.offset + line.length) {
                ++lineIndex;
                continue;
            }

            // step back two lines when returning to the remembered line
            if (lastUpdateTime == line.id && isReady) {
                if (lineIndex >= 2) {
                    lineIndex -= 2;
                } else {
                    lineIndex = 0;
                }
            }

            lastUpdateTime = -1L;
            isReady = false;
            break;
        }

        cursor.set(lineIndex, -1);
        cursorHistory.clear();
        layoutPage();
        scrollOffset = 0.0F;
        accumulatedOffset = 0.0F;
        lastSelectedY = Integer.MIN_VALUE;
        currentText = "";
        allowBackFlip = false;
        allowFrontFlip = false;
        notifyPageChanged();
    }

    public void setAntiAliasing(boolean enabled) {
        layout.textPaint.setAntiAlias(enabled);
        layout.textPaint2.setAntiAlias(enabled);
    }

    /**
     * True when fewer than three pages of lines remain after the current page.
     */
    public boolean isNearEnd() {
        return layout.lines.size() - anchorIndex < linesPerPage * 3;
    }

    /**
     * Tap zones are thirds of viewWidth on both axes. For example, viewWidth 900 gives a centre
     * box of x 300..600 and y 300..viewHeight-300. The bands above and below that box go back and
     * forward. Edges are strict, so a tap exactly on a border falls through to the side handling.
     */
    public boolean handleTap(MotionEvent event) {
        boolean consumed = true;
        float touchX = event.getX();
        float touchY = event.getY();
        int third = viewWidth / 3;
        if (this.autoTurning) {
            navigateNext(true);
        } else if (!handleLinkTouch(event)) {
            if (touchX > third && touchX < third * 2 && touchY > third && touchY < viewHeight - third) {
                if (gestureHandler != null) {
                    consumed = gestureHandler.handleTouchUp(event);
                }
            } else if (touchX > third && touchX < third * 2 && touchY < third) {
                previousPage(true);
            } else if (touchX > third && touchX < third * 2 && touchY > viewHeight - third) {
                navigateNext(true);
            } else if (ReaderConfig.settings.readMode == 1) {
                if (ReaderConfig.settings.movePageAction == 1) {
                    if (event.getRawX() > this.getWidth() / 2) {
                        navigateNext(true);
                    } else {
                        previousPage(true);
                    }
                } else if (ReaderConfig.settings.movePageAction == 2) {
                    if (event.getRawY() > this.getHeight() / 2) {
                        navigateNext(true);
                    } else {
                        previousPage(true);
                    }
                } else if (ReaderConfig.settings.movePageAction == 3) {
                    if (event.getRawY() > this.getHeight() * 2 / 3 && event.getRawX() > this.getWidth() / 5) {
                        navigateNext(true);
                    } else if (event.getRawY() < this.getHeight() / 3 && event.getRawX() < this.getWidth() * 4 / 5) {
                        previousPage(true);
                    }
                } else if (ReaderConfig.settings.movePageAction == 4) {
                    if (event.getRawY() > this.getHeight() * 2 / 3 && event.getRawX() < this.getWidth() * 4 / 5) {
                        navigateNext(true);
                    } else if (event.getRawY() < this.getHeight() / 3 && event.getRawX() > this.getWidth() / 5) {
                        previousPage(true);
                    }
                } else if (ReaderConfig.settings.movePageAction == 5) {
                    navigateNext(true);
                }
            } else {
                handleDefaultTap(event);
            }
        }

        // Taps are reported as consumed unless the gesture handler returns false for a centre tap.
        return consumed;
    }

    /**
     * Bitmaps that are null or already recycled are skipped. The velocity tracker is left null
     * afterwards.
     */
    public void release() {
        layout.release();
        velocityTracker.recycle();
        velocityTracker = null;
        Bitmap[] bitMaps = pageBitmaps;
        int len = bitMaps.length;
        for (int i = 0; i < len; ++i) {
            Bitmap bitmap = bitMaps[i];
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }

        backgroundBitmap = null;
    }

    public void setFontSize(int size) {
        layout.setTextSize(size);
    }

    /**
     * When buttonClicked is true, the page edge setting is toggled before use. The edge width
     * depends on density: 120 gives 12, 160 gives 15, 240 gives 18, any other gives 21, and it is
     * 0 when the setting is off. For example, bitmapWidth 1080 at 480 dpi gives viewWidth 1059.
     */
    public void applyDensityPadding(boolean buttonClicked) {
        if (buttonClicked) {
            ReaderConfig.settings.pageEdgeOn = !ReaderConfig.settings.pageEdgeOn;
        }

        if (ReaderConfig.settings.pageEdgeOn) {
            switch (DeviceInfo.get().densityDpi) {
                case 120:
                    chapterIndex = 12;
                    break;
                case 160:
                    chapterIndex = 15;
                    break;
                case 240:
                    chapterIndex = 18;
                    break;
                default:
                    chapterIndex = 21;
            }
        } else {
            chapterIndex = 0;
        }

        viewWidth = bitmapWidth - chapterIndex;
        clipRect.set(0, 0, viewWidth, viewHeight);
        // All three dirty flags are set because the clip width changed.
        dirtyFlags[0] = true;
        dirtyFlags[1] = true;
        dirtyFlags[2] = true;
    }
}
