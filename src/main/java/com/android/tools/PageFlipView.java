package com.android.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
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
import java.util.List;
import java.util.Stack;

/**
 * Page-turning SurfaceView that draws pages and handles touch for flipping, selection, long press
 * and remark popups.
 */
public class PageFlipView extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener {
    /**
     * Tracks an overlay layout, whether it may be used, and whether it has been shown since the
     * last reset.
     */
    public class OverlayHolder {
        private boolean enabled;
        private boolean shown;

        private RelativeLayout layout;

        public OverlayHolder(Context context) {
            layout = new RelativeLayout(context);
            shown = false;
        }

        /**
         * Clearing shown re-arms the onReset callback for the next show().
         */
        public void reset() {
            shown = false;
        }

        public void setLayout(RelativeLayout layout) {
            this.layout = layout;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isReady() {
            // The constructor installs an empty layout, so a fresh holder is ready once enabled.
            // Only setLayout(null) can make it unready while enabled.
            return layout != null && enabled;
        }

        public void show() {
            // onReset fires only on the first show after construction or reset(). Later calls just
            // keep shown true. With no listener the flag is still set, so the callback for that
            // cycle is skipped rather than deferred.
            if(listener != null && !shown)
                listener.onReset();
            shown = true;
        }

        public boolean isShown() {
            return shown;
        }
    }

    /**
     * Callbacks supplying page content and receiving layout, scale, scroll, touch and reset
     * notifications.
     */
    public interface PageListener {
        int getPageCount();

        Bitmap getPageBitmap();

        String formatRange(int[] range);

        void onLayoutChanged();

        void onScale(double scale);

        void onScrollStateChanged(boolean scrolling, boolean scaling);

        boolean handleTouch(MotionEvent event);

        void onReset();
    }

    /**
     * Optional hooks for the down and up phases of a touch.
     */
    public interface TouchHandler {
        boolean handleDown(MotionEvent event);

        boolean handleTouchUp(MotionEvent event);
    }

    private static final String CLASS_NAME = PageFlipView.class.getName();
    /**
     * Read once when the class loads and shared by every instance.
     */
    private static final int longPressTimeout = ViewConfiguration.getLongPressTimeout();
    private static final int tapTimeout = ViewConfiguration.getTapTimeout();

    private int secondLineOffset;
    private boolean hasMoved;
    private int bottomInset;
    private int backPageIndex;
    private int selectMinX;
    private int lineHeight;
    private int tallLineHeight;
    private int baseline;
    private int extraLineHeight;
    private int headerHeight;
    private int minValue;
    private int lastVisibleIndex;
    private int axisWidth;
    private int displayMode;
    private double zoomScale;
    private float accumulatedOffset;
    private Bitmap backgroundBitmap;
    private Canvas bufferCanvas;
    GradientDrawable edgeShadow;
    private TextPaint textPaint;
    private SurfaceHolder surfaceHolder;
    Scroller scroller;
    private ChartModel model;
    private ChartDrawer drawer;
    private RemarkPopupHelper remarkHelper;
    private TextToolbar toolbar;
    public OverlayHolder overlay;
    CurlRenderer renderer;
    private TouchHandler gestureHandler;
    public boolean dragStarted;
    private int[] pageOffsets;
    private Bitmap[] pageBitmaps;
    private Canvas[] canvases;
    private int smallTextSize;
    private float scrollOffset;
    private Bitmap backBitmap;
    private Rect coverRect;
    GradientDrawable bottomShadow;
    private TextPaint textPaint2;
    private String currentText;
    public boolean autoTurning;
    private float dragStartX;
    private GradientDrawable edgeShadow2;
    public boolean allowFrontFlip;
    private float dragStartY;
    public boolean allowBackFlip;
    private float touchOffset;
    public int currentIndex;
    boolean dragging;
    private float bottomLineOffset;
    boolean flinging;
    private float barWidth;
    private Drawable shadowDrawable;
    boolean pressed;
    private float lineSpacing;
    private boolean isInitialized;
    public int chapterIndex;
    private float touchX;
    int flipMode;
    private float touchY;
    private float scaleFactor;
    private int mainTextSize;
    private int linesPerPage;
    private int contentWidth;
    private int contentHeight;
    private boolean isReady;
    private int pageTop;
    private boolean longPressed;
    private boolean ignoreMove;
    private boolean pendingFlag;
    private int lastX;
    private int lastY;
    public int horizontalPadding = 12;
    public int topPadding = 6;
    public int bottomPadding = 10;
    public RectF contentRect = new RectF();
    public RectF selectionRect = new RectF();
    PointF downPoint = new PointF();
    private Rect tempRect = new Rect();
    private int lastPage = -1;
    private int textColor = 0xFF000000;
    private int backgroundColor = -1;
    private int shadowColor = 0xB0C4C4C4;
    private int activeCount = 0;
    private boolean cursorLineFlag = false;
    private Path linePath = new Path();
    /**
     * On/off lengths in pixels with a phase of 1: 8 drawn, 5 gap for long dashes, and 2 drawn, 5
     * gap for short ones.
     */
    private PathEffect dashEffectLong = new DashPathEffect(new float[]{8, 5, 8, 5}, 1);
    private PathEffect dashEffectShort = new DashPathEffect(new float[]{2, 5, 2, 5}, 1);
    private PathEffect dashDotDash = new DashPathEffect(new float[]{2, 5, 20, 5, 2}, 1);
    private boolean[] dirtyFlags = new boolean[3];
    private Rect clipRect = new Rect();
    private int offsetX = 0;
    private int offsetY = 0;
    private Matrix glyphMatrix = null;
    private ChartModel.Caret cursor = new ChartModel.Caret();
    private ChartModel.Caret savedCursor = new ChartModel.Caret();
    private Stack<ChartModel.Caret> cursorHistory = new Stack<>();
    private int anchorIndex = -1;
    private int countdownSeconds = 0;
    private int savedStart = Integer.MIN_VALUE;
    private boolean hasSavedRange = false;
    private int savedEnd = Integer.MIN_VALUE;
    private Handler uiHandler = null;
    private boolean isEnabled = true;
    private boolean isPaused = false;
    private int selStartChar = -1;
    private int selStartLine = -1;
    private int selEndChar = -1;
    private int selEndLine = -1;
    private boolean hasSelection = false;
    private boolean showGrid = false;
    private Drawable startHandle = null;
    private Drawable endHandle = null;
    private Drawable pageBackground = null;
    private Drawable handleDrawable = null;
    private Drawable thumbDrawable = null;
    private Drawable cursorDrawable = null;
    private boolean handlesVisible = false;
    private RectF handleBounds = null;
    private int cachedStartIndex = -1;
    private int cachedEndIndex = -1;
    private MotionEvent lastMotionEvent = null;
    private Drawable nightTipDrawable = null;
    private Drawable dayTipDrawable = null;
    private int[] dayRemarkColors = null;
    private int[] nightRemarkColors = null;
    private List<ChartModel.Remark> remarks = new ArrayList<>();
    private boolean isDoubleTap = false;
    private long lastTapTime = -1L;
    private StringBuilder inputBuffer = new StringBuilder(10);
    private int progressMax = 100;
    private Rect srcRect = new Rect();
    private Rect dstRect = new Rect();
    private Rect topRect = new Rect();
    private Rect bottomRect = new Rect();
    private float flipProgress = 0.0F;
    private Time clock = new Time();
    private String timeText = "";
    private String fittedText = "";
    private int[] location = new int[2];
    private String fittedSourceText = "";
    private boolean firstLayout = true;
    private PageData.Item pageItem = new PageData.Item();
    private int animationStep = 2;
    private VelocityTracker velocityTracker = VelocityTracker.obtain();
    private boolean scrollingX = false;
    private boolean scrollingY = false;
    private int scrollMode = 0;
    private int scrollDirection = 1;
    private boolean zooming = false;
    private boolean zoomed = false;
    private boolean multiTouch = false;
    // 1: deferred touch, 20: long press, 50004/50005: remark popups
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    // Reads the stored lastMotionEvent, not message.obj. The deferred touch
                    // therefore sees whichever event was stored last when the message runs.
                    processPendingTouch(lastMotionEvent);
                    break;
                case 20:
                    // Set even when long-press selection is turned off, so later touch handling
                    // still knows the press went long.
                    longPressed = true;
                    if (ReaderSettings.Options.longPressSelect) {
                        // A message with what 20 must carry the MotionEvent as obj.
                        onLongPress((MotionEvent) message.obj);
                    }
                    break;
                case 50004:
                    // obj must be a boxed Long. A null obj throws NullPointerException on
                    // unboxing.
                    long id = (Long) message.obj;
                    remarkHelper.openRemark(id);
                    break;
                case 50005:
                    // obj must be a ChartModel.Remark for this message.
                    ChartModel.Remark remark = (ChartModel.Remark) message.obj;
                    remarkHelper.showRemark(remark);
                    break;
                default:
                    break;
            }
        }
    };
    private Context context;
    public int viewWidth;
    public int bitmapWidth;
    public int viewHeight;
    public int layoutState;
    private PageListener listener;
    private int minFlingVelocity;
    private int maxFlingVelocity;
    private int touchSlopSquare;

    public PageFlipView(Context context, int width, int height, PageListener listener) {
        super(context);
        this.context = context;
        this.viewWidth = width;
        // The bitmap width starts equal to the view width, but the two are separate fields and can
        // change independently.
        this.bitmapWidth = width;
        this.viewHeight = height;
        this.layoutState = 0;
        this.listener = listener;
        ViewConfiguration parameters = ViewConfiguration.get(context);
        this.minFlingVelocity = parameters.getScaledMinimumFlingVelocity();
        this.maxFlingVelocity = parameters.getScaledMaximumFlingVelocity();
        // Twice the squared slop, so the value can be compared against a squared distance without
        // a square root. A slop of 8 px gives 64 + 64 = 128, a radius of about 11.3 px.
        this.touchSlopSquare = parameters.getScaledTouchSlop() * parameters.getScaledTouchSlop() +
                parameters.getScaledTouchSlop() * parameters.getScaledTouchSlop();
        // The view handles its own touches through onTouch, so no outside listener is needed for
        // paging.
        setOnTouchListener(this);
        init();
    }

}
