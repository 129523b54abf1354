package com.android.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Draws paginated text on a SurfaceView and alternates between page slots 0 and 1 (currentIndex
 * and backPageIndex) on every turn. Touch, drag and flip state all live in the fields below.
 */
public class PageFlipView extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener {

    private static final int tapTimeout = ViewConfiguration.getTapTimeout();
    private boolean overlayTouching;
    private int mainTextSize;
    private int smallTextSize;
    private int boxSize;
    private int bottomInset;
    private int secondLineOffset;
    private int headerHeight2;
    private int animDuration;
    private double ratio;
    private Bitmap backgroundBitmap;
    private Canvas offscreenCanvas;
    GradientDrawable edgeShadow;
    private TextPaint textPaint;
    private SurfaceHolder surfaceHolder;
    Scroller scroller;
    private ChartModel layout;
    private ChartDrawer scrollController;
    private RemarkPopupHelper dataManager;
    private TextToolbar controller;
    public OverlayHolder overlay;
    CurlRenderer renderer;
    public boolean allowBackFlip;
    private Rect coverRect;
    private TextPaint textPaint2;
    public boolean allowFrontFlip;
    private float bottomLineOffset;
    public boolean autoTurning;
    private float scrollOffset;
    private float accumulatedOffset;
    boolean dragging;
    private float downX;
    boolean flinging;
    private float downY;
    private boolean animating;
    public int linesPerPage;
    private float touchOffset;
    int animationState;
    private float scrollOffset3;
    private int pageState;
    private int countdownColor;
    private int countdownSeconds;
    private int contentPadding;
    private int shadowColor;
    private int lineHeight;
    private int tallLineHeight;
    public int horizontalPadding = 12;
    public int topPadding = 6;
    public int bottomPadding = 10;
    PointF downPoint = new PointF();
    private int textColor = -16777216;
    private int backgroundShadeColor = -1329281852;
    private boolean[] dirtyFlags = new boolean[3];
    private int currentIndex = 0;
    private int backPageIndex = 0;
    private ChartModel.Caret cursor = new ChartModel.Caret();
    private ChartModel.Caret savedCursor = new ChartModel.Caret();
    private Stack<ChartModel.Caret> cursorHistory = new Stack<>();
    private int anchorIndex = -1;
    private int statusBarOffset = 0;
    private boolean hasPendingUpdate = false;
    private int lastSelectedY = Integer.MIN_VALUE;
    private Handler uiHandler = null;
    private boolean isEnabled = true;
    private int selStartChar = -1;
    private int selStartLine = -1;
    private boolean bottomHandleVisible = false;
    private boolean endHandleTouched = false;
    private Drawable startHandle = null;
    private Drawable endHandle = null;
    private RectF handleBounds = null;
    private StringBuilder buffer = new StringBuilder(10);
    private int boxValue = 100;
    private Rect firstBoxRect = new Rect();
    private Rect secondBoxRect = new Rect();
    private String currentText = "";
    private boolean isFirstDraw = true;
    private boolean pageTurnAnimation = false;
    private boolean allowTurnDrag = false;
    private int flipAttempts = 0;
    private int chapterCountDefault = 1;
    private boolean animatingTurn = false;
    private boolean flipPending = false;
    private boolean isDoubleTap = false;
    public int viewWidth;
    public int viewHeight;
    private PageListener listener;

    public class OverlayHolder {
        private RelativeLayout layout;
        private boolean enabled;
        private boolean shown;

        public OverlayHolder(Context context) {
            layout = new RelativeLayout(context);
            shown = false;
        }

        public void reset() {
            shown = false;
        }

        public void setLayout(RelativeLayout a1) {
            this.layout = a1;
        }

        public void setEnabled(boolean b1) {
            enabled = b1;
        }

        /**
         * Ready only when a layout is set and enabled is true. A new holder starts with enabled
         * false.
         */
        public boolean isReady() {
            return layout != null && enabled;
        }

        /**
         * Calls listener.onReset only on the first show after construction or reset(). Repeated
         * calls just keep shown true.
         */
        public void show() {
            if (listener != null && !shown){
                listener.onReset();
            }
            shown = true;
        }

        public boolean isShown() {
            return shown;
        }
    }

    public interface PageListener {
        boolean handleTouch(MotionEvent event);
        void onScrollStateChanged(boolean atHead, boolean atTail);
        void onScale(double ratio);
        void onReset();
        int getPageCount();
        String formatRange(int[] range);
        Bitmap getPageBitmap();
        void onLayoutChanged();
    }

    /**
     * Packs layout inputs into one long with a byte-wide slot each: paddings at bit 0,
     * horizontalPadding at 8, line heights at 16 and 24, charDistance + 50 at 32, layoutHash at 40
     * and orientation at 48. The addition binds before the shift. Slots are added, not masked, so
     * a value above 255 carries into the next slot. Example: top 6 plus bottom 10 gives 16, and
     * horizontalPadding 12 adds 12 << 8 = 3072.
     */
    public long getTotalState() {
        return 0L + (topPadding + bottomPadding) +
                ((long) horizontalPadding << 8) +
                ((long) lineHeight << 16) +
                ((long) tallLineHeight << 24) +
                (ReaderDataStore.ReaderSettings.charDistance + 50L << 32) +
                ((long) layout.layoutHash << 40) +
                ((long) getResources().getConfiguration().orientation << 48);
    }

    public long remarkId(RemarkStore.Remark item) {
        return layout.addRemark(item);
    }

    public long findKey(Object target, int index, String tag) {
        return layout.findKey(target, index, tag);
    }

    /**
     * Bounds of the lines carrying keyHash on the current page, from cursor.index up to
     * anchorIndex exclusive. Also writes the x centres of the first and last matching lines into
     * outRange[0] and [1]. With no match the result has zero width and height and outRange is left
     * unchanged.
     */
    public Rect getLineRect(long keyHash, int[] outRange) {
        Rect selectionRect = new Rect(horizontalPadding, 0, horizontalPadding, 0);
        ChartModel.Line firstMatch = null;

        // Find the first line on the page with this key; stop at the first line after it without the key
        int i = cursor.index;
        for (; i < anchorIndex; i++) {
            ChartModel.Line line = layout.lines.get(i);
            if (line.lineId == keyHash) {
                if (firstMatch == null) firstMatch = line;
            } else if (firstMatch != null) {
                break;
            }
        }

        // After a break, i is the first non-matching line, so i - 1 is the last match. Without a
        // break, i equals anchorIndex and the last line on the page is taken.
        ChartModel.Line lastMatch = layout.lines.get(i - 1);
        if (firstMatch != null) {
            if (firstMatch == lastMatch) {
                // charOffsets holds a boundary one past lastChar, so lastChar + 1 gives the right
                // edge of the last character.
                selectionRect.left = horizontalPadding + (int) firstMatch.charOffsets[firstMatch.firstChar];
                selectionRect.right = horizontalPadding + (int) firstMatch.charOffsets[firstMatch.lastChar + 1];
                selectionRect.top = (int) firstMatch.top;
                selectionRect.bottom = (int) (firstMatch.top + firstMatch.height);
                outRange[0] = selectionRect.centerX();
                outRange[1] = selectionRect.centerX();
            } else {
                selectionRect.left = horizontalPadding;
                selectionRect.right = viewWidth - horizontalPadding;
                selectionRect.top = (int) firstMatch.top;
                selectionRect.bottom = (int) (lastMatch.top + lastMatch.height);

                int startCenter = ((int) (firstMatch.charOffsets[firstMatch.lastChar + 1] + firstMatch.charOffsets[firstMatch.firstChar])) / 2 + horizontalPadding;
                outRange[0] = startCenter;

                int endCenter = ((int) (lastMatch.charOffsets[lastMatch.lastChar + 1] + lastMatch.charOffsets[lastMatch.firstChar])) / 2 + horizontalPadding;
                outRange[1] = endCenter;
            }
        }
        return selectionRect;
    }

    public RectF getSelectionRect() {
        return handleBounds;
    }

    public RemarkStore.Remark findItem(long id) {
        return layout.findRemark(id);
    }

    public ChartModel.Line getCurrentLine() {
        if (cursor.index >= 0 && cursor.index < layout.lines.size())
            return layout.lines.get(cursor.index);
        return null;
    }

    public String getCurrentText() {
        return currentText;
    }

    /**
     * Walks back from the line before the cursor to the nearest paragraph start, or to -1 if there
     * is none. It then joins the text of the consecutive special-type lines after it into "name",
     * which stays empty when the next line is not special.
     */
    public Map<String, Object> formatRange(int[] point) {
        int line = cursor.index - 1;
        for (; line >= 0 && !layout.lines.get(line).isParagraphStart(); line--) { /* empty */ }
        int lineCount = layout.lines.size();
        String name = "";
        if (line < lineCount) {
            for (int offset = line + 1; offset < lineCount; offset++) {
                ChartModel.Line lineData = layout.lines.get(offset);
                if (!ChartModel.isSpecialType(lineData.lineType)) break;
                name = name + lineData.text;
            }
        }
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("name", name);
        return data;
    }


    public void scrollToTop() {
        scroller.setFinalY(0);
    }

    public void onScale(double ratio) {
        this.ratio = ratio;
        try {
            // BigDecimal(double) keeps the exact binary value before rounding half up to two
            // places, so 0.5 gives "0.50%". NaN or infinity throws before setLength, so the buffer
            // keeps its previous text.
            String text = new BigDecimal(this.ratio).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
            buffer.setLength(0);
            buffer.append(text);
            buffer.append('%');
        } catch (Exception e) { }
    }

    /**
     * Positive delta moves toward the end of the text, negative toward the start. An active flip
     * or auto-turn takes the move. Otherwise the content scrolls by delta, unless the edge of the
     * text starts a flip.
     */
    public void onDragged(float delta, MotionEvent event) {
        if (delta > 0) {
            if (autoTurning) {
                if (!dragging) {
                    dragging = true;
                    flinging = true;
                }
                drawPages((int) event.getX(), (int) event.getY());
                return;
            }
            if (allowFrontFlip)
                allowFrontFlip = !(event.getY() - downPoint.y < 0);
            if (allowBackFlip || allowFrontFlip) {
                drawPages((int) event.getX(), (int) event.getY());
                return;
            }
            scrollController.update(Integer.MIN_VALUE, 1, 0, 0);
            isFirstDraw = true;
            // Requires at least one line. The back flip starts only once the page reaches past the
            // last line and that line's bottom clears the bottom bar.
            ChartModel.Line lastLine = layout.lines.get(layout.lines.size() - 1);
            if (anchorIndex >= layout.lines.size() && (lastLine.top + lastLine.height <= viewHeight - bottomInset - bottomPadding - bottomLineOffset)) {
                flinging = true;
                allowBackFlip = true;
                downPoint.x = event.getX();
                downPoint.y = event.getY();
                // Pre-increment and then modulo toggles the slot, 0 to 1 and 1 to 0, so the flip
                // is never drawn into the visible page.
                if (backPageIndex == currentIndex)
                    backPageIndex = ++backPageIndex % 2;
                drawEndMarker(backPageIndex);
                return;
            }
        } else {
            if (autoTurning) {
                if (dragging)
                    drawPages((int) event.getX(), (int) event.getY());
                return;
            }
            if (allowBackFlip)
                allowBackFlip = !(event.getY() - downPoint.y > 0);
            if (allowFrontFlip || allowBackFlip) {
                drawPages((int) event.getX(), (int) event.getY());
                return;
            }
            scrollController.update(Integer.MIN_VALUE, 0, 0, 1);
            isFirstDraw = false;
            // At the very top with no upward offset left, dragging further starts a front flip. If
            // canCountdown() holds, auto-turn begins with the cover instead of the end marker.
            if (cursor.index <= 0 && accumulatedOffset >= 0) {
                dragging = true;
                flinging = false;
                allowFrontFlip = true;
                downPoint.x = event.getX();
                downPoint.y = event.getY();
                if (backPageIndex == currentIndex)
                    backPageIndex = ++backPageIndex % 2;
                if ((autoTurning = canCountdown())) {
                    drawCover(backPageIndex);
                    return;
                }
                drawEndMarker(backPageIndex);
                return;
            }
        }
        scrollOffset = delta;
        hasPendingUpdate = false;
        applyScroll(true);
        drawToSurface();
    }

    public void setTextScale(float scale, boolean relayout) {
        layout.textPaint.setTextScaleX(scale);
        layout.textPaint2.setTextScaleX(scale);
        if (relayout)
            layout.relayout();
    }

    public void setMaxItems(int value) {
        boxValue = value;
        // Redraws only while nothing moves. During a scroll, drag or turn the value is only
        // stored.
        if (scroller.isFinished() && !animating && !dragging && !animatingTurn) {
            drawContent();
            drawToSurface();
        }
    }

    public void setColors(int mainColor, int shadowColor) {
        textColor = mainColor;
        this.shadowColor = shadowColor;
        int r = Color.red(mainColor);
        int g = Color.green(mainColor);
        int b = Color.blue(mainColor);
        // Red is shifted by 100 modulo 256, so 200 becomes 44. contentPadding shifts blue modulo
        // 255, so 200 becomes 45. countdownSeconds and contentPadding keep the main colour at
        // alpha 176.
        countdownColor = Color.argb(255, (r + 100) % 256, g, b);
        countdownSeconds = Color.argb(176, r, g, b);
        contentPadding = Color.argb(176, r, g, (b + 100) % 255);
    }

    public void setTextSize(int size, boolean clearState) {
        mainTextSize = size;
        // For size 30: small text 24, box 26, both bar heights 48.
        smallTextSize = size - 6;
        boxSize = size - 4;
        bottomInset = (int) (size * 1.6f);
        headerHeight2 = (int) (size * 1.6f);
        firstBoxRect.setEmpty();
        secondBoxRect.setEmpty();
        // secondLineOffset and animDuration take the 1.6x heights before the settings may zero
        // headerHeight2 and bottomInset, so they keep the full size either way.
        secondLineOffset = bottomInset;
        animDuration = headerHeight2;
        headerHeight2 = ReaderDataStore.ReaderSettings.topReadInfo ? headerHeight2 : 0;
        bottomInset = ReaderDataStore.ReaderSettings.bottomReadInfo ? bottomInset : 0;
        textPaint2.setTextSize(mainTextSize);
        if (layout.lines != null && layout.lines.size() > 0) {
            fitTextToWidth();
        }
        // The text area is the view minus the paddings and both bars. A view 1000 high with
        // paddings 6 and 10 and bars of 48 leaves 888.
        layout.measure(viewWidth - horizontalPadding * 2, viewHeight - topPadding - bottomPadding - bottomInset - headerHeight2);
        if (clearState) {
            stopAnimation();
            clearState();
            cursor.setPosition(cursor.index, -1);
            cursorHistory.clear();
        }
    }

    public void setLinePosition(long lineId, int value) {
        layout.setLinePosition(lineId, value);
    }

    public void setLineText(long lineId, String text) {
        layout.setLineText(lineId, text);
    }

    public void setBackgroundBitmap(Bitmap bitmap) {
        backgroundBitmap = bitmap;
        // The bitmap must be non-null. The centre pixel, darkened by 50 per channel and clamped at
        // 0, becomes a shade at alpha 64. For example, (30, 120, 200) gives (0, 70, 150).
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        int r = Color.red(pixel);
        int g = Color.green(pixel);
        int b = Color.blue(pixel);
        r = r < 50 ? 0 : r - 50;
        g = g < 50 ? 0 : g - 50;
        b = b < 50 ? 0 : b - 50;
        backgroundShadeColor = Color.argb(64, r, g, b);
        // All three cached pages were drawn on the old background and must be redrawn.
        dirtyFlags[0] = dirtyFlags[1] = dirtyFlags[2] = true;
        System.gc();
    }

    public void setHandler(Handler handler) {
        uiHandler = handler;
    }

    /**
     * In auto-turn, a vertical move beyond two font heights commits. Downward animates the rest of
     * the turn; upward cancels auto-turn and animates back. Shorter moves keep auto-turn only
     * while the finger is above the down point.
     */
    public void onMoveEvent(MotionEvent event) {
        if (autoTurning) {
            if (dragging) {
                float diff = event.getY() - downPoint.y;
                if (Math.abs(diff) > ReaderDataStore.ReaderSettings.fontHeight * 2) {
                    if (diff > 0) {
                        hasPendingUpdate = false;
                        animationState = 3;
                        flinging = false;
                        scroller.startScroll(0, (int) event.getY(), 0, (int) (viewHeight - diff), ReaderDataStore.ReaderSettings.pageAnimTime);
                        invalidate();
                    } else {
                        allowFrontFlip = allowBackFlip = autoTurning = false;
                        hasPendingUpdate = false;
                        animationState = 3;
                        flinging = true;
                        scroller.startScroll(0, (int) event.getY(), 0, (int) -(diff + viewHeight), ReaderDataStore.ReaderSettings.pageAnimTime);
                        invalidate();
                    }
                } else {
                    if (autoTurning = diff < 0) {
                    } else {
                        allowFrontFlip = allowBackFlip = false;
                    }
                    drawToSurface();
                }
            }
        } else if (allowBackFlip || allowFrontFlip) {
            // Manual flips animate only after a move of more than one font height plus 10 pixels.
            boolean animated = Math.abs(downPoint.y - event.getY()) > ReaderDataStore.ReaderSettings.fontHeight + 10;
            refreshPage(animated);
        }
    }

    public void setStyle(ChartModel.Style style) {
        layout.setStyle(style);
    }

    public void setEventListener(ChartDrawer s) {
        scrollController = s;
    }

    public void searchFor(String keyword) {
        resetLayout();
        layout.rebuild();
        clearState();

        int index = 0;
        int target = 0;
        boolean found = false;
        for (ChartModel.Line line : layout.lines) {
            if (line.isTitle()) {
                for (String ref : line.linkInfo.getLinks()) {
                    if (ref.endsWith(keyword)) {
                        found = true;
                        target = index;
                        break;
                    }
                }
            }
            if (found) break;
            index++;
        }

        // Retry without the anchor part of the link
        if (!found && keyword.indexOf('#') != -1) {
            String base = keyword.substring(0, keyword.indexOf('#'));
            int j = 0;
            for (ChartModel.Line line : layout.lines) {
                if (line.isTitle()) {
                    for (String ref : line.linkInfo.getLinks()) {
                        if (ref.endsWith(base)) {
                            found = true;
                            target = j;
                            break;
                        }
                    }
                }
                if (found) break;
                j++;
            }
        }

        if (target < 0) target = 0;
        cursor.setPosition(target, -1);
        cursorHistory.clear();
        layoutPage();
        scrollOffset = 0;
        accumulatedOffset = 0;
        lastSelectedY = Integer.MIN_VALUE;
        currentText = "";
        allowFrontFlip = allowBackFlip = false;
        notifyPageChanged();
    }

    /**
     * From API 19 on, overlay touches are shifted by the status bar height unless the hardware
     * layer is on. Below 19 the offset is left as it is.
     */
    public void setHardwareLayer(boolean enable) {
        if (Build.VERSION.SDK_INT >= 19) {
            if (enable) {
                statusBarOffset = 0;
            } else {
                statusBarOffset = AppConfig.statusBarHeight;
            }
        }
    }

    public void setShadow(boolean enable, int shadowColor) {
        if (enable) {
            layout.textPaint.setShadowLayer(ReaderDataStore.ReaderSettings.fontShadowRadius,
                    ReaderDataStore.ReaderSettings.fontShadowXOffset,
                    ReaderDataStore.ReaderSettings.fontShadowYOffset,
                    shadowColor);
            layout.textPaint2.setShadowLayer(ReaderDataStore.ReaderSettings.fontShadowRadius,
                    ReaderDataStore.ReaderSettings.fontShadowXOffset,
                    ReaderDataStore.ReaderSettings.fontShadowYOffset,
                    shadowColor);
        } else {
            // A radius of 0 removes the shadow layer from the paint.
            layout.textPaint.setShadowLayer(0, 2, 2, shadowColor);
            layout.textPaint2.setShadowLayer(0, 2, 2, shadowColor);
        }
    }

    public boolean isInOverlay() {
        return animatingTurn;
    }

    /**
     * Both flags are cleared first. Where the handles overlap, the start handle wins.
     */
    public boolean hitTestButtons(float x, float y) {
        boolean hit = true;
        bottomHandleVisible = false;
        endHandleTouched = false;
        if (startHandle != null && startHandle.getBounds().contains((int) x, (int) y)) {
            bottomHandleVisible = true;
        } else {
            if (endHandle != null && endHandle.getBounds().contains((int) x, (int) y)) {
                endHandleTouched = true;
            } else {
                hit = false;
            }
        }
        return hit;
    }

    public boolean hasLine(long id) {
        return layout.containsLine(id);
    }

    /**
     * During an overlay turn, events after DOWN go to the overlay while overlayTouching is set.
     * They are moved up by statusBarOffset into the overlay's coordinates, and offsetLocation
     * changes the event itself.
     */
    public boolean handleTouch2(MotionEvent event) {
        boolean result = true;
        if (animatingTurn) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                overlayTouching = false;
            } else if (overlayTouching) {
                event.offsetLocation(0, -1 * statusBarOffset);
                overlay.layout.dispatchTouchEvent(event);
            }
            if (overlayTouching) return result;
        }
        // In readMode 2 any move consumes the gesture and the UP after it is swallowed. Only a tap
        // without movement reaches handleTouch3.
        if (ReaderDataStore.ReaderSettings.readMode == 2) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                dragging = false;
            } else if (action == MotionEvent.ACTION_MOVE) {
                dragging = true;
                return result;
            } else if (action == MotionEvent.ACTION_UP) {
                if (dragging) return result;
            }
            result = handleTouch3(event);
        } else if (ReaderDataStore.ReaderSettings.gestureType == 1) {
            result = renderer.handleTouchEvent(event);
        } else {
            result = handleTouch3(event);
        }
        return result;
    }

    public boolean isIncompleteBook(BookData.BookInfo info) {
        if (StringUtils.isEmpty(info.title) || StringUtils.isEmpty(info.author) ||
                StringUtils.isEmpty(info.publisher) || StringUtils.isEmpty(info.summary) ||
                !StringUtils.isEmpty(info.coverPath)) {
            return false;
        }
        return false;
    }

    /**
     * A null or empty path restores the default typeface and returns true. A file that fails to
     * load leaves the current typeface, skips relayout and returns false.
     */
    public boolean setTypefaceFromFile(String path, boolean relayout) {
        boolean success = true;
        if (path != null && path.length() > 0) {
            try {
                Typeface font = Typeface.createFromFile(path);
                layout.setTypeface(font);
                if (relayout) layout.relayout();
            } catch (Exception e) {
                success = false;
            }
        } else {
            layout.setTypeface((Typeface) null);
            if (relayout) layout.relayout();
        }
        return success;
    }

    /**
     * Returns false only when there is no next page, after reporting it through
     * onScrollStateChanged(true, false).
     */
    public boolean navigateNext(boolean animate) {
        boolean moved = true;
        // animate is forced off when page-turn animation is disabled.
        if (!pageTurnAnimation) animate = false;

        if (autoTurning) {
            allowFrontFlip = allowBackFlip = autoTurning = false;
            backPageIndex = currentIndex;
            currentIndex = ++currentIndex % 2;
            isFirstDraw = true;
            hasPendingUpdate = true;
            savedCursor.reset();
            isDoubleTap = flipPending = animatingTurn = false;
            if (animate) {
                startPageTurn();
            } else {
                drawToSurface();
            }
        } else if (isDoubleTap && overlay != null) {
            flipAttempts = 0;
            hasPendingUpdate = true;
            backPageIndex = currentIndex;
            currentIndex = ++currentIndex % 2;
            isFirstDraw = true;
            if (ReaderDataStore.ReaderSettings.readMode != 1 || hasPendingUpdate) {
                cursorHistory.push(cursor.copy());
            }
            savedCursor.reset();
            isDoubleTap = flipPending = false;
            animatingTurn = true;
            drawOverlay(overlay);
            if (animate) {
                startPageTurn();
            } else {
                drawToSurface();
            }
        } else {
            // At a chapter boundary, flipAttempts counts forward attempts, and the overlay appears
            // once they reach chapterCountDefault. It is shown only if obtainOverlay returns one.
            boolean triggerOverlay = false;
            if (allowTurnDrag && !animatingTurn && !animating && layout.lines.size() > anchorIndex) {
                ChartModel.Line current = layout.lines.get(anchorIndex - 1);
                ChartModel.Line next = layout.lines.get(anchorIndex);
                if (current.isChapterStart() && next.isEndOfPage()) {
                    flipAttempts++;
                    if (flipAttempts >= chapterCountDefault) {
                        OverlayHolder overlay2 = obtainOverlay();
                        if (overlay2 != null) {
                            triggerOverlay = true;
                            flipAttempts = 0;
                            hasPendingUpdate = true;
                            backPageIndex = currentIndex;
                            currentIndex = ++currentIndex % 2;
                            isFirstDraw = true;
                            if (ReaderDataStore.ReaderSettings.readMode != 1 || hasPendingUpdate) {
                                cursorHistory.push(cursor.copy());
                            }
                            savedCursor.reset();
                            isDoubleTap = flipPending = false;
                            animatingTurn = true;
                            overlay = overlay2;
                            drawOverlay(overlay2);
                            if (animate) {
                                startPageTurn();
                            } else {
                                drawToSurface();
                            }
                        }
                    }
                }
            } else if (animatingTurn && savedCursor.hasSavedPosition()) {
                cursor.restore(savedCursor);
                savedCursor.reset();
                hasPendingUpdate = true;
                backPageIndex = currentIndex;
                currentIndex = ++currentIndex % 2;
                isFirstDraw = true;
                isDoubleTap = false;
                flipPending = true;
                animatingTurn = false;
                if (animate) {
                    continueTurn();
                } else {
                    notifyPageChanged();
                }
                triggerOverlay = true;
            }

            if (!triggerOverlay) {
                allowFrontFlip = allowBackFlip = autoTurning = false;
                scrollController.update(Integer.MIN_VALUE, 1, 0, 0);
                int targetIndex = anchorIndex;
                ChartModel.Line reference = null;
                boolean atEnd = false;
                if (anchorIndex <= 0) {
                    allowBackFlip = true;
                } else if (anchorIndex >= layout.lines.size()) {
                    reference = layout.lines.get(anchorIndex - 1);
                    if (reference.top + reference.height > viewHeight - bottomPadding - bottomInset) {
                        targetIndex = anchorIndex - 1;
                        atEnd = true;
                    } else {
                        allowBackFlip = true;
                    }
                }
                if (allowBackFlip) {
                    if (listener != null) listener.onScrollStateChanged(true, false);
                    animatingTurn = allowBackFlip = false;
                    moved = false;
                } else {
                    if (!atEnd) {
                        reference = layout.lines.get(targetIndex - 1);
                    }
                    if (!isEnabled) {
                        isEnabled = true;
                        applyScroll(true);
                    }
                    if (!atEnd) {
                        // reserveLine repeats the page's last line at the top of the next page.
                        // The exceptions are a lineType 10 line and, with chapterNewBegin, a
                        // chapter start. In readMode 1, only a lineType 10 line hidden by less
                        // than a third of its height is not repeated; a height of 60 hidden by 15
                        // is under 19.8.
                        if (ReaderDataStore.ReaderSettings.reserveLine) {
                            targetIndex--;
                            if (ReaderDataStore.ReaderSettings.readMode != 1) {
                                if (reference.lineType == 10) {
                                    targetIndex++;
                                } else if (ReaderDataStore.ReaderSettings.chapterNewBegin && reference.isChapterStart()) {
                                    targetIndex++;
                                }
                            } else if (reference.lineType == 10 &&
                                    reference.top + reference.height - (viewHeight - bottomPadding - bottomInset) < reference.height * 0.33f) {
                                targetIndex++;
                            }
                        } else if (ReaderDataStore.ReaderSettings.readMode == 1 && !hasPendingUpdate) {
                            if (reference.lineType == 10 &&
                                    reference.top + reference.height - (viewHeight - bottomPadding - bottomInset) > reference.height * 0.33f) {
                                targetIndex--;
                            } else if (reference.top + reference.height > viewHeight - bottomPadding - bottomInset) {
                                targetIndex--;
                            }
                        }
                    }
                    // In readMode 1 the position is saved for going back only when
                    // hasPendingUpdate is set.
                    if (!animatingTurn && (ReaderDataStore.ReaderSettings.readMode != 1 || hasPendingUpdate)) {
                        cursorHistory.push(cursor.copy());
                    }
                    cursor.setPosition(targetIndex, -1);
                    savedCursor.reset();
                    scrollOffset = accumulatedOffset = 0;
                    hasPendingUpdate = true;
                    backPageIndex = currentIndex;
                    currentIndex = ++currentIndex % 2;
                    isFirstDraw = true;
                    if (animatingTurn) {
                        flipPending = true;
                        isDoubleTap = false;
                    } else if (flipPending) {
                        flipPending = false;
                        overlay.reset();
                    }
                    animatingTurn = false;
                    if (animate) {
                        continueTurn();
                    } else {
                        notifyPageChanged();
                    }
                }
            }
        }
        return moved;
    }

    /**
     * Absolute character position of the selection start (line charStart plus offset), or -1 with
     * no selection.
     */
    public int getPageCount() {
        return selStartLine >= 0 && selStartChar >= 0 ? layout.lines.get(selStartLine).charStart + selStartChar : -1;
    }
}
