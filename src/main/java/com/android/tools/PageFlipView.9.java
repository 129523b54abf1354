package com.android.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

public class PageFlipView extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener {
    private static final int tapTimeout = ViewConfiguration.getTapTimeout();
    private int extraLineHeight;
    private int contentHeight;
    private int bottomInset;
    private int headerHeight2;
    private int topHandleLimit;
    private int bottomHandleLimit;
    private double ratio;
    private float lineSpacing;
    Scroller scroller;
    private ChartModel layout;
    private ChartDrawer scrollController;
    public OverlayHolder overlay;
    CurlRenderer renderer;
    public boolean allowBackFlip;
    private float barWidth;
    private Bitmap pageBitmap;
    private Rect coverRect;
    GradientDrawable shadowDrawable;
    private TextPaint textPaint;
    private String displayText;
    public boolean allowFrontFlip;
    private float bottomLineOffset;
    public boolean isAnimating;
    private float centerY;
    public boolean autoTurning;
    private float scrollOffset;
    public int pageNumber;
    boolean dragStarted;
    private float accumulatedOffset;
    boolean dragging;
    private float downX;
    boolean flinging;
    private float downY;
    private boolean surfaceReady;
    public int linesPerPage;
    private float lastTouchX;
    int animationState;
    private float lastTouchY;
    private int mainTextSize;
    private int subTextSize;
    private boolean needsRedraw;
    private int pageColor;
    private boolean hasSelection;
    private int lineHeight;
    private int tallLineHeight;
    public int horizontalPadding = 12;
    public int topPadding = 6;
    public int bottomPadding = 10;
    public RectF contentRect = new RectF();
    PointF downPoint = new PointF();
    private Rect clipRect = new Rect();
    private int currentIndex = 0;
    private int backPageIndex = 0;
    private ChartModel.Caret cursor = new ChartModel.Caret();
    private ChartModel.Caret savedCursor = new ChartModel.Caret();
    private Stack<ChartModel.Caret> cursorHistory = new Stack<>();
    private int anchorIndex = -1;
    private int headerHeight = 0;
    private boolean hasPendingUpdate = false;
    private int lastSelectedY = Integer.MIN_VALUE;
    private int selStartChar = -1;
    private int selStartLine = -1;
    private int selEndChar = -1;
    private int selEndLine = -1;
    private boolean showGrid = false;
    private boolean bottomHandleVisible = false;
    private Drawable startHandle = null;
    private Drawable endHandle = null;
    private MotionEvent lastMotionEvent = null;
    private String currentText = "";
    private boolean animate = true;
    private boolean isInitialized = false;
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

        public void setLayout(RelativeLayout relativeLayout) {
            this.layout = relativeLayout;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isReady() {
            return this.layout != null && this.enabled;
        }

        public void show() {
            // onReset fires only on the first show after construction or reset().
            if (PageFlipView.this.listener != null && !this.shown) {
                PageFlipView.this.listener.onReset();
            }
            this.shown = true;
        }

        public boolean isShown() {
            return this.shown;
        }
    }

    public interface PageListener {
        int getPageCount();

        Bitmap getPageBitmap();

        String formatRange(int[] range);

        void onLayoutChanged();

        void onScale(double scale);

        void onScrollStateChanged(boolean animated, boolean forward);

        boolean handleTouch(MotionEvent event);

        void onReset();
    }

    public interface TouchHandler {
        boolean handleDown(MotionEvent event);

        boolean handleTouchUp(MotionEvent event);
    }

    public int getTouchedLine(MotionEvent event) {
        int dragOffset = 0;
        this.eventHandler.removeMessages(1);
        if (this.layout.lines.size() > 0 && (this.showGrid || this.bottomHandleVisible)) {
            float x = event.getX();
            float y = event.getY();
            // The framework may recycle the passed event after dispatch, so a private copy is made
            // once and afterwards only its location is updated.
            if (this.lastMotionEvent == null) {
                this.lastMotionEvent = MotionEvent.obtain(event);
            } else {
                this.lastMotionEvent.setLocation(x, y);
            }
            int topLimit = this.topHandleLimit;
            int bottomLimit = this.viewHeight - this.bottomHandleLimit;
            boolean oneHandle;
            // With only one handle shown, the touch point is moved by that handle's height, so the
            // finger resting on the handle maps to the text beside it. The scroll limit moves by
            // the same amount.
            if (this.showGrid && !this.bottomHandleVisible) {
                y += (float) this.startHandle.getIntrinsicHeight();
                topLimit += this.startHandle.getIntrinsicHeight();
                oneHandle = true;
            } else if (!this.showGrid && this.bottomHandleVisible) {
                y -= (float) this.endHandle.getIntrinsicHeight();
                bottomLimit -= this.endHandle.getIntrinsicHeight();
                oneHandle = true;
            } else {
                oneHandle = false;
            }
            // Auto-scroll while a single handle is dragged past the top or bottom edge
            if (oneHandle) {
                if (y < topLimit) {
                    if (this.bottomHandleVisible && this.startHandle.getBounds().bottom > this.viewHeight / 2) {
                        dragOffset = 0;
                    } else {
                        dragOffset = clampDragOffset(y - topLimit, this.topHandleLimit);
                    }
                } else if (y > bottomLimit) {
                    if (this.showGrid && this.endHandle.getBounds().top > 0 && this.endHandle.getBounds().top < this.viewHeight / 2) {
                        dragOffset = 0;
                    } else {
                        dragOffset = clampDragOffset(y - bottomLimit, this.bottomHandleLimit);
                    }
                } else {
                    dragOffset = 0;
                }
                // Message 1 was removed on entry, so it is queued again only while the drag stays
                // in an edge zone. A zero offset stops the repeat.
                if (dragOffset != 0) {
                    this.eventHandler.sendEmptyMessage(1);
                }
            } else {
                dragOffset = 0;
            }
            int top = this.headerHeight2 + this.headerHeight + this.topPadding;
            int bottom = this.viewHeight - this.bottomPadding - this.bottomInset;
            int line;
            findLine:
            {
                // Above the content area the first visible line is used, and below it the last
                // visible one. Either falls back to -1 when that line has nothing selectable.
                if (y < top) {
                    line = this.cursor.line;
                    ChartModel.Line first = this.layout.lines.get(line);
                    if (first.type == 10 || first.type == 39 || first.charCount - first.startIndex - first.trailing <= 0) {
                        line = -1;
                    }
                } else if (!(y >= bottom)) {
                    line = this.cursor.line;
                    float lineTop = top;
                    // Walks only the visible lines, from the first on screen (cursor.line) up to
                    // anchorIndex, which is exclusive. A hit on a line of type 10 or 39 yields -1.
                    // So does a hit on a line with no characters between startIndex and its
                    // trailing ones.
                    while (line < this.anchorIndex) {
                        ChartModel.Line current = this.layout.lines.get(line);
                        float lineBottom = current.top + current.height;
                        // The boundary between this line and the next sits halfway into the gap
                        // after it. Half the line spacing is added to the line's bottom: the tall
                        // spacing after a paragraph end, plus the extra height for a title. The
                        // halving is integer division, so with lineBottom 100 and lineHeight 21
                        // the boundary is 110.0.
                        float nextTop = ((current.newParagraph ? this.tallLineHeight : this.lineHeight) + (current.isTitle() ? this.extraLineHeight : 0)) / 2 + lineBottom;
                        if (!(y >= lineTop) || !(y < nextTop)) {
                            line++;
                            lineTop = nextTop;
                            continue;
                        }
                        if (current.type != 10 && current.type != 39 && current.charCount - current.startIndex - current.trailing > 0) {
                            break findLine;
                        }
                        break;
                    }
                    line = -1;
                } else {
                    line = this.anchorIndex - 1;
                    ChartModel.Line last = this.layout.lines.get(line);
                    if (last.type == 10 || last.type == 39 || last.charCount - last.startIndex - last.trailing <= 0) {
                        line = -1;
                    }
                }
            }
            if (line != -1) {
                // A lone start handle may not move below the end line, and a lone end handle may
                // not move above the start line.
                if (this.showGrid && !this.bottomHandleVisible) {
                    if (line > this.selEndLine) {
                        line = this.selEndLine;
                    }
                } else if (!this.showGrid && this.bottomHandleVisible && line < this.selStartLine) {
                    line = this.selStartLine;
                }
                ChartModel.Line selected = this.layout.lines.get(line);
                // Scanning starts one past startIndex and stops at the first character whose x,
                // shifted by padding and half the character gap, lies right of the touch. The
                // character before it is taken. A touch left of the second character therefore
                // picks startIndex, and a touch past every character picks the last non-trailing
                // one.
                int charIndex = selected.startIndex + 1;
                int textEnd = selected.charCount - selected.trailing;
                while (true) {
                    if (charIndex >= textEnd) {
                        charIndex = -1;
                        break;
                    }
                    if (selected.charX[charIndex] + this.horizontalPadding - ReaderDataStore.ReaderSettings.charDistance / 2 > x) {
                        charIndex--;
                        break;
                    }
                    charIndex++;
                }
                if (charIndex == -1) {
                    charIndex = selected.charCount - 1 - selected.trailing;
                }
                // With both handles shown, a touch after the current end moves the end, and a
                // touch before the start moves the start. A touch inside the range changes
                // nothing.
                if (this.showGrid && this.bottomHandleVisible) {
                    if (line >= this.selStartLine && (line != this.selStartLine || charIndex >= this.selStartChar)) {
                        if (line > this.selEndLine || line == this.selEndLine && charIndex > this.selEndChar) {
                            this.selEndLine = line;
                            this.selEndChar = charIndex;
                            this.showGrid = false;
                        }
                    } else {
                        this.selStartLine = line;
                        this.selStartChar = charIndex;
                        this.bottomHandleVisible = false;
                    }
                } else if (this.showGrid) {
                    // On the end line the start is capped at the end character, so the range never
                    // turns over.
                    int startChar = line == this.selEndLine && charIndex > this.selEndChar ? this.selEndChar : charIndex;
                    this.selStartLine = line;
                    this.selStartChar = startChar;
                } else if (this.bottomHandleVisible) {
                    // Likewise the end never drops before the start character on the start line.
                    int endChar = line == this.selStartLine && charIndex < this.selStartChar ? this.selStartChar : charIndex;
                    this.selEndLine = line;
                    this.selEndChar = endChar;
                }
                applyScroll(true);
                drawToSurface();
            } else if (dragOffset != 0) {
                applyScroll(true);
                drawToSurface();
            }
        }
        // Non-zero only while a single handle is held in an edge zone; the value comes from
        // clampDragOffset.
        return dragOffset;
    }

    public long getItemId(Object obj, int i, String str) {
        return this.layout.getItemId(obj, i, str);
    }

    /**
     * anchorIndex is one past the last visible line and is clamped to the list size. Returns null
     * when there are no lines or anchorIndex is 0.
     */
    public ChartModel.Line getLastVisibleLine() {
        ChartModel.Line line = null;
        if (this.layout.lines.size() > 0 && this.anchorIndex > 0) {
            int position = this.anchorIndex - 1;
            int size = this.layout.lines.size();
            if (position >= size) {
                position = size - 1;
            }
            line = this.layout.lines.get(position);
        }
        return line;
    }

    public String getSelectedText() {
        String string = "";
        if (this.selStartChar != -1 && this.selEndChar != -1) {
            // Normalize so that the start of the selection comes first
            if (this.selEndLine <= this.selStartLine) {
                if (this.selEndLine == this.selStartLine) {
                    if (this.selEndChar < this.selStartChar) {
                        int i = this.selEndChar;
                        this.selEndChar = this.selStartChar;
                        this.selStartChar = i;
                    }
                } else {
                    int i = this.selEndLine;
                    this.selEndLine = this.selStartLine;
                    this.selStartLine = i;
                    i = this.selEndChar;
                    this.selEndChar = this.selStartChar;
                    this.selStartChar = i;
                }
            }
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = this.selStartLine; i <= this.selEndLine; i++) {
                ChartModel.Line line = this.layout.lines.get(i);
                // Lines of type 10 or 39 contribute no text.
                if (line.type != 10 && line.type != 39) {
                    if (i == this.selStartLine) {
                        // When the selection continues past this line, the text runs to its last
                        // character, charCount - 1.
                        int charCount = line.charCount - 1;
                        boolean singleLine;
                        if (this.selStartLine == this.selEndLine) {
                            singleLine = true;
                            charCount = this.selEndChar;
                        } else {
                            singleLine = false;
                        }
                        // substring's end is exclusive, hence the +1. On a single line "abcdefg"
                        // with start 2 and end 4 this gives "cde".
                        stringBuilder.append(line.text.substring(this.selStartChar, charCount + 1));
                        if (!singleLine && line.newParagraph) {
                            stringBuilder.append('\n');
                        }
                    } else if (i > this.selStartLine && i < this.selEndLine) {
                        stringBuilder.append(line.text);
                        if (line.newParagraph) {
                            stringBuilder.append('\n');
                        }
                    } else if (i == this.selEndLine) {
                        stringBuilder.append(line.text.substring(0, this.selEndChar + 1));
                    }
                }
            }
            // A newline added after the last paragraph is dropped so the result does not end in
            // one.
            if (stringBuilder.length() > 0 && stringBuilder.charAt(stringBuilder.length() - 1) == '\n') {
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            }
            string = stringBuilder.toString();
        }
        return string;
    }

    public Map<String, Object> findDefinition(int[] position) {
        // Looks up the link keys on the cursor line first, then on earlier lines back to the
        // nearest title, which itself is not searched. The first non-null lookup wins, and if none
        // is found a lookup with a null key is tried.
        int index = this.cursor.line;
        Map<String, Object> entry = null;
        boolean found = false;
        ChartModel.Line line = this.layout.lines.get(index);
        if (line.hasLinks()) {
            Iterator<String> linkKeys = line.links.keys().iterator();
            while (linkKeys.hasNext()) {
                entry = DictionaryLookup.getInstance().lookup(position, linkKeys.next());
                if (entry != null) {
                    found = true;
                    break;
                }
            }
        }
        if (!found) {
            // Search the preceding lines of the same chapter
            int check = index - 1;
            while (check >= 0) {
                ChartModel.Line line2 = this.layout.lines.get(check);
                if (line2.isTitle()) {
                    break;
                }
                if (line2.hasLinks()) {
                    Iterator<String> linkKeys = line2.links.keys().iterator();
                    while (linkKeys.hasNext()) {
                        entry = DictionaryLookup.getInstance().lookup(position, linkKeys.next());
                        if (entry != null) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        break;
                    }
                }
                check--;
            }
        }
        if (!found) {
            entry = DictionaryLookup.getInstance().lookup(position, null);
        }
        // position[0] set to -1 tells the caller nothing was found.
        if (entry == null) {
            position[0] = -1;
        }

        return entry;
    }

    public void clearContent() {
        this.layout.lines.clear();
        notifyPageChanged();
    }

    public void setScale2(double d) {
        onScale(d);
    }

    public void flingScroll(float vel, MotionEvent event) {
        if (this.autoTurning) {
            onMoveEvent(event);
        } else {
            this.hasPendingUpdate = false;
            if (vel < 0.0f) {
                this.allowFrontFlip = false;
                // When back flips are allowed, a forward fling refreshes the page instead of
                // scrolling.
                if (this.allowBackFlip) {
                    refreshPage(false);
                    return;
                }
                this.animate = true;
                // Height of the text area between the headers and the bottom insets.
                float maxDist = this.viewHeight - this.headerHeight2 - this.headerHeight - this.topPadding - this.bottomPadding - this.bottomInset;
                this.centerY = 0.0f;
                // How far the content from the first visible line reaches past the visible area,
                // adjusted by the accumulated offset. Zero or less means nothing is left to scroll
                // forward, so no fling starts.
                float gap1 = measureGap(this.cursor.line, this.layout.lines.size()) + this.accumulatedOffset - (maxDist - this.bottomLineOffset);
                if (gap1 <= 0.0f) {
                    return;
                }
                this.animationState = 1;
                // The fling runs from 0 up to gap1, with the velocity's sign flipped so a negative
                // velocity moves forward.
                this.scroller.fling(0, (int) this.centerY, 0, (int) -vel, 0, 0, (int) this.centerY, (int) gap1);
            } else {
                this.allowBackFlip = false;
                if (this.allowFrontFlip) {
                    refreshPage(false);
                    return;
                }
                this.animate = false;
                this.animationState = 1;
                // Distance of the content above the current view. When it is not positive there is
                // nothing to scroll back to.
                this.centerY = measureGap(0, this.cursor.line) - this.accumulatedOffset;
                if (this.centerY <= 0.0f) {
                    return;
                }
                this.scroller.fling(0, (int) this.centerY, 0, (int) -vel, 0, 0, 0, (int) this.centerY);
            }
            invalidate();
        }
    }

    public void setTextScale2(float scale, boolean clear) {
        this.barWidth = scale;
        // Truncated to int: a lineHeight of 20 at scale 1.5 gives 30.
        this.tallLineHeight = (int) (((float) this.lineHeight) * scale);
        if (clear) {
            clearState();
            // Keeps the current line but resets the char part and drops the back history.
            this.cursor.set(this.cursor.line, -1);
            this.cursorHistory.clear();
        }
    }

    public void scrollToOffset(int offset) {
        resetLayout();
        this.layout.rebuild();
        clearState();
        int position = 0;
        for (ChartModel.Line line : this.layout.lines) {
            // The cursor goes to the first line whose end lies past offset. If offset is past
            // every line, this loop sets no cursor.
            if (offset >= line.lineStart + line.charCount) {
                position++;
                continue;
            }
            if (position < 0) {
                position = 0;
            }
            this.cursor.set(position, -1);
            this.cursorHistory.clear();
            this.scrollOffset = 0.0f;
            break;
        }
        layoutPage();
        this.lastSelectedY = Integer.MIN_VALUE;
        this.currentText = "";
    }

    public void setTopPadding(int i, boolean z) {
        this.topPadding = i;
        if (z) {
            stopAnimation();
            clearState();
            this.cursor.set(this.cursor.line, -1);
            this.cursorHistory.clear();
        }
    }

    public void handleTap(MotionEvent motionEvent) {
        if (!this.hasSelection) {
            // Taps act only when there is no selection.
            if (handleTouch(motionEvent) == 1) {
                togglePanel();
            }
        }
    }

    public void addLayoutListener(ChartModel.Style paint) {
        this.layout.addListener(paint);
    }

    public void setItalic(boolean fontItalic) {
        if (fontItalic) {
            // A skew of -0.25 is the usual synthetic italic; both paints are kept in step.
            this.layout.paint.setTextSkewX(-0.25f);
            this.layout.paint2.setTextSkewX(-0.25f);
            return;
        }
        this.layout.paint.setTextSkewX(0.0f);
        this.layout.paint2.setTextSkewX(0.0f);
    }

    public boolean hasContent() {
        return this.layout.lines != null && this.layout.lines.size() > 0;
    }

    public boolean handleTouch3(MotionEvent motionEvent) {
        // Action codes are MotionEvent's: 0 is down, 2 is move, 1 is up.
        if (motionEvent.getAction() == 0) {
            this.dragging = false;
            this.scroller.abortAnimation();
            this.downPoint.x = motionEvent.getX();
            this.downPoint.y = motionEvent.getY();
            if (this.animationState == 2) {
                notifyPageChanged();
                this.animationState = 0;
            }
        } else if (motionEvent.getAction() == 2) {
            if (!this.dragging) {
                this.dragStarted = true;
                this.isAnimating = this.autoTurning;
                // The direction is fixed by the first move event: moving left of the down point
                // means a forward turn.
                this.flinging = motionEvent.getX() < this.downPoint.x;
                this.dragging = true;
                if (this.flinging) {
                    turnPage(false);
                } else {
                    this.dragStarted = handlePageTurn();
                }
            }
            if (this.dragStarted) {
                drawPages((int) motionEvent.getX(), (int) motionEvent.getY());
            }
        } else if (motionEvent.getAction() == 1) {
            if (!this.dragging) {
                // Without a drag this was a tap, and movePageAction picks the tap zones. 1 splits
                // the view into left and right halves, and 2 into top and bottom halves. 3 uses
                // the bottom third, except its left fifth, for next and the top third, except its
                // right fifth, for previous. 4 mirrors 3 horizontally, and 5 always goes forward.
                // Taps outside these zones, or other values, do nothing.
                if (ReaderDataStore.ReaderSettings.movePageAction == 1) {
                    if (this.downPoint.x > ((float) (this.viewWidth / 2))) {
                        navigateNext(true);
                    } else {
                        previousPage(true);
                    }
                } else if (ReaderDataStore.ReaderSettings.movePageAction == 2) {
                    if (this.downPoint.y > ((float) (this.viewHeight / 2))) {
                        navigateNext(true);
                    } else {
                        previousPage(true);
                    }
                } else if (ReaderDataStore.ReaderSettings.movePageAction == 3) {
                    if (this.downPoint.y > ((float) ((this.viewHeight * 2) / 3)) && this.downPoint.x > ((float) (this.viewWidth / 5))) {
                        navigateNext(true);
                    } else if (this.downPoint.y < ((float) (this.viewHeight / 3)) && this.downPoint.x < ((float) ((this.viewWidth * 4) / 5))) {
                        previousPage(true);
                    }
                } else if (ReaderDataStore.ReaderSettings.movePageAction == 4) {
                    if (this.downPoint.y > ((float) ((this.viewHeight * 2) / 3)) && this.downPoint.x < ((float) ((this.viewWidth * 4) / 5))) {
                        navigateNext(true);
                    } else if (this.downPoint.y < ((float) (this.viewHeight / 3)) && this.downPoint.x > ((float) (this.viewWidth / 5))) {
                        previousPage(true);
                    }
                } else if (ReaderDataStore.ReaderSettings.movePageAction == 5) {
                    navigateNext(true);
                }
            } else if (this.dragStarted) {
                this.dragging = false;
                if (this.flinging) {
                    if (this.allowBackFlip) {
                        // refreshPage receives whether the finger travelled more than the font
                        // height plus 10 px.
                        refreshPage(Math.abs(this.downPoint.x - motionEvent.getX()) > ReaderDataStore.ReaderSettings.fontHeight + 10);
                    } else if (this.downPoint.x - motionEvent.getX() > ((float) (this.viewWidth / 10))) {
                        this.hasPendingUpdate = false;
                        this.scrollOffset = 0.0f;
                        this.accumulatedOffset = 0.0f;
                        this.animationState = 2;
                        if (ReaderDataStore.ReaderSettings.gestureType == 0) {
                            // Scrolls the page from the finger's x fully off the left edge. The
                            // distance is the width minus what the drag already covered, plus 12
                            // px more for gesture type 0.
                            this.scroller.startScroll((int) motionEvent.getX(), 0, -((int) ((((float) this.viewWidth) + (motionEvent.getX() - this.downPoint.x)) + 12.0f)), 0, ReaderDataStore.ReaderSettings.pageAnimTime);
                        } else {
                            this.scroller.startScroll((int) motionEvent.getX(), 0, -((int) (((float) this.viewWidth) + (motionEvent.getX() - this.downPoint.x))), 0, ReaderDataStore.ReaderSettings.pageAnimTime);
                        }
                        invalidate();
                    } else if (this.isAnimating) {
                        setAutoTurn(true);
                    } else {
                        flipPage(!this.flinging);
                    }
                } else if (!this.allowFrontFlip || this.autoTurning) {
                    if (motionEvent.getX() - this.downPoint.x > ((float) (this.viewWidth / 10))) {
                        this.hasPendingUpdate = false;
                        this.scrollOffset = 0.0f;
                        this.accumulatedOffset = 0.0f;
                        this.animationState = 2;
                        // The backward turn scrolls right by the rest of the width plus 1 px.
                        this.scroller.startScroll((int) motionEvent.getX(), 0, (int) ((((float) this.viewWidth) - (motionEvent.getX() - this.downPoint.x)) + 1.0f), 0, ReaderDataStore.ReaderSettings.pageAnimTime);
                        invalidate();
                    } else if (this.autoTurning) {
                        setAutoTurn(false);
                    } else {
                        flipPage(!this.flinging);
                    }
                } else {
                    refreshPage(Math.abs(this.downPoint.x - motionEvent.getX()) > ReaderDataStore.ReaderSettings.fontHeight + 10);
                }
            }
        }
        return true;
    }

    /**
     * Steps back one page. Returns false while auto-turn is active or when the current view is
     * already the start; otherwise true. Animation is forced off until the view is initialized.
     */
    public boolean previousPage(boolean forward) {
        boolean result = true;
        if (!this.isInitialized) {
            forward = false;
        }

        if (this.autoTurning) {
            this.isDoubleTap = false;
            this.animatingTurn = false;
            result = false;
        } else if (this.flipPending && this.overlay != null) {
            this.flipAttempts = 0;
            this.savedCursor.copyFrom(this.cursor);
            this.hasPendingUpdate = true;
            this.backPageIndex = this.currentIndex;
            // currentIndex alternates between 0 and 1, and backPageIndex keeps the page just left,
            // so every turn swaps the two.
            this.currentIndex = (this.currentIndex + 1) % 2;
            this.animate = false;
            this.isDoubleTap = false;
            this.flipPending = false;
            this.animatingTurn = true;
            drawOverlay(this.overlay);
            if (forward) {
                startPageTurn();
            } else {
                drawToSurface();
            }
        } else {
            // At a chapter boundary, where the current line ends and the previous one breaks, the
            // overlay appears only after chapterCountDefault such attempts. With the default of 1,
            // the first attempt shows it.
            if (!this.animatingTurn && this.allowTurnDrag && this.cursor.line > 0) {
                ChartModel.Line currentLine = this.layout.lines.get(this.cursor.line);
                ChartModel.Line prevLine = this.layout.lines.get(this.cursor.line - 1);
                if (currentLine.isLineEnd() && prevLine.isBreak()) {
                    this.flipAttempts++;
                    if (this.flipAttempts >= this.chapterCountDefault) {
                        OverlayHolder chapterOverlay = findOverlay();
                        if (chapterOverlay != null) {
                            this.flipAttempts = 0;
                            this.savedCursor.copyFrom(this.cursor);
                            this.hasPendingUpdate = true;
                            this.backPageIndex = this.currentIndex;
                            this.currentIndex = (this.currentIndex + 1) % 2;
                            this.animate = false;
                            this.isDoubleTap = false;
                            this.flipPending = false;
                            this.animatingTurn = true;
                            this.overlay = chapterOverlay;
                            drawOverlay(chapterOverlay);
                            if (forward) {
                                startPageTurn();
                                return result;
                            }
                            drawToSurface();
                            return result;
                        }
                    }
                }
            } else if (this.animatingTurn && !this.cursorHistory.isEmpty()) {
                this.cursor = this.cursorHistory.pop();
                this.savedCursor.clear();
                this.hasPendingUpdate = true;
                this.backPageIndex = this.currentIndex;
                this.currentIndex = (this.currentIndex + 1) % 2;
                this.animate = false;
                this.isDoubleTap = true;
                this.flipPending = false;
                this.animatingTurn = false;
                if (forward) {
                    continueTurn();
                    return result;
                }
                notifyPageChanged();
                return result;
            }

            this.allowFrontFlip = false;
            this.scrollController.update(Integer.MIN_VALUE, 0, 0, 1);
            ChartModel.Line currentLine = null;
            boolean atStart;
            if (this.layout.lines.size() <= 0) {
                this.allowFrontFlip = true;
                atStart = false;
            } else if (this.cursor.line <= 0) {
                currentLine = this.layout.lines.get(this.cursor.line);
                // The first line is scrolled up under the header
                if (currentLine.top < this.topPadding + this.headerHeight2 + this.headerHeight) {
                    atStart = true;
                } else {
                    this.allowFrontFlip = true;
                    atStart = false;
                }
            } else {
                atStart = false;
            }

            if (this.allowFrontFlip) {
                this.autoTurning = canCountdown();
                if (this.autoTurning) {
                    this.backPageIndex = this.currentIndex;
                    this.currentIndex = (this.currentIndex + 1) % 2;
                    this.animate = false;
                    this.hasPendingUpdate = true;
                    drawCover(-1);
                    if (forward) {
                        startPageTurn();
                    } else {
                        drawToSurface();
                    }
                } else {
                    if (this.listener != null) {
                        this.listener.onScrollStateChanged(false, false);
                    }
                    this.allowFrontFlip = false;
                }
                this.animatingTurn = false;
                result = false;
            } else {
                if (!atStart) {
                    currentLine = this.layout.lines.get(this.cursor.line);
                }
                this.savedCursor.copyFrom(this.cursor);
                if (atStart) {
                    this.cursor.set(0, -1);
                } else if (!this.cursorHistory.isEmpty()) {
                    this.cursor = this.cursorHistory.pop();
                } else {
                    int lineIndex = this.cursor.line;
                    // With reserveLine the previous page normally ends at the current line. In
                    // read mode 1 a line of type 10 moves back only when less than a third of it
                    // is hidden under the header.
                    if (ReaderDataStore.ReaderSettings.reserveLine) {
                        if (ReaderDataStore.ReaderSettings.readMode != 1) {
                            if (currentLine.type == 10) {
                                lineIndex--;
                            } else {
                                ChartModel.Line prevLine = this.layout.lines.get(lineIndex - 1);
                                if (ReaderDataStore.ReaderSettings.chapterNewBegin && prevLine.isBreak()) {
                                    lineIndex--;
                                }
                            }
                        } else if (currentLine.type == 10 && this.topPadding + this.headerHeight2 + this.headerHeight - currentLine.top < currentLine.height * 0.33F) {
                            lineIndex--;
                        }
                    } else {
                        lineIndex--;
                        // Without reserveLine the back search starts at the previous line. In read
                        // mode 1 with no pending update, the current line is used again when it is
                        // cut off at the top.
                        if (ReaderDataStore.ReaderSettings.readMode == 1 && !this.hasPendingUpdate) {
                            if (currentLine.type == 10 && this.topPadding + this.headerHeight2 + this.headerHeight - currentLine.top > currentLine.height * 0.33F) {
                                lineIndex++;
                            } else if (currentLine.top < this.topPadding + this.headerHeight2 + this.headerHeight) {
                                lineIndex++;
                            }
                        }
                    }

                    int[] trailing = new int[]{lineIndex};
                    int index = findIndexBefore(lineIndex, true, trailing);
                    if (index < 0) {
                        trailing[0] = -1;
                        index = 0;
                    }
                    this.cursor.set(index, trailing[0]);
                }
                this.scrollOffset = 0.0F;
                this.accumulatedOffset = 0.0F;
                this.hasPendingUpdate = true;
                this.backPageIndex = this.currentIndex;
                this.currentIndex = (this.currentIndex + 1) % 2;
                this.animate = false;
                if (this.animatingTurn) {
                    this.isDoubleTap = true;
                    this.flipPending = false;
                } else if (this.isDoubleTap) {
                    this.isDoubleTap = false;
                    this.overlay.reset();
                }
                this.animatingTurn = false;
                if (forward) {
                    continueTurn();
                } else {
                    notifyPageChanged();
                }
            }
        }
        return result;
    }

    public int getCharCount() {
        // Absolute offset of the selection end, or -1 when no end is set.
        return (this.selEndLine < 0 || this.selEndChar < 0) ? -1 : this.layout.lines.get(this.selEndLine).lineStart + this.selEndChar;
    }

    public long getItemKey(Object obj, int i, String str) {
        return this.layout.getItemKey(obj, i, str);
    }
}
