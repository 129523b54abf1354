package com.android.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.text.TextPaint;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.mellevia.readcore.views.CoverTextView;

public class PageFlipView extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener {

	private int extraLineHeight;
	private int bottomInset;
	private int headerHeight2;
	private int lastVisibleIndex;
	private int selectMinX2;
	private int selectMinX;

	private double ratio;
	private float lineSpacing;

	// 背景
	private Bitmap backgroundBitmap;

	private SurfaceHolder surfaceHolder;

	// 拖动
	Scroller scroller;

	// 绘制TextLayout对象
	private PageLayout layout;
	CurlRenderer renderer;

	public boolean allowBackFlip;

	// 页面bitmap
	private Bitmap[] pageBitmaps;
	private Canvas[] canvases;

	private Rect coverRect;
	private TextPaint textPaint2;
	private String timeText;
	private float bottomLineOffset;

	// 自动翻页
	public boolean autoTurning;

	private float scrollOffset;

	// 游标相对于之前滚动的累计值
	private float accumulatedOffset;

	private float dragStartX;
	public int linesPerPage;
	private float touchOffset;
	private int contentPadding;
	private int scrollOffset2;
	private int countdownColor;
	private int tmpX;
	private boolean hasSelection;
	private boolean dragging2;
	private int lineHeight;
	private int tallLineHeight;

	public int horizontalPadding = 12; //内容上下左右边距
	public int topPadding = 6;
	public int bottomPadding = 10;

	private int textColor = Color.BLACK;
	private int backgroundColor = Color.WHITE;
	private int activeCount = 0;

	private boolean[] dirtyFlags = new boolean[3];

	private Rect clipRect = new Rect();

	// 当前页或后一页
	private int currentIndex = 0;
	private int backPageIndex = 0;

	// 游标
	private PageLayout.TextCursor cursor = new PageLayout.TextCursor();

	private int anchorIndex = -1;
	private int headerHeight = 0;
	private int lastSelectedY = Integer.MIN_VALUE;
	private Handler uiHandler = null;

	/////// 标点
	private int selStartChar = -1;
	private int selStartLine = -1;
	private int selEndChar = -1;
	private int selEndLine = -1;
	private boolean showGrid = false;
	private boolean bottomHandleVisible = false;

	//////箭头
	private Drawable startHandle = null;
	private Drawable endHandle = null;
	private Drawable upArrow = null;
	private Drawable background = null;

	//夜间模式使用的
	private Drawable handleDrawable = null;
	private Drawable thumbDrawable = null;

	private boolean handlesVisible = false;
	private int cachedStartIndex = -1;
	private int cachedEndIndex = -1;

	private Time clock = new Time();

	// 标题
	private String currentText = "";
	private String fittedSourceText = "";

	private int[] location = new int[2];
	private boolean animate = true;
	private BookMeta.BookInfo bookInfo = new BookMeta.BookInfo();

	public int viewWidth;
	public int viewHeight;

	// Listener
	private PageListener listener;

	public class OverlayHolder {
		private boolean enabled;
		private RelativeLayout layout;
		private boolean shown;

		public OverlayHolder(Context ctx) {
			layout = new RelativeLayout(ctx);
			shown = false;
		}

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
			// Ready only when a layout is set and the holder is enabled.
			return layout != null && enabled;
		}

		public void show() {
			// onReset fires only on the first show after construction or reset().
			if (listener != null && !shown) {
				listener.onReset();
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

		String formatRange(int[] location);

		void onLayoutChanged();

		void onScale(double radius);

		void onScrollStateChanged(boolean scrolling, boolean fromTouch);

		boolean handleTouch(MotionEvent ev);

		void onReset();
	}

	/**
	 * 画bookinfo
	 * 
	 * @param frontPage
	 */
	private void drawCover2(int frontPage) {
		// -1 means draw onto the canvas of the current page.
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
		// Sizes follow the device density bucket. Unlisted densities take the largest values.
		switch (DeviceInfo.getInstance().densityDpi) {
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
		int[] colors = ReaderConfig.ReadSettings.nightMode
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
		if (ReaderConfig.ReadSettings.nightMode) {
			nPDrawable = (NinePatchDrawable) context.getResources().getDrawable(Res.drawable.core_coverbox_night);

		} else {
			nPDrawable = (NinePatchDrawable) context.getResources().getDrawable(Res.drawable.core_coverbox);
		}

		// The first pair of arguments is (left, top). This puts the cover box at x = infoPartWidth
		// + margin and y = padding * 2.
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
			map = listener.getPageBitmap();
		}
		if (map != null) {
			bm = new BitmapDrawable(map);
		}
		// Shrinks the box by 3 px so the cover bitmap stays inside the frame border.
		tmpRect.inset(3, 3);
		if (bm != null) {
			bm.setBounds(tmpRect);
			bm.draw(canvas);
		}


		boolean showInfoLine = hasInfoLine(bookInfo);
		if (showInfoLine) {
			Rect r1 = new Rect(tmpRect);
			////设置封面底部黑块高度
			r1.top = r1.bottom - ScreenUtil.toPx(context, 30.0F);
			
				textPaint.setColor(ReaderConfig.ReadSettings.nightMode ? 0x66002C5E : 0x995E0000);

			canvas.drawRect(r1, textPaint);

			textPaint.setTextSkewX(0);
			textPaint.setTextSize(ScreenUtil.toPx(context, 16.0F));
			textPaint.setColor(Color.WHITE);
			Paint.FontMetrics frm = textPaint.getFontMetrics();
			float textH = frm.bottom - frm.top;
			// Puts the text baseline so the line box is centred vertically in the 30 dp strip.
			float baseY = r1.height() - (r1.height() - textH) / 2 - frm.bottom + r1.top;

			textPaint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText("下载完美扉页", r1.left + r1.width() / 2, (int) baseY,
					textPaint);
			textPaint.setColor(textColor);
			textPaint.setTextAlign(Paint.Align.LEFT);
		}
		if (ReaderConfig.ReadSettings.nightMode) {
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
		if (ReaderConfig.ReadSettings.nightMode) {
			drawable = (NinePatchDrawable) context.getResources().getDrawable(Res.drawable.core_intro_underline_night);
		} else {
			drawable = (NinePatchDrawable) context.getResources().getDrawable(Res.drawable.core_intro_underline);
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
		if (bookInfo.source.startsWith("在线")) {
			canvas.drawText(String.format("%s", bookInfo.source), right, baseY,
					textPaint);
		} else {
			canvas.drawText(String.format("本地%s", bookInfo.source), right, baseY,
				textPaint);
		}

		underline.set(right, baseY + infoDrpadding, clipRect.right - margin, baseY + tmpbottom);
		drawable.setBounds(underline);
		drawable.draw(canvas);



		// 画介绍上线
		baseY = (int) (tmpRect.bottom + padding * 1.5F);
		underline.set(top, baseY, clipRect.right - margin * 5, baseY + tmptop);
		drawable.setBounds(underline);
		drawable.draw(canvas);
		
		textPaint.setTextSize(ScreenUtil.toPx(context, 26.0F));
		pmF = textPaint.getFontMetrics();
		// Centres the heading text vertically in a band padding * 2 high.
		float titleOffset = padding * 2 - (padding * 2 - (pmF.bottom - pmF.top)) / 2.0F - pmF.bottom;
		if (StringUtil.isNotEmpty(bookInfo.intro)) {					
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
		
		if (StringUtil.isNotEmpty(bookInfo.intro)) 		
		{
			view.setTextColor(textColor);
			view.setTextAndLayout(bookInfo.intro);
		} else {
			int r = Color.red(textColor);
			int g = Color.green(textColor);
			int b = Color.blue(textColor);
			// Tints the red channel of the placeholder text and wraps modulo 255. Example: in day
			// mode a red of 200 becomes (200 + 60) % 255 = 5.
			r = (r + (ReaderConfig.ReadSettings.nightMode ? 20 : 60)) % 255;
			view.setTextColor(Color.rgb(r, g, b));
			view.setTextAndLayout("抱歉，简介无法获取。");
		}
		// CoverTextView draws at its own origin, so the canvas is moved to the intro box. The
		// restore below undoes both this move and the clip.
		canvas.translate(top, baseY);
		view.draw(canvas);
		canvas.restore();
		
		// Page content is drawn over the cover only when this page was marked dirty. The flag is
		// then cleared.
		if (dirtyFlags[frontPage]) {
			drawPage(canvas);
			dirtyFlags[frontPage] = false;
		}
	}

	// 索引变化时刷新标题
	private void setSelectedIndex(int index) {
		// The MIN_VALUE sentinel means the index has never been set, so the first call always
		// refreshes the title.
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

		applyDensityPadding(false);

		renderer = new CurlRenderer();

		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setFormat(PixelFormat.RGB_565);

		pageBitmaps = new Bitmap[2];
		canvases = new Canvas[2];

		clock.setToNow();
		timeText = clock.format("%H:%M");

		// The layout height subtracts the same insets as getContentHeight.
		layout = new PageLayout(viewWidth - horizontalPadding * 2, viewHeight
				- topPadding - bottomPadding - bottomInset - headerHeight2
				- headerHeight);

		textPaint2 = new TextPaint();
		textPaint2.setAntiAlias(true);
		textPaint2.setTypeface(null);

	}

	private void updateTitle() {
		if (!allowBackFlip) {
			String text = "";
			if (listener != null) {
				text = listener.formatRange(location);
			}

			// A null range text from the listener becomes an empty title.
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
		// Keeps three lines clear at each end of the layout. With fewer than six lines the end
		// index is below the start index.
		cachedStartIndex = 3;
		cachedEndIndex = layout.lines.size() - 3;
	}

	private void loadArrows() {
		// The four handle drawables are loaded once. The pair in use is chosen again on every
		// call, so a night-mode switch takes effect.
		if (upArrow == null) {
			upArrow = getContext().getResources().getDrawable(Res.drawable.core_up_select);
			background = getContext().getResources().getDrawable(Res.drawable.core_down_select);
			
			handleDrawable = getContext().getResources().getDrawable(Res.drawable.core_up_select_night);
			thumbDrawable = getContext().getResources().getDrawable(Res.drawable.core_down_select_night);
		}
		
		if (ReaderConfig.ReadSettings.nightMode) 
		{
			endHandle = thumbDrawable;
			startHandle = handleDrawable;
		}
		else
		{
			endHandle = background;
			startHandle = upArrow;
		}
	}
 
	//绘制菜单栏
	private void drawContent() {
		if (!autoTurning) {
			Canvas canvas = canvases[currentIndex];
			if (canvas == null) {
				return;
			}
			// Repaints only the footer strip and the header strip. The UNION clip joins the two
			// bands.
			if (hasPendingScroll()) {
				canvas.save();
				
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
				drawShadow(canvas);

				canvas.restore();
				
				if (handlesVisible) {
					// A handle is redrawn here only when it overlaps the header or footer strip
					// just repainted.
					if (!startHandle.getBounds().isEmpty()
							&& startHandle.getBounds().top < headerHeight2
								+ headerHeight
								+ topPadding) {
						startHandle.draw(canvas);
						// A handle that extends past the right edge marks the page dirty, so its
						// content is drawn again.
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
	private void clearState() {
		// Walks backward from the last line to find the line that starts the last full page
		// (lastVisibleIndex) and the space left over on that page (dragStartX).
		// consumeScrollOffset uses both as its forward limit.
		float topOffset = bottomLineOffset;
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
		while (lineIndex >= 0) {
			PageLayout.LayoutLine ll;
			ll = layout.lines.get(lineIndex);

			// The gap after the last line is not counted, so h stays 0 on the first pass.
			if (lineIndex != size - 1) {
				h = (ll.tall ? tallLineHeight : lineHeight)
						+ (ll.hasExtraSpacing() ? extraLineHeight : 0);
			}
			topOffset += h;

			// This line no longer fits, so the page starts at the next line down.
			if (topOffset > bottomOffset) {
				lineIndex++;
				break;
			}

			topOffset += ll.height;
			lineIndex--;
		}

		if (lineIndex < 0) {
			lastVisibleIndex = 0;
			dragStartX = 0;
		} else {
			lastVisibleIndex = lineIndex;
			dragStartX = bottomOffset - (topOffset - h);
		}
	}

	//// 拖动效果
	private void consumeScrollOffset() {
		// Turns the pending scroll distance into a new first line (cursor.line) and a pixel offset
		// of that line (accumulatedOffset). A zero scrollOffset leaves both unchanged.
		int index = 0;
		if (scrollOffset != 0) {
			int lines = layout.lines.size();
			int line = cursor.line;
			float gap = this.lineSpacing;

			// Removes the offset already applied, so the walk below measures from the top of the
			// current first line.
			scrollOffset -= accumulatedOffset;

			if (scrollOffset > 0) {
				// With animate on, a forward scroll is dropped once the first line is already at
				// or past the start of the last page computed by clearState.
				if (animate
						&& (line > lastVisibleIndex || (line == lastVisibleIndex && accumulatedOffset <= dragStartX))) {
					scrollOffset = 0;
					return;
				}
				boolean reachedLine = true;
				float tmpHeight = 0;
				while (true) {
					if (line >= lines) {
						reachedLine = false;
						break;
					}
					PageLayout.LayoutLine ll = layout.lines.get(line);
					tmpHeight = ll.height + tmpHeight;
					if (tmpHeight > scrollOffset) {
						accumulatedOffset = tmpHeight - ll.height - scrollOffset;
						break;
					}
					int lineGap = ll.tall ? tallLineHeight : lineHeight;
					tmpHeight += (ll.hasExtraSpacing() ? extraLineHeight : 0) + lineGap + gap;
					line++;
				}

				// The walk ran past the last line, so only the leftover distance is kept as the
				// offset.
				if (!reachedLine) {
					accumulatedOffset = tmpHeight > scrollOffset ? tmpHeight - scrollOffset : 0;
				}

				// Clamps a forward scroll so the view never starts below the last page start.
				if (animate
						&& (line > lastVisibleIndex || (line == lastVisibleIndex && accumulatedOffset <= dragStartX))) {
					index = lastVisibleIndex;
					accumulatedOffset = dragStartX;
				} else {
					index = line;
				}
			} else {
				// A backward scroll walks upward with tmpHeight going negative. Crossing a gap
				// selects the line just below that gap.
				int previous = line - 1;
				float tmpHeight = 0;
				boolean found;
				while (true) {
					if (previous < 0) {
						found = false;
						break;
					}
					PageLayout.LayoutLine ll = layout.lines.get(previous);
					float lineGap = (ll.tall ? tallLineHeight : lineHeight)
							+ (ll.hasExtraSpacing() ? extraLineHeight : 0)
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
				// Reaching the first line without a match leaves index at 0 and keeps only the
				// residual offset.
				if (!found) {
					accumulatedOffset = tmpHeight < scrollOffset ? tmpHeight - scrollOffset : 0;
				} else {
					index = previous;
				}
			}
			cursor.line = index;
			scrollOffset = 0;
		}
	}

	public float getContentHeight() {
		return viewHeight - headerHeight2 - headerHeight - topPadding - bottomPadding - bottomInset;
	}

	public int onLayoutChanged() {
		// Returns 0 when there are no lines. Otherwise returns the spacing of the current first
		// line.
		if (layout.lines == null || layout.lines.size() == 0) {
			return 0;
		}

		return layout.lines.get(cursor.line).lineSpacing;
	}

	/**
	 * Returns 0 for no hit or a line of type 39, -1 for an image line, and 1 for a text line,
	 * which also starts a selection.
	 */
	public int handleTouch(MotionEvent ev) {
		int hitType = 0;
		int totalLines = layout.lines.size();
		if (totalLines > 0) {

			float x = ev.getX();
			float y = ev.getY();
			int bottom = viewHeight - bottomPadding - bottomInset;

			// Starts as a zero-height box at the content top. Each line's hit box then begins
			// where the previous one ended.
			RectF bounds = new RectF(horizontalPadding, headerHeight2 + headerHeight
					+ topPadding,
					viewWidth - horizontalPadding, 
					headerHeight2 + headerHeight
						+ topPadding);

			PageLayout.LayoutLine pgLine = null;
			
			int iLine = cursor.line;
			while (iLine < totalLines) {
				// Only lines from the current first line up to anchorIndex are tested.
				if (iLine >= anchorIndex) {
					break;
				}
				PageLayout.LayoutLine line = layout.lines.get(iLine);
				pgLine = line;
				bounds.top = bounds.bottom;
				bounds.left = horizontalPadding
						+ line.charOffsets[line.startIndex];

				bounds.right = horizontalPadding
						+ line.charOffsets[line.charCount - line.trailingCount];

				float lineBottom = line.height + line.topOffset;
				bounds.bottom = (line.tall ? tallLineHeight : lineHeight) / 2
						+ lineBottom;

				// Hit boxes never extend into the bottom padding and inset.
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
		
				// Drops any pending image message so repeated taps post only one.
				uiHandler.removeMessages(50000);
				uiHandler.obtainMessage(50000, imgKey).sendToTarget();
	
			} else if (hitType == 1) {
				handlesVisible = true;
				selStartLine = iLine;
				selEndLine = iLine;
				int tmpChar = -1;
				int currentLeftPadding = horizontalPadding;
				int i = pgLine.startIndex + 1;
				int lastChar = pgLine.charCount - pgLine.trailingCount;
				// The tapped character is the one before the first character whose left edge, less
				// half of charDistance, lies right of x.
				while (i < lastChar) {
					if (pgLine.charOffsets[i] + currentLeftPadding
							- ReaderConfig.ReadSettings.charDistance / 2 > x) {
						tmpChar = i - 1;   //得到点击的对应字符位置
						break;
					}
					i++;
				}
				// A tap beyond the last character selects the last character before the trailing
				// ones.
				if (tmpChar == -1) {
					selStartChar = pgLine.charCount - 1 - pgLine.trailingCount;
				} else {
					selStartChar = tmpChar;
				}
				
				selEndChar = selStartChar;
				StringBuilder strBuilder = new StringBuilder();

				int tmpPos = 0;
				if (iLine > 0) {
					PageLayout.LayoutLine ll = layout.lines.get(iLine - 1);
					if (!ll.tall) {
						strBuilder.append(ll.chars);
						tmpPos = ll.charCount;
					}
				}
				PageLayout.LayoutLine ll = layout.lines.get(iLine);
				strBuilder.append(ll.chars);
				// The builder holds the previous, current and next lines. startPos indexes the tap
				// within that joined text.
				int startPos = tmpPos + selStartChar;
				if (!ll.tall) {
					if (iLine < layout.lines.size() - 1) {
						strBuilder.append(layout.lines.get(iLine + 1).chars);
					}
				}
				
				// A negative character index moves the selection start onto the previous line.
				if (selStartChar < 0) {
					selStartLine = iLine - 1;
					selStartChar = layout.lines.get(iLine - 1).charCount + selStartChar;
				}
				ll = layout.lines.get(iLine);
				// An end index past this line moves onto the next line.
				if (selEndChar > ll.charCount - 1) {
					selEndLine = iLine + 1;
					selEndChar = selEndChar - ll.charCount;
				}
				
				showGrid = true;
				bottomHandleVisible = true;
				loadArrows();
				
				applyScroll(true);
				drawToSurface();
	
				initSelectionBounds();
				// Takes the larger of (content top + 50) and a tenth of the view height. Example:
				// viewHeight 800 with a content top of 6 gives max(56, 80) = 80.
				selectMinX2 = headerHeight2
						+ headerHeight
						+ topPadding
						+ (50) > viewHeight / 10 ? headerHeight2
						+ headerHeight
						+ topPadding
						+ (50) : viewHeight / 10;
	
				selectMinX = bottomPadding + bottomInset
	
						+ (50) > viewHeight / 10 ? bottomPadding + bottomInset
	
						+ (50) : viewHeight / 10;
			}
		}
		return hitType;
	}
}
