package com.android.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import com.mellevia.readcore.views.CoverTextView;
import java.util.Random;

public class PageFlipView extends SurfaceView implements
		SurfaceHolder.Callback, View.OnTouchListener {
	private final static int longPressTimeout = ViewConfiguration
			.getLongPressTimeout();
	private final static int tapTimeout = ViewConfiguration
			.getTapTimeout();
	private Bitmap backgroundBitmap;
	private Rect coverRect;// 封面区域
	private ChartModel layout;
	private CoverCallback listener;// 读取封面图片
	private boolean animate = true;
	private int contentPadding;
	private int countdownSeconds;
	private int countdownColor;
	private int scrollOffset2;
	private float touchDownX;
	private TextToolbar controller;
	private Canvas[] canvases;
	/**
	 * -1 means no cover style has been picked yet.
	 */
	private int lastPage = -1;
	private int textColor = 0xFF000000;
	/**
	 * -1 is 0xFFFFFFFF, opaque white.
	 */
	private int backgroundColor = -1;
	private boolean[] dirtyFlags = new boolean[3];
	private Rect clipRect = new Rect();
	private int currentIndex = 0;
	private int displayMode = 2;
	public int viewWidth;
	public int viewHeight;

	public class OverlayHolder {
		private RelativeLayout layout;
		private boolean shown;
		private boolean enabled;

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
		 * Ready needs both a layout and the enabled flag.
		 */
		public boolean isReady() {
			return layout != null && enabled;
		}

		public void show() {
			// onShow fires only on the first show() after construction or reset(), and later calls
			// just keep shown true.
			if (listener != null && !shown) {
				listener.onShow();
			}
			this.shown = true;
		}

		public boolean isShown() {
			return shown;
		}
	}

	private boolean hasPendingScroll() {
		// True when top info is on and either top slot is in 2..4, or when bottom info is on and
		// any bottom slot is not 5.
		return (ReaderSettings.current.topReadInfo && (((ReaderSettings.current.readInfoLayout.topLeft >= 2) && (ReaderSettings.current.readInfoLayout.topLeft <= 4)) || ((ReaderSettings.current.readInfoLayout.topRight >= 2) && (ReaderSettings.current.readInfoLayout.topRight <= 4))))
				|| (ReaderSettings.current.bottomReadInfo && ((ReaderSettings.current.readInfoLayout.bottomLeft != 5)
						|| (ReaderSettings.current.readInfoLayout.bottomCenter != 5) || (ReaderSettings.current.readInfoLayout.bottomRight != 5)));
	}

	private void setControllerActive(boolean active) {
		if (controller != null)
			controller.setToolbarShown(active);
	}

	private boolean hasStatusBarPadding() {
		// Requires KitKat or later and a status bar height above zero.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				&& (DensityUtil.getStatusBarHeight(getContext()) > 0);

	}

	/**
	 * buffer -1 means the current buffer. It indexes both canvases and dirtyFlags, and dirtyFlags
	 * has three entries. A null canvas is skipped without drawing.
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
		paint.setColor(contentPadding);
		if (ReaderSettings.current.readMode == 0) {
			float x;
			float y;
			int i;
			if (ReaderSettings.current.gestureType == 0) {
				x = this.viewWidth - ReaderSettings.current.fontHeight
						- (float) (10);
				// The measured width of the whole message is used as the column length, to centre
				// the one-character-per-row text vertically. Each row steps down by fontHeight +
				// 2, for example 32 px when fontHeight is 30.
				y = this.viewHeight / 2 - paint.measureText(msg) / 2f;
				for (i = 0; i < msg.length(); i++) {
					c.drawText(msg, i, i + 1, x, y, paint);
					y += ReaderSettings.current.fontHeight + 2;
				}
			} else if (ReaderSettings.current.gestureType == 2) {
				if (animate)
					x = 10;
				else
					x = this.viewWidth - ReaderSettings.current.fontHeight
							- (float) (10);
				y = this.viewHeight / 2 - paint.measureText(msg) / 2f;
				for (i = 0; i < msg.length(); i++) {
					c.drawText(msg, i, i + 1, x, y, paint);
					y += ReaderSettings.current.fontHeight + 2;
				}
			} else if (ReaderSettings.current.gestureType == 1) {
				if (animate)
					x = this.viewWidth - ReaderSettings.current.fontHeight
							- (float) (10);
				else
					x = 10;
				y = this.viewHeight - paint.measureText(msg) - 20f;
				for (i = 0; i < msg.length(); i++) {
					c.drawText(msg, i, i + 1, x, y, paint);
					y += ReaderSettings.current.fontHeight + 2;
				}
			}
		} else if (ReaderSettings.current.readMode == 1) {
			Paint.Align align = paint.getTextAlign();
			paint.setTextAlign(Paint.Align.CENTER);
			float y;
			int x = this.viewWidth / 2;
			if (animate)
				y = this.viewHeight - ReaderSettings.current.fontHeight
						/ 3 - 10;
			else
				y = ReaderSettings.current.fontHeight + 10;
			c.drawText(msg, x, y, paint);
			// The previous alignment is restored so the CENTER setting does not outlast this draw.
			paint.setTextAlign(align);

		}
		if (this.dirtyFlags[buffer]) {
			drawPage(c);
			this.dirtyFlags[buffer] = false;
		}
	}

	private void drawCover(int index) {
		// 随机选择一种封面样式，之后保持不变
		if(lastPage == -1){
			// nextInt(10000) % 2 yields 0 or 1. Because lastPage is only set while it is -1, every
			// later redraw keeps the same cover style.
			lastPage = new Random().nextInt(10000) % 2;
		}
		if(lastPage == 0){
			drawCoverPage(index);
		}else{
			drawCover2(index);
		}
	}
	
	private BookData.BookInfo bookInfo = new BookData.BookInfo();

	private void drawCoverPage(int buffer) {
		if (buffer == -1)
			buffer = this.currentIndex;
		Canvas c = this.canvases[buffer];
		if (c == null)
			return;

		Context context = getContext();
		int coverPaddingTop = 0;
		int introHeight = 0;
		// Low and medium density use the smallest padding and band height, TV and high density use
		// the middle values, and every other density falls to the largest.
		switch (AppConfig.get().densityDpi) {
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
 
		// This save is paired with the restore() after the intro is drawn, so every clip and
		// translate made here stays local to this method.
		c.save();
		c.clipRect(clipRect);
		if (backgroundBitmap != null)
			c.drawBitmap(backgroundBitmap, null, clipRect, null);
		else
			c.drawColor(backgroundColor);

		TextPaint paint = new TextPaint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(clipRect);
		// The right edge is pulled in by half of leftPadding, so a long title or author is cut off
		// before the page edge. REPLACE swaps this clip in for the earlier one rather than
		// intersecting with it.
		rect.right -= leftPadding/2;
		c.clipRect(rect, Region.Op.REPLACE);

		// 绘制标题
		paint.setFakeBoldText(true);
		paint.setTextSize(DensityUtil.dpToPx(context, 35.0f));
		paint.setColor(this.textColor);
		Paint.FontMetrics fm = paint.getFontMetrics();
		// This centres the text vertically in the band: baseline = top + (h + textHeight) / 2 -
		// fm.bottom. For example, with introHeight 90, fm.top -30 and fm.bottom 8, the text height
		// is 38 and the baseline lands 56 below the band top, leaving 26 px above and below.
		int baseline = (int) (introHeight - (introHeight - (fm.bottom - fm.top))
				/ 2 - fm.bottom + rect.top);
		c.drawText(bookInfo.title, leftPadding, baseline, paint);

	
		// The clip is widened back to the full area so the gradient band spans the whole width.
		c.clipRect(clipRect, Region.Op.REPLACE);
		int gradientHeight = DensityUtil.dpToPx(getContext(), 40.67f);
		Rect gradientRect = new Rect(0, introHeight, clipRect.right,
				introHeight + gradientHeight);
		int[] centeredColor = null;
		if (ReaderSettings.current.nightMode) {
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
		if (ReaderSettings.current.nightMode) {
			coverBox = (NinePatchDrawable) context.getResources().getDrawable(
					R.drawable.core_coverbox_night);
		} else {
			coverBox = (NinePatchDrawable) context.getResources().getDrawable(
					R.drawable.core_coverbox);
		}
		gradientRect.set(leftPadding, coverPaddingTop2, coverboxWidth
				+ leftPadding, coverboxHeight + coverPaddingTop2);

		// The existing instance is reused once allocated, so coverRect always matches the cover
		// frame bounds.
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
		Bitmap coverImage = listener != null ? listener.getBitmap()
				: null;
		if (coverImage != null)
			coverDrawable = new BitmapDrawable(coverImage);
		// The image sits 3 px inside the frame. From here on, the inset rect also bounds the
		// banner, the night shade and the info column on the right.
		gradientRect.inset(3, 3);

		if (coverDrawable != null) {
			coverDrawable.setBounds(gradientRect);
			coverDrawable.draw(c);
		}

		// 下载完美扉页
		if (isFinished(bookInfo)) {
			Rect rect2 = new Rect(gradientRect);
			rect2.top = rect2.bottom - DensityUtil.dpToPx(context, 30.0f);
			paint.setColor(ReaderSettings.current.nightMode ? 0x66002C5E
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
			// Colour and alignment are reset because the info rows below reuse this paint with
			// left alignment.
			paint.setColor(this.textColor);
			paint.setTextAlign(Paint.Align.LEFT);
		}
		// 夜间阴影
		if (ReaderSettings.current.nightMode) {
			paint.setColor(0x7f000000);
			c.drawRect(gradientRect, paint);
			paint.setColor(this.textColor);
		}

		// 绘制内容
		int top = DensityUtil.dpToPx(context, 5.0f);
		int fontHeight = DensityUtil.dpToPx(context, 20.0f);
		int interval = DensityUtil.dpToPx(context, 35.0f);
		NinePatchDrawable horizontalLine;
		if (ReaderSettings.current.nightMode) {
			horizontalLine = (NinePatchDrawable) context.getResources()
					.getDrawable(R.drawable.core_intro_underline_night);
		} else {
			horizontalLine = (NinePatchDrawable) context.getResources()
					.getDrawable(R.drawable.core_intro_underline);
		}
		// Each underline runs from baseline + top to baseline + lineHeight, so it keeps the
		// drawable's intrinsic height. Rows are then spaced interval apart.
		int lineHeight = horizontalLine.getIntrinsicHeight() + top;
		paint.setTextSkewX(0);
		paint.setTextSize(fontHeight);
		int x = gradientRect.right + leftPadding;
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
		// Formats starting with "在线" are shown as they are, and all others get the "本地" prefix.
		// format must be non-null here, or startsWith throws a NullPointerException.
		if (bookInfo.format.startsWith("在线")) {
			c.drawText(String.format("格式: %s", bookInfo.format), x, baseline, paint);
		} else {
			c.drawText(String.format("格式: 本地%s", bookInfo.format), x, baseline,
					paint);
		}
		lineRect.set(x, baseline + top, clipRect.right - leftPadding, baseline
				+ lineHeight);
		horizontalLine.setBounds(lineRect);
		horizontalLine.draw(c);

		int introPaddingTop = coverPaddingTop + gradientRect.bottom;
		NinePatchDrawable introBg;
		if (ReaderSettings.current.nightMode) {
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

		CoverTextView view = new CoverTextView(getContext(), paint,
				gradientRect.width(), gradientRect.height());
		view.setLineSpacing(DensityUtil.dpToPx(context, 8.0f));
		view.setTextPadding(leftPadding, leftPadding, leftPadding, 0);
		if (StringUtil.isNotEmpty(bookInfo.intro)) {
			view.setTextColor(this.textColor);
			view.setBigCharCount(3);
			view.setTextAndLayout("简介:\n" + bookInfo.intro);
		} else {
			int red = Color.red(this.textColor);
			// The red channel is shifted to mark the placeholder text, wrapping modulo 255. For
			// example, red 0 becomes 60 in day mode, and red 230 becomes (230 + 60) % 255 = 35.
			view.setTextColor(Color.rgb((red + (ReaderSettings.current.nightMode ? 20 : 60)) % 255,
					Color.green(this.textColor), Color.blue(this.textColor)));
			view.setBigCharCount(3);
			view.setTextAndLayout("简介:\n抱歉，简介无法获取。");
		}
		// CoverTextView draws from (0, 0), so the origin is moved to the intro box. The restore()
		// after it undoes this translate along with the clips.
		c.translate(leftPadding, introPaddingTop);
		view.draw(c);

		c.restore();
		// The page is posted only after restore() has dropped the clips and the translate. The
		// dirty flag is then cleared, so each buffer is pushed once per change.
		if (this.dirtyFlags[buffer]) {
			drawPage(c);
			this.dirtyFlags[buffer] = false;
		}
	}

	
}
