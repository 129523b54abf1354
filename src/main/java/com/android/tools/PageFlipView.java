/*
 * Renders a book's laid-out lines, held in a ChartModel, into two page bitmaps and shows them on a
 * SurfaceView. It shows them either as separate pages turned by cover, slide, fade, vertical or
 * curl animations, or as a continuous vertical scroll when readMode is 1. Touches enter through
 * onTouch, which routes taps, drags, flings and long presses to page turns, scrolling, remark and
 * link hits, or text selection with draggable handles. A turn moves the shared cursor, swaps
 * currentIndex and backPageIndex, redraws the new buffer and animates through the Scroller and
 * computeScroll. Cover, end-marker and chapter-break overlay pages are drawn into the same two
 * buffers.
 */
package com.android.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Stack;
import com.android.tools.ChartModel.Caret;
import com.android.tools.ChartModel.ChartItem;
import com.android.tools.ChartModel.Line;
import com.mellevia.readcore.views.CoverTextView;
import com.xunkanxiaoshuo.mfxssc.R;
import org.apache.commons.lang3.StringUtils;

/**
 * Registers itself as the touch listener in the constructor and as the surface callback in init,
 * and draws only through surfaceHolder.lockCanvas. Settings are read live from
 * ReaderDataStore.ReaderSettings on every draw and turn, so a changed setting shows on the next
 * redraw rather than at once.
 */
public class PageFlipView extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener {
    /**
     * Wraps a RelativeLayout that the turn methods draw as a full page between chapters.
     * getPendingOverlay offers it only while it is ready and not yet shown. drawOverlay marks it
     * shown, and reset, called once the reader has moved past it, makes it eligible for the next
     * chapter break.
     */
    public class OverlayHolder {
        /**
         * Set through setAdLoaded; isReady needs it true before the overlay can be inserted at a
         * chapter break.
         */
        private boolean enabled;
        /**
         * Becomes true the first time show runs and stays true until reset, so the host hears
         * about each display of the overlay once.
         */
        private boolean shown;

        /**
         * Replaced by setAdView. drawOverlay draws it into the page buffer, and handlePageTouch
         * can forward touch events to it while the overlay is on show.
         */
        private RelativeLayout layout;

        public OverlayHolder(Context context) {
            layout = new RelativeLayout(context);
            shown = false;
        }

        /**
         * Lets getPendingOverlay return this same holder again at a later chapter break.
         */
        public void reset() {
            shown = false;
        }

        public void setAdView(RelativeLayout layout) {
            this.layout = layout;
        }

        public void setAdLoaded(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isReady() {
            // The constructor installs an empty layout, so a fresh holder is ready once enabled.
            // Only setAdView(null) can make it unready while enabled.
            return layout != null && enabled;
        }

        /**
         * Called from drawOverlay every time the overlay is painted; the listener callback fires
         * only on the first call after construction or reset.
         */
        public void show() {
            if(listener != null && !shown)
                listener.onAdPageShown();
            shown = true;
        }

        public boolean isShown() {
            return shown;
        }
    }

    /**
     * Host callbacks. getTotalPages feeds canCountdown, loadCoverBitmap supplies cover art,
     * getChapterName fills the header title, onPageReady follows the first surface sizing, and
     * onProgressChanged receives negative infinity whenever the index past the last drawn line
     * changes. onBookEnd reports running off either end, onAdTouch gets touches while an overlay
     * shows, and onAdPageShown fires once per overlay display.
     */
    public interface PageListener {
        int getTotalPages();

        Bitmap loadCoverBitmap();

        /**
         * Receives the shared location array on every title refresh; updateTitle treats a null
         * return as an empty name.
         */
        String getChapterName(int[] range);

        void onPageReady();

        void onProgressChanged(double scale);

        /**
         * navigateNext passes true for reachedLast at the end of the book and previousPage passes
         * false at the start; refreshPage passes the current direction flag with switchNow true.
         */
        void onBookEnd(boolean reachedLast, boolean switchNow);

        boolean onAdTouch(MotionEvent event);

        void onAdPageShown();
    }

    /**
     * Set through setOnTypesettingTouchListener. handleTap gives handleTouchUp the centre-screen
     * tap, and onTouch gives it every event while there is no content or the cursor is invalid.
     */
    public interface TouchHandler {
        boolean handleDown(MotionEvent event);

        boolean handleTouchUp(MotionEvent event);
    }

    private static final String CLASS_NAME = PageFlipView.class.getName();
    /**
     * The long press fires at the down time plus both timeouts, through message 20 on
     * eventHandler.
     */
    private static final int longPressTimeout = ViewConfiguration.getLongPressTimeout();
    private static final int tapTimeout = ViewConfiguration.getTapTimeout();

    /**
     * Footer band height at full size. setTextSize sets it to 1.6 times the text size before
     * bottomInset may be zeroed, and drawInfoBars centres the footer box inside it.
     */
    private int secondLineOffset;
    private boolean hasMoved;
    /**
     * Height kept free for the footer info bar, 0 when bottomReadInfo is off; every content-bottom
     * calculation subtracts it.
     */
    private int bottomInset;
    /**
     * Buffer index, 0 or 1, of the page that was on screen before the latest turn; animations draw
     * it leaving while the currentIndex buffer arrives. When it equals currentIndex there is no
     * second page to animate.
     */
    private int backPageIndex;
    /**
     * Gap in pixels below an ordinary line. tallLineHeight replaces it below lines marked tall,
     * after which getSelectedText inserts a newline, and extraLineHeight is added below lines
     * whose hasExtraSpace is true.
     */
    private int lineHeight;
    private int tallLineHeight;
    /**
     * Descent of the paint of the line being drawn, cut to an int; underline and remark strokes
     * sit this far below the baseline.
     */
    private int baseline;
    private int extraLineHeight;
    private int headerHeight;
    private int minValue;
    private int lastVisibleIndex;
    private int stashedChapterCount;
    /**
     * Set by setvReadType; values 4 and 5 make canCountdown ask the host for its page count before
     * showing the cover.
     */
    private int displayMode = 2;
    private double zoomScale;
    /**
     * Offset in pixels of the first visible line's top from the content top in scroll mode.
     * consumeScrollOffset keeps it at or below zero while scrolling, except at the end of the
     * book, where it takes lastPageSpaceLeft. renderPage starts drawing at the content top plus
     * this value.
     */
    private float accumulatedOffset;
    /**
     * When set, it is drawn stretched over clipRect behind every page; otherwise backgroundColor
     * fills the page.
     */
    private Bitmap backgroundBitmap;
    /**
     * Canvas over backBitmap, pointed at the new bitmap when the edge strip is reallocated rather
     * than recreated.
     */
    private Canvas bufferCanvas;
    /**
     * Made on first use by drawLine for a vertical moving edge, and reused for every later frame.
     */
    GradientDrawable edgeShadow;
    private TextPaint textPaint;
    private SurfaceHolder surfaceHolder;
    /**
     * Drives turn animations, scroll-mode flings and the cover drag; computeScroll reads its
     * position each frame.
     */
    Scroller scroller;
    /**
     * Holds the laid-out lines, their paints and remark data. cursor, anchorIndex and the
     * selection line fields all index layout.lines.
     */
    private ChartModel layout;
    /**
     * Told the direction of every turn and drag and told when flipPage settles one; it must be set
     * through setEventListener before any turn runs.
     */
    private ChartDrawer scrollController;
    public OverlayHolder adPage;
    /**
     * Curl animator, used when the gesture type is 1 or the curl animation is chosen.
     */
    CurlRenderer renderer;
    private TouchHandler gestureHandler;
    /**
     * True once a drag has prepared a page to move. It stays false when handlePageTurn refuses, so
     * the following move and up events draw nothing.
     */
    public boolean dragStarted;
    private int[] pageOffsets;
    private Bitmap[] pageBitmaps;
    private Canvas[] canvases;
    private int smallTextSize;
    /**
     * Pixel distance waiting to be applied, positive meaning forward; consumeScrollOffset turns it
     * into a new first line and sets it back to zero.
     */
    private float scrollOffset;
    /**
     * Cached edge strip, chapterIndex wide and viewHeight tall; drawPage rebuilds it when its size
     * changes or dirtyFlags[2] is set.
     */
    private Bitmap backBitmap;
    /**
     * Bounds of the cover box from the last cover drawn by either cover layout.
     */
    private Rect coverRect;
    GradientDrawable bottomShadow;
    private TextPaint textPaint2;
    /**
     * Untruncated chapter name from updateTitle; fitTextToWidth cuts it down into fittedSourceText
     * for the header.
     */
    private String currentText = "";
    /**
     * True while the cover drawn by drawCover is the page on show. The next forward turn clears it
     * and brings back the text; notifyPageChanged keeps the text in the back buffer meanwhile.
     */
    public boolean autoTurning;
    /**
     * Space left below the last line on the book's final page, from findLastPageStart; a forward
     * scroll that reaches the last page pins accumulatedOffset to it.
     */
    private float lastPageSpaceLeft;
    private GradientDrawable edgeShadow2;
    /**
     * Set when a backward move reached the start of the book, so the page on show, or being
     * dragged in, is the cover or the start marker. refreshPage and the next forward move clear
     * it.
     */
    public boolean allowFrontFlip;
    private float dragStartY;
    /**
     * Set when a forward move ran past the last line, so the page on show, or being dragged in, is
     * the end marker; updateTitle leaves the header alone while it is set.
     */
    public boolean allowBackFlip;
    private float touchOffset;
    /**
     * Buffer index, 0 or 1, of the page being shown or turned to; getCurrentBitmap and
     * drawToSurface read this buffer.
     */
    public int currentIndex;
    /**
     * True between the first move of a drag and its release; setBattery and updateTime hold off
     * bar repaints while it is set.
     */
    boolean dragging;
    private float bottomLineOffset;
    /**
     * Direction of the current drag: true for forward, set when the finger first moves left in
     * handleTouch3 or by updateDragState for the curl. CurlRenderer.isBackFlip returns its
     * negation.
     */
    boolean flinging;
    /**
     * Multiplier of the line gap that gives tallLineHeight, kept so setLineSpacing can recompute
     * it.
     */
    private float paragraphSpacingScale;
    private Drawable shadowDrawable;
    boolean pressed;
    private float lineSpacing;
    /**
     * Width in pixels of the page-edge strip at the right of each bitmap: 12, 15, 18 or 21 by
     * density, or 0 when the edge is off. applyDensityPadding sets it and subtracts it from
     * bitmapWidth to give viewWidth.
     */
    public int chapterIndex;
    private float touchX;
    int flipMode;
    private float touchY;
    private float scaleFactor;
    /**
     * Text size of the info bars; setTextSize derives the box and small text sizes from it.
     */
    private int mainTextSize;
    /**
     * Lines that fit on a page, from updateLinesPerPage; isNearStart and isNearEnd count in pages
     * of it.
     */
    private int linesPerPage;
    private int contentWidth;
    private int contentHeight;
    /**
     * Read and cleared by seekToCharPosition, together with lastUpdateTime, to decide whether to
     * step back two lines.
     */
    private boolean isReady;
    private int pageTop;
    private boolean longPressed;
    private boolean ignoreMove;
    private boolean pendingFlag;
    private int lastX;
    private int lastY;
    /**
     * Left and right text margin; resetLayout recomputes it from the settings and every line's x
     * position adds it.
     */
    public int horizontalPadding = 12;
    public int topPadding = 6;
    public int bottomPadding = 10;
    /**
     * Gets the first selected line's highlight rectangle during a draw, and starts each draw empty
     * while handles show.
     */
    public RectF contentRect = new RectF();
    /**
     * Holds the last selected line's highlight rectangle after a draw.
     */
    public RectF selectionRect = new RectF();
    /**
     * Shared drag origin. handleTouch3 and onDragged set it, drawPages measures drags from it, and
     * CurlRenderer moves it as the curl's tip.
     */
    PointF downPoint = new PointF();
    private Rect tempRect = new Rect();
    /**
     * -1 until drawCover first picks a cover layout at random; then 0 or 1 for the life of the
     * view.
     */
    private int lastPage = -1;
    private int textColor = 0xFF000000;
    /**
     * -1 as an ARGB int is opaque white, the page colour until setPageBackgroundColor runs.
     */
    private int backgroundColor = -1;
    /**
     * Fill of shaded highlighted lines when activeCount is 5; setBackgroundBitmap and
     * setPageBackgroundColor recompute it from the page background.
     */
    private int shadowColor = 0xB0C4C4C4;
    /**
     * Line decoration mode from setReadMode. 1 to 4 underline every text line (1 short dash, 2
     * long dash, 3 dash-dot, 4 solid) and 5 shades highlighted lines as blocks.
     */
    private int activeCount = 0;
    private boolean cursorLineFlag = false;
    private Path linePath = new Path();
    /**
     * Underline dash patterns picked by activeCount: 2 takes this long dash, 1 the short dash and
     * 3 the dash-dot pattern.
     */
    private PathEffect dashEffectLong = new DashPathEffect(new float[]{8, 5, 8, 5}, 1);
    private PathEffect dashEffectShort = new DashPathEffect(new float[]{2, 5, 2, 5}, 1);
    private PathEffect dashDotDash = new DashPathEffect(new float[]{2, 5, 20, 5, 2}, 1);
    /**
     * Entries 0 and 1 mark a page buffer whose edge strip must be repainted on its next draw;
     * entry 2 marks the cached strip bitmap for a rebuild.
     */
    private boolean[] dirtyFlags = new boolean[3];
    /**
     * Page area without the edge strip, (0, 0, viewWidth, viewHeight), set by applyDensityPadding;
     * page backgrounds are clipped to it.
     */
    private Rect clipRect = new Rect();
    private int offsetX = 0;
    private int offsetY = 0;
    /**
     * Reused each frame to scale and place image lines instead of allocating a new Matrix.
     */
    private Matrix glyphMatrix = null;
    /**
     * Current page window: line is the first visible line and last the last one, or -1 when
     * layoutItems must find it forward. splitIndex and splitOffset describe an image line shown
     * only in part.
     */
    private ChartModel.Caret cursor = new ChartModel.Caret();
    /**
     * Page start saved while an overlay or a prepared backward turn is on show, so a later forward
     * move or a dropped drag can go back to it.
     */
    private ChartModel.Caret savedCursor = new ChartModel.Caret();
    /**
     * Starts of earlier pages pushed by forward turns; backward turns pop it before falling back
     * to measuring with findIndexBefore.
     */
    private Stack<ChartModel.Caret> cursorHistory = new Stack<>();
    /**
     * Index one past the last line drawn on the current page; navigateNext starts the next page
     * there and -1 means nothing is drawn yet.
     */
    private int anchorIndex = -1;
    /**
     * Shown in the footer centre while animating is set and autoReadType is 2.
     */
    private int countdownSeconds = 0;
    private int savedStart = Integer.MIN_VALUE;
    private boolean hasSavedRange = false;
    private int savedEnd = Integer.MIN_VALUE;
    /**
     * Host handler for messages 50000 to 50003 from image, note, link and top-edge taps; it must
     * be set through setHandler before such taps can arrive.
     */
    private Handler uiHandler = null;
    /**
     * Cleared when renderPage draws straight onto the surface, which leaves the buffer stale;
     * navigateNext then re-renders the buffer before turning.
     */
    private boolean isEnabled = true;
    /**
     * Selection start as a char index within its line; -1 means no selection. The line fields are
     * absolute indexes while handles show and relative to cursor.line otherwise.
     */
    private int selStartChar = -1;
    private int selStartLine = -1;
    private int selEndChar = -1;
    private int selEndLine = -1;
    /**
     * True while the start handle is held. When bottomHandleVisible is also true, as right after a
     * long press, no handle has been chosen yet.
     */
    private boolean showGrid = false;
    /**
     * Handle drawables picked by loadArrows for day or night; their bounds are set during the draw
     * and tested by hitTestButtons.
     */
    private Drawable startHandle = null;
    private Drawable endHandle = null;
    private Drawable pageBackground = null;
    private Drawable handleDrawable = null;
    private Drawable nightDownArrow = null;
    private Drawable cursorDrawable = null;
    /**
     * True while a selection shows its handles; refreshView then always uses renderPage.
     */
    private boolean handlesVisible = false;
    /**
     * Box around the selected text and its handles, rebuilt on each draw; getSelectionRect returns
     * it and getSelectRegionHeight measures it.
     */
    private RectF handleBounds = null;
    /**
     * Set by initSelectionBounds to 3 and to three lines before the end; clampDragOffset stops
     * handle auto-scroll when the page reaches them.
     */
    private int cachedStartIndex = -1;
    private int cachedEndIndex = -1;
    /**
     * Copy of the latest handle-drag event, replayed by message 1 so auto-scroll continues while
     * the finger rests past an edge.
     */
    private MotionEvent lastMotionEvent = null;
    private Drawable nightTipDrawable = null;
    private Drawable dayTipDrawable = null;
    /**
     * Five day colours indexed by a line's remarkColor; loadRemarkResources fills it together with
     * the night set.
     */
    private int[] dayRemarkColors = null;
    /**
     * True after leaving an overlay backwards, so the next forward turn shows that overlay again
     * before the text.
     */
    private boolean isDoubleTap = false;
    private long lastTapTime = -1L;
    /**
     * Formatted reading percentage from setPercent, drawn by the info bars for item code 4.
     */
    private StringBuilder percentText = new StringBuilder(10);
    private int progressMax = 100;
    private Rect srcRect = new Rect();
    private Rect dstRect = new Rect();
    private Rect topRect = new Rect();
    private float flipProgress = 0.0F;
    /**
     * Updated by init and updateTime; its hour and minute form timeText.
     */
    private Time clock = new Time();
    private String timeText = "";
    /**
     * Book title cut by fitTextToWidth to fit its header slot.
     */
    private String fittedText = "";
    /**
     * Passed to getChapterName on every title refresh.
     */
    private int[] location = new int[2];
    /**
     * Chapter name cut by fitTextToWidth; the header draws it for item code 1.
     */
    private String fittedSourceText = "";
    private boolean firstLayout = true;
    private int animationStep = 2;
    /**
     * Fed on down and move events in onTouch, read on up for a scroll-mode fling and cleared after
     * each gesture; release recycles it.
     */
    private VelocityTracker velocityTracker = VelocityTracker.obtain();
    private boolean scrollingX = false;
    private boolean scrollingY = false;
    private int scrollMode = 0;
    private int scrollDirection = 1;
    private boolean zooming = false;
    private boolean zoomed = false;
    private boolean multiTouch = false;
    // 1: deferred touch, 20: long press, 50004/50005: remark popups
    private Handler eventHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // The Handler is built without a looper argument, so it runs on the thread that made
            // the view. Message 1 re-runs getTouchedLine with the saved event, and that call may
            // queue message 1 again, so auto-scroll repeats until the finger leaves the edge zone
            // or cancelPendingDraw removes it.
            switch (message.what) {
                case 1:
                    getTouchedLine(lastMotionEvent);
                    break;
                // The message object is the copy of the down event made in onTouch.
                case 20:
                    longPressed = true;
                    if (ReaderDataStore.ReaderSettings.longPressSelect) {
                        onLongPress((MotionEvent) message.obj);
                    }
                    break;
                case 50004:
                    // The object is the remark id boxed as a Long by handleLinkTouch.
                    long id = (Long) message.obj;
                    remarkDialog.showRemarkPopup(id);
                    break;
                case 50005:
                    // obj must be a ChartModel.ChartItem for this message.
                    ChartModel.ChartItem item = (ChartModel.ChartItem) message.obj;
                    remarkDialog.showRemarkTip(item);
                    break;
                default:
                    break;
            }
        }
    };
    private Context context;
    /**
     * Width of the text page: bitmapWidth less the edge strip, derived by applyDensityPadding.
     */
    public int viewWidth;
    /**
     * Full surface width and the width of both page bitmaps, edge strip included.
     */
    public int bitmapWidth;
    public int viewHeight;
    /**
     * surfaceChanged sets it back to 0; -1 forces a rebuild on a height change even when the
     * change matches the system bar inset.
     */
    public int layoutState;
    private PageListener listener;
    private int minFlingVelocity;
    private int maxFlingVelocity;
    /**
     * Squared distance a finger must move before a press stops counting as a tap.
     */
    private int touchSlopSquare;

    /**
     * activeCount value that shades highlighted lines as blocks instead of underlining them.
     */
    private static final int MAX_ACTIVE_COUNT = 5;
    /**
     * Height of the top info bar, 0 when topReadInfo is off; subtracted wherever the content top
     * or height is computed.
     */
    private int headerHeight2;
    private int[] activeRemarkColors;
    /**
     * Hit rectangles and remark ids of the remark icons drawn on the latest page; each draw clears
     * and refills it, and handleLinkTouch tests taps against it.
     */
    private List<ChartItem> clickableIcons = new ArrayList<ChartModel.ChartItem>();
    /**
     * Remark icon drawable, day or night version, picked by loadRemarkResources.
     */
    private Drawable crosshairDrawable;
    /**
     * titleTextColor, infoTextColor and underlinedTextColor come from setColors; infoTextColor
     * draws the bars, rules and messages.
     */
    private int titleTextColor;
    private int infoTextColor;
    private int underlinedTextColor;
    /**
     * 0 idle, 1 scroll-mode fling, 2 page turn animation, 3 cover drag animation; computeScroll
     * runs the finish step for the state once the scroller stops and then sets it back to 0.
     */
    int animationState;
    /**
     * True when a tap or key turn drives the animation: computeScroll draws its frames with
     * drawTurn rather than drawPages, and refreshView then lays out a full page even in scroll
     * mode.
     */
    private boolean hasPendingUpdate = false;
    /**
     * Direction flag read by many draws: true for forward, false for backward.
     */
    private boolean animate = true;
	/**
	 * Height of the value box in the bars; setTextSize sets it to the text size less 4.
	 */
	private int boxSize;
	/**
	 * Header band height at full size, taken before headerHeight2 may be zeroed; drawInfoBars
	 * centres the header text in it.
	 */
	private int headerBandHeight;
	/**
	 * Gates the footer countdown and, with the other busy flags, the idle bar repaints.
	 */
	private boolean animating;
	private float sourceTextWidth;
	private int countdownColor;
	/**
	 * Number printed inside the bar box; setBattery updates it.
	 */
	private int boxValue = 100;
	/**
	 * Header box and tail rectangles; empty means drawInfoBars must recompute them. The footer
	 * pair below works the same way.
	 */
	private Rect firstBoxRect = new Rect(), firstTailRect = new Rect();
	private Rect secondBoxRect = new Rect(), bottomRect = new Rect();
	/**
	 * Header text baseline computed with the header box.
	 */
	private float firstBaseline = 0;
	/**
	 * Title, author and other details used by the header and both cover layouts; setvCurBookInfo
	 * replaces it.
	 */
	private BookData.BookInfo bookInfo = new BookData.BookInfo();
	private float touchDownX;
	/**
	 * Last value given to setPercent.
	 */
	private double ratio;
	private int tmpX;
	private boolean dragging2;
	/**
	 * Last index passed to setSelectedIndex; MIN_VALUE forces the next call to refresh the title.
	 */
	private int lastSelectedY = Integer.MIN_VALUE;
	/**
	 * True while the end handle is held; see showGrid.
	 */
	private boolean bottomHandleVisible = false;
	private Drawable upArrow = null;
	private Drawable downArrow = null;
    private boolean overlayTouching;
    private Canvas offscreenCanvas;
    private float downX;
    private float downY;
    private float scrollOffset3;
    private int pageState;
    /**
     * Subtracted from the y of touches forwarded to the overlay; setHardwareLayer sets it to the
     * status bar height or 0.
     */
    private int statusBarOffset = 0;
    /**
     * Turns on chapter-break overlays; enableAdPage sets it once.
     */
    private boolean allowTurnDrag = false;
    /**
     * Chapter breaks passed since the last overlay; an overlay is inserted when it reaches
     * chapterCountDefault.
     */
    private int flipAttempts = 0;
    private int chapterCountDefault = 1;
    /**
     * True while the overlay page is the page on show.
     */
    private boolean animatingTurn = false;
    /**
     * True after leaving an overlay forwards, so the next backward turn shows that overlay before
     * the earlier text.
     */
    private boolean flipPending = false;
    /**
     * Auto-scroll zones for handle dragging, measured from the top and from the bottom;
     * handleTouch sets them.
     */
    private int topHandleLimit;
    private int bottomHandleLimit;
    private Bitmap pageBitmap;
    private String displayText;
    public boolean isAnimating;
    /**
     * Scroller y at the previous fling frame; computeScroll turns the difference into
     * scrollOffset.
     */
    private float centerY;
    public int pageNumber;
    private float lastTouchX;
    private float lastTouchY;
    private int subTextSize;
    private boolean needsRedraw;
    private int pageColor;
    private int rowHeight;
    private int extraOffset;
    private int gestureState;
    private double pageScale;
    private float dragOffset;
    GradientDrawable shadowGradient;
    /**
     * Created by setSelectPanelItems; messages 50004 and 50005 need it in place.
     */
    private RemarkDialog remarkDialog;
    /**
     * Selection toolbar, also created by setSelectPanelItems; togglePanel shows it.
     */
    private SelectPanelView selectPanel;
    private float textDescent;
    public boolean autoTurnEnabled;
    boolean flipping;
    private float flipX;
    private float flipY;
    private boolean touching;
    private int pageLeft;
    private int pageRight;
    private int pageBottom;
    /**
     * True from a down until the finger moves past the touch slop; on up it makes the gesture a
     * tap.
     */
    private boolean mayBeTap;
    /**
     * Toggled by togglePanel; while true, onTouch drags handles instead of scrolling or turning.
     */
    private boolean selectionMode;
    /**
     * Whether the last down stopped a running scroll.
     */
    private boolean scrollInterrupted;
    /**
     * Char offset to seek once the surface is sized; MIN_VALUE means none. allocatePageBitmaps
     * records the current first line's offset here.
     */
    private int pendingCharPosition = Integer.MIN_VALUE;
    private boolean needsLayout = true;
    /**
     * Set after the first surfaceChanged; computeScroll draws nothing before it.
     */
    private boolean surfaceReady = false;
    private int[] nightRemarkColors = null;
    /**
     * When false, navigateNext and previousPage ignore their animate argument.
     */
    private boolean turnPageAnim = false;
	private int outWidth;
	private int layerMode;
	private Canvas lockCanvas;
	private float downTime;
	public int pageFlipMode;
	private boolean allowAutoTurn;
	private Rect clipBounds = new Rect();
    /**
     * Compared with the matched line's remarkId in seekToCharPosition; every seek that finds a
     * line sets it back to -1.
     */
    private long lastUpdateTime = -1L;

    /**
     * bitmapWidth starts equal to the given width; init, through applyDensityPadding, then narrows
     * viewWidth by the edge strip.
     */
    public PageFlipView(Context context, int width, int height, PageListener listener) {
        super(context);
        this.context = context;
        this.viewWidth = width;
        this.bitmapWidth = width;
        this.viewHeight = height;
        this.layoutState = 0;
        this.listener = listener;
        ViewConfiguration parameters = ViewConfiguration.get(context);
        this.minFlingVelocity = parameters.getScaledMinimumFlingVelocity();
        this.maxFlingVelocity = parameters.getScaledMaximumFlingVelocity();
        // Twice the squared touch slop, compared with dx² + dy² in onTouch; a slop of 8 gives 128,
        // so a move of about 11.3 pixels in any direction ends tap mode.
        this.touchSlopSquare = parameters.getScaledTouchSlop() * parameters.getScaledTouchSlop() +
                parameters.getScaledTouchSlop() * parameters.getScaledTouchSlop();
        // init needs the sizes set above: it sizes the ChartModel and the edge strip from them,
        // and the curl renderer reads them when it is made.
        setOnTouchListener(this);
        init();
    }

    // Draws the current page's text lines, the selection and the remark icons into the current page buffer.
    private void drawCurrentPage() {
        System.currentTimeMillis();
        // The canvases stay null until allocatePageBitmaps runs from surfaceChanged, so a draw
        // before the surface is sized does nothing.
        Canvas c = canvases[currentIndex];
        if (c != null) {
            c.save();
            // Clipped to clipRect so the edge strip right of viewWidth, owned by drawPage, is not
            // painted over.
            c.clipRect(clipRect);
            if (backgroundBitmap != null) {
                c.drawBitmap(backgroundBitmap, null, clipRect, null);
            } else {
                c.drawColor(backgroundColor);
            }
            c.restore();

            // Icon rectangles are rebuilt on every draw, so handleLinkTouch only sees the icons of
            // the latest page.
            clickableIcons.clear();
            boolean hasSelected = false;
            if (!layout.lines.isEmpty()) {
                //绘制界面.
                TextPaint paint;
                int selStartIndex = -1, selEndIndex = -1;
                float underlineWidth = DensityUtil.dpToPx(2.0F);
                RectF selectionRect = null;
                // A selection exists only when both char fields are set. The local selectionRect
                // tracks the highlight band line by line and is separate from the field of the
                // same name.
                if (selStartChar != -1 && selEndChar != -1) {
                    hasSelected = true;
                    selectionRect = new RectF();
                    selectionRect.left = horizontalPadding;
                    selectionRect.top = topPadding + headerHeight2 + headerHeight;
                    selectionRect.right = viewWidth - horizontalPadding;
                    selectionRect.bottom = selectionRect.top;
                    // With handles shown, the shared rectangles start empty and only the selected
                    // lines drawn on this page refill them.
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
                // bgColor fills the highlight and selectedColor draws the selected glyphs; night
                // mode uses a darker fill with a lighter text colour.
                if (ReaderDataStore.ReaderSettings.nightMode) {
                    bgColor = 0xff393c42;
                    selectedColor = 0xff77a0b2;
                } else {
                    bgColor = 0xff006ab4;
                    selectedColor = 0xffe0edff;
                }

                float y;
                final float x = horizontalPadding;
                // layoutItems sets each line's top and returns the page's last line. -1 means
                // there is nothing to lay out, and the method returns before the info bars and
                // edge strip are drawn.
                int topLineIndex = layoutItems((float) (topPadding + headerHeight2 + headerHeight));
                if (topLineIndex == -1) {
                    // No items
                    return;
                }
                //Selected blocks
                if (hasSelected) {
                    // Selections made with handles store absolute line indexes; otherwise the
                    // stored lines are relative to the first visible line.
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
                // Half the descent, with a floor of 4 for small fonts. Descent 12 and lineHeight
                // 20 give amp 6 and baseLineY (20 - 6) / 2 = 7, which sizes the shaded band.
                float amp = descent;
                if (amp <= 8) {
                    amp = 4;
                } else {
                    amp = amp / 2;
                }
                float offsetY = lineHeight;
                float baseLineY = (offsetY - amp) / 2;
                // Band for activeCount 5 shading. It grows downward one line at a time, so
                // adjacent highlighted lines join into one block.
                RectF multiRect = new RectF(0, topPadding + headerHeight2 + headerHeight,
                        viewWidth, topPadding + headerHeight2 + headerHeight);

                Line ll;
                float baseX;
                float h;
                boolean drawFront;
                int end;
                int i;
                // First line on the page that starts a section, or the line before a chapter
                // start. It goes to setSelectedIndex, which decides from it whether the header
                // title refreshes.
                int firstSectionLine = -1;

                // Visits every line from the first visible one to the last one layoutItems placed,
                // both included.
                for (i = cursor.line; i <= topLineIndex; i++) {
                    baseX = x;
                    ll = layout.lines.get(i);
                    if (i == cursor.line) {
                        cursorLineFlag = ll.highlighted;
                    }

                    // Only the first qualifying line counts, and a chapter start on the page's
                    // first line is skipped because it opens the page itself.
                    if (firstSectionLine == -1) {
                        if (ll.hasExtraSpace()) {
                            firstSectionLine = i;
                        } else if (ll.isChapterStart() && i > cursor.line) {
                            firstSectionLine = i - 1;
                        }
                    }

                    // Type 39 lines are drawn as a horizontal rule at mid-height, coloured like a
                    // title when the line before is a title line.
                    if (ll.type == 39
                            && ReaderDataStore.ReaderSettings.chapterTitleUnderline) {  // 章頭の下線を引く.
                        h = ll.top + ll.height;
                        paint = layout.getPaint((byte) 0);
                        paint.setStyle(Style.FILL);
                        if (i > 0 && layout.lines.get(i - 1).isTitleLine()) {
                            paint.setColor(titleTextColor);
                        } else {
                            paint.setColor(infoTextColor);
                        }
                        paint.setStrokeCap(Cap.ROUND);
                        paint.setStyle(Style.STROKE);
                        // The stroke width is put back after the rule because the paint is shared
                        // with the text of other lines.
                        float mark = paint.getStrokeWidth();
                        paint.setStrokeWidth(2);
                        linePath.rewind();
                        linePath.moveTo(baseX, h + ll.height / 2);
                        linePath.lineTo(baseX + ll.width + horizontalPadding / 2, h + ll.height / 2);
                        c.drawPath(linePath, paint);
                        paint.setStrokeWidth(mark);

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
                            // The focus line, an image shown only in part, uses the visible height
                            // kept on the cursor instead of its full height.
                            if (i == cursor.focusIndex) {
                                h = cursor.focusHeight;
                            }
                            Bitmap b = ll.getBitmap();
                            if (b != null) {
                                // Scales the bitmap to the target height and centres it in the
                                // line width. A 300 by 400 bitmap shown 200 high gets scale 0.5,
                                // width 150, and moves right by half of the line width less 150.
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
                        paint = layout.getPaint(ll.type);
                        baseline = (int) paint.descent();

                        paint.setStrokeCap(Cap.ROUND);

                        // The remark underline and icon are drawn after each line's text, in the
                        // remark's colour.
                        final boolean hasIcon = ll.hasRemark();
                        final boolean hasMulti = ll.isUnderlined();

                        // Lines marked underlined get a solid stroke under the text. Otherwise
                        // activeCount 1 to 4 underlines every text line with the short dash, long
                        // dash, dash-dot or solid style.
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
                        // y becomes the text baseline: the line's bottom, pushed down a further
                        // height for title lines.
                        y = ll.top + ll.height;
                        if (ll.isTitleLine()) {
                            y += ll.height;
                        }

                        // With activeCount 5 each highlighted ordinary line is filled with
                        // shadowColor. Its band starts where the previous band ended, but no
                        // higher than one line, gap and spacing above the current baseline.
                        if (activeCount == MAX_ACTIVE_COUNT) { // shade highlighted lines as a block
                            multiRect.bottom = y + descent + baseLineY + lineSpacing / 3;
                            if (multiRect.top < multiRect.bottom - ll.height - lineHeight - lineSpacing) {
                                multiRect.top = multiRect.bottom - ll.height - lineHeight - lineSpacing;
                            }

                            if (ll.highlighted && !ChartModel.isSpecialType(ll.type)) {
                                paint.setColor(shadowColor);
                                c.drawRect(multiRect, paint);
                            }
                            multiRect.top = multiRect.bottom;
                        }

                        if (hasSelected) {
                            // The first selected line is drawn in three runs, each with its own
                            // colour and underline segment: the unselected head, the selected
                            // middle and the unselected tail.
                            if (i == selStartIndex) { //当前行是第一个选中的段落.
                                selectionRect.top = ll.top;
                                selectionRect.bottom = baseline + y + 2;
                                // Glyph positions of the whole line as x,y pairs. Each
                                // System.arraycopy below shifts them left so the next substring's
                                // first glyph sits at index 0.
                                float[] marquee = layout.getCharPositions(ll, baseX,
                                        y);
                                selectionRect.left = ll.charX[selStartChar] + baseX;
                                // The selection runs to the last untrimmed char unless it also
                                // ends on this line.
                                end = ll.length - 1 - ll.endTrim;
                                if (selStartIndex == selEndIndex) {
                                    end = selEndChar; //当前行结尾在选中的范围中.
                                }

                                selectionRect.right = ll.charX[end + 1] + baseX;

                                //绘制左右光标的位置.
                                if (handlesVisible) {
                                    // The start handle hangs above the selection start, centred on
                                    // it. It may overhang the left edge by at most 16 dp and is
                                    // pushed down so it never rises above the content top.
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
                                        // On a one-line selection the end handle sits below the
                                        // end point. It is kept within 16 dp past the bitmap's
                                        // right edge and no lower than the content bottom.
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

                                    // handleBounds takes this line's horizontal extent; later
                                    // selected lines only widen it.
                                    handleBounds.left = selectionRect.left;
                                    handleBounds.right = selectionRect.right;
                                }
                                contentRect.set(selectionRect);

                                // draw selection background highlight.
                                paint.setColor(bgColor);
                                c.drawRect(selectionRect, paint);

                                // draw normal part of content
                                if (ll.isUnderlined()) {
                                    paint.setColor(underlinedTextColor);
                                } else {
                                    paint.setColor(ll.isTitleLine() ? titleTextColor : textColor);
                                }

                                c.drawPosText(ll.text.substring(0, selStartChar),
                                        marquee, paint);
                                if (drawFront) {
                                    paint.setPathEffect(dotPathEffect);
                                    paint.setStyle(Style.STROKE);
                                    linePath.moveTo(ll.charX[ll.firstChar]
                                            + baseX, baseline + y);
                                    linePath.lineTo(ll.charX[selStartChar]
                                            + baseX, (baseline + y));
                                    c.drawPath(linePath, paint);
                                    paint.setPathEffect(null);
                                    paint.setStyle(Style.FILL);
                                }

                                // draw the selected part of content
                                paint.setColor(selectedColor);
                                System.arraycopy(marquee, selStartChar * 2,
                                        marquee, 0, ll.length * 2);
                                c.drawPosText(ll.text
                                        .substring(selStartChar, end + 1), marquee,
                                        paint);
                                if (drawFront) {
                                    paint.setPathEffect(dotPathEffect);
                                    paint.setStyle(Style.STROKE);
                                    linePath.rewind();
                                    linePath.moveTo(ll.charX[selStartChar]
                                            + baseX, (baseline + y));
                                    linePath.lineTo(ll.charX[end + 1] + baseX,
                                            (baseline + y));
                                    c.drawPath(linePath, paint);
                                    paint.setPathEffect(null);
                                    paint.setStyle(Style.FILL);
                                }

                                //draw the tail of content
                                if (ll.isUnderlined()) {
                                    paint.setColor(underlinedTextColor);
                                } else {
                                    paint.setColor(ll.isTitleLine() ? titleTextColor : textColor);
                                }
                                System.arraycopy(marquee, (end + 1 - selStartChar) * 2,
                                        marquee, 0, ll.length * 2);
                                c.drawPosText(ll.text.substring(end + 1), marquee,
                                        paint);

                                if (drawFront) {
                                    paint.setPathEffect(dotPathEffect);
                                    paint.setStyle(Style.STROKE);
                                    linePath.rewind();
                                    linePath.moveTo(ll.charX[end + 1] + baseX,
                                            (baseline + y));
                                    linePath.lineTo(ll.charX[ll.length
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
                                    // remarkColor indexes activeRemarkColors, which
                                    // loadRemarkResources must already have filled.
                                    paint.setColor(activeRemarkColors[ll.remarkColor]);
                                    paint.setStyle(Style.STROKE);
                                    linePath.moveTo(
                                            ll.charX[ll.remarkStart] + baseX,
                                            (baseline + y));
                                    linePath.lineTo(
                                            ll.charX[ll.remarkEnd + 1] + baseX,
                                            (baseline + y));
                                    c.drawPath(linePath, paint);
                                    paint.setStrokeWidth(mark);
                                    if (ll.hasRemarkIcon()) { // draw icon
                                        // The icon starts 3 pixels left of the remark's end,
                                        // centred vertically on the underline, and moves left when
                                        // it would pass viewWidth. Its rectangle and remark id are
                                        // kept for tap tests.
                                        final int xPos = (int) (ll.charX[ll.remarkEnd + 1]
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
                                        item.remarkId = ll.remarkId;
                                        item.bounds = dr;
                                        clickableIcons.add(item);
                                    }
                                }
                            } else if (i > selStartIndex && i < selEndIndex) {
                                // Middle lines are fully selected. The band top sits one pixel
                                // above the previous band's bottom so the blocks join without a
                                // gap.
                                selectionRect.top = selectionRect.bottom - 1;
                                selectionRect.bottom = baseline + y + 2;

                                float[] mq = layout.getCharPositions(ll, baseX, y);

                                selectionRect.left = ll.charX[ll.firstChar] + baseX;
                                selectionRect.right = ll.charX[ll.length - ll.endTrim] + baseX;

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
                                    linePath.moveTo(ll.charX[ll.firstChar] + baseX,
                                            (baseline + y));
                                    linePath.lineTo(ll.charX[ll.length - ll.endTrim]
                                            + baseX, (baseline + y));
                                    c.drawPath(linePath, paint);
                                    paint.setPathEffect(null);
                                }

                                // draw remark
                                if (hasIcon) {
                                    linePath.rewind();
                                    float strokeWidth = paint.getStrokeWidth();
                                    paint.setStrokeWidth(underlineWidth);
                                    paint.setColor(activeRemarkColors[ll.remarkColor]);
                                    paint.setStyle(Style.STROKE);

                                    linePath.moveTo(ll.charX[ll.remarkStart] + baseX,
                                            (baseline + y));
                                    linePath.lineTo(ll.charX[ll.remarkEnd + 1]
                                            + baseX, (baseline + y));
                                    c.drawPath(linePath, paint);
                                    paint.setStrokeWidth(strokeWidth);
                                    if (ll.hasRemarkIcon()) {
                                        final int xPos = (int) (ll.charX[ll.remarkEnd + 1] + baseX - 3.0f);
                                        int yPos = (int) (baseline + y + underlineWidth / 2f - crosshairDrawable
                                                .getIntrinsicHeight() / 2);

                                        final Rect dr = new Rect(xPos,
                                                yPos, xPos + crosshairDrawable.getIntrinsicWidth(),
                                                yPos + crosshairDrawable.getIntrinsicHeight());

                                        if (dr.right > viewWidth) {
                                            dr.offset(viewWidth - dr.right, 0);
                                        }

                                        ChartItem item = new ChartItem();
                                        item.remarkId = ll.remarkId;
                                        item.bounds = dr;
                                        clickableIcons.add(item);
                                    }
                                }
                            } else if (i == selEndIndex) {
                                // The last selected line is drawn as a selected head and an
                                // unselected tail; its rectangle also becomes the shared
                                // selectionRect.
                                selectionRect.top = selectionRect.bottom - 1;
                                selectionRect.bottom = baseline + y + 2;
                                float[] mq = layout.getCharPositions(ll, baseX, y);

                                selectionRect.left = ll.charX[ll.firstChar] + baseX;
                                selectionRect.right = ll.charX[selEndChar + 1] + baseX;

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
                                    linePath.moveTo(ll.charX[ll.firstChar] + baseX,
                                            (baseline + y));
                                    linePath.lineTo(ll.charX[selEndChar + 1]
                                            + baseX, (baseline + y));
                                    c.drawPath(linePath, paint);
                                    paint.setPathEffect(null);
                                    paint.setStyle(Style.FILL);
                                }

                                if (ll.isUnderlined()) {
                                    paint.setColor(underlinedTextColor);
                                } else {
                                    paint.setColor(ll.isTitleLine() ? titleTextColor : textColor);
                                }
                                System.arraycopy(mq, (selEndChar + 1) * 2, mq, 0, ll.length * 2);
                                c.drawPosText(ll.text.substring(selEndChar + 1), mq, paint);

                                if (drawFront) {
                                    paint.setPathEffect(dotPathEffect);
                                    paint.setStyle(Style.STROKE);
                                    linePath.rewind();
                                    linePath.moveTo(ll.charX[selEndChar + 1] + baseX,
                                            (baseline + y));
                                    linePath.lineTo(ll.charX[ll.length - ll.endTrim]
                                            + baseX, (baseline + y));
                                    c.drawPath(linePath, paint);
                                    paint.setPathEffect(null);
                                }

                                // draw remark
                                if (hasIcon) {
                                    linePath.rewind();
                                    float strokeWidth = paint.getStrokeWidth();
                                    paint.setStrokeWidth(underlineWidth);
                                    paint.setColor(activeRemarkColors[ll.remarkColor]);
                                    paint.setStyle(Style.STROKE);

                                    linePath.moveTo(ll.charX[ll.remarkStart] + baseX,
                                            (baseline + y));
                                    linePath.lineTo(ll.charX[ll.remarkEnd + 1]
                                            + baseX, (baseline + y));
                                    c.drawPath(linePath, paint);
                                    paint.setStrokeWidth(strokeWidth);
                                    if (ll.hasRemarkIcon()) {
                                        int xPos = (int) (ll.charX[ll.remarkEnd + 1] + baseX - 3.0f);
                                        int yPos = (int) (baseline + y + underlineWidth / 2f - crosshairDrawable
                                                .getIntrinsicHeight() / 2);

                                        final Rect dr = new Rect(xPos, yPos,
                                                xPos + crosshairDrawable.getIntrinsicWidth(), yPos
                                                + crosshairDrawable.getIntrinsicHeight());

                                        if (dr.right > viewWidth) {
                                            dr.offset(viewWidth - dr.right, 0);
                                        }

                                        ChartItem item = new ChartItem();
                                        item.remarkId = ll.remarkId;
                                        item.bounds = dr;
                                        clickableIcons.add(item);
                                    }
                                }
                            } else {
                                // Lines on the page outside the selected range are drawn as normal
                                // text with their underline and remark.
                                if (ll.isUnderlined()) {
                                    paint.setColor(underlinedTextColor);
                                } else {
                                    paint.setColor(ll.isTitleLine() ? titleTextColor : textColor);
                                }
                                float[] mq = layout.getCharPositions(ll, baseX, y);
                                c.drawPosText(ll.text, mq, paint);

                                if (drawFront) {
                                    paint.setPathEffect(dotPathEffect);
                                    paint.setStyle(Style.STROKE);
                                    linePath.moveTo(ll.charX[ll.firstChar] + baseX,
                                            (baseline + y));
                                    linePath.lineTo(ll.charX[ll.length - ll.endTrim]
                                            + baseX, (baseline + y));
                                    c.drawPath(linePath, paint);
                                    paint.setPathEffect(null);
                                }

                                if (hasIcon) {
                                    linePath.rewind();
                                    float strokeWidth = paint.getStrokeWidth();
                                    paint.setStrokeWidth(underlineWidth);
                                    paint.setColor(activeRemarkColors[ll.remarkColor]);
                                    paint.setStyle(Style.STROKE);

                                    linePath.moveTo(ll.charX[ll.remarkStart] + baseX,
                                            (baseline + y));
                                    linePath.lineTo(ll.charX[ll.remarkEnd + 1]
                                            + baseX, (baseline + y));
                                    c.drawPath(linePath, paint);
                                    paint.setStrokeWidth(strokeWidth);
                                    if (ll.hasRemarkIcon()) {
                                        int xPos = (int) (ll.charX[ll.remarkEnd + 1] + baseX - 3.0f);
                                        int yPos = (int) (baseline + y + underlineWidth / 2f - crosshairDrawable
                                                .getIntrinsicHeight() / 2);

                                        final Rect dr = new Rect(xPos, yPos,
                                                xPos + crosshairDrawable.getIntrinsicWidth(), yPos
                                                + crosshairDrawable.getIntrinsicHeight());

                                        if (dr.right > viewWidth) {
                                            dr.offset(viewWidth - dr.right, 0);
                                        }
                                        ChartItem item = new ChartItem();
                                        item.remarkId = ll.remarkId;
                                        item.bounds = dr;
                                        clickableIcons.add(item);
                                    }
                                }
                            }
                        } else { // normal content
                            if (ll.isUnderlined()) {
                                paint.setColor(underlinedTextColor);
                            } else {
                                paint.setColor(ll.isTitleLine() ? titleTextColor : textColor);
                            }

                            final float[] mq = layout.getCharPositions(ll, baseX,
                                    y);
                            c.drawPosText(ll.text, mq, paint);

                            if (drawFront) {
                                paint.setPathEffect(dotPathEffect);
                                paint.setStyle(Style.STROKE);
                                linePath.moveTo(ll.charX[ll.firstChar] + baseX,
                                        (baseline + y));
                                linePath.lineTo(ll.charX[ll.length - ll.endTrim]
                                        + baseX, (baseline + y));
                                c.drawPath(linePath, paint);
                                paint.setPathEffect(null);
                            }

                            if (hasIcon) {
                                linePath.rewind();
                                float strokeWidth = paint.getStrokeWidth();
                                paint.setStrokeWidth(underlineWidth);
                                paint.setColor(activeRemarkColors[ll.remarkColor]);
                                paint.setStyle(Style.STROKE);

                                linePath.moveTo(ll.charX[ll.remarkStart] + baseX,
                                        (baseline + y));
                                linePath.lineTo(ll.charX[ll.remarkEnd + 1]
                                        + baseX, (baseline + y));
                                c.drawPath(linePath, paint);
                                paint.setStrokeWidth(strokeWidth);
                                if (ll.hasRemarkIcon()) {
                                    int xPos = (int) (ll.charX[ll.remarkEnd + 1] + baseX - 3.0f);
                                    int yPos = (int) (baseline + y + underlineWidth / 2f - crosshairDrawable
                                            .getIntrinsicHeight() / 2);

                                    final Rect dr = new Rect(xPos, yPos, xPos
                                            + crosshairDrawable.getIntrinsicWidth(), yPos
                                            + crosshairDrawable.getIntrinsicHeight());
                                    if (dr.right > viewWidth) {
                                        dr.offset(viewWidth - dr.right, 0);
                                    }

                                    ChartItem item = new ChartItem();
                                    item.remarkId = ll.remarkId;
                                    item.bounds = dr;
                                    clickableIcons.add(item);
                                }
                            }
                        }
                    }
                }

                // Icons are drawn after all text so no later line paints over them.
                if (clickableIcons.size() > 0) {
                    for (ChartItem item : clickableIcons) {
                        crosshairDrawable.setBounds(item.bounds);
                        crosshairDrawable.draw(c);
                    }
                }

                // If no marker line was found, a chapter start right after the page makes the
                // page's last line the marker.
                if (firstSectionLine == -1 && i < layout.lines.size() &&
                        layout.lines.get(i).isChapterStart()) {
                    firstSectionLine = i - 1;
                }

                // i is one past the last drawn line; a change means a new page, so the host's
                // progress is refreshed.
                if (anchorIndex != i) {
                    anchorIndex = i;
                    if (listener != null) {
                        listener.onProgressChanged(Double.NEGATIVE_INFINITY);
                    }
                }

                setSelectedIndex(firstSectionLine);
                ChartModel.clearLayout();
            }

            drawInfoBars(c);

            // The edge strip is painted only into a buffer marked dirty, since it is the same on
            // every page between changes.
            if (dirtyFlags[currentIndex]) {
                drawPage(c);
                dirtyFlags[currentIndex] = false;
            }

            //绘制左右的光标位置
            if (hasSelected && handlesVisible) {
                // Handles are drawn last, over the text and the bars. A handle reaching past
                // viewWidth covers the edge strip, so the buffer is marked for the strip to be
                // repainted on its next draw.
                if (!startHandle.getBounds().isEmpty()) {
                    handleBounds.top = startHandle.getBounds().top;
                    startHandle.draw(c);

                    if (startHandle.getBounds().right > viewWidth) {
                        dirtyFlags[currentIndex] = true;
                    }
                } else {
                    // With no start handle on this page, the selection box starts at the content
                    // top.
                    handleBounds.top = topPadding + headerHeight2 + headerHeight;
                }

                if (!endHandle.getBounds().isEmpty()) {
                    handleBounds.bottom = endHandle.getBounds().bottom;
                    endHandle.draw(c);

                    if (endHandle.getBounds().right > viewWidth) {
                        dirtyFlags[currentIndex] = true;
                    }
                } else {
                    // With no end handle on this page, the selection box runs to the content
                    // bottom.
                    handleBounds.bottom = viewHeight - bottomPadding - bottomInset;
                }
            }
        }
    }

    /**
     * Makes the page on show the back page and moves currentIndex to the other buffer, flipping
     * between 0 and 1.
     */
    private void swapPageBuffers() {
        backPageIndex = currentIndex;
        currentIndex = ++currentIndex % 2;
    }

    /**
     * Scroll mode with no pending turn, and any draw while handles show, uses renderPage, which
     * positions lines from accumulatedOffset. Otherwise drawCurrentPage lays out a whole page from
     * cursor.line. Both draw into the current buffer without posting it.
     */
    private void refreshView() {
        if (ReaderDataStore.ReaderSettings.readMode == 1 && !hasPendingUpdate || handlesVisible) {
            renderPage(true);
        } else {
            drawCurrentPage();
        }
    }

    /**
     * Animates from the backPageIndex buffer to the currentIndex buffer after a tap or key turn;
     * callers set hasPendingUpdate, so computeScroll passes the frames to drawTurn.
     */
    private void startPageTurn() {
        int mode = 1;
        scroller.abortAnimation();
        // With only one buffer in play there is nothing to animate, so the page is posted at once.
        if (backPageIndex == currentIndex) {
            drawToSurface();
        } else {
            int pageAnim = ReaderDataStore.ReaderSettings.pageAnim;
            // In paged mode the gesture type overrides the animation setting: type 1 keeps the
            // curl (mode 1), 2 slides, 0 covers, and any other type uses pageAnim. Scroll mode
            // always uses pageAnim.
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
                if (animate) {
                    // A forward cover runs 12 pixels past the width so the shadow drawn by
                    // drawLine also leaves the screen.
                    scroller.startScroll(0, 0, viewWidth + 12, 0, ReaderDataStore.ReaderSettings.pageAnimTime);
                } else {
                    scroller.startScroll(0, 0, viewWidth, 0, ReaderDataStore.ReaderSettings.pageAnimTime);
                }

                invalidate();
                break;
            case 1:
                animationState = 2;
                if (animate) {
                    // The curl starts 80 pixels in from the right edge going forward, or from the
                    // left going back, and 150 pixels above the bottom.
                    renderer.startFlip(viewWidth - 80, viewHeight - 150);
                    invalidate();
                } else {
                    renderer.startFlip(80, viewHeight - 150);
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
                // Any other animation value shows the new page without animation.
                drawToSurface();
            }
        }
    }

    private float measureGap(int from, int to) {
        float totalHeight = 0.0F;

        for(int i = from; i < to; ++i) {
            ChartModel.Line line = this.layout.lines.get(i);
            totalHeight = totalHeight + line.height + (float)(line.tall ? this.tallLineHeight : this.lineHeight) + (float)(line.hasExtraSpace() ? this.extraLineHeight : 0) + lineSpacing;
        }

        return totalHeight;
    }

    /**
     * Draws text one character per row, stepping down by lineHeight, and returns the y after the
     * last row; "ab" at y 100 with step 40 draws at 100 and 140 and returns 180.
     */
    private float drawText(String text, Canvas canvas, Paint paint, float lineHeight, float x, float y) {
        int length = text.length();

        for(int i = 0; i < length; ++i) {
            canvas.drawText(String.valueOf(text.charAt(i)), x, y, paint);
            y += lineHeight;
        }

        return y;
    }

    // Lays out the lines of the current page starting at the given y and returns the last line index, or -1.
    private int layoutItems(float offset) {
        // Two paths. When cursor.last is known, that range is fitted as given; when only
        // cursor.line is known, lines are added until the content height is used. Both then set
        // line.top for every line and may set lineSpacing to justify a nearly full page.
        float lastGap = 0.0F;
        int lastIndex = -1;
        if (layout.lines.size() > 0) {
            lineSpacing = 0.0F;
            // When chapters start on a new page, outside scroll mode, a chapter end closes the
            // page and its extra space is not counted.
            boolean supportsAutoExtra = ReaderDataStore.ReaderSettings.chapterNewBegin && ReaderDataStore.ReaderSettings.readMode != 1;
            // Content height: the view less both paddings and both info bars.
            float totalHeight = viewHeight - topPadding - bottomPadding - bottomInset - headerHeight2 - headerHeight;
            if (cursor.line != -1 && cursor.last != -1) {
                int row = cursor.line;
                float gap = 0.0F;
                float height = 0.0F;
                for (; row <= cursor.last; row++) {
                    ChartModel.Line line = this.layout.lines.get(row);
                    float next = height + line.height;
                    gap = line.tall ? this.tallLineHeight : this.lineHeight;
                    if (line.isChapterEnd()) {
                        if (!supportsAutoExtra) {
                            gap += (float)this.extraLineHeight;
                        }
                    } else if (line.hasExtraSpace()) {
                        gap += (float)this.extraLineHeight;
                    }

                    height = next + gap;
                }

                // The trailing gap is not counted. If the known range still overflows, the split
                // line, first or last, is shortened to the height that fits.
                if (height - gap > totalHeight) {
                    if (cursor.splitIndex == cursor.line) {
                        ChartModel.Line firstLine = this.layout.lines.get(this.cursor.line);
                        cursor.splitOffset = firstLine.height - (height - gap - totalHeight - this.layout.pageGap / 4);
                    } else if (cursor.splitIndex == cursor.last) {
                        ChartModel.Line lastLine = this.layout.lines.get(this.cursor.last);
                        cursor.splitOffset = lastLine.height - (height - gap - totalHeight);
                    }
                } else {
                    cursor.splitIndex = -1;
                    // When the range nearly fills the page, within spacingFor(31), the spare
                    // height is shared among the gaps between lines; 30 spare pixels over 11 lines
                    // gives 3 pixels per gap.
                    if (height > totalHeight - layout.spacingFor((byte) 31)) {
                        float used = height - gap + bottomLineOffset;
                        if (row - cursor.line > 1) {
                            lineSpacing = (totalHeight - used) / (row - cursor.line - 1);
                        }
                    }
                }

                // Each line's top is where the previous line's gap ended; a split line adds only
                // its visible part.
                for (int current = cursor.line; current <= cursor.last; current++) {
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
                if (cursor.last == -1 && cursor.line != -1) {
                    cursor.splitIndex = -1;
                    int textLines = this.layout.lines.size();
                    int index = cursor.line;
                    float layoutY = 0.0F;
                    boolean expanded;
                    // Walks forward adding line heights and gaps until a line would cross the
                    // bottom, or the text runs out.
                    while (true) {
                        if (index >= textLines) {
                            expanded = false;
                            break;
                        }

                        ChartModel.Line line = this.layout.lines.get(index);
                        layoutY += line.height;
                        if (!(layoutY > totalHeight)) {
                            lastGap = line.tall ? this.tallLineHeight : this.lineHeight;
                            if (line.isChapterEnd()) {
                                if (supportsAutoExtra) {
                                    // a new chapter starts on its own page
                                    layoutY += lastGap;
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

                        // An overflowing image is kept and split when less than a third of it
                        // would be cut; the page is then not justified.
                        if (line.type == ChartModel.TYPE_IMAGE && layoutY - totalHeight < line.height * 0.33F) {
                            cursor.splitOffset = line.height - (layoutY - totalHeight);
                            cursor.splitIndex = index;
                            index++;
                            expanded = true;
                        } else {
                            // Otherwise the overflowing line is taken back out of the measured
                            // height and opens the next page.
                            layoutY -= line.height;
                            expanded = false;
                        }
                        break;
                    }

                    if (!expanded && layoutY > totalHeight - layout.spacingFor((byte) 31)) {
                        float used = layoutY - lastGap + bottomLineOffset;
                        if (index - cursor.line > 1) {
                            lineSpacing = (totalHeight - used) / (index - cursor.line - 1);
                        }
                    }

                    for (int current = cursor.line; current < index; current++) {
                        ChartModel.Line line = this.layout.lines.get(current);
                        line.top = offset;
                        float rowStart = line.height;
                        if (current == cursor.splitIndex) {
                            rowStart = cursor.splitOffset;
                        }

                        float rowHeight = rowStart + (line.tall ? this.tallLineHeight : this.lineHeight);
                        offset += (line.hasExtraSpace() && !supportsAutoExtra ? this.extraLineHeight : 0) + rowHeight + lineSpacing;
                    }

                    // The found end is stored, so the next draw of this page takes the first path.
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
        // Scales the raw distance past the auto-scroll edge by 15 over the zone size, so a finger
        // 20 pixels past a 100-pixel zone asks for 3 pixels. The result goes into scrollOffset for
        // renderPage to apply and the direction into animate.
        int barState = 0;
        if (requestedOffset < 0.0F) {
            float offset = 15.0F * requestedOffset / previousOffset;
            // Scrolling back at the first cached line, the step is no larger than the part of that
            // line already above the content top.
            if (cursor.line == cachedStartIndex && accumulatedOffset > offset) {
                offset = accumulatedOffset;
            }

            // Steps larger than one page gap plus a line are refused and 0 is returned, so no
            // auto-scroll happens.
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
            // Scrolling forward while the last drawn line is the last cached one, the step stops
            // once that line's bottom plus half its gap reaches the content bottom.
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
        // The line at index costs only its height; every earlier line adds its height, gap and
        // extra space. On a 100-pixel page with 30-pixel lines and 10-pixel gaps the sum is 70
        // after two lines and 110 after three, so the page runs from index - 1 to index.
        boolean supportsAutoExtra = ReaderDataStore.ReaderSettings.chapterNewBegin && ReaderDataStore.ReaderSettings.readMode != 1;
        float estimatedHeight = viewHeight - topPadding - bottomPadding - bottomInset - headerHeight2 - headerHeight;
        int row = index;
        float totalHeight = 0.0F;

        while (row >= 0) {
            ChartModel.Line line = layout.lines.get(row);
            float gap;
            if (row != index) {
                float extra;
                if (line.isChapterEnd()) {
                    if (supportsAutoExtra) {
                        // to[0] is cleared when the page end cannot be kept as given: a chapter
                        // boundary stops the walk, an overflowing image is dropped, or the start
                        // of the book is passed. The caller then lets layoutItems find the end
                        // going forward.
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

            if (line.type == 10) {
                // With autoExtra, an image cut by less than a third still joins the page.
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

        // row stopped on the first line that did not fit, so the page starts one line after it.
        row++;
        return row;
    }

    /**
     * Offers the overlay only when its content is ready and it has not been shown since its last
     * reset.
     */
    private OverlayHolder getPendingOverlay() {
        return adPage.isShown() ? null : (adPage.isReady() ? adPage : null);
    }

    /**
     * Paints the page-edge strip at the right of the bitmap, between viewWidth and bitmapWidth.
     * The strip is cached in backBitmap and rebuilt only when its size changes or dirtyFlags[2] is
     * set.
     */
    private void drawPage(Canvas canvas) {
        if (ReaderDataStore.ReaderSettings.pageEdgeOn) {
            boolean redraw = dirtyFlags[2];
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
                // The edge gradient runs from a dark shade to fully transparent; night mode uses a
                // different shade.
                int[] shadowColors = ReaderDataStore.ReaderSettings.nightMode ? new int[]{-16777216, 0} : new int[]{2130706432, 0};
                edgeShadow2 = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, shadowColors);
                edgeShadow2.setGradientType(0);
                int width;
                int barWidth;
                int i;

                Rect src;
                Rect dst;
                // The strip is three bands, each a third of its width, each inset further from the
                // top and bottom, with a thin shadow at each band's left. A 3-pixel step on a
                // 21-pixel strip gives bands 0 to 8, 8 to 15 and 15 to 21, inset 3, 6 and 8. The
                // background bitmap's right edge is copied into each band.
                if (backgroundBitmap != null) {
                    width = DensityUtil.toPx(getContext(), 1.5F);
                    barWidth = chapterIndex / 3;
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

                // The cached strip stays valid until a size, colour or background change.
                dirtyFlags[2] = false;
            }

            Rect target = new Rect(viewWidth, 0, bitmapWidth, viewHeight);
            canvas.drawBitmap(backBitmap, null, target, null);
        }
    }

    /**
     * Draws a 12-pixel gradient shadow right of a vertical edge at offset, or below a horizontal
     * one; an offset at or beyond either end draws nothing.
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

    /**
     * Paints the overlay layout into the current buffer over the page background, dims it in night
     * mode, adds the edge strip if due, and marks the overlay shown, which notifies the host once.
     */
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
            if (ReaderDataStore.ReaderSettings.nightMode) {
                canvas.drawColor(2130706432);
            }

            canvas.restore();
            if (dirtyFlags[currentIndex]) {
                drawPage(canvas);
                dirtyFlags[currentIndex] = false;
            }

            overlayHolder.show();
        }
    }

    /**
     * Draws one frame of an animated turn from the scroller position. The animation is chosen as
     * in startPageTurn, so the frames match the animation that was started.
     */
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

        Canvas canvas = surfaceHolder.lockCanvas();
        if (canvas != null) {
            switch (pageAnim) {
            case 0:
                // Forward cover: the old page slides left over the new one. At width 720 and
                // offset 300 the old page is drawn at -300 inside x below 420, the new page shows
                // from 420 to 720, and the shadow sits at 420.
                if (animate) {
                    canvas.save();
                    canvas.clipRect(0.0F, 0.0F, viewWidth - offset, viewHeight, Region.Op.XOR);
                    canvas.drawBitmap(pageBitmaps[currentIndex], 0.0F, 0.0F, null);
                    canvas.clipRect(0.0F, 0.0F, viewWidth - offset, viewHeight, Region.Op.REPLACE);
                    canvas.drawBitmap(pageBitmaps[backPageIndex], -offset, 0.0F, null);
                    canvas.restore();
                    drawLine(canvas, viewWidth - offset, true);
                } else {
                    // Backward cover: the new page slides in from the left over the old one, its
                    // right edge at offset.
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
                renderer.drawFrame(canvas, offset, offset2);
                break;
            case 2:
                // Slide: both pages move together. Going back, once offset reaches the width only
                // the new page is drawn.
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
                // Fade: the old page is drawn over the new one at alpha 255 minus offset, so it is
                // gone when the scroller reaches 255.
                if (textPaint == null) {
                    textPaint = new TextPaint(layout.textPaint);
                }

                textPaint.setAlpha(255 - offset);
                canvas.drawColor(-1);
                canvas.drawBitmap(pageBitmaps[currentIndex], 0.0F, 0.0F, null);
                canvas.drawBitmap(pageBitmaps[backPageIndex], 0.0F, 0.0F, textPaint);
                break;
            case 4:
                // The vertical cover uses the y offset the way the horizontal cover uses x.
                if (animate) {
                    canvas.save();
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

	/**
	 * Draws the header and footer info line (texts, time, input and the boxed value).
	 */
	private void drawInfoBars(Canvas canvas) {
		// The shared textPaint2 may still carry stroke style or a path effect from earlier use, so
		// it is reset to a plain fill first.
		textPaint2.setPathEffect(null);
		textPaint2.setStyle(Paint.Style.FILL);

		if (this.headerHeight2 > 0) {
			// Header geometry is computed once per text size; setTextSize and clearRects empty
			// firstBoxRect to force it again.
			if (firstBoxRect.isEmpty()) {
				textPaint2.setTextSize(mainTextSize);
				Paint.FontMetrics metrics = textPaint2.getFontMetrics();
				float textHeight = metrics.bottom - metrics.top;

				// This centres the text vertically in the band of height headerBandHeight that starts
				// at headerHeight. For example, headerHeight 0, headerBandHeight 40, text height 20
				// and bottom 5 give 0 + 40 - 10 - 5 = 25.
				firstBaseline = headerHeight + headerBandHeight - (headerBandHeight - textHeight) / 2 - metrics.bottom;
				// The box is twice as wide as it is tall, centred in the band and 2 pixels lower.
				// Its tail is a tenth of the box wide, half its height, and fixed to its right
				// side: a 20-pixel boxSize gives a 40 by 20 box and a 4 by 10 tail.
				int h2 = (headerBandHeight - boxSize) / 2;
				firstBoxRect.top = headerHeight + h2 + 2;
				firstBoxRect.bottom = firstBoxRect.top + boxSize;
				firstBoxRect.left = horizontalPadding + 1;
				firstBoxRect.right = firstBoxRect.left + boxSize * 2;
				firstTailRect.set(firstBoxRect);
				firstTailRect.inset(0, firstBoxRect.height() / 4);
				firstTailRect.offset(firstBoxRect.width() / 10, 0);
				firstTailRect.left = firstBoxRect.right;
			}
			textPaint2.setColor(infoTextColor);
			textPaint2.setTextSize(mainTextSize);
			textPaint2.setTextAlign(Paint.Align.LEFT);
			// Left slot codes: 0 title, 1 chapter name, 2 box with boxValue, 3 time, 4 percent;
			// any other code draws nothing.
			switch (ReaderDataStore.ReaderSettings.readInfoLayout.headerLeft) {

				case 0:
					canvas.drawText(fittedText, horizontalPadding, firstBaseline, textPaint2);
					break;
				case 1:
					canvas.drawText(fittedSourceText, horizontalPadding, firstBaseline, textPaint2);
					break;
				case 2:
					firstBoxRect.offsetTo(horizontalPadding + 1, firstBoxRect.top);
					firstTailRect.offsetTo(firstBoxRect.right, firstTailRect.top);
					textPaint2.setStyle(Paint.Style.STROKE);
					canvas.drawRect(firstTailRect, textPaint2);
					canvas.drawRect(firstBoxRect, textPaint2);
					textPaint2.setStyle(Paint.Style.FILL);
					textPaint2.setTextAlign(Paint.Align.CENTER);
					textPaint2.setTextSize(smallTextSize);
					canvas.drawText(String.valueOf(boxValue), (firstBoxRect.left + firstBoxRect.right) / 2 - 1,
							firstBaseline + 1 - (mainTextSize - smallTextSize) / 3, textPaint2);
					break;
				case 3:
					canvas.drawText(timeText, horizontalPadding, firstBaseline, textPaint2);
					break;
				case 4:
					String string = percentText.toString();
					canvas.drawText(string, horizontalPadding, firstBaseline, textPaint2);
					break;
			}
			textPaint2.setTextSize(mainTextSize);
			textPaint2.setTextAlign(Paint.Align.RIGHT);
			// The right slot uses the same codes, right-aligned; its box is placed so the tail
			// ends at the right margin.
			switch (ReaderDataStore.ReaderSettings.readInfoLayout.headerRight) {

				case 0:
					canvas.drawText(fittedText, viewWidth - horizontalPadding, firstBaseline, textPaint2);
					break;
				case 1:
					canvas.drawText(fittedSourceText, viewWidth - horizontalPadding, firstBaseline, textPaint2);
					break;
				case 2:
					firstBoxRect.offsetTo(viewWidth - horizontalPadding - firstBoxRect.width() - firstTailRect.width(),
							firstBoxRect.top);
					firstTailRect.offsetTo(firstBoxRect.right, firstTailRect.top);
					textPaint2.setStyle(Paint.Style.STROKE);
					canvas.drawRect(firstTailRect, textPaint2);
					canvas.drawRect(firstBoxRect, textPaint2);
					textPaint2.setStyle(Paint.Style.FILL);
					textPaint2.setTextAlign(Paint.Align.CENTER);
					textPaint2.setTextSize(smallTextSize);
					canvas.drawText(String.valueOf(boxValue), (firstBoxRect.left + firstBoxRect.right) / 2 - 1,
							firstBaseline + 1 - (mainTextSize - smallTextSize) / 3, textPaint2);
					break;
				case 3:
					canvas.drawText(timeText, viewWidth - horizontalPadding, firstBaseline, textPaint2);
					break;
				case 4:
					String string = percentText.toString();
					canvas.drawText(string, viewWidth - horizontalPadding, firstBaseline, textPaint2);
					break;
			}
		}
		// Footer geometry, computed once per text size like the header. dragStartY serves as the
		// footer text baseline, half a text size below the box centre.
		if (this.bottomInset > 0) {
			if (secondBoxRect.isEmpty()) {
				secondBoxRect.top = viewHeight - secondLineOffset + (secondLineOffset - boxSize) / 2 + 2;
				secondBoxRect.bottom = secondBoxRect.top + boxSize;
				secondBoxRect.left = horizontalPadding + 1;
				secondBoxRect.right = secondBoxRect.left + boxSize * 2;
				bottomRect.set(secondBoxRect);
				bottomRect.inset(0, secondBoxRect.height() / 4);
				bottomRect.offset(secondBoxRect.width() / 10, 0);
				bottomRect.left = secondBoxRect.right;
				dragStartY = this.secondBoxRect.centerY() + mainTextSize / 2;
			}

			textPaint2.setColor(infoTextColor);
			textPaint2.setTextSize(mainTextSize);
			textPaint2.setTextAlign(Paint.Align.LEFT);
			// Footer slots draw only the box, time and percent, codes 2 to 4.
			switch (ReaderDataStore.ReaderSettings.readInfoLayout.footerLeft) {

				case 2:
					secondBoxRect.offsetTo(horizontalPadding + 1, secondBoxRect.top);
					bottomRect.offsetTo(secondBoxRect.right, bottomRect.top);
					textPaint2.setStyle(Paint.Style.STROKE);
					canvas.drawRect(bottomRect, textPaint2);
					canvas.drawRect(secondBoxRect, textPaint2);
					textPaint2.setStyle(Paint.Style.FILL);
					textPaint2.setTextAlign(Paint.Align.CENTER);
					textPaint2.setTextSize(smallTextSize);
					canvas.drawText(String.valueOf(boxValue), (secondBoxRect.left + secondBoxRect.right) / 2 - 1,
							dragStartY - (mainTextSize - smallTextSize) / 2 - smallTextSize / 10, textPaint2);
					break;
				case 3:
					canvas.drawText(timeText, horizontalPadding, dragStartY, textPaint2);
					break;
				case 4:
					String string = percentText.toString();
					canvas.drawText(string, horizontalPadding, dragStartY, textPaint2);
					break;
			}
			textPaint2.setTextSize(mainTextSize);
			textPaint2.setTextAlign(Paint.Align.CENTER);
			// During a timed auto-read the centre slot shows countdownSeconds as two digits in
			// countdownColor instead of its set item.
			if (animating && ReaderDataStore.ReaderSettings.autoReadType == 2) {
				textPaint2.setColor(countdownColor);
				canvas.drawText(String.format("\u5012\u8ba1\u65f6: %02d", Integer.valueOf(countdownSeconds)), viewWidth / 2,
						dragStartY, textPaint2);
				textPaint2.setColor(infoTextColor);
			} else {

				switch (ReaderDataStore.ReaderSettings.readInfoLayout.footerCenter) {

					case 2:
						secondBoxRect.offsetTo((viewWidth - secondBoxRect.width() - bottomRect.width()) / 2,
								secondBoxRect.top);
						bottomRect.offsetTo(secondBoxRect.right, bottomRect.top);
						textPaint2.setStyle(Paint.Style.STROKE);
						canvas.drawRect(bottomRect, textPaint2);
						canvas.drawRect(secondBoxRect, textPaint2);
						textPaint2.setStyle(Paint.Style.FILL);
						textPaint2.setTextAlign(Paint.Align.CENTER);
						textPaint2.setTextSize(smallTextSize);
						canvas.drawText(String.valueOf(boxValue), (secondBoxRect.left + secondBoxRect.right) / 2 - 1,
								dragStartY - (mainTextSize - smallTextSize) / 2 - smallTextSize / 10, textPaint2);
						break;
					case 3:
						canvas.drawText(timeText, viewWidth / 2, dragStartY, textPaint2);
						break;
					case 4:
						String string = percentText.toString();
						canvas.drawText(string, viewWidth / 2, dragStartY, textPaint2);
						break;
				}
			}

			textPaint2.setTextSize(mainTextSize);
			textPaint2.setTextAlign(Paint.Align.RIGHT);
			switch (ReaderDataStore.ReaderSettings.readInfoLayout.footerRight) {

				case 2:
					secondBoxRect.offsetTo(viewWidth - horizontalPadding - secondBoxRect.width() - bottomRect.width(),
							secondBoxRect.top);
					bottomRect.offsetTo(secondBoxRect.right, bottomRect.top);
					textPaint2.setStyle(Paint.Style.STROKE);
					canvas.drawRect(bottomRect, textPaint2);
					canvas.drawRect(secondBoxRect, textPaint2);
					textPaint2.setStyle(Paint.Style.FILL);
					textPaint2.setTextAlign(Paint.Align.CENTER);
					textPaint2.setTextSize(smallTextSize);
					canvas.drawText(String.valueOf(boxValue), (secondBoxRect.left + secondBoxRect.right) / 2 - 1,
							dragStartY - (mainTextSize - smallTextSize) / 2 - smallTextSize / 10, textPaint2);
					break;
				case 3:
					canvas.drawText(timeText, viewWidth - horizontalPadding, dragStartY, textPaint2);
					break;
				case 4:
					String string = percentText.toString();
					canvas.drawText(string, viewWidth - horizontalPadding, dragStartY, textPaint2);
					break;
			}
		}

		// Leaves the paint at the main size for the next caller.
		textPaint2.setTextSize(mainTextSize);
	}

	/**
	 * Draws a frame of a finger drag straight onto the surface, measuring the drag from downPoint.
	 * flinging marks a forward drag, where the old page in backPageIndex follows the finger;
	 * otherwise the new page in currentIndex is pulled in from the left or top.
	 */
	private void drawPages(int x, int y) {
		Canvas canvas = surfaceHolder.lockCanvas();
		if (canvas != null) {
			// horizontal page transitions
			if (ReaderDataStore.ReaderSettings.readMode == 0) {
				if (ReaderDataStore.ReaderSettings.gestureType == 1) {
					renderer.drawFrame(canvas, x, y);
				}
				else if (ReaderDataStore.ReaderSettings.gestureType == 0) {
					// Forward cover: the finger's leftward distance, clamped to zero or less,
					// shifts the old page; dragging right of the start leaves the old page still.
					if (flinging) {
						float length = x - downPoint.x;
						if (length > 0) {
							length = 0;
						}
						canvas.save();
						canvas.clipRect(0, 0, viewWidth + length, viewHeight, Region.Op.XOR);
						canvas.drawBitmap(pageBitmaps[currentIndex], 0, 0, null);
						canvas.clipRect(0, 0, viewWidth + length, viewHeight, Region.Op.REPLACE);
						canvas.drawBitmap(pageBitmaps[backPageIndex], (int) length, 0, null);
						canvas.restore();
						drawLine(canvas, viewWidth + (int) length, true);
					}
					else {
						// Backward cover: the new page's right edge follows the finger, clamped to
						// zero or more.
						float length = x - downPoint.x;
						if (length < 0) {
							length = 0;
						}
						canvas.save();
						canvas.clipRect(0, 0, length, viewHeight, Region.Op.XOR);
						canvas.drawBitmap(pageBitmaps[backPageIndex], 0, 0, null);
						canvas.clipRect(0, 0, length, viewHeight, Region.Op.REPLACE);
						canvas.drawBitmap(pageBitmaps[currentIndex], (int) (-(viewWidth - length)), 0, null);
						canvas.restore();
						drawLine(canvas, (int) length, true);
					}
				}
				else {
					// Slide: both pages follow the finger side by side.
					if (flinging) {
						float length = x - downPoint.x;
						if (length > 0) {
							length = 0;
						}
						canvas.drawBitmap(pageBitmaps[backPageIndex], length, 0, null);
						canvas.drawBitmap(pageBitmaps[currentIndex], length + viewWidth, 0, null);
					}
					else {
						float length = x - downPoint.x;
						if (length < 0) {
							length = 0;
						}
						if (length >= viewWidth) {
							canvas.drawBitmap(pageBitmaps[currentIndex], 0, 0, null);
						} else {
							canvas.drawBitmap(pageBitmaps[currentIndex], -(viewWidth - length), 0, null);
							canvas.drawBitmap(pageBitmaps[backPageIndex], length, 0, null);
						}
					}
				}
			}
			// vertical page transitions
			else if (ReaderDataStore.ReaderSettings.readMode == 1) {
				// Scroll mode drags the cover and end-marker pages vertically, using y in place of
				// x.
				float length = y - downPoint.y;
				if (flinging) {
					if (length > 0) {
						length = 0;
					}
					canvas.save();
					canvas.clipRect(0, 0, viewWidth, viewHeight + length, Region.Op.XOR);
					canvas.drawBitmap(pageBitmaps[backPageIndex], 0, 0, null);
					canvas.clipRect(0, 0, viewWidth, viewHeight + length, Region.Op.REPLACE);
					canvas.drawBitmap(pageBitmaps[currentIndex], 0, length, null);
					canvas.restore();
				}
				else {
					if (length < 0) {
						length = 0;
					}
					canvas.save();
					canvas.clipRect(0, 0, viewWidth, length, Region.Op.XOR);
					canvas.drawBitmap(pageBitmaps[currentIndex], 0, 0, null);
					{
						canvas.clipRect(0, 0, viewWidth, length, Region.Op.REPLACE);
						canvas.drawBitmap(pageBitmaps[backPageIndex], 0, -(viewHeight - length), null);
					}
					canvas.restore();
				}
			}
			surfaceHolder.unlockCanvasAndPost(canvas);
		}
	}

	private boolean canCountdown() {
		// Decides whether moving back past the first page shows the cover. Display modes 4 and 5
		// show it only when the host reports no pages; other modes only when the start was
		// reached. Both need the perfectCover setting.
		if (displayMode == 4 || displayMode == 5) {
			int pages = listener != null ? listener.getTotalPages() : 0;
			return pages == 0 && ReaderDataStore.ReaderSettings.perfectCover;
		}
		return allowFrontFlip && ReaderDataStore.ReaderSettings.perfectCover;
	}

	/**
	 * Truncates the header texts so that they fit the header line for the current left/right layout.
	 */
	private boolean fitTextToWidth() {
		// Returns false without changes when the header is hidden.
		if (headerHeight2 <= 0) {
			return false;
		}
		// Title on one side and chapter name on the other share the width less a 30-pixel gap. The
		// chapter keeps its full width when it fits and the title gets the rest: with 600 usable,
		// a 250-pixel chapter and a 400-pixel title, the title is cut to 350. A chapter of 600 or
		// more leaves no title at all.
		if (ReaderDataStore.ReaderSettings.readInfoLayout.headerLeft == 0 && ReaderDataStore.ReaderSettings.readInfoLayout.headerRight == 1) {
			int titleWidth = viewWidth - horizontalPadding * 2 - 30;
			fittedText = bookInfo.title;
			sourceTextWidth = textPaint2.measureText(currentText);
			float titleTextWidth = textPaint2.measureText(fittedText);
			if (titleWidth - titleTextWidth < sourceTextWidth) {
				float remainingWidth = titleWidth - sourceTextWidth;
				if (remainingWidth <= 0) {
					fittedText = "";
					sourceTextWidth = titleWidth;
				} else {
					int count = textPaint2.breakText(fittedText, true, remainingWidth, null);
					fittedText = fittedText.substring(0, count);
				}
			} else {
				// When both fit, the chapter may use all the width the title leaves.
				sourceTextWidth = titleWidth - titleTextWidth;
			}
			int count = textPaint2.breakText(currentText, true, sourceTextWidth, null);
			fittedSourceText = currentText.substring(0, count);
		}
		else if (ReaderDataStore.ReaderSettings.readInfoLayout.headerLeft == 1 && ReaderDataStore.ReaderSettings.readInfoLayout.headerRight == 0) {
			int titleWidth = viewWidth - horizontalPadding * 2 - 30;
			fittedText = bookInfo.title;
			sourceTextWidth = textPaint2.measureText(currentText);
			float titleTextWidth = textPaint2.measureText(fittedText);
			if (titleWidth - titleTextWidth < sourceTextWidth) {
				float remainingWidth = titleWidth - sourceTextWidth;
				if (remainingWidth <= 0) {
					fittedText = "";
					sourceTextWidth = titleWidth;
				} else {
					int count = textPaint2.breakText(fittedText, true, remainingWidth, null);
					fittedText = fittedText.substring(0, count);
				}
			} else {
				sourceTextWidth = titleWidth - titleTextWidth;
			}
			int count = textPaint2.breakText(currentText, true, sourceTextWidth, null);
			fittedSourceText = currentText.substring(0, count);
		}
		else if (ReaderDataStore.ReaderSettings.readInfoLayout.headerLeft == 0 && ReaderDataStore.ReaderSettings.readInfoLayout.headerRight == 0) {
			// Two titles, or two chapter names below, each get half of the usable width.
			int maxTextWidth = viewWidth - horizontalPadding * 2 - 30;
			fittedText = bookInfo.title;
			int count = textPaint2.breakText(fittedText, true, maxTextWidth / 2, null);
			fittedText = fittedText.substring(0, count);
		}
		else if (ReaderDataStore.ReaderSettings.readInfoLayout.headerLeft == 1 && ReaderDataStore.ReaderSettings.readInfoLayout.headerRight == 1) {
			int maxTextWidth = viewWidth - horizontalPadding * 2 - 30;
			int count = textPaint2.breakText(currentText, true, maxTextWidth / 2, null);
			fittedSourceText = currentText.substring(0, count);
		}
		else if (ReaderDataStore.ReaderSettings.readInfoLayout.headerLeft == 0 && ReaderDataStore.ReaderSettings.readInfoLayout.headerRight == 5) {
			// Value 5 has no drawing case in drawInfoBars, so the other side needs no space and the
			// 30 pixel gap is not reserved.
			int maxTextWidth = viewWidth - horizontalPadding * 2;
			fittedText = bookInfo.title;
			int count = textPaint2.breakText(fittedText, true, maxTextWidth, null);
			fittedText = fittedText.substring(0, count);
		}
		else if (ReaderDataStore.ReaderSettings.readInfoLayout.headerLeft == 1 && ReaderDataStore.ReaderSettings.readInfoLayout.headerRight == 5) {
			int maxTextWidth = viewWidth - horizontalPadding * 2;
			int count = textPaint2.breakText(currentText, true, maxTextWidth, null);
			fittedSourceText = currentText.substring(0, count);
		}
		else if (ReaderDataStore.ReaderSettings.readInfoLayout.headerLeft == 5 && ReaderDataStore.ReaderSettings.readInfoLayout.headerRight == 0) {
			int maxTextWidth = viewWidth - horizontalPadding * 2;
			fittedText = bookInfo.title;
			int count = textPaint2.breakText(fittedText, true, maxTextWidth, null);
			fittedText = fittedText.substring(0, count);
		}
		else if (ReaderDataStore.ReaderSettings.readInfoLayout.headerLeft == 5 && ReaderDataStore.ReaderSettings.readInfoLayout.headerRight == 1) {
			int maxTextWidth = viewWidth - horizontalPadding * 2;
			int count = textPaint2.breakText(currentText, true, maxTextWidth, null);
			fittedSourceText = currentText.substring(0, count);
		}
		// the other side shows a boxed value, time or input: reserve three glyph widths for it
		else if (ReaderDataStore.ReaderSettings.readInfoLayout.headerLeft == 0 && ReaderDataStore.ReaderSettings.readInfoLayout.headerRight >= 2
				&& ReaderDataStore.ReaderSettings.readInfoLayout.headerRight <= 4) {
			int rightObjectWidth = (int) textPaint2.measureText("\u56fd") * 3;
			int maxTextWidth = viewWidth - horizontalPadding * 2 - rightObjectWidth;
			fittedText = bookInfo.title;
			int count = textPaint2.breakText(fittedText, true, maxTextWidth, null);
			fittedText = fittedText.substring(0, count);
		}
		else if (ReaderDataStore.ReaderSettings.readInfoLayout.headerLeft == 1 && ReaderDataStore.ReaderSettings.readInfoLayout.headerRight >= 2
				&& ReaderDataStore.ReaderSettings.readInfoLayout.headerRight <= 4) {
			int rightObjectWidth = (int) textPaint2.measureText("\u56fd") * 3;
			int maxTextWidth = viewWidth - horizontalPadding * 2 - rightObjectWidth;
			int count = textPaint2.breakText(currentText, true, maxTextWidth, null);
			fittedSourceText = currentText.substring(0, count);
		}
		else if (ReaderDataStore.ReaderSettings.readInfoLayout.headerLeft >= 2 && ReaderDataStore.ReaderSettings.readInfoLayout.headerLeft <= 4
				&& ReaderDataStore.ReaderSettings.readInfoLayout.headerRight == 0) {
			int leftObjectWidth = (int) textPaint2.measureText("\u56fd") * 3;
			int maxTextWidth = viewWidth - horizontalPadding * 2 - leftObjectWidth;
			fittedText = bookInfo.title;
			int count = textPaint2.breakText(fittedText, true, maxTextWidth, null);
			fittedText = fittedText.substring(0, count);
		}
		else if (ReaderDataStore.ReaderSettings.readInfoLayout.headerLeft >= 2 && ReaderDataStore.ReaderSettings.readInfoLayout.headerLeft <= 4
				&& ReaderDataStore.ReaderSettings.readInfoLayout.headerRight == 1) {
			int leftObjectWidth = (int) textPaint2.measureText("\u56fd") * 3;
			int maxTextWidth = viewWidth - horizontalPadding * 2 - leftObjectWidth;
			int count = textPaint2.breakText(currentText, true, maxTextWidth, null);
			fittedSourceText = currentText.substring(0, count);
		}
		return true;
	}

    /**
     * Draws the page from the first visible line, offset by accumulatedOffset, placing lines as it
     * goes, either into the current buffer (offscreen) or straight onto the surface. Scroll mode
     * and handle dragging use it because lines may be cut at the top and bottom.
     */
    private void renderPage(boolean offscreen) {
        // A null canvas, as when the surface is not available, skips the whole draw.
        Canvas canvas = offscreen ? canvases[currentIndex] : surfaceHolder.lockCanvas();
        if (canvas != null) {
            canvas.save();
            canvas.clipRect(clipRect);

            if (backgroundBitmap != null) {
                canvas.drawBitmap(backgroundBitmap, null, clipRect, null);
            } else {
                canvas.drawColor(backgroundColor);
            }

            canvas.restore();

            clickableIcons.clear();
            boolean hasSelection;
            if (!layout.lines.isEmpty()) {
                int selFirstLine = -1;
                int selLastLine = -1;
                float remarkStroke = DensityUtil.dpToPx(2.0F);
                RectF highlightRect;

                if (selStartChar != -1 && selEndChar != -1) {
                    highlightRect = new RectF();
                    highlightRect.left = horizontalPadding;
                    highlightRect.top = topPadding + headerHeight2 + headerHeight;
                    highlightRect.right = viewWidth - horizontalPadding;
                    highlightRect.bottom = highlightRect.top;

                    // When handles are shown, the handles, handleBounds, contentRect and
                    // selectionRect start empty on every render and are filled only by the
                    // selected lines drawn.
                    if (handlesVisible) {
                        if (handleBounds == null) {
                            handleBounds = new RectF();
                        }
                        handleBounds.setEmpty();
                        startHandle.setBounds(0, 0, 0, 0);
                        endHandle.setBounds(0, 0, 0, 0);

                        contentRect.setEmpty();
                        selectionRect.setEmpty();
                    }
                    hasSelection = true;
                } else {
                    highlightRect = null;
                    hasSelection = false;
                }

                // A local copy of the justification spacing for the loop step; consumeScrollOffset
                // reads the field itself.
                float lineSpacing = this.lineSpacing;

                int baseColorDefault;
                int baseColorHighlight;
                if (ReaderDataStore.ReaderSettings.nightMode) {
                    baseColorDefault = 0xFF77A0B2;
                    baseColorHighlight = 0xFF393C42;
                } else {
                    baseColorDefault = 0xFFE0EDFF;
                    baseColorHighlight = 0xFF006AB4;
                }

                canvas.save();
                // Clipped to the content area so lines scrolled partly off the top or bottom do
                // not draw over the info bars.
                canvas.clipRect(0, topPadding + headerHeight2 + headerHeight, viewWidth, viewHeight - bottomInset - bottomPadding);

                // Applies any pending scroll first, which can change cursor.line and the
                // accumulatedOffset read next.
                consumeScrollOffset();

                float verticalOffset = this.accumulatedOffset;

                // After a scroll the first line is no longer a page start, so stored history is
                // dropped and a later backward turn measures its own page.
                if (!cursorHistory.isEmpty()) {
                    cursorHistory.clear();
                }

                // Selection lines are stored relative to the first visible line unless handles are shown.
                if (hasSelection) {
                    if (handlesVisible) {
                        selFirstLine = selStartLine;
                        selLastLine = selEndLine;
                    } else {
                        selFirstLine = cursor.line + selStartLine;
                        selLastLine = selEndLine + cursor.line;
                    }
                }

                // Same role as firstSectionLine in drawCurrentPage.
                int markerLine = -1;
                int bottomLimit = viewHeight - bottomInset - bottomPadding;
                float posY = topPadding + headerHeight2 + headerHeight + verticalOffset;
                float startX = horizontalPadding;
                int lineIndex = cursor.line;
                int lineCount = layout.lines.size();

                float descent = layout.getPaint((byte) 0).descent();
                float descentPad = (lineHeight - (descent > 8.0F ? descent / 2.0F : 4.0F)) / 2.0F;

                RectF bandRect = new RectF(0.0F, topPadding + headerHeight2 + headerHeight, viewWidth, topPadding + headerHeight2 + headerHeight);

                ChartModel.Line line;
                int rowHeight;
                // Lines are drawn until the next one would start at or below the content bottom;
                // the last one may be cut by the clip. rowHeight is set at the end of each pass
                // for the step.
                for (; lineIndex < lineCount && posY < bottomLimit;
                        posY += (line.hasExtraSpace() ? extraLineHeight : 0) + rowHeight + lineSpacing, lineIndex++) {
                    boolean drawRemark = false;
                    boolean drawUnderline = false;
                    float lineX = horizontalPadding;

                    line = layout.lines.get(lineIndex);

                    // Line tops are written here so touch and selection code find lines where they
                    // were drawn.
                    line.top = posY;

                    if (lineIndex == cursor.line) {
                        cursorLineFlag = line.highlighted;
                    }

                    if (markerLine == -1) {
                        if (line.hasExtraSpace()) {
                            markerLine = lineIndex;
                        } else if (line.isChapterStart() && lineIndex > cursor.line) {
                            markerLine = lineIndex - 1;
                        }
                    }

                    // Rule lines move posY down by their height before the gap.
                    if (line.type == (byte) 39 && ReaderDataStore.ReaderSettings.chapterTitleUnderline) {
                        posY += line.height;
                        TextPaint currentVerse = layout.getPaint((byte) 0);

                        if (lineIndex > 0 && layout.lines.get(lineIndex - 1).isTitleLine()) {
                            currentVerse.setColor(titleTextColor);
                        } else {
                            currentVerse.setColor(infoTextColor);
                        }

                        currentVerse.setStyle(Paint.Style.STROKE);
                        float strokeWidth = currentVerse.getStrokeWidth();
                        currentVerse.setStrokeWidth(2.0F);

                        this.linePath.rewind();
                        this.linePath.moveTo(lineX, line.top + line.height / 2.0F);
                        this.linePath.lineTo(line.width + lineX + horizontalPadding / 2, line.top + line.height / 2.0F);

                        canvas.drawPath(this.linePath, currentVerse);
                        currentVerse.setStrokeWidth(strokeWidth);

                        if (hasSelection) {
                            highlightRect.bottom = (line.tall ? this.tallLineHeight : this.lineHeight) + posY;
                        }
                    } else if (line.type == (byte) 10) {
                        if (line.height > 0.0F) {
                            if (glyphMatrix == null) {
                                this.glyphMatrix = new Matrix();
                            } else {
                                glyphMatrix.reset();
                            }
                            float glyphOffset = lineX + line.offsetX;
                            float glyphHeight = line.height;

                            if (lineIndex == cursor.focusIndex) {
                                glyphHeight = cursor.focusHeight;
                            }

                            Bitmap colorImage = line.getBitmap();
                            if (colorImage != null) {
                                float glyphScale = glyphHeight / colorImage.getHeight();
                                float scaledWidth = colorImage.getWidth() * glyphScale;
                                float glyphLeft = glyphOffset + (line.width - scaledWidth) / 2.0F;

                                this.glyphMatrix.postScale(glyphScale, glyphScale);
                                this.glyphMatrix.postTranslate(glyphLeft, posY);
                                canvas.drawBitmap(colorImage, this.glyphMatrix, null);
                            }

                            posY += line.height;
                            if (hasSelection) {
                                highlightRect.bottom = (line.tall ? this.tallLineHeight : this.lineHeight) + posY;
                            }
                        }
                    } else {
                        PathEffect effect = null;

                        TextPaint panel = layout.getPaint(line.type);

                        this.baseline = (int) panel.descent();
                        panel.setStrokeCap(Paint.Cap.ROUND);

                        if (line.hasRemark()) {
                            drawRemark = true;
                        }

                        if (line.isUnderlined()) {
                            this.linePath.rewind();
                            drawUnderline = true;
                        } else if (activeCount > 0 && activeCount < 5) {
                            drawUnderline = true;
                            this.linePath.rewind();
                            effect = activeCount == 1 ? dashEffectShort : null;
                            if (activeCount == 2) {
                                effect = dashEffectLong;
                            } else if (activeCount == 3) {
                                effect = dashDotDash;
                            }
                        }

                        panel.setStyle(Paint.Style.FILL);

                        posY = line.height + posY;
                        // Title lines take twice their height unless the line before is also a
                        // title line, so a title spread over lines is not spaced twice.
                        if (line.isTitleLine()) {
                            posY = line.height + posY;
                            if (lineIndex > 0 && layout.lines.get(lineIndex - 1).isTitleLine()) {
                                posY -= line.height;
                            }
                        }

                        if (activeCount == 5) {
                            bandRect.bottom = posY + descent + descentPad + lineSpacing / 3.0F;
                            if (bandRect.top < bandRect.bottom - line.height - lineHeight - lineSpacing) {
                                bandRect.top = bandRect.bottom - line.height - lineHeight - lineSpacing;
                            }

                            if (line.highlighted && !ChartModel.isSpecialType(line.type)) {
                                panel.setColor(shadowColor);
                                canvas.drawRect(bandRect, panel);
                            }
                            bandRect.top = bandRect.bottom;
                        }

                        if (hasSelection) {
                            if (lineIndex == selFirstLine) {
                                highlightRect.top = line.top;
                                highlightRect.bottom = baseline + posY + 2.0F;

                                float[] xPositions = layout.getCharPositions(line, lineX, posY);
                                highlightRect.left = line.charX[selStartChar] + lineX;
                                int endChar = line.length - 1 - line.endTrim;

                                if (selFirstLine == selLastLine) {
                                    endChar = selEndChar;
                                }

                                highlightRect.right = line.charX[endChar + 1] + lineX;

                                if (handlesVisible) {
                                    startHandle.setBounds(
                                            (int) highlightRect.left - startHandle.getIntrinsicWidth() / 2,
                                            (int) highlightRect.top - startHandle.getIntrinsicHeight(),
                                            (int) highlightRect.left + startHandle.getIntrinsicWidth() / 2,
                                            (int) highlightRect.top
                                    );
                                    Rect startHandleBounds = startHandle.getBounds();
                                    if (startHandleBounds.left < -DensityUtil.dpToPx(getContext(), 16.0F)) {
                                        startHandleBounds.offset(-(DensityUtil.dpToPx(getContext(), 16.0F) + startHandleBounds.left), 0);
                                    }
                                    if (startHandleBounds.bottom < topPadding + headerHeight2 + headerHeight) {
                                        startHandleBounds.offset(0, topPadding + headerHeight2 + headerHeight - startHandleBounds.bottom);
                                    }
                                    if (selFirstLine == selLastLine) {
                                        endHandle.setBounds(
                                                (int) highlightRect.right - endHandle.getIntrinsicWidth() / 2,
                                                (int) highlightRect.bottom,
                                                (int) highlightRect.right + endHandle.getIntrinsicWidth() / 2,
                                                (int) highlightRect.bottom + endHandle.getIntrinsicHeight()
                                        );

                                        Rect endHandleBounds = endHandle.getBounds();
                                        if (endHandleBounds.right > this.bitmapWidth + DensityUtil.dpToPx(getContext(), 16.0F)) {
                                            endHandleBounds.offset(this.bitmapWidth + DensityUtil.dpToPx(getContext(), 16.0F) - endHandleBounds.right, 0);
                                        }
                                        if (endHandleBounds.top > viewHeight - this.bottomPadding - this.bottomInset) {
                                            endHandleBounds.offset(0, this.viewHeight - this.bottomPadding - this.bottomInset - endHandleBounds.top);
                                        }
                                    }

                                    handleBounds.left = highlightRect.left;
                                    handleBounds.right = highlightRect.right;
                                }
                                contentRect.set(highlightRect);

                                panel.setColor(baseColorHighlight);
                                canvas.drawRect(highlightRect, panel);
                                if (line.isUnderlined()) {
                                    panel.setColor(underlinedTextColor);
                                } else {
                                    panel.setColor(line.isTitleLine() ? titleTextColor : textColor);
                                }
                                canvas.drawPosText(line.text.substring(0, selStartChar), xPositions, panel);
                                if (drawUnderline) {
                                    panel.setPathEffect(effect);
                                    panel.setStyle(Paint.Style.STROKE);
                                    this.linePath.moveTo(line.charX[line.firstChar] + lineX, baseline + posY);
                                    this.linePath.lineTo(line.charX[selStartChar] + lineX, baseline + posY);
                                    canvas.drawPath(this.linePath, panel);
                                    panel.setPathEffect(null);
                                    panel.setStyle(Paint.Style.FILL);
                                }
                                panel.setColor(baseColorDefault);

                                System.arraycopy(xPositions, selStartChar * 2, xPositions, 0, line.length * 2);
                                canvas.drawPosText(line.text.substring(selStartChar, endChar + 1), xPositions, panel);
                                if (drawUnderline) {
                                    panel.setPathEffect(effect);
                                    panel.setStyle(Paint.Style.STROKE);
                                    this.linePath.rewind();
                                    this.linePath.moveTo(line.charX[selStartChar] + lineX, baseline + posY);
                                    this.linePath.lineTo(line.charX[endChar + 1] + lineX, baseline + posY);
                                    canvas.drawPath(this.linePath, panel);
                                    panel.setPathEffect(null);
                                    panel.setStyle(Paint.Style.FILL);
                                }
                                if (line.isUnderlined()) {
                                    panel.setColor(underlinedTextColor);
                                } else {
                                    panel.setColor(line.isTitleLine() ? titleTextColor : textColor);
                                }
                                System.arraycopy(xPositions, (endChar + 1 - selStartChar) * 2, xPositions, 0, line.length * 2);
                                canvas.drawPosText(line.text.substring(endChar + 1), xPositions, panel);
                                if (drawUnderline) {
                                    panel.setPathEffect(effect);
                                    panel.setStyle(Paint.Style.STROKE);
                                    this.linePath.rewind();
                                    this.linePath.moveTo(line.charX[endChar + 1] + lineX, baseline + posY);
                                    this.linePath.lineTo(line.charX[line.length - line.endTrim] + lineX, baseline + posY);
                                    canvas.drawPath(this.linePath, panel);
                                    panel.setPathEffect(null);
                                }

                                if (drawRemark) {
                                    this.linePath.rewind();
                                    float strokeWidth = panel.getStrokeWidth();
                                    panel.setStrokeWidth(remarkStroke);
                                    panel.setColor(activeRemarkColors[line.remarkColor]);
                                    panel.setStyle(Paint.Style.STROKE);
                                    this.linePath.moveTo(line.charX[line.remarkStart] + lineX, baseline + posY);
                                    this.linePath.lineTo(line.charX[line.remarkEnd + 1] + lineX, baseline + posY);
                                    canvas.drawPath(this.linePath, panel);
                                    panel.setStrokeWidth(strokeWidth);
                                    if (line.hasRemarkIcon()) {
                                        int iconLeft = (int) (line.charX[line.remarkEnd + 1] + lineX - 3.0F);
                                        int iconTop = (int) (baseline + posY + remarkStroke / 2.0F - crosshairDrawable.getIntrinsicHeight() / 2);
                                        Rect iconRect = new Rect(iconLeft, iconTop, crosshairDrawable.getIntrinsicWidth() + iconLeft, crosshairDrawable.getIntrinsicHeight() + iconTop);
                                        if (iconRect.right > viewWidth) {
                                            iconRect.offset(viewWidth - iconRect.right, 0);
                                        }
                                        ChartModel.ChartItem chartItem = new ChartModel.ChartItem();
                                        chartItem.remarkId = line.remarkId;
                                        chartItem.bounds = iconRect;
                                        clickableIcons.add(chartItem);
                                    }
                                }
                            } else if (lineIndex > selFirstLine && lineIndex < selLastLine) {
                                highlightRect.top = highlightRect.bottom - 1.0F;
                                highlightRect.bottom = baseline + posY + 2.0F;

                                float[] xPositions = layout.getCharPositions(line, lineX, posY);
                                highlightRect.left = line.charX[line.firstChar] + lineX;
                                highlightRect.right = line.charX[line.length - line.endTrim] + lineX;

                                if (handlesVisible) {
                                    if (handleBounds.left > highlightRect.left) {
                                        handleBounds.left = highlightRect.left;
                                    }
                                    if (handleBounds.right < highlightRect.right) {
                                        handleBounds.right = highlightRect.right;
                                    }
                                }

                                panel.setColor(baseColorHighlight);
                                canvas.drawRect(highlightRect, panel);
                                panel.setColor(baseColorDefault);
                                canvas.drawPosText(line.text, xPositions, panel);
                                if (drawUnderline) {
                                    panel.setPathEffect(effect);
                                    panel.setStyle(Paint.Style.STROKE);
                                    this.linePath.moveTo(line.charX[line.firstChar] + lineX, baseline + posY);
                                    this.linePath.lineTo(line.charX[line.length - line.endTrim] + lineX, baseline + posY);
                                    canvas.drawPath(this.linePath, panel);
                                    panel.setPathEffect(null);
                                }
                                if (drawRemark) {
                                    this.linePath.rewind();
                                    float strokeWidth = panel.getStrokeWidth();
                                    panel.setStrokeWidth(remarkStroke);
                                    panel.setColor(activeRemarkColors[line.remarkColor]);
                                    panel.setStyle(Paint.Style.STROKE);
                                    this.linePath.moveTo(line.charX[line.remarkStart] + lineX, baseline + posY);
                                    this.linePath.lineTo(line.charX[line.remarkEnd + 1] + lineX, baseline + posY);
                                    canvas.drawPath(this.linePath, panel);
                                    panel.setStrokeWidth(strokeWidth);
                                    if (line.hasRemarkIcon()) {
                                        int iconLeft = (int) (line.charX[line.remarkEnd + 1] + lineX - 3.0F);
                                        int iconTop = (int) (baseline + posY + remarkStroke / 2.0F - crosshairDrawable.getIntrinsicHeight() / 2);
                                        Rect iconRect = new Rect(iconLeft, iconTop, crosshairDrawable.getIntrinsicWidth() + iconLeft, crosshairDrawable.getIntrinsicHeight() + iconTop);
                                        if (iconRect.right > viewWidth) {
                                            iconRect.offset(viewWidth - iconRect.right, 0);
                                        }
                                        ChartModel.ChartItem chartItem = new ChartModel.ChartItem();
                                        chartItem.remarkId = line.remarkId;
                                        chartItem.bounds = iconRect;
                                        clickableIcons.add(chartItem);
                                    }
                                }
                            } else if (lineIndex == selLastLine) {
                                highlightRect.top = highlightRect.bottom - 1.0F;
                                highlightRect.bottom = baseline + posY + 2.0F;

                                float[] xPositions = layout.getCharPositions(line, lineX, posY);

                                highlightRect.left = line.charX[line.firstChar] + lineX;
                                highlightRect.right = line.charX[selEndChar + 1] + lineX;

                                if (handlesVisible) {
                                    endHandle.setBounds(
                                            (int) highlightRect.right - endHandle.getIntrinsicWidth() / 2,
                                            (int) highlightRect.bottom,
                                            (int) highlightRect.right + endHandle.getIntrinsicWidth() / 2,
                                            (int) highlightRect.bottom + endHandle.getIntrinsicHeight()
                                    );

                                    Rect endHandleBounds = endHandle.getBounds();
                                    if (endHandleBounds.right > this.bitmapWidth + DensityUtil.dpToPx(getContext(), 16.0F)) {
                                        endHandleBounds.offset(this.bitmapWidth + DensityUtil.dpToPx(getContext(), 16.0F) - endHandleBounds.right, 0);
                                    }
                                    if (endHandleBounds.top > this.viewHeight - this.bottomPadding - this.bottomInset) {
                                        endHandleBounds.offset(0, this.viewHeight - this.bottomPadding - this.bottomInset - endHandleBounds.top);
                                    }
                                    if (handleBounds.right < highlightRect.right) {
                                        handleBounds.right = highlightRect.right;
                                    }
                                }
                                selectionRect.set(highlightRect);

                                panel.setColor(baseColorHighlight);
                                canvas.drawRect(highlightRect, panel);
                                panel.setColor(baseColorDefault);

                                canvas.drawPosText(line.text.substring(0, selEndChar + 1), xPositions, panel);
                                if (drawUnderline) {
                                    panel.setPathEffect(effect);
                                    panel.setStyle(Paint.Style.STROKE);
                                    this.linePath.moveTo(line.charX[line.firstChar] + lineX, baseline + posY);
                                    this.linePath.lineTo(line.charX[selEndChar + 1] + lineX, baseline + posY);
                                    canvas.drawPath(this.linePath, panel);
                                    panel.setPathEffect(null);
                                    panel.setStyle(Paint.Style.FILL);
                                }
                                if (line.isUnderlined()) {
                                    panel.setColor(underlinedTextColor);
                                } else {
                                    panel.setColor(line.isTitleLine() ? titleTextColor : textColor);
                                }
                                System.arraycopy(xPositions, (selEndChar + 1) * 2, xPositions, 0, line.length * 2);
                                canvas.drawPosText(line.text.substring(selEndChar + 1), xPositions, panel);

                                if (drawUnderline) {
                                    panel.setPathEffect(effect);
                                    panel.setStyle(Paint.Style.STROKE);
                                    this.linePath.rewind();
                                    this.linePath.moveTo(line.charX[selEndChar + 1] + lineX, baseline + posY);
                                    this.linePath.lineTo(line.charX[line.length - line.endTrim] + lineX, baseline + posY);
                                    canvas.drawPath(this.linePath, panel);
                                    panel.setPathEffect(null);
                                }
                                if (drawRemark) {
                                    this.linePath.rewind();
                                    float strokeWidth = panel.getStrokeWidth();
                                    panel.setStrokeWidth(remarkStroke);
                                    panel.setColor(activeRemarkColors[line.remarkColor]);
                                    panel.setStyle(Paint.Style.STROKE);
                                    this.linePath.moveTo(line.charX[line.remarkStart] + lineX, baseline + posY);
                                    this.linePath.lineTo(line.charX[line.remarkEnd + 1] + lineX, baseline + posY);
                                    canvas.drawPath(this.linePath, panel);
                                    panel.setStrokeWidth(strokeWidth);
                                    if (line.hasRemarkIcon()) {
                                        int iconLeft = (int) (line.charX[line.remarkEnd + 1] + lineX - 3.0F);
                                        int iconTop = (int) (baseline + posY + remarkStroke / 2.0F - crosshairDrawable.getIntrinsicHeight() / 2);
                                        Rect iconRect = new Rect(iconLeft, iconTop, crosshairDrawable.getIntrinsicWidth() + iconLeft, crosshairDrawable.getIntrinsicHeight() + iconTop);
                                        if (iconRect.right > viewWidth) {
                                            iconRect.offset(viewWidth - iconRect.right, 0);
                                        }
                                        ChartModel.ChartItem chartItem = new ChartModel.ChartItem();
                                        chartItem.remarkId = line.remarkId;
                                        chartItem.bounds = iconRect;
                                        clickableIcons.add(chartItem);
                                    }
                                }
                            } else {

                                if (line.isUnderlined()) {
                                    panel.setColor(underlinedTextColor);
                                } else {
                                    panel.setColor(line.isTitleLine() ? titleTextColor : textColor);
                                }

                                float[] xPositions = layout.getCharPositions(line, lineX, posY);
                                canvas.drawPosText(line.text, xPositions, panel);
                                if (drawUnderline) {
                                    panel.setPathEffect(effect);
                                    panel.setStyle(Paint.Style.STROKE);
                                    this.linePath.moveTo(line.charX[line.firstChar] + lineX, baseline + posY);
                                    this.linePath.lineTo(line.charX[line.length - line.endTrim] + lineX, baseline + posY);
                                    canvas.drawPath(this.linePath, panel);
                                    panel.setPathEffect(null);
                                }
                                if (drawRemark) {
                                    this.linePath.rewind();
                                    float strokeWidth = panel.getStrokeWidth();
                                    panel.setStrokeWidth(remarkStroke);
                                    panel.setColor(activeRemarkColors[line.remarkColor]);
                                    panel.setStyle(Paint.Style.STROKE);
                                    this.linePath.moveTo(line.charX[line.remarkStart] + lineX, baseline + posY);
                                    this.linePath.lineTo(line.charX[line.remarkEnd + 1] + lineX, baseline + posY);
                                    canvas.drawPath(this.linePath, panel);
                                    panel.setStrokeWidth(strokeWidth);
                                    if (line.hasRemarkIcon()) {
                                        int iconLeft = (int) (line.charX[line.remarkEnd + 1] + lineX - 3.0F);
                                        int iconTop = (int) (baseline + posY + remarkStroke / 2.0F - crosshairDrawable.getIntrinsicHeight() / 2);
                                        Rect iconRect = new Rect(iconLeft, iconTop, crosshairDrawable.getIntrinsicWidth() + iconLeft, crosshairDrawable.getIntrinsicHeight() + iconTop);
                                        if (iconRect.right > viewWidth) {
                                            iconRect.offset(viewWidth - iconRect.right, 0);
                                        }
                                        ChartModel.ChartItem chartItem = new ChartModel.ChartItem();
                                        chartItem.remarkId = line.remarkId;
                                        chartItem.bounds = iconRect;
                                        clickableIcons.add(chartItem);
                                    }
                                }
                            }
                        } else {
                            if (line.isUnderlined()) {
                                panel.setColor(underlinedTextColor);
                            } else {
                                panel.setColor(line.isTitleLine() ? titleTextColor : textColor);
                            }

                            float[] xPositions = layout.getCharPositions(line, lineX, posY);
                            canvas.drawPosText(line.text, xPositions, panel);
                            if (drawUnderline) {
                                panel.setPathEffect(effect);
                                panel.setStyle(Paint.Style.STROKE);
                                this.linePath.moveTo(line.charX[line.firstChar] + lineX, baseline + posY);
                                this.linePath.lineTo(line.charX[line.length - line.endTrim] + lineX, baseline + posY);
                                canvas.drawPath(this.linePath, panel);
                                panel.setPathEffect(null);
                            }
                            if (drawRemark) {
                                this.linePath.rewind();
                                float strokeWidth = panel.getStrokeWidth();
                                panel.setStrokeWidth(remarkStroke);
                                panel.setColor(activeRemarkColors[line.remarkColor]);
                                panel.setStyle(Paint.Style.STROKE);
                                this.linePath.moveTo(line.charX[line.remarkStart] + lineX, baseline + posY);
                                this.linePath.lineTo(line.charX[line.remarkEnd + 1] + lineX, baseline + posY);
                                canvas.drawPath(this.linePath, panel);
                                panel.setStrokeWidth(strokeWidth);
                                if (line.hasRemarkIcon()) {
                                    // Icon at the end of the remark line, kept as a tap target
                                    int iconLeft = (int) (line.charX[line.remarkEnd + 1] + lineX - 3.0F);
                                    int iconTop = (int) (baseline + posY + remarkStroke / 2.0F - crosshairDrawable.getIntrinsicHeight() / 2);
                                    Rect iconRect = new Rect(iconLeft, iconTop, crosshairDrawable.getIntrinsicWidth() + iconLeft, crosshairDrawable.getIntrinsicHeight() + iconTop);
                                    if (iconRect.right > viewWidth) {
                                        iconRect.offset(viewWidth - iconRect.right, 0);
                                    }
                                    ChartModel.ChartItem chartItem = new ChartModel.ChartItem();
                                    chartItem.remarkId = line.remarkId;
                                    chartItem.bounds = iconRect;
                                    clickableIcons.add(chartItem);
                                }
                            }
                        }
                    }

                    rowHeight = line.tall ? this.tallLineHeight : this.lineHeight;
                }

                if (clickableIcons.size() > 0) {
                    for (ChartModel.ChartItem item : clickableIcons) {
                        crosshairDrawable.setBounds(item.bounds);
                        crosshairDrawable.draw(canvas);
                    }
                }

                canvas.restore();

                // The last drawn line becomes the cursor's end, so a later paged turn continues
                // after it.
                this.cursor.last = lineIndex - 1;
                if (markerLine == -1 && lineIndex < lineCount && layout.lines.get(lineIndex).isChapterStart()) {
                    markerLine = lineIndex - 1;
                }

                // Progress is reported only for buffer draws; a direct frame during a fling
                // updates anchorIndex without telling the host.
                if (offscreen && this.anchorIndex != lineIndex) {
                    this.anchorIndex = lineIndex;
                    if (listener != null) {
                        listener.onProgressChanged(Double.NEGATIVE_INFINITY);
                    }
                }

                this.anchorIndex = lineIndex;
                this.setSelectedIndex(markerLine);

                ChartModel.clearLayout();
            } else {
                hasSelection = false;
            }

            drawInfoBars(canvas);
            // A direct surface frame has no cached strip under it, so the edge is drawn every
            // time; buffer draws add it only when dirty.
            if (!offscreen) {
                drawPage(canvas);
            } else if (dirtyFlags[currentIndex]) {
                drawPage(canvas);
                dirtyFlags[currentIndex] = false;
            }

            if (hasSelection && handlesVisible) {
                if (!startHandle.getBounds().isEmpty()) {
                    handleBounds.top = startHandle.getBounds().top;
                    startHandle.draw(canvas);
                    if (startHandle.getBounds().right > viewWidth) {
                        this.dirtyFlags[currentIndex] = true;
                    }
                } else {
                    handleBounds.top = topPadding + headerHeight2 + headerHeight;
                }
                if (!endHandle.getBounds().isEmpty()) {
                    handleBounds.bottom = endHandle.getBounds().bottom;
                    endHandle.draw(canvas);
                    if (endHandle.getBounds().right > viewWidth) {
                        this.dirtyFlags[currentIndex] = true;
                    }
                } else {
                    handleBounds.bottom = viewHeight - this.bottomPadding - this.bottomInset;
                }
            }
            // Posting a direct frame leaves the buffer stale, which isEnabled records for
            // navigateNext.
            if (!offscreen) {
                surfaceHolder.unlockCanvasAndPost(canvas);
                this.isEnabled = false;
            }
        }
    }

	/**
	 * True when an info bar shows something that changes over time: a header slot with the box,
	 * time or percent, or any footer slot not set to 5. drawContent repaints the bars only then.
	 */
	private boolean hasPendingScroll() {
		return (ReaderDataStore.ReaderSettings.topReadInfo && (((ReaderDataStore.ReaderSettings.readInfoLayout.headerLeft >= 2) && (ReaderDataStore.ReaderSettings.readInfoLayout.headerLeft <= 4)) || ((ReaderDataStore.ReaderSettings.readInfoLayout.headerRight >= 2) && (ReaderDataStore.ReaderSettings.readInfoLayout.headerRight <= 4))))
				|| (ReaderDataStore.ReaderSettings.bottomReadInfo && ((ReaderDataStore.ReaderSettings.readInfoLayout.footerLeft != 5)
						|| (ReaderDataStore.ReaderSettings.readInfoLayout.footerCenter != 5) || (ReaderDataStore.ReaderSettings.readInfoLayout.footerRight != 5)));
	}

	/**
	 * selectPanel is null until setSelectPanelItems runs, and the call is then skipped.
	 */
	private void setSelectPanelActive(boolean active) {
		if (selectPanel != null)
			selectPanel.setToolbarShown(active);
	}

	/**
	 * True on KitKat and later when a status bar height is reported; surfaceChanged uses it to
	 * ignore size changes that system bars cause.
	 */
	private boolean hasStatusBarPadding() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				&& (DisplayUtils.getStatusBarHeight(getContext()) > 0);

	}

	/**
	 * Paints a page carrying only a message, chosen by animate, into buffer, or the current buffer
	 * for -1, placed where the coming drag or animation will reveal it.
	 */
	private void drawEndMarker(int buffer) {
		if (buffer == -1)
			buffer = currentIndex;
		Canvas c = canvases[buffer];
		if (c == null)
			return;
		c.save();
		c.clipRect(this.clipRect);
		if (backgroundBitmap != null)
			c.drawBitmap(backgroundBitmap, null, clipRect, null);
		else
			c.drawColor(backgroundColor);
		c.restore();
		String msg;
		if (displayMode == 5 || displayMode == 4) {
			if (animate)
				msg = "已到本书末尾";
			else
				msg = "已到本书开头";
		} else {
			if (animate)
				msg = "已到本书末尾";
			else
				msg = "已到本书开头";

		}
		TextPaint paint = this.layout.getPaint((byte) 0);
		paint.setColor(infoTextColor);
		// Paged modes write the message as a vertical column, one char per row. It is centred
		// vertically for the cover and slide animations and near the bottom for the curl, and
		// changes side with direction except for the cover, which keeps it at the right.
		if (ReaderDataStore.ReaderSettings.readMode == 0) {
			float x;
			float y;
			int i;
			if (ReaderDataStore.ReaderSettings.gestureType == 0) {
				x = this.viewWidth - ReaderDataStore.ReaderSettings.fontHeight
						- (float) (10);
				y = this.viewHeight / 2 - paint.measureText(msg) / 2f;
				for (i = 0; i < msg.length(); i++) {
					c.drawText(msg, i, i + 1, x, y, paint);
					y += ReaderDataStore.ReaderSettings.fontHeight + 2;
				}
			} else if (ReaderDataStore.ReaderSettings.gestureType == 2) {
				if (animate)
					x = 10;
				else
					x = this.viewWidth - ReaderDataStore.ReaderSettings.fontHeight
							- (float) (10);
				y = this.viewHeight / 2 - paint.measureText(msg) / 2f;
				for (i = 0; i < msg.length(); i++) {
					c.drawText(msg, i, i + 1, x, y, paint);
					y += ReaderDataStore.ReaderSettings.fontHeight + 2;
				}
			} else if (ReaderDataStore.ReaderSettings.gestureType == 1) {
				if (animate)
					x = this.viewWidth - ReaderDataStore.ReaderSettings.fontHeight
							- (float) (10);
				else
					x = 10;
				y = this.viewHeight - paint.measureText(msg) - 20f;
				for (i = 0; i < msg.length(); i++) {
					c.drawText(msg, i, i + 1, x, y, paint);
					y += ReaderDataStore.ReaderSettings.fontHeight + 2;
				}
			}
		} else if (ReaderDataStore.ReaderSettings.readMode == 1) {
			// Scroll mode centres it near the bottom going forward or near the top going back. The
			// shared paint's alignment is put back afterwards.
			Paint.Align align = paint.getTextAlign();
			paint.setTextAlign(Paint.Align.CENTER);
			float y;
			int x = this.viewWidth / 2;
			if (animate)
				y = this.viewHeight - ReaderDataStore.ReaderSettings.fontHeight
						/ 3 - 10;
			else
				y = ReaderDataStore.ReaderSettings.fontHeight + 10;
			c.drawText(msg, x, y, paint);
			paint.setTextAlign(align);

		}
		// Adds the edge strip if this buffer is due, as other page draws do.
		if (this.dirtyFlags[buffer]) {
			drawPage(c);
			this.dirtyFlags[buffer] = false;
		}
	}

	/**
	 * buffer index -1 means the current buffer in both layouts; the layout choice is made once and
	 * then kept.
	 */
	private void drawCover(int index) {
		// 随机选择一种封面样式，之后保持不变
		if(lastPage == -1){
			lastPage = new Random().nextInt(10000) % 2;
		}
		if(lastPage == 0){
			drawCoverPage(index);
		}else{
			drawCover2(index);
		}
	}

	/**
	 * First cover layout: title band, author on a tinted stripe, the cover box with its image on
	 * the left, five labelled info rows with underlines beside it, and the introduction in a box
	 * below. Sizes step with screen density.
	 */
	private void drawCoverPage(int buffer) {
		if (buffer == -1)
			buffer = this.currentIndex;
		Canvas c = this.canvases[buffer];
		if (c == null)
			return;

		Context context = getContext();
		int coverPaddingTop = 0;
		int introHeight = 0;
		// Lower densities get a smaller top padding and title band.
		switch (getResources().getDisplayMetrics().densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
		case DisplayMetrics.DENSITY_MEDIUM:
			coverPaddingTop = DensityUtil.dpToPx(context, 10.0f);
			introHeight = DensityUtil
							.dpToPx(getContext(), 60f);
			break;
		case DisplayMetrics.DENSITY_TV:
		case DisplayMetrics.DENSITY_HIGH:
			coverPaddingTop = DensityUtil.dpToPx(context, 15.0f);
			introHeight = DensityUtil
							.dpToPx(getContext(), 80f);
			break;

		default:
			coverPaddingTop = DensityUtil.dpToPx(context, 20.0f);
			introHeight = DensityUtil
							.dpToPx(getContext(), 90f);
			break;
		}
		int leftPadding = DensityUtil.dpToPx(context, 15.0f);
 
		c.save();
		c.clipRect(clipRect);
		if (backgroundBitmap != null)
			c.drawBitmap(backgroundBitmap, null, clipRect, null);
		else
			c.drawColor(backgroundColor);

		TextPaint paint = new TextPaint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(clipRect);
		rect.right -= leftPadding/2;
		// The clip is narrowed by half the left padding on the right so a long title is cut before
		// the edge; REPLACE discards the earlier clip.
		c.clipRect(rect, Region.Op.REPLACE);

		// 绘制标题
		paint.setFakeBoldText(true);
		paint.setTextSize(DensityUtil.dpToPx(context, 35.0f));
		paint.setColor(this.textColor);
		Paint.FontMetrics fm = paint.getFontMetrics();
		// Centres the text in its band: band height less half the spare height less the font
		// bottom. A 90-pixel band, 40-pixel text and bottom 8 give 90 - 25 - 8 = 57 below the band
		// top.
		int baseline = (int) (introHeight - (introHeight - (fm.bottom - fm.top))
				/ 2 - fm.bottom + rect.top);
		c.drawText(bookInfo.title, leftPadding, baseline, paint);

	
		c.clipRect(clipRect, Region.Op.REPLACE);
		int gradientHeight = DensityUtil.dpToPx(getContext(), 40.67f);
		Rect gradientRect = new Rect(0, introHeight, clipRect.right,
				introHeight + gradientHeight);
		int[] centeredColor = null;
		if (ReaderDataStore.ReaderSettings.nightMode) {
			centeredColor = new int[] { 0x33003168, 0x33003168 };
		} else {
			centeredColor = new int[] { 0x338C0000, 0x338C0000 };
		}
		// 渐变背景
		GradientDrawable gradientDrawable = new GradientDrawable(
				GradientDrawable.Orientation.LEFT_RIGHT, centeredColor);
		gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		gradientDrawable.setBounds(gradientRect);
		gradientDrawable.draw(c);

		// 作者
		c.clipRect(rect, Region.Op.REPLACE);
		paint.setFakeBoldText(false);
		paint.setTextSize(DensityUtil.dpToPx(context, 25.0f));
		paint.setTextSkewX(-0.25f);
		fm = paint.getFontMetrics();
		baseline = (int) (gradientHeight
				- (gradientHeight - (fm.bottom - fm.top)) / 2 - fm.bottom
				+ gradientRect.top);
		c.drawText(String.format("作者: %s", bookInfo.author), leftPadding, baseline,
				paint);

		// 封面上边界
		int coverPaddingTop2 = gradientRect.bottom + coverPaddingTop;
		// 封面
		NinePatchDrawable coverBox;
		int coverboxWidth = -1;
		int coverboxHeight = -1;
		coverboxWidth = DensityUtil.dpToPx(context, 117.3f);
		coverboxHeight = DensityUtil.dpToPx(context, 176.0f);
		if (ReaderDataStore.ReaderSettings.nightMode) {
			coverBox = (NinePatchDrawable) context.getResources().getDrawable(
					R.drawable.core_coverbox_night);
		} else {
			coverBox = (NinePatchDrawable) context.getResources().getDrawable(
					R.drawable.core_coverbox);
		}
		gradientRect.set(leftPadding, coverPaddingTop2, coverboxWidth
				+ leftPadding, coverboxHeight + coverPaddingTop2);

		// coverRect keeps the box bounds of the last cover drawn.
		if (coverRect == null) {
			coverRect = new Rect(gradientRect);
		} else {
			coverRect.set(gradientRect);
		}
		coverBox.setBounds(gradientRect);
		coverBox.draw(c);

		// 绘制封面图
		BitmapDrawable coverDrawable = null;
		int[] bitmapSize = new int[1];
		Bitmap coverImage = listener != null ? listener.loadCoverBitmap()
				: null;
		if (coverImage != null)
			coverDrawable = new BitmapDrawable(coverImage);
		// The image is inset 3 pixels to sit inside the box frame.
		gradientRect.inset(3, 3);

		if (coverDrawable != null) {
			coverDrawable.setBounds(gradientRect);
			coverDrawable.draw(c);
		}

		// 下载完美扉页
		if (isIncompleteBook(bookInfo)) {
			// isIncompleteBook decides whether a strip 30 dp high with a centred white label is
			// laid over the bottom of the cover.
			Rect rect2 = new Rect(gradientRect);
			rect2.top = rect2.bottom - DensityUtil.dpToPx(context, 30.0f);
			paint.setColor(ReaderDataStore.ReaderSettings.nightMode ? 0x66002C5E
					: 0x995E0000);
			c.drawRect(rect2, paint);

			paint.setTextSkewX(0);
			paint.setTextSize(DensityUtil.dpToPx(context, 16.0f));
			paint.setColor(Color.WHITE);
			fm = paint.getFontMetrics();
			float fontHeight = fm.bottom - fm.top;
			baseline = (int) (rect2.height()
					- (rect2.height() - fontHeight) / 2 - fm.bottom + rect2.top);
			paint.setTextAlign(Paint.Align.CENTER);
			c.drawText("下载完美扉页", rect2.left + rect2.width() / 2, baseline,
					paint);
			paint.setColor(this.textColor);
			paint.setTextAlign(Paint.Align.LEFT);
		}
		// 夜间阴影
		if (ReaderDataStore.ReaderSettings.nightMode) {
			paint.setColor(0x7f000000);
			c.drawRect(gradientRect, paint);
			paint.setColor(this.textColor);
		}

		// 绘制内容
		int top = DensityUtil.dpToPx(context, 5.0f);
		int fontHeight = DensityUtil.dpToPx(context, 20.0f);
		int interval = DensityUtil.dpToPx(context, 35.0f);
		NinePatchDrawable horizontalLine;
		if (ReaderDataStore.ReaderSettings.nightMode) {
			horizontalLine = (NinePatchDrawable) context.getResources()
					.getDrawable(R.drawable.core_intro_underline_night);
		} else {
			horizontalLine = (NinePatchDrawable) context.getResources()
					.getDrawable(R.drawable.core_intro_underline);
		}
		int lineHeight = horizontalLine.getIntrinsicHeight() + top;
		paint.setTextSkewX(0);
		paint.setTextSize(fontHeight);
		int x = gradientRect.right + leftPadding;
		// Each info row sits interval below the previous one, with an underline drawable just
		// under its baseline reaching to the right margin.
		baseline = fontHeight + gradientRect.top;
		c.drawText(String.format("类型: %s", bookInfo.category), x, baseline, paint);
		Rect lineRect = new Rect();
		lineRect.set(x, baseline + top, clipRect.right - leftPadding, baseline
				+ lineHeight);
		horizontalLine.setBounds(lineRect);
		horizontalLine.draw(c);

		baseline += interval;
		c.drawText(String.format("状态: %s", bookInfo.status), x, baseline, paint);
		lineRect.set(x, baseline + top, clipRect.right - leftPadding, baseline
				+ lineHeight);
		horizontalLine.setBounds(lineRect);
		horizontalLine.draw(c);

		baseline += interval;
		c.drawText(String.format("字数: %s", bookInfo.wordCount), x, baseline, paint);
		lineRect.set(x, baseline + top, clipRect.right - leftPadding, baseline
				+ lineHeight);
		horizontalLine.setBounds(lineRect);
		horizontalLine.draw(c);

		baseline += interval;
		c.drawText(String.format("章节: %d章", bookInfo.chapterCount), x, baseline, paint);
		lineRect.set(x, baseline + top, clipRect.right - leftPadding, baseline
				+ lineHeight);
		horizontalLine.setBounds(lineRect);
		horizontalLine.draw(c);

		baseline += interval;
		// File types that begin with the literal tested here are printed as they are; others get a
		// prefix first.
		if (bookInfo.fileType.startsWith("在线")) {
			c.drawText(String.format("格式: %s", bookInfo.fileType), x, baseline, paint);
		} else {
			c.drawText(String.format("格式: 本地%s", bookInfo.fileType), x, baseline,
					paint);
		}
		lineRect.set(x, baseline + top, clipRect.right - leftPadding, baseline
				+ lineHeight);
		horizontalLine.setBounds(lineRect);
		horizontalLine.draw(c);

		int introPaddingTop = coverPaddingTop + gradientRect.bottom;
		NinePatchDrawable introBg;
		if (ReaderDataStore.ReaderSettings.nightMode) {
			introBg = (NinePatchDrawable) context.getResources().getDrawable(
					R.drawable.core_introbox_night);
		} else {

			introBg = (NinePatchDrawable) context.getResources().getDrawable(
					R.drawable.core_introbox);
		}
		gradientRect.set(leftPadding, introPaddingTop, clipRect.right
				- leftPadding, clipRect.bottom - leftPadding);
		introBg.setBounds(gradientRect);
		introBg.draw(c);

		// CoverTextView lays out the introduction at the box's size; the canvas is translated so
		// it draws from the box's top-left.
		CoverTextView view = new CoverTextView(getContext(), paint,
				gradientRect.width(), gradientRect.height());
		view.setLineSpacing(DensityUtil.dpToPx(context, 8.0f));
		view.setTextPadding(leftPadding, leftPadding, leftPadding, 0);
		if (StringUtils.isNotEmpty(bookInfo.intro)) {
			view.setTextColor(this.textColor);
			view.setBigCharCount(3);
			view.setTextAndLayout("简介:\n" + bookInfo.intro);
		} else {
			// Without an introduction a placeholder is drawn in a shifted red, (red + 20 or 60)
			// mod 255, so red 250 with 60 added becomes 55.
			int red = Color.red(this.textColor);
			view.setTextColor(Color.rgb((red + (ReaderDataStore.ReaderSettings.nightMode ? 20 : 60)) % 255,
					Color.green(this.textColor), Color.blue(this.textColor)));
			view.setBigCharCount(3);
			view.setTextAndLayout("简介:\n抱歉，简介无法获取。");
		}
		c.translate(leftPadding, introPaddingTop);
		view.draw(c);

		// Restores the save made before the background, undoing the clips and the translation
		// before the edge strip is added.
		c.restore();
		if (this.dirtyFlags[buffer]) {
			drawPage(c);
			this.dirtyFlags[buffer] = false;
		}
	}

	/**
	 * 画bookinfo
	 * 
	 * @param frontPage
	 */
	private void drawCover2(int frontPage) {
		// Second cover layout: a tinted strip down the left with the title written vertically, the
		// cover box to its right, info rows beside the box, and the introduction below.
		if (frontPage == -1) {
			frontPage = currentIndex;
		}
		Canvas canvas = canvases[frontPage];
		if (canvas == null) {
			return;
		}
		Context context = getContext();
		int padding;   //上下间距
		int margin;	//边距
		int infoPartWidth;//左侧菜单栏宽度
		// Density buckets by dpi: 120 and 160, 213 and 240, then everything else.
		switch (getResources().getDisplayMetrics().densityDpi) {
		case 120: 	//ldpi
		case 160: 	//mdpi
			padding = ScreenUtil.toPx(context, 10.0F);
			margin = ScreenUtil.toPx(context, 10.0F);
			infoPartWidth = ScreenUtil.toPx(getContext(), 60.0F);
			break;
		case 213: 	//tvdpi
		case 240: 	//hdpi
			padding = ScreenUtil.toPx(context, 15.0F);
			margin = ScreenUtil.toPx(context, 15.0F);
			infoPartWidth = ScreenUtil.toPx(getContext(), 70.0F);
			break;
		default:
			padding = ScreenUtil.toPx(context, 20.0F);
			margin = ScreenUtil.toPx(context, 20.0F);
			infoPartWidth = ScreenUtil.toPx(getContext(), 80.0F);
			break;
		}
		ScreenUtil.toPx(context, 15.0F);
		canvas.save();
		canvas.clipRect(clipRect);


		if (backgroundBitmap != null) {
			canvas.drawBitmap(backgroundBitmap, null, clipRect, null);
		} else {
			// Draw background
			canvas.drawColor(backgroundColor);
		}

		TextPaint textPaint = new TextPaint();
		textPaint.setAntiAlias(true);

		//画菜单栏
		Rect tmpRect = new Rect(0, 0, infoPartWidth, clipRect.bottom);
		int[] colors = ReaderDataStore.ReaderSettings.nightMode
				? new int[]{0x33003168, 0x33003168}
				: new int[]{0x338C0000, 0x338C0000};

		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
		gradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		gradient.setBounds(tmpRect);
		gradient.draw(canvas);

		// 画标题，根据标题高度算基线
		textPaint.setFakeBoldText(true);
		textPaint.setTextSize(ScreenUtil.toPx(context, 35.0F));
		textPaint.setColor(textColor);
		textPaint.setTextAlign(Paint.Align.CENTER);
		Paint.FontMetrics pmF = textPaint.getFontMetrics();
		float textHeight = (int) Math.ceil(pmF.descent - pmF.ascent);
		// Title characters are stacked one per row, centred in the strip; a subtitle continues
		// below from the y that drawText returns.
		float coverTitleY = drawText(bookInfo.title, canvas, textPaint, textHeight, infoPartWidth / 2, padding + textHeight);    //标题



		// 画副标题
		textPaint.setFakeBoldText(false);
		if (bookInfo.subtitle != null && bookInfo.subtitle.length() > 0) {
			textPaint.setTextSize(ScreenUtil.toPx(context, 25.0F));
			pmF = textPaint.getFontMetrics();
			textHeight = (int) Math.ceil(pmF.descent - pmF.ascent);
			drawText(
					String.format(" | %s",
							bookInfo.subtitle), canvas, textPaint, textHeight, infoPartWidth
					/ 2, coverTitleY);
		}

		// 画封面
		textPaint.setTextAlign(Paint.Align.LEFT);
		int left = padding * 2;
		int top = infoPartWidth + margin;
		int width = ScreenUtil.toPx(context, 117.3F);
		int height = ScreenUtil.toPx(context, 176.0F);
		NinePatchDrawable nPDrawable;
		if (ReaderDataStore.ReaderSettings.nightMode) {
			nPDrawable = (NinePatchDrawable) context.getResources().getDrawable(R.drawable.core_coverbox_night);

		} else {
			nPDrawable = (NinePatchDrawable) context.getResources().getDrawable(R.drawable.core_coverbox);
		}

		// The box's left edge is the strip width plus the margin and its top is twice the padding.
		tmpRect.set(top, left, top + width, left + height);

		if (coverRect == null)
			coverRect = new Rect(tmpRect);
		else
			coverRect.set(tmpRect);

		nPDrawable.setBounds(tmpRect);
		nPDrawable.draw(canvas);

		BitmapDrawable bm = null;
		Bitmap map = null;
		if (listener != null) {
			map = listener.loadCoverBitmap();
		}
		if (map != null) {
			bm = new BitmapDrawable(map);
		}
		tmpRect.inset(3, 3);
		if (bm != null) {
			bm.setBounds(tmpRect);
			bm.draw(canvas);
		}


		boolean showInfoLine = isIncompleteBook(bookInfo);
		if (showInfoLine) {
			Rect r1 = new Rect(tmpRect);
			////设置封面底部黑块高度
			r1.top = r1.bottom - ScreenUtil.toPx(context, 30.0F);
			
				textPaint.setColor(ReaderDataStore.ReaderSettings.nightMode ? 0x66002C5E : 0x995E0000);

			canvas.drawRect(r1, textPaint);

			textPaint.setTextSkewX(0);
			textPaint.setTextSize(ScreenUtil.toPx(context, 16.0F));
			textPaint.setColor(Color.WHITE);
			Paint.FontMetrics frm = textPaint.getFontMetrics();
			float textH = frm.bottom - frm.top;
			float baseY = r1.height() - (r1.height() - textH) / 2 - frm.bottom + r1.top;

			textPaint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText("下载完美扉页", r1.left + r1.width() / 2, (int) baseY,
					textPaint);
			textPaint.setColor(textColor);
			textPaint.setTextAlign(Paint.Align.LEFT);
		}
		if (ReaderDataStore.ReaderSettings.nightMode) {
			textPaint.setColor(0x7F000000);
			canvas.drawRect(tmpRect, textPaint);
			textPaint.setColor(textColor);
		}


		String str;

		// 书籍信息
		int infoDrpadding = ScreenUtil.toPx(context, 5.0F);

		int infoTextSize = ScreenUtil.toPx(context, 20.0F);
		int spaceSize = ScreenUtil.toPx(context, 35.0F);
	
		NinePatchDrawable drawable;	
		if (ReaderDataStore.ReaderSettings.nightMode) {
			drawable = (NinePatchDrawable) context.getResources().getDrawable(R.drawable.core_intro_underline_night);
		} else {
			drawable = (NinePatchDrawable) context.getResources().getDrawable(R.drawable.core_intro_underline);
		}
	
		int tmptop = drawable.getIntrinsicHeight();
		int tmpbottom = infoDrpadding + tmptop;

		textPaint.setTextSkewX(0);
		textPaint.setTextSize(infoTextSize);

		final int right = tmpRect.right + margin;

		int baseY = tmpRect.top + infoTextSize;
		str = String.format("%s", bookInfo.author);
		canvas.drawText(str, right, baseY, textPaint);
		Rect underline = new Rect();
		underline.set(right, baseY + infoDrpadding, clipRect.right - margin, baseY + tmpbottom);
		drawable.setBounds(underline);
		drawable.draw(canvas);
		
		baseY += spaceSize;
		str = String.format("%s", bookInfo.publisher);
		canvas.drawText(str, right, baseY, textPaint);
		underline.set(right, baseY + infoDrpadding, clipRect.right - margin, baseY + tmpbottom);
		drawable.setBounds(underline);
		drawable.draw(canvas);
		
		baseY += spaceSize;
		str = String.format("%s", bookInfo.updateTime);
		canvas.drawText(str, right, baseY, textPaint);
		underline.set(right, baseY + infoDrpadding, clipRect.right - margin, baseY + tmpbottom);
		drawable.setBounds(underline);
		drawable.draw(canvas);
		
		baseY += spaceSize;
		canvas.drawText(String.format("%d章", bookInfo.chapterCount), right, baseY, textPaint);
		underline.set(right, baseY + infoDrpadding, clipRect.right - margin, baseY + tmpbottom);
		drawable.setBounds(underline);
		drawable.draw(canvas);

		baseY += spaceSize;
		if (bookInfo.fileType.startsWith("在线")) {
			canvas.drawText(String.format("%s", bookInfo.fileType), right, baseY,
					textPaint);
		} else {
			canvas.drawText(String.format("本地%s", bookInfo.fileType), right, baseY,
				textPaint);
		}

		underline.set(right, baseY + infoDrpadding, clipRect.right - margin, baseY + tmpbottom);
		drawable.setBounds(underline);
		drawable.draw(canvas);



		// 画介绍上线
		baseY = (int) (tmpRect.bottom + padding * 1.5F);
		// A rule above the introduction heading, shorter on the right by five margins, and another
		// full one below it.
		underline.set(top, baseY, clipRect.right - margin * 5, baseY + tmptop);
		drawable.setBounds(underline);
		drawable.draw(canvas);
		
		textPaint.setTextSize(ScreenUtil.toPx(context, 26.0F));
		pmF = textPaint.getFontMetrics();
		// Centres the heading in a band two paddings tall, by the same formula as the titles.
		float titleOffset = padding * 2 - (padding * 2 - (pmF.bottom - pmF.top)) / 2.0F - pmF.bottom;
		if (StringUtils.isNotEmpty(bookInfo.intro)) {					
			canvas.drawText("内容简介", top, titleOffset + baseY, textPaint);
		} else {
			canvas.drawText("完美扉页", top, titleOffset + baseY, textPaint);
		}
		baseY += padding * 2;
		
		underline.set(top, baseY, clipRect.right - margin, baseY + tmptop);
		drawable.setBounds(underline);
		drawable.draw(canvas);
		
		textPaint.setTextSize(ScreenUtil.toPx(context, 20.0F));
		baseY += padding;
		tmpRect.set(top, baseY, clipRect.right - margin, clipRect.bottom - padding);
		CoverTextView view = new CoverTextView(getContext(), textPaint, tmpRect.width(), tmpRect.height());
		view.setLineSpacing(ScreenUtil.toPx(context, 14.0F));
		view.setTextPadding(0, 0, 0, 0);
		
		if (StringUtils.isNotEmpty(bookInfo.intro)) 		
		{
			view.setTextColor(textColor);
			view.setTextAndLayout(bookInfo.intro);
		} else {
			int r = Color.red(textColor);
			int g = Color.green(textColor);
			int b = Color.blue(textColor);
			r = (r + (ReaderDataStore.ReaderSettings.nightMode ? 20 : 60)) % 255;
			view.setTextColor(Color.rgb(r, g, b));
			view.setTextAndLayout("抱歉，简介无法获取。");
		}
		canvas.translate(top, baseY);
		view.draw(canvas);
		canvas.restore();
		
		if (dirtyFlags[frontPage]) {
			drawPage(canvas);
			dirtyFlags[frontPage] = false;
		}
	}

	// 索引变化时刷新标题
	private void setSelectedIndex(int index) {
		// The first call after a reset to MIN_VALUE always refreshes. Later, an unchanged index
		// does nothing; moving back refreshes for any real index; moving forward refreshes unless
		// going from no marker, -1, to a marker.
		if (lastSelectedY == Integer.MIN_VALUE) {
			updateTitle();
			lastSelectedY = index;
			return;
		}

		if (lastSelectedY == index) {
			return;
		} else if (!animate) {
			if (index != -1) {
				updateTitle();
			}
		} else if (index == -1 || lastSelectedY != -1) {
			updateTitle();
		}

		lastSelectedY = index;

	}

	private void init() {
		setWillNotDraw(true); // drawBitmap will be performed on SurfaceView

		scroller = new Scroller(getContext());

		// Sets the edge strip and viewWidth before the renderer and the layout read them.
		applyDensityPadding(false);

		renderer = new CurlRenderer();

		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
		// The surface uses the same 16-bit format as the page bitmaps, so posting a buffer needs
		// no conversion.
		surfaceHolder.setFormat(PixelFormat.RGB_565);

		pageBitmaps = new Bitmap[2];
		canvases = new Canvas[2];

		clock.setToNow();
		timeText = clock.format("%H:%M");

		// The layout's size leaves out margins, paddings and both bars; setTextSize, resetLayout
		// and surfaceChanged update it later.
		layout = new ChartModel(viewWidth - horizontalPadding * 2, viewHeight
				- topPadding - bottomPadding - bottomInset - headerHeight2
				- headerHeight);

		textPaint2 = new TextPaint();
		textPaint2.setAntiAlias(true);
		textPaint2.setTypeface(null);

	}

	private void updateTitle() {
		// Skipped while the end marker is on show, keeping the header text as it was.
		if (!allowBackFlip) {
			String text = "";
			if (listener != null) {
				text = listener.getChapterName(location);
			}

			if (text != null) {
				fittedSourceText = text;
			} else {
				fittedSourceText = "";
			}
			currentText = fittedSourceText;

			fitTextToWidth();
		}
	}

	private void initSelectionBounds() {
		// Marks lines near both ends of the loaded text; clampDragOffset compares against them to
		// stop handle auto-scroll there.
		cachedStartIndex = 3;
		cachedEndIndex = layout.lines.size() - 3;
	}

	private void loadArrows() {
		// The four handle drawables load once; the day or night pair is picked on every call.
		if (upArrow == null) {
			upArrow = getContext().getResources().getDrawable(R.drawable.core_up_select);
			downArrow = getContext().getResources().getDrawable(R.drawable.core_down_select);
			
			handleDrawable = getContext().getResources().getDrawable(R.drawable.core_up_select_night);
			nightDownArrow = getContext().getResources().getDrawable(R.drawable.core_down_select_night);
		}
		
		if (ReaderDataStore.ReaderSettings.nightMode) 
		{
			endHandle = nightDownArrow;
			startHandle = handleDrawable;
		}
		else
		{
			endHandle = downArrow;
			startHandle = upArrow;
		}
	}

	//绘制菜单栏
	private void drawContent() {
		// Repaints just the info bars in the current buffer for clock and battery ticks; skipped
		// while the cover shows and when no bar item changes over time.
		if (!autoTurning) {
			Canvas canvas = canvases[currentIndex];
			if (canvas == null) {
				return;
			}
			if (hasPendingScroll()) {
				canvas.save();
				
				// The clip is the footer strip united with the header strip, so the background
				// refill touches only the bars.
				canvas.clipRect(0, viewHeight - bottomInset, viewWidth,
						viewHeight);
				 
				canvas.clipRect(0.0F, 0.0F, viewWidth, headerHeight2,
						Region.Op.UNION);
				if (backgroundBitmap != null) {
					canvas.drawBitmap(backgroundBitmap, null, clipRect, null);
				} else {
					// Draw background
					canvas.drawColor(backgroundColor);
				}
				drawInfoBars(canvas);

				canvas.restore();
				
				// Handles that overlap a bar were painted over by the refill, so those are drawn
				// again.
				if (handlesVisible) {
					if (!startHandle.getBounds().isEmpty()
							&& startHandle.getBounds().top < headerHeight2
								+ headerHeight
								+ topPadding) {
						startHandle.draw(canvas);
						if (startHandle.getBounds().right > viewWidth) {
							dirtyFlags[currentIndex] = true;
						}
					}

					
					if (!endHandle.getBounds().isEmpty()
							&& (endHandle.getBounds().bottom > viewHeight - bottomInset)) {
						endHandle.draw(canvas);
						if (endHandle.getBounds().right > viewWidth) {
							dirtyFlags[currentIndex] = true;
						}
					}
				}
			}
		}
	}

	/**
	 * 计算最后一页的起始行及其偏移
	 */
	private void findLastPageStart() {
		// Walks backward from the last line to find the line that starts the last full page
		// (lastVisibleIndex) and the space left over on that page (lastPageSpaceLeft).
		// consumeScrollOffset uses both as its forward limit.
		float topOffset = bottomLineOffset;
		// Usable height less twice the layout's line spacing.
		float bottomOffset = viewHeight
				- headerHeight2
				- headerHeight
				- topPadding
				- bottomPadding
				- bottomInset
				- (layout.lineSpacing * 2);

		int size = layout.lines.size();
		int lineIndex = size - 1;

		float h = 0;
		// Each line but the last adds its gap before the height check, then its height. With 100
		// usable, 30-pixel lines and 5-pixel gaps the sums run 30, 65, 100, and the next gap makes
		// 105, so the last page starts three lines from the end with 0 left.
		while (lineIndex >= 0) {
			ChartModel.Line ll;
			ll = layout.lines.get(lineIndex);

			if (lineIndex != size - 1) {
				h = (ll.tall ? tallLineHeight : lineHeight)
						+ (ll.hasExtraSpace() ? extraLineHeight : 0);
			}
			topOffset += h;

			if (topOffset > bottomOffset) {
				lineIndex++;
				break;
			}

			topOffset += ll.height;
			lineIndex--;
		}

		if (lineIndex < 0) {
			lastVisibleIndex = 0;
			lastPageSpaceLeft = 0;
		} else {
			lastVisibleIndex = lineIndex;
			lastPageSpaceLeft = bottomOffset - (topOffset - h);
		}
	}

	//// 拖动效果
	private void consumeScrollOffset() {
		// Turns scrollOffset, positive forward, into a new first line and the offset of its top
		// from the content top, then clears scrollOffset.
		int index = 0;
		if (scrollOffset != 0) {
			int lines = layout.lines.size();
			int line = cursor.line;
			float gap = this.lineSpacing;

			// Measured from the first line's own top, so the part already scrolled away is added
			// back; a 50-pixel scroll from an offset of -10 measures 60.
			scrollOffset -= accumulatedOffset;

			if (scrollOffset > 0) {
				// With animate on, a forward scroll is dropped once the first line is already at
				// or past the start of the last page computed by findLastPageStart.
				if (animate
						&& (line > lastVisibleIndex || (line == lastVisibleIndex && accumulatedOffset <= lastPageSpaceLeft))) {
					scrollOffset = 0;
					return;
				}
				// Forward: walks the lines, and the first whose bottom passes the distance becomes
				// the first line, its top offset stored. Starting at offset 0, a 50-pixel scroll
				// over 30-pixel lines and 10-pixel gaps lands on the next line at -10.
				boolean reachedLine = true;
				float tmpHeight = 0;
				while (true) {
					if (line >= lines) {
						reachedLine = false;
						break;
					}
					ChartModel.Line ll = layout.lines.get(line);
					tmpHeight = ll.height + tmpHeight;
					if (tmpHeight > scrollOffset) {
						accumulatedOffset = tmpHeight - ll.height - scrollOffset;
						break;
					}
					int lineGap = ll.tall ? tallLineHeight : lineHeight;
					tmpHeight += (ll.hasExtraSpace() ? extraLineHeight : 0) + lineGap + gap;
					line++;
				}

				if (!reachedLine) {
					accumulatedOffset = tmpHeight > scrollOffset ? tmpHeight - scrollOffset : 0;
				}

				// At or past the start of the last page the view is pinned to that page, so the
				// last line stays at the bottom.
				if (animate
						&& (line > lastVisibleIndex || (line == lastVisibleIndex && accumulatedOffset <= lastPageSpaceLeft))) {
					index = lastVisibleIndex;
					accumulatedOffset = lastPageSpaceLeft;
				} else {
					index = line;
				}
			} else {
				// Backward: walks earlier lines upward. With the same sizes, a 25-pixel scroll
				// back makes the previous line first with its top at -15.
				int previous = line - 1;
				float tmpHeight = 0;
				boolean found;
				while (true) {
					if (previous < 0) {
						found = false;
						break;
					}
					ChartModel.Line ll = layout.lines.get(previous);
					float lineGap = (ll.tall ? tallLineHeight : lineHeight)
							+ (ll.hasExtraSpace() ? extraLineHeight : 0)
							+ gap;
					tmpHeight -= lineGap;
					if (tmpHeight < scrollOffset) {
						previous++;
						accumulatedOffset = lineGap + tmpHeight - scrollOffset;
						found = true;
						break;
					}
					tmpHeight -= ll.height;
					previous--;
				}
				if (!found) {
					accumulatedOffset = tmpHeight < scrollOffset ? tmpHeight - scrollOffset : 0;
				} else {
					index = previous;
				}
			}
			// index starts at 0, so any path that does not set it puts the first line on top.
			cursor.line = index;
			scrollOffset = 0;
		}
	}

	public float getContentHeight() {
		return viewHeight - headerHeight2 - headerHeight - topPadding - bottomPadding - bottomInset;
	}

	/**
	 * Char offset, within the loaded text, of the first visible line; 0 when there are no lines.
	 */
	public int getPageStartOffset() {
		if (layout.lines == null || layout.lines.size() == 0) {
			return 0;
		}

		return layout.lines.get(cursor.line).offset;
	}

	public int handleTouch(MotionEvent ev) {
		// Long-press hit test over the lines on the page. Returns 1 for a text line, starting a
		// one-char selection with both handles; -1 for an image, after posting its key to
		// uiHandler as message 50000; 0 otherwise.
		int hitType = 0;
		int totalLines = layout.lines.size();
		if (totalLines > 0) {

			float x = ev.getX();
			float y = ev.getY();
			int bottom = viewHeight - bottomPadding - bottomInset;

			RectF bounds = new RectF(horizontalPadding, headerHeight2 + headerHeight
					+ topPadding,
					viewWidth - horizontalPadding, 
					headerHeight2 + headerHeight
						+ topPadding);

			ChartModel.Line pgLine = null;
			
			int iLine = cursor.line;
			// Each line's hit box runs from the previous box's bottom to half its gap below its
			// text, spans its text horizontally, and stops at the content bottom.
			while (iLine < totalLines) {
				if (iLine >= anchorIndex) {
					break;
				}
				ChartModel.Line line = layout.lines.get(iLine);
				pgLine = line;
				bounds.top = bounds.bottom;
				bounds.left = horizontalPadding
						+ line.charX[line.firstChar];

				bounds.right = horizontalPadding
						+ line.charX[line.length - line.endTrim];

				float lineBottom = line.height + line.top;
				bounds.bottom = (line.tall ? tallLineHeight : lineHeight) / 2
						+ lineBottom;

				if (bounds.bottom > bottom) {
					bounds.bottom = bottom;
				}
				if (bounds.contains(x, y)) {
					// 39 不响应，10 为图片行，其余为文字行
					if (line.type != 39) {
						if (line.type == 10) {
							hitType = -1;
						} else {
							hitType = 1;
						}
					}
					break;
				}
				iLine++;
			}
			if (hitType == -1) {
	
				String imgKey = pgLine.getText();
		
				uiHandler.removeMessages(50000);
				uiHandler.obtainMessage(50000, imgKey).sendToTarget();
	
			} else if (hitType == 1) {
				handlesVisible = true;
				selStartLine = iLine;
				selEndLine = iLine;
				int tmpChar = -1;
				int currentLeftPadding = horizontalPadding;
				// Picks the char whose next neighbour starts more than half the char spacing right
				// of the touch. With positions 0, 20, 40, padding 12 and spacing 4, a touch at x
				// 35 selects char 1; past the end the last untrimmed char is used.
				int i = pgLine.firstChar + 1;
				int lastChar = pgLine.length - pgLine.endTrim;
				while (i < lastChar) {
					if (pgLine.charX[i] + currentLeftPadding
							- ReaderDataStore.ReaderSettings.charDistance / 2 > x) {
						tmpChar = i - 1;   //得到点击的对应字符位置
						break;
					}
					i++;
				}
				if (tmpChar == -1) {
					selStartChar = pgLine.length - 1 - pgLine.endTrim;
				} else {
					selStartChar = tmpChar;
				}
				
				selEndChar = selStartChar;
				StringBuilder strBuilder = new StringBuilder();

				int tmpPos = 0;
				if (iLine > 0) {
					ChartModel.Line ll = layout.lines.get(iLine - 1);
					if (!ll.tall) {
						strBuilder.append(ll.text);
						tmpPos = ll.length;
					}
				}
				ChartModel.Line ll = layout.lines.get(iLine);
				strBuilder.append(ll.text);
				int startPos = tmpPos + selStartChar;
				if (!ll.tall) {
					if (iLine < layout.lines.size() - 1) {
						strBuilder.append(layout.lines.get(iLine + 1).text);
					}
				}
				
				// A negative start char moves to the previous line and a char past the end to the
				// next line.
				if (selStartChar < 0) {
					selStartLine = iLine - 1;
					selStartChar = layout.lines.get(iLine - 1).length + selStartChar;
				}
				ll = layout.lines.get(iLine);
				if (selEndChar > ll.length - 1) {
					selEndLine = iLine + 1;
					selEndChar = selEndChar - ll.length;
				}
				
				showGrid = true;
				bottomHandleVisible = true;
				loadArrows();
				
				// The page is rendered into the buffer and posted so the selection and handles
				// show at once.
				renderPage(true);
				drawToSurface();
	
				initSelectionBounds();
				// Auto-scroll zones for handle dragging: the larger of the bar-plus-padding height
				// plus 50 and a tenth of the view height. A 40-pixel top on a 1280-pixel view
				// gives 90 against 128, so 128.
				topHandleLimit = headerHeight2
						+ headerHeight
						+ topPadding
						+ (50) > viewHeight / 10 ? headerHeight2
						+ headerHeight
						+ topPadding
						+ (50) : viewHeight / 10;
	
				bottomHandleLimit = bottomPadding + bottomInset
	
						+ (50) > viewHeight / 10 ? bottomPadding + bottomInset
	
						+ (50) : viewHeight / 10;
			}
		}
		return hitType;
	}

    public long getLayoutParam() {
        // Packs layout settings into one long, one byte apart from the low end: the two vertical
        // paddings summed, the horizontal padding, the line gap, the tall gap, char spacing plus
        // 50, the layout hash and the orientation. A value wider than a byte runs into the next
        // field.
        return 0L + (topPadding + bottomPadding) +
                ((long) horizontalPadding << 8) +
                ((long) lineHeight << 16) +
                ((long) tallLineHeight << 24) +
                (ReaderDataStore.ReaderSettings.charDistance + 50L << 32) +
                ((long) layout.layoutHash << 40) +
                ((long) getResources().getConfiguration().orientation << 48);
    }

    public long addRemark(ReadRecord.Remark item) {
        return layout.addRemark(item);
    }

    public long layoutFirst(Object content, int readType, String tag) {
        return layout.layoutFirst(content, readType, tag);
    }

    public Rect getLineRect(long keyHash, int[] outRange) {
        // Returns the area of the remark with this id on the current page and writes the x centres
        // of its first and last lines into outRange. Without a match it returns an empty rectangle
        // at the left margin and leaves outRange as it was.
        Rect selectionRect = new Rect(horizontalPadding, 0, horizontalPadding, 0);
        ChartModel.Line firstMatch = null;

        // Find the first line on the page with this key; stop at the first line after it without the key
        int i = cursor.line;
        for (; i < anchorIndex; i++) {
            ChartModel.Line line = layout.lines.get(i);
            if (line.remarkId == keyHash) {
                if (firstMatch == null) firstMatch = line;
            } else if (firstMatch != null) {
                break;
            }
        }

        // lastMatch is the line before where the scan stopped, which is the last matching line
        // when the remark ends on the page.
        ChartModel.Line lastMatch = layout.lines.get(i - 1);
        if (firstMatch != null) {
            if (firstMatch == lastMatch) {
                selectionRect.left = horizontalPadding + (int) firstMatch.charX[firstMatch.firstChar];
                selectionRect.right = horizontalPadding + (int) firstMatch.charX[firstMatch.lastChar + 1];
                selectionRect.top = (int) firstMatch.top;
                selectionRect.bottom = (int) (firstMatch.top + firstMatch.height);
                outRange[0] = selectionRect.centerX();
                outRange[1] = selectionRect.centerX();
            } else {
                selectionRect.left = horizontalPadding;
                selectionRect.right = viewWidth - horizontalPadding;
                selectionRect.top = (int) firstMatch.top;
                selectionRect.bottom = (int) (lastMatch.top + lastMatch.height);

                int startCenter = ((int) (firstMatch.charX[firstMatch.lastChar + 1] + firstMatch.charX[firstMatch.firstChar])) / 2 + horizontalPadding;
                outRange[0] = startCenter;

                int endCenter = ((int) (lastMatch.charX[lastMatch.lastChar + 1] + lastMatch.charX[lastMatch.firstChar])) / 2 + horizontalPadding;
                outRange[1] = endCenter;
            }
        }
        return selectionRect;
    }

    public RectF getSelectionRect() {
        return handleBounds;
    }

    public ReadRecord.Remark findItem(long id) {
        return layout.findRemark(id);
    }

    public ChartModel.Line getCurrentLine() {
        if (cursor.line >= 0 && cursor.line < layout.lines.size())
            return layout.lines.get(cursor.line);
        return null;
    }

    public String getCurrentText() {
        return currentText;
    }

    public Map<String, Object> getOnlineChapterInfo(int[] point) {
        int line = cursor.line - 1;
        for (; line >= 0 && !layout.lines.get(line).isChapterEnd(); line--) { /* empty */ }
        int lineCount = layout.lines.size();
        String name = "";
        if (line < lineCount) {
            for (int offset = line + 1; offset < lineCount; offset++) {
                ChartModel.Line lineData = layout.lines.get(offset);
                if (!ChartModel.isSpecialType(lineData.type)) break;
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

    public void setPercent(double ratio) {
        this.ratio = ratio;
        try {
            // Rounds half up to two places, so 3.5 becomes "3.50%". A NaN or infinite ratio makes
            // BigDecimal throw, and the previous text stays.
            String text = new BigDecimal(this.ratio).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
            percentText.setLength(0);
            percentText.append(text);
            percentText.append('%');
        } catch (Exception e) { }
    }

    public void onDragged(float delta, MotionEvent event) {
        // Scroll-mode drag step; delta is the finger's upward distance since the last step,
        // positive meaning forward. While the cover or an end marker is involved the step is a
        // page drag through drawPages; otherwise the text scrolls by delta.
        if (delta > 0) {
            if (autoTurning) {
                if (!dragging) {
                    dragging = true;
                    flinging = true;
                }
                drawPages((int) event.getX(), (int) event.getY());
                return;
            }
            // A forward step that brings the finger above where a start-of-book drag began ends
            // that state and returns to scrolling.
            if (allowFrontFlip)
                allowFrontFlip = !(event.getY() - downPoint.y < 0);
            if (allowBackFlip || allowFrontFlip) {
                drawPages((int) event.getX(), (int) event.getY());
                return;
            }
            scrollController.onPageChanged(Integer.MIN_VALUE, 1, 0, 0);
            animate = true;
            ChartModel.Line lastLine = layout.lines.get(layout.lines.size() - 1);
            // Forward at the end: when the last line has been drawn and fits, the end marker is
            // drawn into the other buffer and the gesture becomes a page drag from this point.
            if (anchorIndex >= layout.lines.size() && (lastLine.top + lastLine.height <= viewHeight - bottomInset - bottomPadding - bottomLineOffset)) {
                flinging = true;
                allowBackFlip = true;
                downPoint.x = event.getX();
                downPoint.y = event.getY();
                // Makes sure the marker goes into the buffer that is not on show.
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
            scrollController.onPageChanged(Integer.MIN_VALUE, 0, 0, 1);
            animate = false;
            // Backward at the top with the first line fully shown: the cover or the start marker
            // is drawn into the other buffer for a page drag.
            if (cursor.line <= 0 && accumulatedOffset >= 0) {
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
        // Normal scrolling: renderPage applies delta and redraws, then the buffer is posted.
        scrollOffset = delta;
        hasPendingUpdate = false;
        renderPage(true);
        drawToSurface();
    }

    public void setTextScale(float scale, boolean relayout) {
        layout.textPaint.setTextScaleX(scale);
        layout.textPaint2.setTextScaleX(scale);
        if (relayout)
            layout.relayout();
    }

    public void setBattery(int value) {
        boxValue = value;
        // Redraws only the bars, and only when no animation, drag or overlay is in progress, so it
        // never paints over a moving frame.
        if (scroller.isFinished() && !animating && !dragging && !animatingTurn) {
            drawContent();
            drawToSurface();
        }
    }

    public void setColors(int mainColor, int titleColor) {
        textColor = mainColor;
        this.titleTextColor = titleColor;
        int r = Color.red(mainColor);
        int g = Color.green(mainColor);
        int b = Color.blue(mainColor);
        // Red is shifted by 100 modulo 256, so 200 becomes 44. infoTextColor shifts blue modulo
        // 255, so 200 becomes 45. underlinedTextColor and infoTextColor keep the main colour at
        // alpha 176.
        countdownColor = Color.argb(255, (r + 100) % 256, g, b);
        underlinedTextColor = Color.argb(176, r, g, b);
        infoTextColor = Color.argb(176, r, g, (b + 100) % 255);
    }

    public void setTextSize(int size, boolean clearState) {
        // Derived sizes: small text 6 less, box 4 less, bars 1.6 times; size 20 gives small text
        // 14, box 16 and bars 32.
        mainTextSize = size;
        smallTextSize = size - 6;
        boxSize = size - 4;
        bottomInset = (int) (size * 1.6f);
        headerHeight2 = (int) (size * 1.6f);
        // Empties the cached bar geometry so drawInfoBars recomputes it for the new size.
        firstBoxRect.setEmpty();
        secondBoxRect.setEmpty();
        // secondLineOffset and headerBandHeight take the 1.6x heights before the settings may zero
        // headerHeight2 and bottomInset, so they keep the full size either way.
        secondLineOffset = bottomInset;
        headerBandHeight = headerHeight2;
        headerHeight2 = ReaderDataStore.ReaderSettings.topReadInfo ? headerHeight2 : 0;
        bottomInset = ReaderDataStore.ReaderSettings.bottomReadInfo ? bottomInset : 0;
        textPaint2.setTextSize(mainTextSize);
        if (layout.lines != null && layout.lines.size() > 0) {
            fitTextToWidth();
        }
        layout.setSize(viewWidth - horizontalPadding * 2, viewHeight - topPadding - bottomPadding - bottomInset - headerHeight2);
        // clearState stops a running scroll, remeasures the last page and forgets the page end and
        // history, since line positions changed.
        if (clearState) {
            stopScrolling();
            findLastPageStart();
            cursor.set(cursor.line, -1);
            cursorHistory.clear();
        }
    }

    public void setRemarkColor(long remarkId, int color) {
        layout.setRemarkColor(remarkId, color);
    }

    public void setRemarkComment(long remarkId, String comment) {
        layout.setRemarkComment(remarkId, comment);
    }

    public void setBackgroundBitmap(Bitmap bitmap) {
        backgroundBitmap = bitmap;
        // The shade is the centre pixel darkened by 50 per channel, floored at 0, at alpha 64; a
        // centre of (200, 180, 40) gives (150, 130, 0). All three dirty flags make the edge strip
        // follow the new background.
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        int r = Color.red(pixel);
        int g = Color.green(pixel);
        int b = Color.blue(pixel);
        r = r < 50 ? 0 : r - 50;
        g = g < 50 ? 0 : g - 50;
        b = b < 50 ? 0 : b - 50;
        shadowColor = Color.argb(64, r, g, b);
        dirtyFlags[0] = dirtyFlags[1] = dirtyFlags[2] = true;
        System.gc();
    }

    public void setHandler(Handler handler) {
        uiHandler = handler;
    }

    public void onMoveEvent(MotionEvent event) {
        // Settles a scroll-mode release without a fling. On a cover drag, a move over two font
        // heights animates (state 3): down completes the move onto the cover, up abandons it and
        // clears the cover and edge states. Shorter moves repost the buffer, keeping the cover
        // state only for an upward move.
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
            // For the other edge-state drags, refreshPage redraws the text and reports the book
            // end when the finger moved more than a font height plus 10.
            boolean animated = Math.abs(downPoint.y - event.getY()) > ReaderDataStore.ReaderSettings.fontHeight + 10;
            refreshPage(animated);
        }
    }

    public void setFirstSegment(ChartModel.Style style) {
        layout.setFirstSegment(style);
    }

    public void setEventListener(ChartDrawer s) {
        scrollController = s;
    }

    public void searchFor(String keyword) {
        resetLayout();
        layout.rebuild();
        findLastPageStart();

        int index = 0;
        int target = 0;
        boolean found = false;
        for (ChartModel.Line line : layout.lines) {
            if (line.hasExtraSpace()) {
                for (String ref : line.links.keySet()) {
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
                if (line.hasExtraSpace()) {
                    for (String ref : line.links.keySet()) {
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
        cursor.set(target, -1);
        cursorHistory.clear();
        layoutPage();
        scrollOffset = 0;
        accumulatedOffset = 0;
        lastSelectedY = Integer.MIN_VALUE;
        currentText = "";
        allowFrontFlip = allowBackFlip = false;
        notifyPageChanged();
    }

    public void setHardwareLayer(boolean enable) {
        // Only changes anything on SDK 19 and later; earlier versions keep the offset.
        if (Build.VERSION.SDK_INT >= 19) {
            if (enable) {
                statusBarOffset = 0;
            } else {
                statusBarOffset = DisplayUtils.getStatusBarHeight(getContext());
            }
        }
    }

    public void setShadow(boolean enable, int shadowColor) {
        // Off keeps the offsets but sets radius 0, which removes the shadow layer.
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
            layout.textPaint.setShadowLayer(0, 2, 2, shadowColor);
            layout.textPaint2.setShadowLayer(0, 2, 2, shadowColor);
        }
    }

    public boolean isInOverlay() {
        return animatingTurn;
    }

    public boolean hitTestButtons(float x, float y) {
        // Chooses which handle the touch grabbed: the start handle sets showGrid and the end
        // handle bottomHandleVisible. A miss clears both and returns false.
        boolean hit = true;
        showGrid = false;
        bottomHandleVisible = false;
        if (startHandle != null && startHandle.getBounds().contains((int) x, (int) y)) {
            showGrid = true;
        } else {
            if (endHandle != null && endHandle.getBounds().contains((int) x, (int) y)) {
                bottomHandleVisible = true;
            } else {
                hit = false;
            }
        }
        return hit;
    }

    public boolean deleteRemark(long id) {
        return layout.deleteRemark(id);
    }

    public boolean handlePageTouch(MotionEvent event) {
        // Routes paged-mode touches. In mode 2, moves are ignored and an up after any move is
        // dropped, so only taps turn; gesture type 1 goes to the curl renderer and the rest to
        // handleTouch3.
        boolean result = true;
        if (animatingTurn) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                overlayTouching = false;
            } else if (overlayTouching) {
                event.offsetLocation(0, -1 * statusBarOffset);
                adPage.layout.dispatchTouchEvent(event);
            }
            if (overlayTouching) return result;
        }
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
        // True when the title, author, publisher or intro is empty, or when a cover path is set;
        // the cover layouts then add the label strip.
        if (StringUtils.isEmpty(info.title) || StringUtils.isEmpty(info.author) ||
                StringUtils.isEmpty(info.publisher) || StringUtils.isEmpty(info.intro) ||
                !StringUtils.isEmpty(info.coverPath)) {
            return true;
        }
        return false;
    }

    public boolean setFont(String path, boolean relayout) {
        // Returns false when the font file cannot be loaded, keeping the previous typeface; a null
        // or empty path restores the default.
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

    public boolean navigateNext(boolean animate) {
        // Turns forward by tap or key. In order it may leave the cover, show again an overlay that
        // was backed out of, insert an overlay at a chapter break, leave an overlay, or make a
        // normal turn. It returns false only at the end of the book.
        boolean moved = true;
        // With turn animations off the animate argument is ignored.
        if (!turnPageAnim) animate = false;

        // Leaving the cover: the text page already waits in the other buffer, so the buffers swap
        // and the turn animates.
        if (autoTurning) {
            allowFrontFlip = allowBackFlip = autoTurning = false;
            backPageIndex = currentIndex;
            currentIndex = ++currentIndex % 2;
            animate = true;
            hasPendingUpdate = true;
            savedCursor.reset();
            isDoubleTap = flipPending = animatingTurn = false;
            if (animate) {
                startPageTurn();
            } else {
                drawToSurface();
            }
        } else if (isDoubleTap && adPage != null) {
            flipAttempts = 0;
            hasPendingUpdate = true;
            backPageIndex = currentIndex;
            currentIndex = ++currentIndex % 2;
            animate = true;
            if (ReaderDataStore.ReaderSettings.readMode != 1 || hasPendingUpdate) {
                cursorHistory.push(cursor.copy());
            }
            savedCursor.reset();
            isDoubleTap = flipPending = false;
            animatingTurn = true;
            drawOverlay(adPage);
            if (animate) {
                startPageTurn();
            } else {
                drawToSurface();
            }
        } else {
            boolean triggerOverlay = false;
            // At a chapter break, where the last drawn line ends a chapter and the next starts
            // one, the count rises. Reaching chapterCountDefault inserts the overlay page and
            // pushes the page start for the way back.
            if (allowTurnDrag && !animatingTurn && !animating && layout.lines.size() > anchorIndex) {
                ChartModel.Line current = layout.lines.get(anchorIndex - 1);
                ChartModel.Line next = layout.lines.get(anchorIndex);
                if (current.isChapterEnd() && next.isChapterStart()) {
                    flipAttempts++;
                    if (flipAttempts >= chapterCountDefault) {
                        OverlayHolder overlay2 = getPendingOverlay();
                        if (overlay2 != null) {
                            triggerOverlay = true;
                            flipAttempts = 0;
                            hasPendingUpdate = true;
                            backPageIndex = currentIndex;
                            currentIndex = ++currentIndex % 2;
                            animate = true;
                            if (ReaderDataStore.ReaderSettings.readMode != 1 || hasPendingUpdate) {
                                cursorHistory.push(cursor.copy());
                            }
                            savedCursor.reset();
                            isDoubleTap = flipPending = false;
                            animatingTurn = true;
                            adPage = overlay2;
                            drawOverlay(overlay2);
                            if (animate) {
                                startPageTurn();
                            } else {
                                drawToSurface();
                            }
                        }
                    }
                }
            } else if (animatingTurn && savedCursor.isValid()) {
                cursor.set(savedCursor);
                savedCursor.reset();
                hasPendingUpdate = true;
                backPageIndex = currentIndex;
                currentIndex = ++currentIndex % 2;
                animate = true;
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
                scrollController.onPageChanged(Integer.MIN_VALUE, 1, 0, 0);
                int targetIndex = anchorIndex;
                ChartModel.Line reference = null;
                boolean atEnd = false;
                // With nothing drawn, or everything drawn and the last line fully visible, the end
                // is reached: the host is told and nothing moves.
                if (anchorIndex <= 0) {
                    allowBackFlip = true;
                } else if (anchorIndex >= layout.lines.size()) {
                    reference = layout.lines.get(anchorIndex - 1);
                    // A last line cut off at the bottom starts the next page instead of ending the
                    // book.
                    if (reference.top + reference.height > viewHeight - bottomPadding - bottomInset) {
                        targetIndex = anchorIndex - 1;
                        atEnd = true;
                    } else {
                        allowBackFlip = true;
                    }
                }
                if (allowBackFlip) {
                    if (listener != null) listener.onBookEnd(true, false);
                    animatingTurn = allowBackFlip = false;
                    moved = false;
                } else {
                    if (!atEnd) {
                        reference = layout.lines.get(targetIndex - 1);
                    }
                    // A direct surface draw left the buffer stale, so it is redrawn before it
                    // becomes the back page.
                    if (!isEnabled) {
                        isEnabled = true;
                        renderPage(true);
                    }
                    if (!atEnd) {
                        if (ReaderDataStore.ReaderSettings.reserveLine) {
                            targetIndex--;
                            if (ReaderDataStore.ReaderSettings.readMode != 1) {
                                if (reference.type == ChartModel.TYPE_IMAGE) {
                                    targetIndex++;
                                } else if (ReaderDataStore.ReaderSettings.chapterNewBegin && reference.isChapterEnd()) {
                                    targetIndex++;
                                }
                            } else if (reference.type == ChartModel.TYPE_IMAGE &&
                                    reference.top + reference.height - (viewHeight - bottomPadding - bottomInset) < reference.height * 0.33f) {
                                targetIndex++;
                            }
                        } else if (ReaderDataStore.ReaderSettings.readMode == 1 && !hasPendingUpdate) {
                            if (reference.type == ChartModel.TYPE_IMAGE &&
                                    reference.top + reference.height - (viewHeight - bottomPadding - bottomInset) > reference.height * 0.33f) {
                                targetIndex--;
                            } else if (reference.top + reference.height > viewHeight - bottomPadding - bottomInset) {
                                targetIndex--;
                            }
                        }
                    }
                    if (!animatingTurn && (ReaderDataStore.ReaderSettings.readMode != 1 || hasPendingUpdate)) {
                        cursorHistory.push(cursor.copy());
                    }
                    cursor.set(targetIndex, -1);
                    savedCursor.reset();
                    scrollOffset = accumulatedOffset = 0;
                    hasPendingUpdate = true;
                    backPageIndex = currentIndex;
                    currentIndex = ++currentIndex % 2;
                    animate = true;
                    if (animatingTurn) {
                        flipPending = true;
                        isDoubleTap = false;
                    } else if (flipPending) {
                        flipPending = false;
                        adPage.reset();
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

    public int getSelectionStart() {
        return selStartLine >= 0 && selStartChar >= 0 ? layout.lines.get(selStartLine).offset + selStartChar : -1;
    }

    public int getTouchedLine(MotionEvent event) {
        int dragOffset = 0;
        this.eventHandler.removeMessages(1);
        if (this.layout.lines.size() > 0 && (this.showGrid || this.bottomHandleVisible)) {
            float x = event.getX();
            float y = event.getY();
            if (this.lastMotionEvent == null) {
                this.lastMotionEvent = MotionEvent.obtain(event);
            } else {
                this.lastMotionEvent.setLocation(x, y);
            }
            int topLimit = this.topHandleLimit;
            int bottomLimit = this.viewHeight - this.bottomHandleLimit;
            boolean oneHandle;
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
                if (y < top) {
                    line = this.cursor.line;
                    ChartModel.Line first = this.layout.lines.get(line);
                    if (first.type == ChartModel.TYPE_IMAGE || first.type == ChartModel.TYPE_RULE || first.length - first.firstChar - first.endTrim <= 0) {
                        line = -1;
                    }
                } else if (!(y >= bottom)) {
                    line = this.cursor.line;
                    float lineTop = top;
                    while (line < this.anchorIndex) {
                        ChartModel.Line current = this.layout.lines.get(line);
                        float lineBottom = current.top + current.height;
                        float nextTop = ((current.tall ? this.tallLineHeight : this.lineHeight) + (current.hasExtraSpace() ? this.extraLineHeight : 0)) / 2 + lineBottom;
                        if (!(y >= lineTop) || !(y < nextTop)) {
                            line++;
                            lineTop = nextTop;
                            continue;
                        }
                        if (current.type != 10 && current.type != 39 && current.length - current.firstChar - current.endTrim > 0) {
                            break findLine;
                        }
                        break;
                    }
                    line = -1;
                } else {
                    line = this.anchorIndex - 1;
                    ChartModel.Line last = this.layout.lines.get(line);
                    if (last.type == ChartModel.TYPE_IMAGE || last.type == ChartModel.TYPE_RULE || last.length - last.firstChar - last.endTrim <= 0) {
                        line = -1;
                    }
                }
            }
            if (line != -1) {
                if (this.showGrid && !this.bottomHandleVisible) {
                    if (line > this.selEndLine) {
                        line = this.selEndLine;
                    }
                } else if (!this.showGrid && this.bottomHandleVisible && line < this.selStartLine) {
                    line = this.selStartLine;
                }
                ChartModel.Line selected = this.layout.lines.get(line);
                int charIndex = selected.firstChar + 1;
                int textEnd = selected.length - selected.endTrim;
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
                    charIndex = selected.length - 1 - selected.endTrim;
                }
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
                    int startChar = line == this.selEndLine && charIndex > this.selEndChar ? this.selEndChar : charIndex;
                    this.selStartLine = line;
                    this.selStartChar = startChar;
                } else if (this.bottomHandleVisible) {
                    int endChar = line == this.selStartLine && charIndex < this.selStartChar ? this.selStartChar : charIndex;
                    this.selEndLine = line;
                    this.selEndChar = endChar;
                }
                renderPage(true);
                drawToSurface();
            } else if (dragOffset != 0) {
                renderPage(true);
                drawToSurface();
            }
        }
        return dragOffset;
    }

    public long layoutPrevious(Object content, int readType, String tag) {
        return this.layout.layoutPrevious(content, readType, tag);
    }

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
                if (line.type != 10 && line.type != 39) {
                    if (i == this.selStartLine) {
                        int charCount = line.length - 1;
                        boolean singleLine;
                        if (this.selStartLine == this.selEndLine) {
                            singleLine = true;
                            charCount = this.selEndChar;
                        } else {
                            singleLine = false;
                        }
                        stringBuilder.append(line.text.substring(this.selStartChar, charCount + 1));
                        if (!singleLine && line.tall) {
                            stringBuilder.append('\n');
                        }
                    } else if (i > this.selStartLine && i < this.selEndLine) {
                        stringBuilder.append(line.text);
                        if (line.tall) {
                            stringBuilder.append('\n');
                        }
                    } else if (i == this.selEndLine) {
                        stringBuilder.append(line.text.substring(0, this.selEndChar + 1));
                    }
                }
            }
            if (stringBuilder.length() > 0 && stringBuilder.charAt(stringBuilder.length() - 1) == '\n') {
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            }
            string = stringBuilder.toString();
        }
        return string;
    }

    public Map<String, Object> getEpubChapterInfo(int[] position) {
        int index = this.cursor.line;
        Map<String, Object> entry = null;
        boolean found = false;
        ChartModel.Line line = this.layout.lines.get(index);
        if (line.hasLinks()) {
            Iterator<String> linkKeys = line.links.keySet().iterator();
            while (linkKeys.hasNext()) {
                entry = EpubReader.getInstance().lookup(position, linkKeys.next());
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
                if (line2.hasExtraSpace()) {
                    break;
                }
                if (line2.hasLinks()) {
                    Iterator<String> linkKeys = line2.links.keySet().iterator();
                    while (linkKeys.hasNext()) {
                        entry = EpubReader.getInstance().lookup(position, linkKeys.next());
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
            entry = EpubReader.getInstance().lookup(position, null);
        }
        if (entry == null) {
            position[0] = -1;
        }

        return entry;
    }

    public void prepare() {
        this.layout.lines.clear();
        notifyPageChanged();
    }

    public void flingScroll(float vel, MotionEvent event) {
        if (this.autoTurning) {
            onMoveEvent(event);
        } else {
            this.hasPendingUpdate = false;
            if (vel < 0.0f) {
                this.allowFrontFlip = false;
                if (this.allowBackFlip) {
                    refreshPage(false);
                    return;
                }
                this.animate = true;
                float maxDist = this.viewHeight - this.headerHeight2 - this.headerHeight - this.topPadding - this.bottomPadding - this.bottomInset;
                this.centerY = 0.0f;
                float gap1 = measureGap(this.cursor.line, this.layout.lines.size()) + this.accumulatedOffset - (maxDist - this.bottomLineOffset);
                if (gap1 <= 0.0f) {
                    return;
                }
                this.animationState = 1;
                this.scroller.fling(0, (int) this.centerY, 0, (int) -vel, 0, 0, (int) this.centerY, (int) gap1);
            } else {
                this.allowBackFlip = false;
                if (this.allowFrontFlip) {
                    refreshPage(false);
                    return;
                }
                this.animate = false;
                this.animationState = 1;
                this.centerY = measureGap(0, this.cursor.line) - this.accumulatedOffset;
                if (this.centerY <= 0.0f) {
                    return;
                }
                this.scroller.fling(0, (int) this.centerY, 0, (int) -vel, 0, 0, 0, (int) this.centerY);
            }
            invalidate();
        }
    }

    public void setParagraphSpacing(float scale, boolean clear) {
        this.paragraphSpacingScale = scale;
        this.tallLineHeight = (int) (((float) this.lineHeight) * scale);
        if (clear) {
            findLastPageStart();
            this.cursor.set(this.cursor.line, -1);
            this.cursorHistory.clear();
        }
    }

    public void setScrollOffset(int offset) {
        resetLayout();
        this.layout.rebuild();
        findLastPageStart();
        int position = 0;
        for (ChartModel.Line line : this.layout.lines) {
            if (offset >= line.offset + line.length) {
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
            stopScrolling();
            findLastPageStart();
            this.cursor.set(this.cursor.line, -1);
            this.cursorHistory.clear();
        }
    }

    public void onLongPress(MotionEvent motionEvent) {
        if (!this.selectionMode) {
            if (handleTouch(motionEvent) == 1) {
                togglePanel();
            }
        }
    }

    public void addHeadSegment(ChartModel.Style style) {
        this.layout.addHeadSegment(style);
    }

    public void setItalic(boolean fontItalic) {
        if (fontItalic) {
            this.layout.textPaint.setTextSkewX(-0.25f);
            this.layout.textPaint2.setTextSkewX(-0.25f);
            return;
        }
        this.layout.textPaint.setTextSkewX(0.0f);
        this.layout.textPaint2.setTextSkewX(0.0f);
    }

    public boolean hasContent() {
        return this.layout.lines != null && this.layout.lines.size() > 0;
    }

    public boolean handleTouch3(MotionEvent motionEvent) {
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
                        refreshPage(Math.abs(this.downPoint.x - motionEvent.getX()) > ReaderDataStore.ReaderSettings.fontHeight + 10);
                    } else if (this.downPoint.x - motionEvent.getX() > ((float) (this.viewWidth / 10))) {
                        this.hasPendingUpdate = false;
                        this.scrollOffset = 0.0f;
                        this.accumulatedOffset = 0.0f;
                        this.animationState = 2;
                        if (ReaderDataStore.ReaderSettings.gestureType == 0) {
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

    public boolean previousPage(boolean forward) {
        boolean result = true;
        if (!this.turnPageAnim) {
            forward = false;
        }

        if (this.autoTurning) {
            this.isDoubleTap = false;
            this.animatingTurn = false;
            result = false;
        } else if (this.flipPending && this.adPage != null) {
            this.flipAttempts = 0;
            this.savedCursor.set(this.cursor);
            this.hasPendingUpdate = true;
            this.backPageIndex = this.currentIndex;
            this.currentIndex = (this.currentIndex + 1) % 2;
            this.animate = false;
            this.isDoubleTap = false;
            this.flipPending = false;
            this.animatingTurn = true;
            drawOverlay(this.adPage);
            if (forward) {
                startPageTurn();
            } else {
                drawToSurface();
            }
        } else {
            if (!this.animatingTurn && this.allowTurnDrag && this.cursor.line > 0) {
                ChartModel.Line currentLine = this.layout.lines.get(this.cursor.line);
                ChartModel.Line prevLine = this.layout.lines.get(this.cursor.line - 1);
                if (currentLine.isChapterStart() && prevLine.isChapterEnd()) {
                    this.flipAttempts++;
                    if (this.flipAttempts >= this.chapterCountDefault) {
                        OverlayHolder chapterOverlay = getPendingOverlay();
                        if (chapterOverlay != null) {
                            this.flipAttempts = 0;
                            this.savedCursor.set(this.cursor);
                            this.hasPendingUpdate = true;
                            this.backPageIndex = this.currentIndex;
                            this.currentIndex = (this.currentIndex + 1) % 2;
                            this.animate = false;
                            this.isDoubleTap = false;
                            this.flipPending = false;
                            this.animatingTurn = true;
                            this.adPage = chapterOverlay;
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
                this.savedCursor.reset();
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
            this.scrollController.onPageChanged(Integer.MIN_VALUE, 0, 0, 1);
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
                        this.listener.onBookEnd(false, false);
                    }
                    this.allowFrontFlip = false;
                }
                this.animatingTurn = false;
                result = false;
            } else {
                if (!atStart) {
                    currentLine = this.layout.lines.get(this.cursor.line);
                }
                this.savedCursor.set(this.cursor);
                if (atStart) {
                    this.cursor.set(0, -1);
                } else if (!this.cursorHistory.isEmpty()) {
                    this.cursor = this.cursorHistory.pop();
                } else {
                    int lineIndex = this.cursor.line;
                    if (ReaderDataStore.ReaderSettings.reserveLine) {
                        if (ReaderDataStore.ReaderSettings.readMode != 1) {
                            if (currentLine.type == 10) {
                                lineIndex--;
                            } else {
                                ChartModel.Line prevLine = this.layout.lines.get(lineIndex - 1);
                                if (ReaderDataStore.ReaderSettings.chapterNewBegin && prevLine.isChapterEnd()) {
                                    lineIndex--;
                                }
                            }
                        } else if (currentLine.type == 10 && this.topPadding + this.headerHeight2 + this.headerHeight - currentLine.top < currentLine.height * 0.33F) {
                            lineIndex--;
                        }
                    } else {
                        lineIndex--;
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
                    this.adPage.reset();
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

    public int getSelectionEnd() {
        return (this.selEndLine < 0 || this.selEndChar < 0) ? -1 : this.layout.lines.get(this.selEndLine).offset + this.selEndChar;
    }

    public long layoutNext(Object content, int readType, String tag) {
        return this.layout.layoutNext(content, readType, tag);
    }

    public void resetCursor(boolean clearPending) {
        cursor.set(cursor.line, -1);
        scrollOffset = 0.0F;
        accumulatedOffset = 0.0F;
        cursorHistory.clear();
        needsLayout = true;
        if (clearPending)
            hasPendingUpdate = false;
        notifyPageChanged();
    }

    public void layoutPage() {
        layout.layoutLines(activeCount == MAX_ACTIVE_COUNT, cursor.line, cursorLineFlag);
    }

    public void continueTurn() {
        if (animatingTurn) {
            if (adPage != null && adPage.isReady()) {
                drawOverlay(adPage);
                startPageTurn();
            }
        } else {
            refreshView();
            startPageTurn();
        }
    }

    public void allocatePageBitmaps() {
        if(pageBitmaps[0] != null){
            pageBitmaps[0].recycle();
        }
        pageBitmaps[0] = Bitmap.createBitmap(bitmapWidth, viewHeight, Bitmap.Config.RGB_565);
        if(pageBitmaps[1] != null){
            pageBitmaps[1].recycle();
        }
        pageBitmaps[1] =  Bitmap.createBitmap(bitmapWidth, viewHeight, Bitmap.Config.RGB_565);

        if(canvases[0] == null){
            canvases[0] = new Canvas(pageBitmaps[0]);
        }else{
            canvases[0].setBitmap(pageBitmaps[0]);
        }
        if(canvases[1] == null){
            canvases[1] = new Canvas(pageBitmaps[1]);
        }else{
            canvases[1].setBitmap(pageBitmaps[1]);
        }

        System.gc();

        ChartModel.Line line = getCurrentLine();
        if(line != null){
            pendingCharPosition = line.offset;
        }
    }

    public boolean stopScrolling() {
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
            return true;
        }
        return false;
    }

    public void drawToSurface() {
    	Canvas canvas = surfaceHolder.lockCanvas();
    	if(canvas != null){
        	canvas.drawBitmap(pageBitmaps[currentIndex], 0.0F, 0.0F, null);
        	surfaceHolder.unlockCanvasAndPost(canvas);
    	}
    }

    public void refreshPage(boolean notifyListener) {
        allowBackFlip = false;
        allowFrontFlip = false;
        refreshView();
        drawToSurface();

        if (notifyListener && listener != null)
            listener.onBookEnd(animate, true);
    }

    public void showBookHead() {
        autoTurning = ReaderDataStore.ReaderSettings.perfectCover;
    }

    public void hideBookHead() {
        autoTurning = false;
    }

    public void setFontSize(int size) {
        layout.setTextSize(size);
        textDescent = activeCount != 0 && activeCount != MAX_ACTIVE_COUNT ? layout.getPaint(ChartModel.TYPE_TEXT).descent() + 4.0F : layout.getPaint(ChartModel.TYPE_TEXT).descent();
        updateLinesPerPage();
        rowHeight = layout.baseLineHeight + lineHeight;
    }

    public void flipPage(boolean isNext) {
        scrollController.onPageSettled();

		if (isNext) {
			if (animatingTurn) {
				cursor.set(savedCursor);
				savedCursor.reset();
				flipAttempts = stashedChapterCount;
				stashedChapterCount = 0;
				isDoubleTap = false;
				flipPending = true;
				animatingTurn = false;
				backPageIndex = currentIndex;
				currentIndex = ++currentIndex % 2;
				refreshView();
				drawToSurface();
			}else{
				if (isDoubleTap) {
					cursorHistory.push(cursor.copy());
					savedCursor.reset();
					isDoubleTap = false;
					flipPending = false;
					animatingTurn = true;
					backPageIndex = currentIndex;
					currentIndex = ++currentIndex % 2;
					drawOverlay(adPage);
					drawToSurface();
				}else{
					cursorHistory.push(cursor.copy());
			        cursor.set(savedCursor);
					animate = true;
					backPageIndex = currentIndex;
					currentIndex = ++currentIndex % 2;
					refreshView();
					drawToSurface();
				}
			}
		} else {
			if (animatingTurn) {
				if (!cursorHistory.isEmpty())
					cursor = cursorHistory.pop();
				flipAttempts = stashedChapterCount;
				stashedChapterCount = 0;
				savedCursor.reset();
				isDoubleTap = true;
				flipPending = false;
				animatingTurn = false;
				backPageIndex = currentIndex;
				currentIndex = ++currentIndex % 2;
				refreshView();
				drawToSurface();
			} else {
				if (flipPending) {
					savedCursor.reset();
					isDoubleTap = false;
					flipPending = false;
					animatingTurn = true;
					backPageIndex = currentIndex;
					currentIndex = ++currentIndex % 2;
					drawOverlay(adPage);
					drawToSurface();
				}else{
					if (!cursorHistory.isEmpty())
						cursor = cursorHistory.pop();

					animate = false;
					backPageIndex = currentIndex;
					currentIndex = ++currentIndex % 2;
					refreshView();
					drawToSurface();
				}
			}
		}
	}

    public boolean isSurfaceReady() {
        return surfaceReady;
    }

    public boolean handlePageTurn() {
        boolean handled = true;
        if (this.autoTurning) {
            this.isDoubleTap = false;
            this.flipPending = false;
            this.animatingTurn = false;
            handled = false;
        }
        // An overlay waits ahead of the current page: show it
        else if (this.flipPending && this.adPage != null) {
            this.savedCursor.set(this.cursor);
            this.backPageIndex = this.currentIndex;
            this.currentIndex = ++this.currentIndex % 2;
            this.animate = false;
            this.isDoubleTap = false;
            this.flipPending = false;
            this.animatingTurn = true;
            this.drawOverlay(this.adPage);
        }
        else {
            if (!this.animatingTurn && this.allowTurnDrag && this.cursor.line > 0) {
                ChartModel.Line current = this.layout.lines.get(this.cursor.line);
                ChartModel.Line previous = this.layout.lines.get(this.cursor.line - 1);
                // Count chapter starts passed; after enough of them an overlay page is shown
                if (current.isChapterStart() && previous.isChapterEnd()) {
                    this.flipAttempts++;
                    if (this.flipAttempts >= this.chapterCountDefault) {
                        OverlayHolder nextOverlay = this.getPendingOverlay();
                        if (nextOverlay != null) {
                            this.stashedChapterCount = this.flipAttempts;
                            this.flipAttempts = 0;
                            this.savedCursor.set(this.cursor);
                            this.backPageIndex = this.currentIndex;
                            this.currentIndex = ++this.currentIndex % 2;
                            this.animate = false;
                            this.isDoubleTap = false;
                            this.flipPending = false;
                            this.animatingTurn = true;
                            this.adPage = nextOverlay;
                            this.drawOverlay(nextOverlay);
                            return handled;
                        }
                    }
                }
            }
            // Leaving the overlay back to the page before it
            else if (this.animatingTurn && !this.cursorHistory.isEmpty()) {
                this.cursor = this.cursorHistory.pop();
                this.savedCursor.reset();
                this.backPageIndex = this.currentIndex;
                this.currentIndex = ++this.currentIndex % 2;
                this.animate = false;
                this.isDoubleTap = true;
                this.flipPending = false;
                this.animatingTurn = false;
                this.refreshView();
                return handled;
            }
            this.allowFrontFlip = false;
            this.scrollController.onPageChanged(Integer.MIN_VALUE, 0, 0, 1);
            ChartModel.Line firstLine = null;
            // 1: the first line only partly fits above the content top
            int bookSpanState;
            if (this.layout.lines.size() <= 0) {
                this.allowFrontFlip = true;
                bookSpanState = 0;
            }
            else if (this.cursor.line <= 0) {
                firstLine = this.layout.lines.get(this.cursor.line);
                if (firstLine.top < this.topPadding + this.headerHeight2 + this.headerHeight) {
                    bookSpanState = 1;
                }
                else {
                    this.allowFrontFlip = true;
                    bookSpanState = 0;
                }
            }
            else {
                bookSpanState = 0;
            }

            if (this.allowFrontFlip) {
                this.backPageIndex = this.currentIndex;
                this.currentIndex = ++this.currentIndex % 2;
                this.animate = false;
                this.autoTurning = this.canCountdown();
                if (this.autoTurning) {
                    this.drawCover(-1);
                }
                else {
                    this.drawEndMarker(-1);
                }
                this.animatingTurn = false;
            }
            else {
                if (bookSpanState == 0) {
                    firstLine = this.layout.lines.get(this.cursor.line);
                }

                this.savedCursor.set(this.cursor);
                if (bookSpanState == 0) {
                    // Navigate to previous page
                    if (!this.cursorHistory.isEmpty()) {
                        this.cursor = this.cursorHistory.pop();
                    }
                    else {
                        int prevPageFirstLineIndex = this.cursor.line;
                        if (ReaderDataStore.ReaderSettings.reserveLine) {
                            if (ReaderDataStore.ReaderSettings.readMode != 1) {
                                if (firstLine.type == ChartModel.TYPE_IMAGE) {
                                    --prevPageFirstLineIndex;
                                }
                                else {
                                    ChartModel.Line previous = this.layout.lines.get(prevPageFirstLineIndex - 1);
                                    if (ReaderDataStore.ReaderSettings.chapterNewBegin && previous.isChapterEnd()) {
                                        --prevPageFirstLineIndex;
                                    }
                                }
                            }
                            else if (firstLine.type == ChartModel.TYPE_IMAGE && this.topPadding + this.headerHeight2 + this.headerHeight - firstLine.top < firstLine.height * 0.33F) {
                                --prevPageFirstLineIndex;
                            }
                        }
                        else {
                            --prevPageFirstLineIndex;
                            if (ReaderDataStore.ReaderSettings.readMode == 1) {
                                if (firstLine.type == ChartModel.TYPE_IMAGE && this.topPadding + this.headerHeight2 + this.headerHeight - firstLine.top > firstLine.height * 0.33F) {
                                    ++prevPageFirstLineIndex;
                                }
                                else if (firstLine.top < this.topPadding + this.headerHeight2 + this.headerHeight) {
                                    ++prevPageFirstLineIndex;
                                }
                            }
                        }

                        int[] localCharPos = {prevPageFirstLineIndex};
                        // Find line starting before the given character offset
                        int pageStartIndex = this.findIndexBefore(prevPageFirstLineIndex, true, localCharPos);
                        if (pageStartIndex < 0) {
                            localCharPos[0] = -1;
                            pageStartIndex = 0;
                        }
                        this.cursor.set(pageStartIndex, localCharPos[0]);
                    }
                }
                else {
                    this.cursor.set(0, -1);
                }

                this.backPageIndex = this.currentIndex;
                this.currentIndex = ++this.currentIndex % 2;
                this.animate = false;
                if (this.animatingTurn) {
                    this.isDoubleTap = true;
                    this.flipPending = false;
                }
                else if (this.isDoubleTap) {
                    this.isDoubleTap = false;
                    this.adPage.reset();
                }
                this.animatingTurn = false;
                this.refreshView();
            }
        }
        return handled;
    }

    public void cancelPendingDraw() {
        eventHandler.removeMessages(1);
    }

    @Override
	public boolean onTouch(View v, MotionEvent event) {
        boolean handled = true;
        if (hasContent() && cursor.isValid()) {
            int action = event.getAction();
            float temp_X = event.getX();
            float temp_Y = event.getY();

    	    if (selectionMode) {
    			switch (action) {
    			case MotionEvent.ACTION_DOWN:
    				if (hitTestButtons(event.getX(), event.getY())) {
    			        setSelectPanelActive(false);
    				}
    				else {
                        togglePanel();
    				}
    				break;
    			case MotionEvent.ACTION_UP:
    				cancelPendingDraw();
    				setSelectPanelActive(true);
    				break;
    			case MotionEvent.ACTION_MOVE:
    				getTouchedLine(event);
    				break;
    			default:
    				break;
    			}
    		} else if (action == 0) {
                velocityTracker.addMovement(event);
                scrollInterrupted = stopScrolling();
                handlePageTouch(event);
                downX = temp_X;
                downY = temp_Y;
                mayBeTap = true;
                ignoreMove = false;
                gestureState = 0;
                // Message 20 fires the long press
                eventHandler.removeMessages(20);
                eventHandler.sendMessageAtTime(Message.obtain(eventHandler, 20, MotionEvent.obtain(event)), event.getDownTime()
                        + tapTimeout + longPressTimeout);
            } else if (action == 2) {
                velocityTracker.addMovement(event);
                if (!ignoreMove) {
                    int i1 = (int) (downX - temp_X);
                    int i2 = (int) (downY - temp_Y);
                    if (mayBeTap) {
                        // 滑动距离大与TouchSlop值时取消长按事件
                        if (i1 * i1 + i2 * i2 > touchSlopSquare) {
                            downX = temp_X;
                            downY = temp_Y;
                            mayBeTap = false;
                            eventHandler.removeMessages(20);// 删除长按事件
                            if (gestureState == 0) {
                            	if(ReaderDataStore.ReaderSettings.readMode == 1){
                            		onDragged(i2, event);
                            	}else
                            		handlePageTouch(event);

                            } else if (Math.abs(i2) < Math.abs(i1) * 0.84) {
                                gestureState = 0;
                            }
                        }
                    }
                    else if (Math.abs(i1) >= 1 || Math.abs(i2) >= 1) {
                        downX = temp_X;
                        downY = temp_Y;
                    	if(ReaderDataStore.ReaderSettings.readMode == 1){
                       		onDragged(i2, event);
                       	}else
                       		handlePageTouch(event);
                    }
                }
            } else if (action == 1) {
                if (gestureState != 0) {
                }
                if (!ignoreMove) {
                    if (mayBeTap) {
                        eventHandler.removeMessages(20);// 删除长按事件
                        handleTap(event);
                    }
                    else if(ReaderDataStore.ReaderSettings.readMode == 1){
                        velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                        int yVelocity = (int) velocityTracker.getYVelocity();
                        if (Math.abs(yVelocity) > minFlingVelocity) {
                            flingScroll(yVelocity, event);
                        } else {
                            onMoveEvent(event);
                        }
                    }else
                        handlePageTouch(event);
                }
                velocityTracker.clear();
            }
        } else {
            if (gestureHandler != null)
                gestureHandler.handleTouchUp(event);
            handled = false;
        }
    	return handled;
    }

    public void setLineSpacing(int spacing) {
    	this.lineHeight = spacing;
		this.tallLineHeight = (int) (this.lineHeight * paragraphSpacingScale);
		updateLinesPerPage();
		findLastPageStart();
		cursor.set(cursor.line, -1);
        cursorHistory.clear();
	}

	public void updateLinesPerPage() {
		linesPerPage = (viewHeight + lineHeight - topPadding -  bottomPadding -  bottomInset - this.headerHeight2 - this.headerHeight) / (layout.baseLineHeight + lineHeight);
	}

    public void setPageBackgroundColor(int color) {
        if (backgroundBitmap != null) {
            backgroundBitmap = null;
            System.gc();
        }
        backgroundColor = color;
        int r = Color.red(color);
        r = (r < 50) ? 0 : (r - 50);
        int g = Color.green(color);
        g = (g < 50) ? 0 : (g - 50);
        int b = Color.blue(color);
        b = (b < 50) ? 0 : (b - 50);
        shadowColor = Color.argb(64, r, g, b);
        for (int i = 0; i < dirtyFlags.length; ++i)
            dirtyFlags[i] = true;
    }

    public void setAutoTurn(boolean ifAutoTurn) {
        backPageIndex = currentIndex;
        currentIndex = ++currentIndex % 2;

        if (ifAutoTurn) {
            if(ReaderDataStore.ReaderSettings.perfectCover){
                return ;
            }
            autoTurning = true;
            autoTurnEnabled = true;
            drawCover(-1);

        } else {
            autoTurning = false;
            autoTurnEnabled = false;
            refreshView();
        }

    	drawToSurface();
    }

    public void setTurnPageAnim(boolean flag) {
        turnPageAnim = flag;
    }

    public void setiADChapterCountDefault(int paramInt) {
        chapterCountDefault = paramInt;
    }

    public void setvCurBookInfo(BookData.BookInfo info) {
        bookInfo = info;
    }

    public void setvReadType(int paramInt) {
        displayMode = paramInt;
    }

    public void setSelectPanelItems(String[] tags) {
        selectPanel = new SelectPanelView(context, (RelativeLayout)getParent(), this, tags);
        remarkDialog = new RemarkDialog(this, context);
    }

	public void setOnTypesettingTouchListener(TouchHandler gestureHandler) {
    	this.gestureHandler = gestureHandler;
	}

	public void setOnSelectItemPanelListener(AdapterView.OnItemClickListener onSelectItemPanelListener) {
		selectPanel.setOnItemClickListener(onSelectItemPanelListener);
	}

	public void enableAdPage() {
		if (!allowTurnDrag) {
			allowTurnDrag = true;
			flipAttempts = 0;
			adPage = new OverlayHolder(getContext());
			adPage.layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		}
	}

    public void loadRemarkResources() {
        // Load remark colors and drawables if not already initialized
        if (this.dayRemarkColors == null) {
            // Day mode colors
            this.dayRemarkColors = new int[5];
            this.dayRemarkColors[0] = this.getContext().getResources().getColor(R.color.remark_color_one);
            this.dayRemarkColors[1] = this.getContext().getResources().getColor(R.color.remark_color_two);
            this.dayRemarkColors[2] = this.getContext().getResources().getColor(R.color.remark_color_three);
            this.dayRemarkColors[3] = this.getContext().getResources().getColor(R.color.remark_color_four);
            this.dayRemarkColors[4] = this.getContext().getResources().getColor(R.color.remark_color_five);
            // Night mode colors
            this.nightRemarkColors = new int[5];
            this.nightRemarkColors[0] = this.getContext().getResources().getColor(R.color.remark_color_one_night);
            this.nightRemarkColors[1] = this.getContext().getResources().getColor(R.color.remark_color_two_night);
            this.nightRemarkColors[2] = this.getContext().getResources().getColor(R.color.remark_color_three_night);
            this.nightRemarkColors[3] = this.getContext().getResources().getColor(R.color.remark_color_four_night);
            this.nightRemarkColors[4] = this.getContext().getResources().getColor(R.color.remark_color_five_night);
        }
        // Load drawable resources for remark tips (day and night)
        if (this.dayTipDrawable == null) {
            this.nightTipDrawable = this.getContext().getResources().getDrawable(R.drawable.core_remark_tip_night);
            this.dayTipDrawable = this.getContext().getResources().getDrawable(R.drawable.core_remark_tip_day);
        }
        // Set active colors based on night/day mode
        if (ReaderDataStore.ReaderSettings.nightMode) {
            // Night mode: use night colors and drawable
            this.crosshairDrawable = this.nightTipDrawable;
            this.activeRemarkColors = this.nightRemarkColors;
        }
        else {
            // Day mode: use day colors and drawable
            this.crosshairDrawable = this.dayTipDrawable;
            this.activeRemarkColors = this.dayRemarkColors;
        }
    }

    public RemarkDialog getRemarkDialog() {
        return remarkDialog;
    }

    public void resetLayout() {
        if (ReaderDataStore.ReaderSettings.horizontalMargin == -1) {
            horizontalPadding = (int) ((viewWidth + ReaderDataStore.ReaderSettings.charDistance) % (layout.charWidth + ReaderDataStore.ReaderSettings.charDistance) / 2.0F);
        } else {
            horizontalPadding = ReaderDataStore.ReaderSettings.horizontalMargin;
        }
        layout.setSize(viewWidth - horizontalPadding * 2, viewHeight - topPadding - bottomPadding - bottomInset - this.headerHeight2 - this.headerHeight);
    }

    public void notifyPageChanged() {
        backPageIndex = currentIndex;
        if (autoTurning) {
            hasPendingUpdate = true;
            refreshView();
            currentIndex = ++currentIndex % 2;
            drawCover(-1);
            drawToSurface();
        } else {
            continueTurn();
        }
    }

    public void clearSelection() {
        selStartChar = -1;
        selEndChar = -1;
        handlesVisible = false;
        cursor.set(cursor.line, -1);
        if (ReaderDataStore.ReaderSettings.readMode != 1) {
            scrollOffset = 0.0F;
            accumulatedOffset = 0.0F;
        }
        notifyPageChanged();
    }

    public void togglePanel() {
        selectionMode = !selectionMode;
        if (!selectionMode) {
            clearSelection();
            setSelectPanelActive(false);
        } else {
            selectPanel.show();
        }
    }

    public void setPendingScrollTarget(int i) {
        pendingCharPosition = i;
    }

    public Bitmap getCurrentBitmap() {
        return pageBitmaps[currentIndex];
    }

    public int getSelectRegionHeight() {
        int height = (int) (this.handleBounds.height() - (this.endHandle.getBounds().height() + this.startHandle.getBounds().height()));
        return height;
    }

    public int getiTextColor() {
        return textColor;
    }

    public int getiTitleTextColor() {
        return titleTextColor;
    }

    public BookData.BookInfo getvCurBookInfo() {
        return bookInfo;
    }

    public int getvReadType() {
        return displayMode;
    }

    public void setReadMode(int mode){
        activeCount = mode;
        findLastPageStart();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (surfaceReady && (bitmapWidth == width)) {
            if (viewHeight != height) {
                // A change by exactly the system bar inset keeps the current layout
                if (!hasStatusBarPadding() || (viewHeight - height != DensityUtil.getVerticalInset(getContext())) || layoutState == -1) {
                    viewHeight = height;
                    updateLinesPerPage();
                    clearRects();
                    applyDensityPadding(false);
                    allocatePageBitmaps();
                    findLastPageStart();
                    cursor.set(cursor.line, -1);
                    cursorHistory.clear();
                    notifyPageChanged();
                    layoutState = 0;
                }
            } else {
                notifyPageChanged();
            }
        } else if (!hasStatusBarPadding() || !surfaceReady || ((bitmapWidth - width) != DensityUtil.getHorizontalInset(getContext()))) {
            viewHeight = height;
            updateLinesPerPage();
            clearRects();
            viewWidth = width;
            bitmapWidth = width;
            applyDensityPadding(false);
            allocatePageBitmaps();
            layout.setSize(viewWidth - horizontalPadding * 2, viewHeight - topPadding - this.bottomPadding -  bottomInset - this.headerHeight2 - this.headerHeight);
            if (listener != null)
                listener.onPageReady();
            if (pendingCharPosition == Integer.MIN_VALUE) {
                notifyPageChanged();
            } else {
                seekToCharPosition(pendingCharPosition);
                pendingCharPosition = Integer.MIN_VALUE;
            }

            surfaceReady = true;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder arg0) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder arg0) {
    }

    public String getPageText() {
        StringBuilder buffer = new StringBuilder();
        for (int i = cursor.line; i < anchorIndex; ++i) {
            ChartModel.Line line = layout.lines.get(i);
            if (line.type != 39 && line.type != 10) {
                buffer.append(line.text);
                if (line.tall) {
                    buffer.append('\n');
                }
            }
        }
        return buffer.toString();
    }

    public void updateTime() {
        clock.setToNow();
        timeText = clock.format("%H:%M");
        if (scroller.isFinished() && !animating && !dragging && !animatingTurn) {
            drawContent();
            drawToSurface();
        }
    }

    public void updateOffset(int charOffset) {
        resetLayout();
        layout.rebuild();
        findLastPageStart();
        Iterator<ChartModel.Line> iterator = layout.lines.iterator();
        int targetLine = 0;
        while (true) {
            if (!iterator.hasNext()) {
                // offset lies past the last line: start from the first one
                targetLine = 0;
                break;
            }
            ChartModel.Line line = iterator.next();
            if (charOffset < line.offset + line.length) {
                break;
            }
            ++targetLine;
        }

        if (targetLine < 0) {
            targetLine = 0;
        }

        anchorIndex += targetLine - cursor.line;
        cursor.set(targetLine, -1);
        cursorHistory.clear();
        layoutPage();
        scrollOffset = 0.0F;
        lastSelectedY = Integer.MIN_VALUE;
        currentText = "";
        allowBackFlip = false;
        allowFrontFlip = false;
    }

    public void setBottomPadding(int spacing, boolean reset) {
        bottomPadding = spacing;
        if (reset) {
            stopScrolling();
            findLastPageStart();
            cursor.set(cursor.line, -1);
            cursorHistory.clear();
        }
    }

    public void addTailSegment(ChartModel.Style style) {
        layout.addTailSegment(style);
    }

    public void setBoldText(boolean bold) {
        layout.textPaint.setFakeBoldText(bold);
    }

    public boolean isNearStart() {
        return cursor.line < linesPerPage * 2;
    }

    public boolean handleLinkTouch(MotionEvent ev) {
        if (this.animatingTurn) {
            return this.listener != null && this.listener.onAdTouch(ev);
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
                    ChartModel.ChartItem item = clickableIcons.get(iconIndex);
                    chartItemRect.set(item.bounds.left - horizontalSlop, item.bounds.top - verticalSlop, item.bounds.right + horizontalSlop, item.bounds.bottom + verticalSlop);
                    if (chartItemRect.contains((int) touchX, (int) touchY)) {
                        eventHandler.removeMessages(50005);
                        eventHandler.obtainMessage(50005, item).sendToTarget();
                        return true;
                    }
                }

                int bottomLimit = viewHeight - bottomPadding - bottomInset;
                RectF pageContentRect = new RectF(
                        horizontalPadding, headerHeight2 + headerHeight + topPadding,
                        viewWidth - horizontalPadding,
                        headerHeight2 + headerHeight + topPadding
                );

                int i;
                ChartModel.Line selectedLine = null;
                for (i = cursor.line; i < lineCount && i < anchorIndex; ++i) {
                    ChartModel.Line currentLine = layout.lines.get(i);
                    pageContentRect.top = pageContentRect.bottom;
                    pageContentRect.left = horizontalPadding + currentLine.charX[currentLine.firstChar];
                    pageContentRect.right = horizontalPadding + currentLine.charX[currentLine.length - currentLine.endTrim];
                    pageContentRect.bottom = currentLine.top + currentLine.height + (currentLine.tall ? tallLineHeight : lineHeight) / 2;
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
                    if (selectedLine.hasRemark() && touchX >= horizontalPadding + selectedLine.charX[selectedLine.remarkStart] && touchX <= horizontalPadding + selectedLine.charX[selectedLine.remarkEnd + 1]) {
                        eventHandler.removeMessages(50004);
                        eventHandler.obtainMessage(50004, selectedLine.remarkId).sendToTarget();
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
        } else if (isDoubleTap && adPage != null) {
            backPageIndex = currentIndex;
            currentIndex = ++currentIndex % 2;
            this.animate = true;
            if (ReaderDataStore.ReaderSettings.readMode != 1) {
                cursorHistory.push(cursor.copy());
            }

            savedCursor.reset();
            isDoubleTap = false;
            flipPending = false;
            animatingTurn = true;
            drawOverlay(adPage);
            return true;
        } else {
            ChartModel.Line nextLine;
            if (!animate && !animatingTurn && allowTurnDrag && layout.lines.size() > anchorIndex) {
                nextLine = layout.lines.get(anchorIndex - 1);
                ChartModel.Line currentLine = layout.lines.get(anchorIndex);
                // between chapters: show the overlay page once enough turns have gone by
                if (nextLine.isChapterEnd() && currentLine.isChapterStart()) {
                    ++flipAttempts;
                    if (flipAttempts >= chapterCountDefault) {
                        OverlayHolder nextOverlay = getPendingOverlay();
                        if (nextOverlay != null) {
                            stashedChapterCount = flipAttempts;
                            flipAttempts = 0;
                            backPageIndex = currentIndex;
                            currentIndex = ++currentIndex % 2;
                            this.animate = true;
                            if (ReaderDataStore.ReaderSettings.readMode != 1) {
                                cursorHistory.push(cursor.copy());
                            }

                            savedCursor.reset();
                            isDoubleTap = false;
                            flipPending = false;
                            animatingTurn = true;
                            adPage = nextOverlay;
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
                refreshView();
                return true;
            }

            allowBackFlip = false;
            allowFrontFlip = false;
            this.autoTurning = false;
            scrollController.onPageChanged(Integer.MIN_VALUE, 1, 0, 0);
            nextLine = null;
            int lineIndex = anchorIndex;
            boolean isOutOfBounds;
            if (lineIndex <= 0) {
                allowBackFlip = true;
                isOutOfBounds = false;
            } else if (lineIndex >= layout.lines.size()) {
                nextLine = layout.lines.get(lineIndex - 1);
                if (nextLine.top + nextLine.height > viewHeight - bottomPadding - bottomInset) {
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
                        if (ReaderDataStore.ReaderSettings.readMode == 1) {
                            if (nextLine.type == ChartModel.TYPE_IMAGE && nextLine.top + nextLine.height - (viewHeight - bottomPadding - bottomInset) > nextLine.height * 0.33F) {
                                --lineIndex;
                            } else if (nextLine.height + nextLine.top > viewHeight - bottomPadding - bottomInset) {
                                --lineIndex;
                            }
                        }
                    } else if (ReaderDataStore.ReaderSettings.reserveLine) {
                        --lineIndex;
                        if (ReaderDataStore.ReaderSettings.readMode != 1) {
                            if (nextLine.type == ChartModel.TYPE_IMAGE) {
                                ++lineIndex;
                            } else if (ReaderDataStore.ReaderSettings.chapterNewBegin && nextLine.isChapterEnd()) {
                                ++lineIndex;
                            }
                        } else if (nextLine.type == ChartModel.TYPE_IMAGE && nextLine.top + nextLine.height - (viewHeight - bottomPadding - bottomInset) < nextLine.height * 0.33F) {
                            ++lineIndex;
                        }
                    } else if (ReaderDataStore.ReaderSettings.readMode == 1) {
                        if (nextLine.type == ChartModel.TYPE_IMAGE && nextLine.top + nextLine.height - (viewHeight - bottomPadding - bottomInset) > nextLine.height * 0.33F) {
                            --lineIndex;
                        } else if (nextLine.height + nextLine.top > viewHeight - bottomPadding - bottomInset) {
                            --lineIndex;
                        }
                    }
                }

                if (!animatingTurn && ReaderDataStore.ReaderSettings.readMode != 1) {
                    cursorHistory.push(cursor.copy());
                }

                cursor.set(lineIndex, -1);
                savedCursor.reset();
                scrollOffset = 0.0F;
                accumulatedOffset = 0.0F;
                backPageIndex = currentIndex;
                currentIndex = ++currentIndex % 2;
                this.animate = true;
                if (animatingTurn) {
                    flipPending = true;
                    isDoubleTap = false;
                } else if (flipPending) {
                    flipPending = false;
                    adPage.reset();
                }

                animatingTurn = false;
                refreshView();
                return true;
            }
        }
    }

    /**
     * Only acts on a ready surface. While the scroller runs, each frame is drawn from its current
     * position. Once it stops, the finish step for animationState runs a single time, because the
     * state is reset to 0.
     */
    @Override
    public void computeScroll() {
        super.computeScroll();
        if (surfaceReady) {
            if (scroller.computeScrollOffset() && animationState != 0) {
                if (hasPendingUpdate) {
                    int curX = scroller.getCurrX();
                    int curY = scroller.getCurrY();
                    invalidate();
                    drawTurn(curX, curY);
                } else {
                    if (ReaderDataStore.ReaderSettings.readMode == 0) {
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
                        float currentY = scroller.getCurrY();
                        scrollOffset = currentY - centerY;
                        invalidate();
                        renderPage(false);
                        centerY = currentY;
                    }
                }
            } else {
                if (animationState == 1) {
                    if (animate) {
                        scrollController.onPageChanged(0, 1, 0, 0);
                    } else {
                        scrollController.onPageChanged(0, 0, 0, 1);
                    }

                    anchorIndex = -1;
                    notifyPageChanged();
                } else if (animationState != 2) {
                    if (animationState == 3) {
                        swapPageBuffers();
                    }
                }

                animationState = 0;
            }
        }
    }

    public String getNearbyText() {
        StringBuilder buffer = new StringBuilder();
        int endIndex = cursor.line + 5 > anchorIndex - 1 ? anchorIndex - 1 : cursor.line + 5;

        for (int i = cursor.line; i <= endIndex; ++i) {
            ChartModel.Line line = layout.lines.get(i);
            buffer.append(line.text);
            if (line.tall) {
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
        layout.rebuild();
        findLastPageStart();
        Iterator<ChartModel.Line> iterator = layout.lines.iterator();
        int lineIndex = 0;
        while (true) {
            if (!iterator.hasNext()) {
                // offset lies past the last line: start from the first one
                lineIndex = 0;
                break;
            }
            ChartModel.Line line = iterator.next();
            if (targetOffset >= line.offset + line.length) {
                ++lineIndex;
                continue;
            }

            // step back two lines when returning to the remembered line
            if (lastUpdateTime == line.remarkId && isReady) {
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

    public boolean isNearEnd() {
        return layout.lines.size() - anchorIndex < linesPerPage * 3;
    }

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
            } else if (ReaderDataStore.ReaderSettings.readMode == 1) {
                if (ReaderDataStore.ReaderSettings.movePageAction == 1) {
                    if (event.getRawX() > this.getWidth() / 2) {
                        navigateNext(true);
                    } else {
                        previousPage(true);
                    }
                } else if (ReaderDataStore.ReaderSettings.movePageAction == 2) {
                    if (event.getRawY() > this.getHeight() / 2) {
                        navigateNext(true);
                    } else {
                        previousPage(true);
                    }
                } else if (ReaderDataStore.ReaderSettings.movePageAction == 3) {
                    if (event.getRawY() > this.getHeight() * 2 / 3 && event.getRawX() > this.getWidth() / 5) {
                        navigateNext(true);
                    } else if (event.getRawY() < this.getHeight() / 3 && event.getRawX() < this.getWidth() * 4 / 5) {
                        previousPage(true);
                    }
                } else if (ReaderDataStore.ReaderSettings.movePageAction == 4) {
                    if (event.getRawY() > this.getHeight() * 2 / 3 && event.getRawX() < this.getWidth() * 4 / 5) {
                        navigateNext(true);
                    } else if (event.getRawY() < this.getHeight() / 3 && event.getRawX() > this.getWidth() / 5) {
                        previousPage(true);
                    }
                } else if (ReaderDataStore.ReaderSettings.movePageAction == 5) {
                    navigateNext(true);
                }
            } else {
                handleDefaultTap(event);
            }
        }

        return consumed;
    }

    /**
     * Bitmaps that are null or already recycled are skipped, and so is the current page, which the
     * reader's finish() hands to the shelf's book animation. The velocity tracker is left null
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
            if (bitmap != null && !bitmap.isRecycled() && i != currentIndex) {
                bitmap.recycle();
            }
        }

        backgroundBitmap = null;
    }

    public void applyDensityPadding(boolean buttonClicked) {
        if (buttonClicked) {
            ReaderDataStore.ReaderSettings.pageEdgeOn = !ReaderDataStore.ReaderSettings.pageEdgeOn;
        }

        if (ReaderDataStore.ReaderSettings.pageEdgeOn) {
            switch (getResources().getDisplayMetrics().densityDpi) {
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
        dirtyFlags[0] = true;
        dirtyFlags[1] = true;
        dirtyFlags[2] = true;
    }

    /**
     * A tap in page mode. handlePageTouch has had the down event and no drag since, so on this up
     * event it turns by the movePageAction zones (or the curl renderer's tap zones).
     */
    private boolean handleDefaultTap(MotionEvent event) {
        return handlePageTouch(event);
    }

    /**
     * The host dropped its first loaded segment (size chars): its lines go, and the indexes of the
     * shown page move up by as many lines.
     */
    public void onFirstPageRemoved(int size) {
        int removed = layout.removeFirstSegment(size);
        cursor.line -= removed;
        anchorIndex -= removed;
    }

    /**
     * The host dropped its last loaded segment (size chars): its lines after the shown page go.
     */
    public void onLastPageRemoved(int size) {
        layout.removeLastSegment(size);
    }

    /**
     * The book could not be opened: the current buffer shows the message on an empty page, drawn
     * like drawEndMarker's, and is posted.
     */
    public void showLoadError() {
        Canvas c = canvases[currentIndex];
        if (c == null)
            return;
        c.save();
        c.clipRect(clipRect);
        if (backgroundBitmap != null)
            c.drawBitmap(backgroundBitmap, null, clipRect, null);
        else
            c.drawColor(backgroundColor);
        c.restore();
        TextPaint paint = layout.getPaint(ChartModel.TYPE_TEXT);
        paint.setColor(infoTextColor);
        Paint.Align align = paint.getTextAlign();
        paint.setTextAlign(Paint.Align.CENTER);
        c.drawText("本书无法打开", viewWidth / 2, viewHeight / 2, paint);
        paint.setTextAlign(align);
        drawToSurface();
    }

    public void refresh() {
        notifyPageChanged();
    }

    public boolean turnNextPage(boolean animate) {
        return navigateNext(animate);
    }

    public boolean turnPreviousPage(boolean animate) {
        return previousPage(animate);
    }

	class CurlRenderer {
		float midX;
		float midY;
		float foldAngle;
		boolean isFlippingRight;
		float foldWidth;
		PointF dragOrigin = new PointF();

		PointF anchorPoint = new PointF();
		PointF controlPoint1 = new PointF();
		PointF bezierPoint1 = new PointF();
		PointF curlPoint1 = new PointF();

		PointF cornerPointA = new PointF();
		PointF cornerPointB = new PointF();
		PointF bezierPoint2 = new PointF();
		PointF curlPoint2 = new PointF();

		// values of the 3x3 matrix that mirrors the back of the curled page
		float[] colorMatrixValues = {0, 0, 0,
				0, 0, 0,
				0, 0, 1 };

		float curlLength = (float) Math.hypot(PageFlipView.this.viewWidth, PageFlipView.this.viewHeight);

		private int cornerX = 0;
		private int cornerY = 0;
		private Path frontPagePath = new Path();
		private Path backPagePath = new Path();

		Paint shadowPaint;
		ColorMatrixColorFilter shadowColorFilter;
		Matrix shadowMatrix;

		public CurlRenderer() {
			initGradients();
			shadowPaint = new Paint();
			shadowPaint.setStyle(Paint.Style.FILL);

			// color matrix to apply to the page as it turns
			ColorMatrix colorMatrix = new ColorMatrix();
			colorMatrix.set(new float[] {
					0.55f, 0, 0, 0, 80,
					0, 0.55f, 0, 0, 80,
					0, 0, 0.55f, 0, 80,
					0, 0, 0, 0.2f, 0 });
			shadowColorFilter = new ColorMatrixColorFilter(
					colorMatrix);
			shadowMatrix = new Matrix();

			downPoint.x = 0.01f;
			downPoint.y = 0.01f;
		}

		// Animates the page from the touch point off the screen or back to its corner.
		private void startScroll(int dur) {
			int endx;
			if (isBackFlip()) {
				endx = (int) (PageFlipView.this.viewWidth - downPoint.x + PageFlipView
						.this.viewWidth);
			} else {
				endx = -(int) (PageFlipView.this.viewWidth + downPoint.x);
			}

			int endy;
			if (cornerY > 0) {
				endy = (int) (PageFlipView.this.viewHeight - downPoint.y - 1);
			} else {
				endy = (int) (1 - downPoint.y);
			}
			PageFlipView.this.scroller.startScroll((int) downPoint.x,
					(int) downPoint.y, endx, endy, dur);
		}

		// Draws the shadow that the fold (between the top of the
		// page you're looking at, and the back of it) casts onto that page.
		private void drawFoldShadow(Canvas canvas, Bitmap b) {
			backPagePath.reset();
			backPagePath.moveTo(anchorPoint.x, anchorPoint.y);
			backPagePath.lineTo(bezierPoint1.x, bezierPoint1.y);
			backPagePath.lineTo(bezierPoint2.x, bezierPoint2.y);
			backPagePath.lineTo(cornerPointA.x, cornerPointA.y);
			backPagePath.lineTo(cornerX, cornerY);
			backPagePath.close();

			// total degrees to rotate the shadow along the fold
			double dx = controlPoint1.x - cornerX;
			double dy = cornerPointB.y - cornerY;
			foldAngle = (float) Math.toDegrees(Math.atan2(dx, dy));

			int shadowStartsX;
			int shadowEndsX;
			GradientDrawable shadow;
			if (isFlippingRight) {
				shadowStartsX = (int) (anchorPoint.x);
				shadowEndsX = (int) (anchorPoint.x + foldWidth / 4);
				shadow = leftFoldShadow;
			} else {
				shadowStartsX = (int) (anchorPoint.x - foldWidth / 4);
				shadowEndsX = (int) (anchorPoint.x);
				shadow = rightFoldShadow;
			}
			canvas.save();
			canvas.clipPath(frontPagePath);
			canvas.clipPath(backPagePath, Region.Op.INTERSECT);
			canvas.drawBitmap(b, 0, 0, null);
			// rotate and draw shadow:
			canvas.rotate(foldAngle, anchorPoint.x, anchorPoint.y);

			shadow.setBounds(shadowStartsX, (int) (anchorPoint.y), shadowEndsX,
					(int) (curlLength + anchorPoint.y));
			shadow.draw(canvas);
			canvas.restore();

		}

		private void drawFrontPage(Canvas c, Bitmap b, Path clipPath) {
			frontPagePath.reset();
			frontPagePath.moveTo(anchorPoint.x, anchorPoint.y);
			frontPagePath.quadTo(controlPoint1.x, controlPoint1.y, curlPoint1.x, curlPoint1.y);
			frontPagePath.lineTo(downPoint.x, downPoint.y);
			frontPagePath.lineTo(curlPoint2.x, curlPoint2.y);
			frontPagePath.quadTo(cornerPointB.x, cornerPointB.y, cornerPointA.x, cornerPointA.y);
			frontPagePath.lineTo(cornerX, cornerY);
			frontPagePath.close();
			c.save();
			c.clipPath(clipPath, Region.Op.XOR);
			c.drawBitmap(b, 0, 0, null);
			c.restore();
		}

		GradientDrawable topEdgeShadow;
		GradientDrawable rightEdgeShadow;
		GradientDrawable bottomEdgeShadow;
		GradientDrawable leftEdgeShadow;

		GradientDrawable backShadowLeft;
		GradientDrawable backShadowRight;
		GradientDrawable rightFoldShadow;
		GradientDrawable leftFoldShadow;
		int [] leftShadowColors;
		int [] foldColors;

		private void initGradients() {
			// back shadows
			int [] colors = new int[2];
			colors[0] = 0x333333;
			colors[1] = 0xb0333333;
			backShadowLeft = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors);
			backShadowLeft.setGradientType(GradientDrawable.LINEAR_GRADIENT);
			backShadowRight = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
			backShadowRight.setGradientType(GradientDrawable.LINEAR_GRADIENT);

			// fold shadows
			leftShadowColors = new int[]{0xff111111, 0x111111};
			rightFoldShadow = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, leftShadowColors);
			rightFoldShadow.setGradientType(GradientDrawable.LINEAR_GRADIENT);

			leftFoldShadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, leftShadowColors);
			leftFoldShadow.setGradientType(GradientDrawable.LINEAR_GRADIENT);

			// edge shadows
			foldColors = new int[]{0x80111111, 0x111111};
			leftEdgeShadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, foldColors);
			leftEdgeShadow.setGradientType(GradientDrawable.LINEAR_GRADIENT);

			rightEdgeShadow = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, foldColors);
			rightEdgeShadow.setGradientType(GradientDrawable.LINEAR_GRADIENT);

			topEdgeShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, foldColors);
			topEdgeShadow.setGradientType(GradientDrawable.LINEAR_GRADIENT);

			bottomEdgeShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, foldColors);
			bottomEdgeShadow.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		}

		// Draws the back of the page being curled, mirrored and darkened,
		// with a shadow along the fold.
		private void drawBackShadow(Canvas canvas, Bitmap b) {
			float width = Math.abs((int) (anchorPoint.x + controlPoint1.x) / 2 - controlPoint1.x);
			float height = Math.abs((int) (cornerPointA.y + cornerPointB.y) / 2 - cornerPointB.y);
			float shadowWidth = Math.min(width, height);
			backPagePath.reset();
			backPagePath.moveTo(bezierPoint2.x, bezierPoint2.y);
			backPagePath.lineTo(bezierPoint1.x, bezierPoint1.y);
			backPagePath.lineTo(curlPoint1.x, curlPoint1.y);
			backPagePath.lineTo(downPoint.x, downPoint.y);
			backPagePath.lineTo(curlPoint2.x, curlPoint2.y);
			backPagePath.close();

			int shadowStartsX;
			int shadowEndsX;
			GradientDrawable shadow;
			if (isFlippingRight) {
				shadowStartsX = (int) (anchorPoint.x - 1);
				shadowEndsX = (int) (shadowWidth + anchorPoint.x + 1);
				shadow = backShadowRight;
			} else {
				shadowStartsX = (int) (anchorPoint.x - shadowWidth - 1);
				shadowEndsX = (int) (anchorPoint.x + 1);
				shadow = backShadowLeft;
			}

			canvas.save();
			canvas.clipPath(frontPagePath);
			canvas.clipPath(backPagePath, Region.Op.INTERSECT);
			// Color filter shadows the back page
			shadowPaint.setColorFilter(shadowColorFilter);
			// normalize the direction of the fold line
			float dx = (cornerX - controlPoint1.x);
			float dy = (cornerPointB.y - cornerY);
			float hypotenuse = (float) Math.hypot(dx, dy);
			dx /= hypotenuse;
			dy /= hypotenuse;

			colorMatrixValues[0] = 1 - 2 * dy * dy;
			colorMatrixValues[1] = dy * (2 * dx);
			colorMatrixValues[3] = colorMatrixValues[1];
			colorMatrixValues[4] = 1 - dx * (2 * dx);

			shadowMatrix.reset();
			shadowMatrix.setValues(colorMatrixValues);
			shadowMatrix.preTranslate(-controlPoint1.x, -controlPoint1.y);
			shadowMatrix.postTranslate(controlPoint1.x, controlPoint1.y);

			canvas.drawBitmap(b, shadowMatrix, shadowPaint);

			shadowPaint.setColorFilter(null);
			canvas.rotate(foldAngle, anchorPoint.x, anchorPoint.y);
			shadow.setBounds(shadowStartsX, (int) anchorPoint.y, shadowEndsX,
					(int) (anchorPoint.y + curlLength));

			shadow.draw(canvas);

			canvas.restore();
		}

		// Calculates the control, anchor, corner and bezier points of the curl
		// from the current touch point and the corner being turned.
		private void calculateCurve() {
			// midpoint between the touch point and the corner
			midX = (downPoint.x + cornerX) / 2;
			midY = (downPoint.y + cornerY) / 2;
			controlPoint1.x = midX - (cornerY - midY) * (cornerY - midY) / (cornerX - midX);
			controlPoint1.y = cornerY;
			cornerPointB.x = cornerX;
			cornerPointB.y = midY - (cornerX - midX) * (cornerX - midX) / (cornerY - midY);

			anchorPoint.x = controlPoint1.x - (cornerX - controlPoint1.x) / 2;
			anchorPoint.y = cornerY;
			if ((downPoint.x > 0 && downPoint.x < PageFlipView.this.viewWidth)
					&& (anchorPoint.x < 0 || anchorPoint.x > PageFlipView.this
							.viewWidth)) {
				// the anchor left the page: pull the touch point back so it stays inside
				if (anchorPoint.x < 0)
					anchorPoint.x = PageFlipView.this.viewWidth - anchorPoint.x;
				float at = Math.abs(cornerX - downPoint.x);
				float dt = PageFlipView.this.viewWidth * at / anchorPoint.x;
				downPoint.x = Math.abs(cornerX - dt);

				float f2 = Math.abs(cornerX - downPoint.x) * Math.abs(cornerY - downPoint.y) / at;
				downPoint.y = Math.abs(cornerY - f2);
				midX = (downPoint.x + cornerX) / 2;
				midY = (downPoint.y + cornerY) / 2;
				controlPoint1.x = midX - (cornerY - midY) * (cornerY - midY)
						/ (cornerX - midX);
				controlPoint1.y = cornerY;
				cornerPointB.x = cornerX;
				cornerPointB.y = midY - (cornerX - midX) * (cornerX - midX) / (cornerY - midY);
				anchorPoint.x = controlPoint1.x - (cornerX - controlPoint1.x) / 2;
			}
			cornerPointA.x = cornerX;
			cornerPointA.y = cornerPointB.y - (cornerY - cornerPointB.y) / 2;

			foldWidth = (float) Math.hypot(downPoint.x - cornerX, downPoint.y - cornerY);
			curlPoint1 = intersectLines(downPoint, controlPoint1, anchorPoint, cornerPointA);
			curlPoint2 = intersectLines(downPoint, cornerPointB, anchorPoint, cornerPointA);

			bezierPoint1.x = (anchorPoint.x + 2 * controlPoint1.x + curlPoint1.x) / 4;
			bezierPoint1.y = (2 * controlPoint1.y + anchorPoint.y + curlPoint1.y) / 4;
			bezierPoint2.x = (cornerPointA.x + 2 * cornerPointB.x + curlPoint2.x) / 4;
			bezierPoint2.y = (2 * cornerPointB.y + cornerPointA.y + curlPoint2.y) / 4;

		}

		// Find the intersection of lines
		public PointF intersectLines(PointF start1, PointF end1, PointF start2, PointF end2) {
			PointF point;
			if (((end1.y - start1.y) * (start2.x - end2.x)) - ((end1.x - end1.x) * (start2.y - end2.y)) == 0) {
				point = downPoint;
			} else {
				point = new PointF();
				point.x = (((end1.x - start1.x) * (start2.x - end2.x)) * (start2.y - start1.y)
								- (start2.x * (end1.x - start1.x) * (start2.y - end2.y))
								+ (start1.x * (end1.y - start1.y) * (start2.x - end2.x)))
						/ (((end1.y - start1.y) * (start2.x - end2.x)) - ((end1.x - start1.x) * (start2.y - end2.y)));
				point.y = (((end1.y - start1.y) * (start2.y - end2.y)) * (start2.x - start1.x)
						- (start2.y * (end1.y - start1.y) * (start2.x - end2.x)) + (start1.y
								* (end1.x - start1.x) * (start2.y - end2.y)))
						/ (((end1.x - start1.x) * (start2.y - end2.y)) - ((end1.y - start1.y) * (start2.x - end2.x)));
			}
			return point;
		}

		// Stops a running page animation.
		public void stopScroll() {
			if (!PageFlipView.this.scroller.isFinished()) {
				PageFlipView.this.scroller.abortAnimation();
			}
		}

		// Decides the flip direction and the corner being turned.
		public void updateDragState(float x, float y) {
			if (x > dragOrigin.x) {
				PageFlipView.this.flinging = false;
			} else if (x < dragOrigin.x) {
				PageFlipView.this.flinging = true;
			} else {
				if (dragOrigin.x < (PageFlipView.this.viewWidth / 2))
					PageFlipView.this.flinging = false;
				else
					PageFlipView.this.flinging = true;
			}
			cornerX = PageFlipView.this.viewWidth;
			if (y <= (PageFlipView.this.viewHeight / 2)) {
				cornerY = 0;
			} else {
				cornerY = PageFlipView.this.viewHeight;
			}
			// (0, height) or (width, 0)
			if ((cornerX == 0) && cornerY == PageFlipView.this.viewHeight
					|| (cornerX == PageFlipView.this.viewWidth && cornerY == 0))
				isFlippingRight = true;
			else
				isFlippingRight = false;

		}

		public void startFlip(int x, int y) {
			downPoint.x = dragOrigin.x = x;
			downPoint.y = dragOrigin.y = y;
			updateDragState(dragOrigin.x, dragOrigin.y);
			startScroll(ReaderDataStore.ReaderSettings.pageAnimTime);
		}

		// Draws the shadows along the curled edges of the page.
		public void drawCurlEdges(Canvas canvas) {
			double curlEdgeStartsAt = 0;
			if (isFlippingRight)
				curlEdgeStartsAt = Math.PI / 4
						- Math.atan2(controlPoint1.y - downPoint.y, downPoint.x - controlPoint1.x);
			else
				curlEdgeStartsAt = Math.PI / 4
						- Math.atan2(downPoint.y - controlPoint1.y, downPoint.x - controlPoint1.x);

			double diffX = Math.cos(curlEdgeStartsAt) * 35.35;
			double diffY = Math.sin(curlEdgeStartsAt) * 35.35;
			float phi = (float) (diffX + downPoint.x);
			float startY = 0;
			if (isFlippingRight)
				startY = (float) (diffY + downPoint.y);
			else
				startY = (float) (downPoint.y - diffY);
			backPagePath.reset();
			backPagePath.moveTo(phi, startY);
			backPagePath.lineTo(downPoint.x, downPoint.y);
			backPagePath.lineTo(controlPoint1.x, controlPoint1.y);
			backPagePath.lineTo(anchorPoint.x, anchorPoint.y);
			backPagePath.close();
			canvas.save();
			canvas.clipPath(frontPagePath, Region.Op.XOR);
			canvas.clipPath(backPagePath, Region.Op.INTERSECT);
			int shadowStartsX;
			int shadowEndsX;
			GradientDrawable curlEdgeShadow;
			if (isFlippingRight) {
				shadowStartsX = (int) (controlPoint1.x);
				shadowEndsX = (int) controlPoint1.x + 25;
				curlEdgeShadow = leftEdgeShadow;
			} else {
				shadowStartsX = (int) (controlPoint1.x - 25);
				shadowEndsX = (int) controlPoint1.x + 1;
				curlEdgeShadow = rightEdgeShadow;
			}
			double ca = Math.atan2(downPoint.x - controlPoint1.x, controlPoint1.y - downPoint.y);
			float degrees = (float) Math.toDegrees(ca);

			canvas.rotate(degrees, controlPoint1.x, controlPoint1.y);

			curlEdgeShadow.setBounds(shadowStartsX, (int) (controlPoint1.y - curlLength),
					shadowEndsX, (int) (controlPoint1.y));
			curlEdgeShadow.draw(canvas);
			canvas.restore();

			// shadow along the other curled edge
			backPagePath.reset();
			backPagePath.moveTo(phi, startY);
			backPagePath.lineTo(downPoint.x, downPoint.y);
			backPagePath.lineTo(cornerPointB.x, cornerPointB.y);
			backPagePath.lineTo(cornerPointA.x, cornerPointA.y);
			backPagePath.close();

			canvas.save();
			canvas.clipPath(frontPagePath, Region.Op.XOR);
			canvas.clipPath(backPagePath, Region.Op.INTERSECT);

			int shadowStartsY;
			int shadowEndsY;
			GradientDrawable curlBottomEdgeShadow;
			if (isFlippingRight) {
				shadowStartsY = (int) (cornerPointB.y);
				shadowEndsY = (int) (cornerPointB.y + 25);
				curlBottomEdgeShadow = topEdgeShadow;
			} else {
				shadowStartsY = (int) (cornerPointB.y - 25);
				shadowEndsY = (int) (cornerPointB.y + 1);
				curlBottomEdgeShadow = bottomEdgeShadow;
			}
			ca = Math.atan2(cornerPointB.y - downPoint.y, cornerPointB.x - downPoint.x);
			degrees = (float) Math.toDegrees(ca);

			canvas.rotate(degrees, cornerPointB.x, cornerPointB.y);
			float adjustY;
			if (cornerPointB.y < 0)
				adjustY = cornerPointB.y - PageFlipView.this.viewHeight;
			else
				adjustY = cornerPointB.y;
			int dist = (int) Math.hypot(cornerPointB.x, adjustY);
			if (dist > curlLength) {
				curlBottomEdgeShadow.setBounds((int) (cornerPointB.x - 25) - dist, shadowStartsY, (int) (cornerPointB.x + curlLength) - dist, shadowEndsY);
			} else {
				curlBottomEdgeShadow.setBounds((int) (cornerPointB.x - curlLength), shadowStartsY,
						(int) (cornerPointB.x), shadowEndsY);
			}

			curlBottomEdgeShadow.draw(canvas);

			canvas.restore();
		}

		// Called to figure out the next frame of the curl.
		public void drawFrame(Canvas canvas, float x, float y) {
			// Keep the touch point a little inside the page edge.
			downPoint.x = x;
			downPoint.y = y;

			if (isBackFlip()) {
				if (cornerY == 0) {
					downPoint.y = 1.09f;
				} else {
					downPoint.y = PageFlipView.this.viewHeight - 1.09f;
				}
			} else {
				if (dragOrigin.y <= PageFlipView.this.viewHeight / 4
						|| dragOrigin.y >= PageFlipView.this.viewHeight * 3 / 4) {
				} else {
					if (cornerY == 0) {
						downPoint.y = 1.09f;
					} else {
						downPoint.y = PageFlipView.this.viewHeight - 1.09f;
					}
				}
			}

			if (ReaderDataStore.ReaderSettings.nightMode) {
				if (ReaderDataStore.ReaderSettings.nightUseImgBg && backgroundBitmap != null)
					canvas.drawColor(backgroundBitmap.getPixel(0, 0));
				else
					canvas.drawColor(ReaderDataStore.ReaderSettings.nightBgColor);
			} else {
				if (ReaderDataStore.ReaderSettings.useImgBg && backgroundBitmap != null)
					canvas.drawColor(backgroundBitmap.getPixel(backgroundBitmap.getWidth() / 2,
							backgroundBitmap.getHeight() / 2));
				else
					canvas.drawColor(ReaderDataStore.ReaderSettings.bgColor);
			}
			// Figure out the new curve to apply to the page being flipped.
			calculateCurve();

			// Draw the new state of the page onto the canvas.
			if (isBackFlip()) {
				drawFrontPage(canvas, pageBitmaps[currentIndex], frontPagePath);
				drawFoldShadow(canvas, pageBitmaps[backPageIndex]);
				drawCurlEdges(canvas);
				drawBackShadow(canvas, pageBitmaps[currentIndex]);
			} else {
				drawFrontPage(canvas, pageBitmaps[backPageIndex], frontPagePath);
				drawFoldShadow(canvas, pageBitmaps[currentIndex]);
				drawCurlEdges(canvas);
				drawBackShadow(canvas, pageBitmaps[backPageIndex]);
			}

		}

		// True when the page was dragged far enough in the flip direction.
		public boolean shouldFinishFlip() {
			boolean finish = true;
			if (isBackFlip()) {
				if (!(downPoint.x > dragOrigin.x)
						|| !(Math.hypot(downPoint.x - dragOrigin.x, downPoint.y - dragOrigin.y) > PageFlipView.this.viewWidth / 16)) {
					finish = false;
				}
			} else if (!(downPoint.x < dragOrigin.x)
					|| !(Math.hypot(downPoint.x - dragOrigin.x, downPoint.y - dragOrigin.y) > PageFlipView.this.viewWidth / 16)) {
				finish = false;
			}
			return finish;
		}

		public boolean handleTouchEvent(MotionEvent event) {
			int act = event.getAction();

			if (event.getX() <= 0) {
				event.setLocation(1, event.getY());
			} else if (event.getX() >= PageFlipView.this.viewWidth) {
				event.setLocation(PageFlipView.this.viewWidth - 1, event.getY());
			}

			if (act == MotionEvent.ACTION_DOWN) {
				PageFlipView.this.dragging = false;
				stopScroll();
				if (PageFlipView.this.animationState == 2) {
					PageFlipView.this.notifyPageChanged();
					PageFlipView.this.animationState = 0;
				}
				downPoint.x = dragOrigin.x = event.getX();
				downPoint.y = dragOrigin.y = event.getY();

			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

				if (!PageFlipView.this.dragging) {
					PageFlipView.this.dragStarted = true;
					PageFlipView.this.isAnimating = PageFlipView.this.autoTurning;
					PageFlipView.this.dragging = true;

					updateDragState(event.getX(), event.getY());

					if (isBackFlip()) {
						PageFlipView.this.dragStarted = PageFlipView.this.handlePageTurn();
					} else {
						PageFlipView.this.turnPage(false);
					}
				}

				if (PageFlipView.this.dragStarted) {
					PageFlipView.this.drawPages((int) event.getX(), (int) event.getY());
				}

			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				if (!PageFlipView.this.dragging) {
					// a tap: the tap mode decides which screen areas turn the page
					if (ReaderDataStore.ReaderSettings.movePageAction == 1) {
						if (dragOrigin.x > PageFlipView.this.viewWidth / 2) {
							PageFlipView.this.navigateNext(true);
						} else {
							PageFlipView.this.previousPage(true);
						}
					} else if (ReaderDataStore.ReaderSettings.movePageAction == 2) {
						if (dragOrigin.y > PageFlipView.this.viewHeight / 2) {
							PageFlipView.this.navigateNext(true);
						} else {
							PageFlipView.this.previousPage(true);
						}
					} else if (ReaderDataStore.ReaderSettings.movePageAction == 3) {
						if (dragOrigin.y > PageFlipView.this.viewHeight * 2 / 3 && dragOrigin.x > PageFlipView.this.viewWidth / 5) {
							PageFlipView.this.navigateNext(true);
						} else if (dragOrigin.y < PageFlipView.this.viewHeight / 3 && dragOrigin.x < (PageFlipView.this.viewWidth * 4 / 5)) {
							PageFlipView.this.previousPage(true);
						}
					} else if (ReaderDataStore.ReaderSettings.movePageAction == 4) {
						if (dragOrigin.y > PageFlipView.this.viewHeight * 2 / 3 && dragOrigin.x < (PageFlipView.this.viewWidth * 4 / 5)) {
							PageFlipView.this.navigateNext(true);
						} else if (dragOrigin.y < PageFlipView.this.viewHeight / 3 && dragOrigin.x > PageFlipView.this.viewWidth / 5) {
							PageFlipView.this.previousPage(true);
						}
					} else if (ReaderDataStore.ReaderSettings.movePageAction == 5) {
						PageFlipView.this.navigateNext(true);
					}
				} else if (PageFlipView.this.dragStarted) {
					PageFlipView.this.dragging = false;
					downPoint.x = event.getX();
					downPoint.y = event.getY();
					if (isBackFlip()) {
						if (allowFrontFlip && !PageFlipView.this.autoTurning) {
							boolean finish = shouldFinishFlip();
							PageFlipView.this.refreshPage(finish);
							return true;
						}
					} else {
						if (allowBackFlip) {
							boolean finish = shouldFinishFlip();
							PageFlipView.this.refreshPage(finish);
							return true;
						}
					}
					if (shouldFinishFlip()) {
						PageFlipView.this.hasPendingUpdate = false;
						PageFlipView.this.scrollOffset = 0;
						PageFlipView.this.accumulatedOffset = 0;

						PageFlipView.this.animationState = 2;
						startScroll(ReaderDataStore.ReaderSettings.pageAnimTime);
						PageFlipView.this.invalidate();
					} else if (isBackFlip() && PageFlipView.this.autoTurning) {
						PageFlipView.this.setAutoTurn(false);
					} else if (!isBackFlip() && PageFlipView.this.isAnimating) {
						PageFlipView.this.setAutoTurn(true);
					} else {
						PageFlipView.this.flipPage(isBackFlip());
					}
				}
			}
			return true;
		}

		public boolean isBackFlip() {
			return !PageFlipView.this.flinging;
		}
	}
}
