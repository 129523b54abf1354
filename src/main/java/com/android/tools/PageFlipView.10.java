package com.android.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import java.util.Stack;

/**
 * Draws pages into two offscreen bitmaps, posts the current one to the surface, and turns pages
 * and overlay pages in response to touches.
 */
public class PageFlipView extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener {
    public interface PageListener {

        void onScale(double ratio);

        int getPageCount();

        void onScrollStateChanged(boolean isPage, boolean isActive);

        Bitmap getPageBitmap();

        String formatRange(int[] pages);

        void onReset();

        boolean handleTouch(MotionEvent event);

        void onLayoutChanged();
    }

    public interface TouchHandler {
        boolean handleDown(MotionEvent event);

        boolean handleTouchUp(MotionEvent event);
    }

    private static final int longPressTimeout = ViewConfiguration.getLongPressTimeout();
    private static final int tapTimeout = ViewConfiguration.getTapTimeout();
    private int rowHeight;
    private int extraOffset;
    private int bottomInset;
    private int headerHeight2;
    private int gestureState;
    private double pageScale;
    private float dragOffset;
    private Bitmap backgroundBitmap;
    GradientDrawable shadowGradient;
    private SurfaceHolder surfaceHolder;
    Scroller scroller;
    private ChartModel layout;
    private ScrollController scrollController;
    private RemarkPopupHelper remarkDialog;
    private TextToolbar selectPanel;
    public OverlayHolder overlay;
    private TouchHandler gestureHandler;
    public boolean atBookEnd;
    private int[] activeRemarkColors;
    private Bitmap[] pageBitmaps;
    private Canvas[] canvases;
    private int savedChapterCounter;
    private float spacingScale;
    private Bitmap backBitmap;
    private String timeText;
    public boolean atBookStart;
    private float textDescent;
    public boolean autoTurnEnabled;
    private float lastY;
    public boolean autoTurning;
    private float scrollOffset;
    public int pageNumber;
    private float accumulatedOffset;
    boolean flipping;
    private float flipX;
    private Drawable remarkTipDrawable;
    private float flipY;
    private boolean touching;
    public int linesPerPage;
    private float flipProgress;
    int animationMode;
    private float downX;
    private float downY;
    private int pageLeft;
    private int pageTop;
    private int pageRight;
    private int pageBottom;
    private boolean mayBeTap;
    private int titleTextColor;
    private boolean ignoreMove;
    private boolean selectionMode;
    private boolean scrollInterrupted;
    private int lineSpacing;
    private int scaledLineSpacing;
    public int horizontalPadding = 12;
    public int topPadding = 6;
    public int bottomPadding = 10;
    private int anchorIndex = -1;
    private int textColor = -16777216;
    private int backgroundColor = -1;
    private int shadowColor = -1329281852;
    private int typesetMode = 0;
    private boolean cursorLineFlag = false;
    private boolean[] dirtyFlags = new boolean[3];
    private int currentIndex = 0;
    private int backPageIndex = 0;
    private ChartModel.Caret cursor = new ChartModel.Caret();
    private ChartModel.Caret savedCursor = new ChartModel.Caret();
    private Stack<ChartModel.Caret> cursorHistory = new Stack<>();
    private int lastPage = -1;
    private int headerHeight = 0;
    private int pendingCharPosition = Integer.MIN_VALUE;
    private boolean hasPendingUpdate = false;
    private boolean needsLayout = true;
    private boolean surfaceReady = false;
    private int selectionStart = -1;
    private int selectionEnd = -1;
    private Drawable startHandle = null;
    private Drawable endHandle = null;
    private boolean selectionVisible = false;
    private RectF handleBounds = null;
    private Drawable dayTipDrawable = null;
    private Drawable nightTipDrawable = null;
    private int[] dayRemarkColors = null;
    private int[] colorBuffer = null;
    private boolean turningForward = true;
    private BookData.BookInfo bookInfo = new BookData.BookInfo();
    private int displayMode = 2;
    private VelocityTracker velocityTracker = VelocityTracker.obtain();
    private boolean turnPageAnim = false;
    private boolean overlayEnabled = false;
    private int chapterCounter = 0;
    private int chapterCountDefault = 1;
    private boolean overlayShowing = false;
    private boolean overlayNext = false;
    private boolean overlayPrevious = false;
    private Context context;
    public int viewWidth;
    public int bitmapWidth;
    public int viewHeight;
    public int layoutState;
    private PageListener listener;
    private int minFlingVelocity;
    private int maxFlingVelocity;
    private int touchSlopSquare;

    /**
     * Keeps the cursor's line but drops its character offset, scroll offsets and back-page
     * history, then redraws.
     */
    public void resetCursor(boolean clearPending) {
        cursor.set(cursor.lineIndex, -1);
        scrollOffset = 0.0F;
        accumulatedOffset = 0.0F;
        cursorHistory.clear();
        needsLayout = true;
        if (clearPending)
            hasPendingUpdate = false;
        notifyPageChanged();
    }

    public void layoutPage() {
        layout.layoutLines(typesetMode == 5, cursor.lineIndex, cursorLineFlag);
    }

    public void continueTurn() {
        // An overlay page is drawn only when its layout exists and it is enabled; otherwise this
        // call does nothing.
        if (overlayShowing) {
            if (overlay != null && overlay.isReady()) {
                drawOverlay(overlay);
                startPageTurn();
            }
        } else {
            drawPage();
            startPageTurn();
        }
    }

    /**
     * Rebuilds both page buffers at the current size, recycling the old bitmaps first. Existing
     * canvases are re-pointed with setBitmap rather than replaced. RGB_565 has no alpha channel.
     */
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
            pendingCharPosition = line.startChar;
        }
    }

    /**
     * Returns true if a scroll was still running. On a down event this records that the touch
     * interrupted it.
     */
    public boolean stopScrolling() {
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
            return true;
        }
        return false;
    }

    public void drawToSurface() {
    	// lockCanvas returns null when the surface is not available; the frame is then skipped.
    	Canvas canvas = surfaceHolder.lockCanvas();
    	if(canvas != null){
        	canvas.drawBitmap(pageBitmaps[currentIndex], 0.0F, 0.0F, null);
        	surfaceHolder.unlockCanvasAndPost(canvas);
    	}
    }

    public void refreshPage(boolean notifyListener) {
        atBookEnd = false;
        atBookStart = false;
        drawPage();
        drawToSurface();

        if (notifyListener && listener != null)
            listener.onScrollStateChanged(turningForward, true);
    }

    public void resetAutoTurnFromSettings() {
        autoTurning = ReaderDataStore.settings.perfectCover;
    }

    public void cancelAutoTurn() {
        autoTurning = false;
    }

    public void setFontSize(int size) {
        layout.setFontSize(size);
        // Typeset modes other than 0 and 5 get 4 extra pixels of descent.
        textDescent = typesetMode != 0 && typesetMode != 5 ? layout.getTextPaint((byte) 0).descent() + 4.0F : layout.getTextPaint((byte) 0).descent();
        updateLinesPerPage();
        rowHeight = (layout.baseLineHeight + lineSpacing) * 1;
    }

    public void flipPage(boolean isNext) {
        scrollController.reset();

		if (isNext) {
			if (overlayShowing) {
				// Leaving the overlay forward goes back to the cursor saved when the overlay was
				// entered. The chapter count stashed at that time is restored too, so counting
				// towards the next overlay continues from there.
				cursor.copyFrom(savedCursor);
				savedCursor.reset();
				chapterCounter = savedChapterCounter;
				savedChapterCounter = 0;
				overlayPrevious = false;
				overlayNext = true;
				overlayShowing = false;
				backPageIndex = currentIndex;
				// The two page bitmaps are used as a double buffer: ++currentIndex % 2 turns 0
				// into 1 and 1 into 2 % 2 = 0. backPageIndex keeps the buffer that was just shown,
				// so the page turned away from is still available.
				currentIndex = ++currentIndex % 2;
				drawOverlay(overlay);
				drawToSurface();
			}else{
				if (overlayPrevious) {
					// A copy is pushed because later code moves the cursor in place. A turn back
					// pops that object and uses it as the cursor.
					cursorHistory.push(cursor.copy());
					savedCursor.reset();
					overlayPrevious = false;
					overlayNext = false;
					overlayShowing = true;
					backPageIndex = currentIndex;
					currentIndex = ++currentIndex % 2;
					drawOverlay(overlay);
					drawToSurface();
				}else{
					cursorHistory.push(cursor.copy());
			        cursor.copyFrom(savedCursor);
					turningForward = true;
					backPageIndex = currentIndex;
					currentIndex = ++currentIndex % 2;
					drawPage();
					drawToSurface();
				}
			}
		} else {
			if (overlayShowing) {
				if (!cursorHistory.isEmpty())
					cursor = cursorHistory.pop();
				chapterCounter = savedChapterCounter;
				savedChapterCounter = 0;
				savedCursor.reset();
				overlayPrevious = true;
				overlayNext = false;
				overlayShowing = false;
				backPageIndex = currentIndex;
				currentIndex = ++currentIndex % 2;
				drawOverlay(overlay);
				drawToSurface();
			} else {
				if (overlayNext) {
					savedCursor.reset();
					overlayPrevious = false;
					overlayNext = false;
					overlayShowing = true;
					backPageIndex = currentIndex;
					currentIndex = ++currentIndex % 2;
					drawOverlay(overlay);
					drawToSurface();
				}else{
					if (!cursorHistory.isEmpty())
						cursor = cursorHistory.pop();

					turningForward = false;
					backPageIndex = currentIndex;
					currentIndex = ++currentIndex % 2;
					drawPage();
					drawToSurface();
				}
			}
		}
	}

    public boolean isSurfaceReady() {
        return surfaceReady;
    }

    /**
     * Turns back one page, or onto or off an overlay page. Returns false only while the cover is
     * auto-turning; that path clears every overlay flag and draws nothing.
     */
    public boolean handlePageTurn() {
        boolean handled = true;
        if (this.autoTurning) {
            this.overlayPrevious = false;
            this.overlayNext = false;
            this.overlayShowing = false;
            handled = false;
        }
        // An overlay waits ahead of the current page: show it
        else if (this.overlayNext && this.overlay != null) {
            this.savedCursor.copyFrom(this.cursor);
            this.backPageIndex = this.currentIndex;
            this.currentIndex = ++this.currentIndex % 2;
            this.turningForward = false;
            this.overlayPrevious = false;
            this.overlayNext = false;
            this.overlayShowing = true;
            this.drawOverlay(this.overlay);
        }
        else {
            if (!this.overlayShowing && this.overlayEnabled && this.cursor.lineIndex > 0) {
                ChartModel.Line current = this.layout.lines.get(this.cursor.lineIndex);
                ChartModel.Line previous = this.layout.lines.get(this.cursor.lineIndex - 1);
                // Count chapter starts passed; after enough of them an overlay page is shown
                if (current.isChapterTitle() && previous.isParagraphEnd()) {
                    this.chapterCounter++;
                    if (this.chapterCounter >= this.chapterCountDefault) {
                        OverlayHolder nextOverlay = this.createNextOverlay();
                        if (nextOverlay != null) {
                            this.savedChapterCounter = this.chapterCounter;
                            this.chapterCounter = 0;
                            this.savedCursor.copyFrom(this.cursor);
                            this.backPageIndex = this.currentIndex;
                            this.currentIndex = ++this.currentIndex % 2;
                            this.turningForward = false;
                            this.overlayPrevious = false;
                            this.overlayNext = false;
                            this.overlayShowing = true;
                            this.overlay = nextOverlay;
                            this.drawOverlay(nextOverlay);
                            return handled;
                        }
                    }
                }
            }
            // Leaving the overlay back to the page before it
            else if (this.overlayShowing && !this.cursorHistory.isEmpty()) {
                this.cursor = this.cursorHistory.pop();
                this.savedCursor.reset();
                this.backPageIndex = this.currentIndex;
                this.currentIndex = ++this.currentIndex % 2;
                this.turningForward = false;
                this.overlayPrevious = true;
                this.overlayNext = false;
                this.overlayShowing = false;
                this.drawPage();
                return handled;
            }
            this.atBookStart = false;
            this.scrollController.scroll(Integer.MIN_VALUE, 0, 0, 1);
            ChartModel.Line firstLine = null;
            // 1: the first line only partly fits above the content top
            int bookSpanState;
            if (this.layout.lines.size() <= 0) {
                this.atBookStart = true;
                bookSpanState = 0;
            }
            else if (this.cursor.lineIndex <= 0) {
                firstLine = this.layout.lines.get(this.cursor.lineIndex);
                if (firstLine.yPos < this.topPadding + this.headerHeight2 + this.headerHeight) {
                    bookSpanState = 1;
                }
                else {
                    this.atBookStart = true;
                    bookSpanState = 0;
                }
            }
            else {
                bookSpanState = 0;
            }

            if (this.atBookStart) {
                this.backPageIndex = this.currentIndex;
                this.currentIndex = ++this.currentIndex % 2;
                this.turningForward = false;
                this.autoTurning = this.shouldShowCover();
                if (this.autoTurning) {
                    this.drawCover(-1);
                }
                else {
                    this.drawEndMarker(-1);
                }
                this.overlayShowing = false;
            }
            else {
                if (bookSpanState == 0) {
                    firstLine = this.layout.lines.get(this.cursor.lineIndex);
                }

                this.savedCursor.copyFrom(this.cursor);
                // This branch only runs when cursor.lineIndex > 0; the lineIndex <= 0 case ends in
                // either atBookStart or state 1. That keeps lineIndex - 1 at or above zero below.
                if (bookSpanState == 0) {
                    // Navigate to previous page
                    if (!this.cursorHistory.isEmpty()) {
                        this.cursor = this.cursorHistory.pop();
                    }
                    else {
                        int prevPageFirstLineIndex = this.cursor.lineIndex;
                        if (ReaderDataStore.settings.reserveLine) {
                            if (ReaderDataStore.settings.readMode != 1) {
                                if (firstLine.lineType == 10) {
                                    --prevPageFirstLineIndex;
                                }
                                else {
                                    ChartModel.Line previous = this.layout.lines.get(prevPageFirstLineIndex - 1);
                                    if (ReaderDataStore.settings.chapterNewBegin && previous.isParagraphEnd()) {
                                        --prevPageFirstLineIndex;
                                    }
                                }
                            }
                            else if (firstLine.lineType == 10 && this.topPadding + this.headerHeight2 + this.headerHeight - firstLine.yPos < firstLine.textHeight * 0.33F) {
                                --prevPageFirstLineIndex;
                            }
                        }
                        else {
                            --prevPageFirstLineIndex;
                            if (ReaderDataStore.settings.readMode == 1) {
                                if (firstLine.lineType == 10 && this.topPadding + this.headerHeight2 + this.headerHeight - firstLine.yPos > firstLine.textHeight * 0.33F) {
                                    ++prevPageFirstLineIndex;
                                }
                                else if (firstLine.yPos < this.topPadding + this.headerHeight2 + this.headerHeight) {
                                    ++prevPageFirstLineIndex;
                                }
                            }
                        }

                        // localCharPos is passed in and also read back out: findIndexBefore may
                        // rewrite it with the character offset the new page starts at.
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
                this.turningForward = false;
                if (this.overlayShowing) {
                    this.overlayPrevious = true;
                    this.overlayNext = false;
                }
                else if (this.overlayPrevious) {
                    this.overlayPrevious = false;
                    this.overlay.reset();
                }
                this.overlayShowing = false;
                this.drawPage();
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
                // The event is copied with MotionEvent.obtain because the framework recycles the
                // original after dispatch. The long press fires tapTimeout + longPressTimeout
                // after the down time, unless a move or up removes message 20 first.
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
                            // Once the slop is exceeded, the reference point follows the finger.
                            // Each later move then reports only the distance since the previous
                            // event.
                            downX = temp_X;
                            downY = temp_Y;
                            mayBeTap = false;
                            eventHandler.removeMessages(20);// 删除长按事件
                            if (gestureState == 0) {
                            	if(ReaderDataStore.settings.readMode == 1){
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
                    	if(ReaderDataStore.settings.readMode == 1){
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
                    else if(ReaderDataStore.settings.readMode == 1){
                        // Velocity is in pixels per second, capped at maxFlingVelocity. Only a
                        // speed above minFlingVelocity starts a fling in read mode 1.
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
            // Without content or a valid cursor, the event goes to the external handler and false
            // is returned, so other listeners still see it.
            if (gestureHandler != null)
                gestureHandler.handleTouchUp(event);
            handled = false;
        }
    	return handled;
    }

    public void setLineSpacing(int spacing) {
    	this.lineSpacing = spacing;
		// Changing the spacing moves page breaks, so the cursor keeps its line but drops its
		// character offset, and the back-page history is cleared.
		this.scaledLineSpacing = (int) (this.lineSpacing * spacingScale);
		updateLinesPerPage();
		clearState();
		cursor.set(cursor.lineIndex, -1);
        cursorHistory.clear();
	}

	public void updateLinesPerPage() {
		// lineSpacing is added to the available height because the last line needs no spacing
		// below it. Example: height 800, spacing 10, paddings 6 and 10, no insets, line height 30:
		// (800 + 10 - 16) / 40 = 19 lines, rounded down.
		linesPerPage = (viewHeight + lineSpacing - topPadding -  bottomPadding -  bottomInset - this.headerHeight2 - this.headerHeight) / (layout.baseLineHeight + lineSpacing);
	}

    public void setPageBackgroundColor(int color) {
        if (backgroundBitmap != null) {
            backgroundBitmap = null;
            System.gc();
        }
        backgroundColor = color;
        int r = Color.red(color);
        // The shadow is the background darkened by 50 per channel, clamped at 0, at alpha 64.
        // Example: (200, 30, 100) gives (150, 0, 50).
        r = (r < 50) ? 0 : (r - 50);
        int g = Color.green(color);
        g = (g < 50) ? 0 : (g - 50);
        int b = Color.blue(color);
        b = (b < 50) ? 0 : (b - 50);
        shadowColor = Color.argb(64, r, g, b);
        // Every cached page is marked for redraw, since all of them were painted with the old
        // colours.
        for (int i = 0; i < dirtyFlags.length; ++i)
            dirtyFlags[i] = true;
    }

    public void setAutoTurn(boolean ifAutoTurn) {
        backPageIndex = currentIndex;
        currentIndex = ++currentIndex % 2;

        if (ifAutoTurn) {
            if(ReaderDataStore.settings.perfectCover){
                return ;
            }
            autoTurning = true;
            autoTurnEnabled = true;
            drawCover(-1);

        } else {
            autoTurning = false;
            autoTurnEnabled = false;
            drawPage();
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
        // The view must already be attached to a RelativeLayout parent. This must run before
        // setOnSelectItemPanelListener, which uses selectPanel.
        selectPanel = new TextToolbar(context, (RelativeLayout)getParent(), this, tags);
        remarkDialog = new RemarkPopupHelper(this, context);
    }

	public void setOnTypesettingTouchListener(TouchHandler gestureHandler) {
    	this.gestureHandler = gestureHandler;
	}

	public void setOnSelectItemPanelListener(AdapterView.OnItemClickListener onSelectItemPanelListener) {
		selectPanel.setOnItemClickListener(onSelectItemPanelListener);
	}

	public void enableOverlay() {
		// Only the first call creates the overlay and resets the chapter count; later calls keep
		// both.
		if (!overlayEnabled) {
			overlayEnabled = true;
			chapterCounter = 0;
			overlay = new OverlayHolder(getContext());
			overlay.layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		}
	}

    public void loadRemarkResources() {
        // Load remark colors and drawables if not already initialized
        if (this.dayRemarkColors == null) {
            // Day mode colors
            this.dayRemarkColors = new int[5];
            this.dayRemarkColors[0] = this.getContext().getResources().getColor(AppResources.ColorRes.remark_color_one);
            this.dayRemarkColors[1] = this.getContext().getResources().getColor(AppResources.ColorRes.remark_color_two);
            this.dayRemarkColors[2] = this.getContext().getResources().getColor(AppResources.ColorRes.remark_color_three);
            this.dayRemarkColors[3] = this.getContext().getResources().getColor(AppResources.ColorRes.remark_color_four);
            this.dayRemarkColors[4] = this.getContext().getResources().getColor(AppResources.ColorRes.remark_color_five);
            // Night mode colors
            this.colorBuffer = new int[5];
            this.colorBuffer[0] = this.getContext().getResources().getColor(AppResources.ColorRes.remark_color_one_night);
            this.colorBuffer[1] = this.getContext().getResources().getColor(AppResources.ColorRes.remark_color_two_night);
            this.colorBuffer[2] = this.getContext().getResources().getColor(AppResources.ColorRes.remark_color_three_night);
            this.colorBuffer[3] = this.getContext().getResources().getColor(AppResources.ColorRes.remark_color_four_night);
            this.colorBuffer[4] = this.getContext().getResources().getColor(AppResources.ColorRes.remark_color_five_night);
        }
        // Load drawable resources for remark tips (day and night)
        if (this.dayTipDrawable == null) {
            this.nightTipDrawable = this.getContext().getResources().getDrawable(AppResources.DrawableRes.core_remark_tip_night);
            this.dayTipDrawable = this.getContext().getResources().getDrawable(AppResources.DrawableRes.core_remark_tip_day);
        }
        // Set active colors based on night/day mode
        if (ReaderDataStore.settings.nightMode) {
            // Night mode: use night colors and drawable
            this.remarkTipDrawable = this.nightTipDrawable;
            this.activeRemarkColors = this.colorBuffer;
        }
        else {
            // Day mode: use day colors and drawable
            this.remarkTipDrawable = this.dayTipDrawable;
            this.activeRemarkColors = this.dayRemarkColors;
        }
    }

    public RemarkPopupHelper getRemarkDialog() {
        return remarkDialog;
    }

    public void resetLayout() {
        if (ReaderDataStore.settings.horizontalMargin == -1) {
            // A horizontalMargin of -1 centres a whole number of characters. n characters with
            // gaps fill n * (charWidth + charDistance) - charDistance, so the remainder below is
            // the leftover width. Example: width 720, charWidth 30, distance 2: 722 % 32 = 18,
            // giving 9 px per side.
            horizontalPadding = (int) ((viewWidth + ReaderDataStore.settings.charDistance) % (layout.charWidth + ReaderDataStore.settings.charDistance) / 2.0F);
        } else {
            horizontalPadding = ReaderDataStore.settings.horizontalMargin;
        }
        layout.setSize(viewWidth - horizontalPadding * 2, viewHeight - topPadding - bottomPadding - bottomInset - this.headerHeight2 - this.headerHeight);
    }

    public void setPageWidth(int i) {
        layout.setPageWidth(i);
    }

    /**
     * While the cover is auto-turning, the page is drawn into one buffer and the cover into the
     * other. The page underneath is then ready when the cover turns away.
     */
    public void notifyPageChanged() {
        backPageIndex = currentIndex;
        if (autoTurning) {
            hasPendingUpdate = true;
            drawPage();
            currentIndex = ++currentIndex % 2;
            drawCover(-1);
            drawToSurface();
        } else {
            continueTurn();
        }
    }

    public void clearSelection() {
        selectionStart = -1;
        selectionEnd = -1;
        selectionVisible = false;
        cursor.set(cursor.lineIndex, -1);
        // In read mode 1 the scroll position is kept, so clearing a selection does not jump the
        // page.
        if (ReaderDataStore.settings.readMode != 1) {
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

    public class OverlayHolder {
        private boolean shown;
        private boolean enabled;
        private RelativeLayout layout;

        public OverlayHolder(Context context) {
            layout = new RelativeLayout(context);
            shown = false;
        }

        public void reset() {
            shown = false;
        }

        public void setLayout(RelativeLayout nextLayout) {
            layout = nextLayout;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isReady() {
            return layout != null && enabled;
        }

        public void show() {
            // onReset is sent only on the first show after construction or reset().
            if (listener != null && !shown)
                listener.onReset();
            shown = true;
        }

        public boolean isShown() {
            return shown;
        }
    }

    public Bitmap getCurrentBitmap() {
        return pageBitmaps[currentIndex];
    }

    public int getSelectRegionHeight() {
        // Requires handleBounds and both handles to be set.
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
        typesetMode = mode;
        clearState();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // On a ready surface whose width is unchanged, a height change equal to the system bar
        // inset keeps the current layout. The exception is layoutState -1, which forces a
        // relayout.
        if (surfaceReady && (bitmapWidth == width)) {
            if (viewHeight != height) {
                // A change by exactly the system bar inset keeps the current layout
                if (!hasStatusBarPadding() || (viewHeight - height != DensityUtil.getVerticalInset(getContext())) || layoutState == -1) {
                    viewHeight = height;
                    updateLinesPerPage();
                    clearRects();
                    applyDensityPadding(false);
                    allocatePageBitmaps();
                    clearState();
                    cursor.set(cursor.lineIndex, -1);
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
            // The widths must be set before allocatePageBitmaps, which sizes both bitmaps from
            // bitmapWidth and viewHeight.
            viewWidth = width;
            bitmapWidth = width;
            applyDensityPadding(false);
            // allocatePageBitmaps records the start of the current line in pendingCharPosition.
            // The check below then seeks back to that position after the resize.
            allocatePageBitmaps();
            layout.setSize(viewWidth - horizontalPadding * 2, viewHeight - topPadding - this.bottomPadding -  bottomInset - this.headerHeight2 - this.headerHeight);
            if (listener != null)
                listener.onLayoutChanged();
            if (pendingCharPosition == Integer.MIN_VALUE) {
                notifyPageChanged();
            } else {
                seekToCharPosition(pendingCharPosition);
                // Integer.MIN_VALUE marks that no seek target is pending.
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

}
