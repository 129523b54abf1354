package com.android.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * This surface view draws page bitmaps for the configured transition and the header and footer
 * info line. Every drawing branch reads ReaderDataStore.settings.
 */
public class PageFlipView extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener {

	private int mainTextSize;
	private int smallTextSize;
	private int boxSize;
	private int bottomInset;
	private int secondLineOffset;
	private int headerHeight2;
	private int animDuration;
	private SurfaceHolder surfaceHolder;
	CurlRenderer renderer;
	/**
	 * These are indexed by currentIndex and backPageIndex, and both must stay within range when
	 * drawPages runs.
	 */
	private Bitmap[] pageBitmaps;
	private TextPaint textPaint2;
	private String timeText;
	public boolean allowFrontFlip;
	private float touchOffset;
	boolean flinging;
	private float dragStartY;
	private boolean animating;
	public int linesPerPage;
	private float sourceTextWidth;
	private int countdownSeconds;
	private int countdownColor;
	private int contentPadding;
	public int horizontalPadding = 12;
	PointF downPoint = new PointF();
	private int currentIndex = 0;
	private int backPageIndex = 0;
	private int headerHeight = 0;
	/**
	 * The keypad text shown by slot value 4.
	 */
	private StringBuilder inputBuffer = new StringBuilder(10);
	private int boxValue = 100;
	private Rect firstBoxRect = new Rect(), firstTailRect = new Rect();
	private Rect secondBoxRect = new Rect(), bottomRect = new Rect();
	private float firstBaseline = 0;
	private String currentText = "";
	private String fittedSourceText = "";
	private String fittedText = "";
	private BookData.BookInfo bookInfo = new BookData.BookInfo();
	private int displayMode = 2;
	public int viewWidth;
	public int viewHeight;
	private PageListener listener;

	public class OverlayHolder {

		private RelativeLayout layout;
		private boolean enabled;
		private boolean shown;

		public OverlayHolder(Context context) {
			this.layout = new RelativeLayout(context);
			shown = false;
		}

		public void reset() {
			shown = false;
		}

		public void setLayout(RelativeLayout relativeLayout) {
			layout = relativeLayout;
		}

		public void setEnabled(boolean enabledOverlay) {
			enabled = enabledOverlay;
		}

		public boolean isReady() {
			// setLayout accepts null, which makes the holder not ready even when it is enabled.
			return layout != null && enabled;
		}

		public void show() {
			// onReset fires only on the first show after construction or reset(). Repeated show()
			// calls do nothing more.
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

		public void onScrollStateChanged(boolean scrollable, boolean allow);

		public int getPageCount();

		boolean handleTouch(MotionEvent event);

		void onScale(double scale);

		String formatRange(int[] pageRange);

		void onReset();

		void onLayoutChanged();

		Bitmap getPageBitmap();
	}

	/**
	 * Draws the header and footer info line (texts, time, input and the boxed value).
	 */
	private void drawShadow(Canvas canvas) {
		// Paint state is shared across slots, so a stroke style left over from a previous box draw
		// would outline the text.
		textPaint2.setPathEffect(null);
		textPaint2.setStyle(Paint.Style.FILL);

		if (this.headerHeight2 > 0) {
			// Header geometry is computed only while firstBoxRect is empty, then cached along with
			// firstBaseline. Clearing the rect forces a recompute, and a boxSize of 0 leaves it
			// empty, so it recomputes on every frame.
			if (firstBoxRect.isEmpty()) {
				textPaint2.setTextSize(mainTextSize);
				Paint.FontMetrics metrics = textPaint2.getFontMetrics();
				float textHeight = metrics.bottom - metrics.top;

				// This centres the text vertically in the band of height animDuration that starts
				// at headerHeight. For example, headerHeight 0, animDuration 40, text height 20
				// and bottom 5 give 0 + 40 - 10 - 5 = 25.
				firstBaseline = headerHeight + animDuration - (animDuration - textHeight) / 2 - metrics.bottom;
				int h2 = (animDuration - boxSize) / 2;
				firstBoxRect.top = headerHeight + h2 + 2;
				firstBoxRect.bottom = firstBoxRect.top + boxSize;
				firstBoxRect.left = horizontalPadding + 1;
				// The box is twice as wide as it is tall. The tail ends up starting at the box's
				// right edge, width/10 wide and inset height/4 top and bottom. With boxSize 20 the
				// box is 40x20 and the tail is 4x10, using integer division.
				firstBoxRect.right = firstBoxRect.left + boxSize * 2;
				firstTailRect.set(firstBoxRect);
				firstTailRect.inset(0, firstBoxRect.height() / 4);
				firstTailRect.offset(firstBoxRect.width() / 10, 0);
				firstTailRect.left = firstBoxRect.right;
			}
			textPaint2.setColor(contentPadding);
			textPaint2.setTextSize(mainTextSize);
			textPaint2.setTextAlign(Paint.Align.LEFT);
			switch (ReaderDataStore.settings.readInfoLayout.headerLeft) {

				case 0:
					canvas.drawText(fittedText, horizontalPadding, firstBaseline, textPaint2);
					break;
				case 1:
					canvas.drawText(fittedSourceText, horizontalPadding, firstBaseline, textPaint2);
					break;
				case 2:
					// Left and right slots share one pair of rects, so each slot moves the box,
					// and then the tail after it, before drawing.
					firstBoxRect.offsetTo(horizontalPadding + 1, firstBoxRect.top);
					firstTailRect.offsetTo(firstBoxRect.right, firstTailRect.top);
					textPaint2.setStyle(Paint.Style.STROKE);
					canvas.drawRect(firstTailRect, textPaint2);
					canvas.drawRect(firstBoxRect, textPaint2);
					textPaint2.setStyle(Paint.Style.FILL);
					textPaint2.setTextAlign(Paint.Align.CENTER);
					textPaint2.setTextSize(smallTextSize);
					// The number is centred on the box. Its baseline is raised by a third of the
					// size difference, using integer division, because it is drawn at the smaller
					// size.
					canvas.drawText(String.valueOf(boxValue), (firstBoxRect.left + firstBoxRect.right) / 2 - 1,
							firstBaseline + 1 - (mainTextSize - smallTextSize) / 3, textPaint2);
					break;
				case 3:
					canvas.drawText(timeText, horizontalPadding, firstBaseline, textPaint2);
					break;
				case 4:
					String string = inputBuffer.toString();
					canvas.drawText(string, horizontalPadding, firstBaseline, textPaint2);
					break;
			}
			textPaint2.setTextSize(mainTextSize);
			textPaint2.setTextAlign(Paint.Align.RIGHT);
			switch (ReaderDataStore.settings.readInfoLayout.headerRight) {

				case 0:
					canvas.drawText(fittedText, viewWidth - horizontalPadding, firstBaseline, textPaint2);
					break;
				case 1:
					canvas.drawText(fittedSourceText, viewWidth - horizontalPadding, firstBaseline, textPaint2);
					break;
				case 2:
					// The box plus its tail ends exactly at viewWidth - horizontalPadding.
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
					String string = inputBuffer.toString();
					canvas.drawText(string, viewWidth - horizontalPadding, firstBaseline, textPaint2);
					break;
			}
		}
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
				// dragStartY is reused as the footer text baseline. It is set only when the footer
				// rects are computed, so footer text depends on that branch having run once.
				dragStartY = this.secondBoxRect.centerY() + mainTextSize / 2;
			}

			textPaint2.setColor(contentPadding);
			textPaint2.setTextSize(mainTextSize);
			textPaint2.setTextAlign(Paint.Align.LEFT);
			// The footer slots handle only values 2 to 4. The text values 0 and 1 draw nothing
			// here.
			switch (ReaderDataStore.settings.readInfoLayout.footerLeft) {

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
					String string = inputBuffer.toString();
					canvas.drawText(string, horizontalPadding, dragStartY, textPaint2);
					break;
			}
			textPaint2.setTextSize(mainTextSize);
			textPaint2.setTextAlign(Paint.Align.CENTER);
			// While animating with autoReadType 2, the countdown replaces the centre slot. The
			// colour is restored afterwards so the right slot keeps the content colour.
			if (animating && ReaderDataStore.settings.autoReadType == 2) {
				textPaint2.setColor(countdownColor);
				canvas.drawText(String.format("\u5012\u8ba1\u65f6: %02d", Integer.valueOf(countdownSeconds)), viewWidth / 2,
						dragStartY, textPaint2);
				textPaint2.setColor(contentPadding);
			} else {

				switch (ReaderDataStore.settings.readInfoLayout.footerCenter) {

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
						String string = inputBuffer.toString();
						canvas.drawText(string, viewWidth / 2, dragStartY, textPaint2);
						break;
				}
			}

			textPaint2.setTextSize(mainTextSize);
			textPaint2.setTextAlign(Paint.Align.RIGHT);
			switch (ReaderDataStore.settings.readInfoLayout.footerRight) {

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
					String string = inputBuffer.toString();
					canvas.drawText(string, viewWidth - horizontalPadding, dragStartY, textPaint2);
					break;
			}
		}

		// The paint is left at mainTextSize because fitTextToWidth measures with this same paint.
		// Any other size left here would change the truncation widths.
		textPaint2.setTextSize(mainTextSize);
	}

	private void drawPages(int x, int y) {
		// lockCanvas may return null while the surface is unavailable. The frame is then skipped,
		// and unlock runs only for a canvas that was locked.
		Canvas canvas = surfaceHolder.lockCanvas();
		if (canvas != null) {
			// horizontal page transitions
			if (ReaderDataStore.settings.readMode == 0) {
				if (ReaderDataStore.settings.gestureType == 1) {
					renderer.drawFrame(canvas, x, y);
				}
				else if (ReaderDataStore.settings.gestureType == 0) {
					if (flinging) {
						// While flinging, the offset is clamped to 0 or less. The XOR clip shows
						// the current page right of the edge at viewWidth + length, and the back
						// page is drawn shifted inside it. With viewWidth 1080 and length -300,
						// the back page is drawn at -300 and clipped to 0..780.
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
						// While dragging, the offset is clamped to 0 or more. The current page
						// slides in from the left so that its right edge sits at length. With
						// length 300 and viewWidth 1080 it is drawn at x = -780.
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
					// In this mode both pages move together, with no clipping. The back page sits
					// at length and the current page sits immediately to its right.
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
						// Once the drag covers the full width, only the current page is drawn, at
						// rest.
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
			else if (ReaderDataStore.settings.readMode == 1) {
				// This mirrors the horizontal cases along y, using viewHeight.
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

	/**
	 * perfectCover is required in every mode. In display modes 4 and 5 a null listener counts as
	 * zero pages, which permits the countdown.
	 */
	private boolean canCountdown() {
		if (displayMode == 4 || displayMode == 5) {
			int pages = listener != null ? listener.getPageCount() : 0;
			return pages == 0 && ReaderDataStore.settings.perfectCover;
		}
		return allowFrontFlip && ReaderDataStore.settings.perfectCover;
	}

	/**
	 * Truncates the header texts so that they fit the header line for the current left/right layout.
	 */
	private boolean fitTextToWidth() {
		// Without a header line, nothing is fitted and false is returned.
		if (headerHeight2 <= 0) {
			return false;
		}
		if (ReaderDataStore.settings.readInfoLayout.headerLeft == 0 && ReaderDataStore.settings.readInfoLayout.headerRight == 1) {
			// The budget for the title and source on one line keeps 30 pixels between them.
			int titleWidth = viewWidth - horizontalPadding * 2 - 30;
			fittedText = bookInfo.text;
			sourceTextWidth = textPaint2.measureText(currentText);
			float titleTextWidth = textPaint2.measureText(fittedText);
			// When both texts do not fit, the source keeps its full width and the title gets the
			// rest. With a 1000 budget, title 400 and source 700, the title is cut to 300.
			// Otherwise the source may use whatever the title leaves, here 600.
			if (titleWidth - titleTextWidth < sourceTextWidth) {
				float remainingWidth = titleWidth - sourceTextWidth;
				// When the source alone fills the budget, the title is dropped and the source is
				// capped to the whole width.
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
		else if (ReaderDataStore.settings.readInfoLayout.headerLeft == 1 && ReaderDataStore.settings.readInfoLayout.headerRight == 0) {
			int titleWidth = viewWidth - horizontalPadding * 2 - 30;
			fittedText = bookInfo.text;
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
		else if (ReaderDataStore.settings.readInfoLayout.headerLeft == 0 && ReaderDataStore.settings.readInfoLayout.headerRight == 0) {
			int maxTextWidth = viewWidth - horizontalPadding * 2 - 30;
			fittedText = bookInfo.text;
			// When the same text appears on both sides, each copy gets half the budget.
			int count = textPaint2.breakText(fittedText, true, maxTextWidth / 2, null);
			fittedText = fittedText.substring(0, count);
		}
		else if (ReaderDataStore.settings.readInfoLayout.headerLeft == 1 && ReaderDataStore.settings.readInfoLayout.headerRight == 1) {
			int maxTextWidth = viewWidth - horizontalPadding * 2 - 30;
			int count = textPaint2.breakText(currentText, true, maxTextWidth / 2, null);
			fittedSourceText = currentText.substring(0, count);
		}
		else if (ReaderDataStore.settings.readInfoLayout.headerLeft == 0 && ReaderDataStore.settings.readInfoLayout.headerRight == 5) {
			// Value 5 has no drawing case in drawShadow, so the other side needs no space and the
			// 30 pixel gap is not reserved.
			int maxTextWidth = viewWidth - horizontalPadding * 2;
			fittedText = bookInfo.text;
			int count = textPaint2.breakText(fittedText, true, maxTextWidth, null);
			fittedText = fittedText.substring(0, count);
		}
		else if (ReaderDataStore.settings.readInfoLayout.headerLeft == 1 && ReaderDataStore.settings.readInfoLayout.headerRight == 5) {
			int maxTextWidth = viewWidth - horizontalPadding * 2;
			int count = textPaint2.breakText(currentText, true, maxTextWidth, null);
			fittedSourceText = currentText.substring(0, count);
		}
		else if (ReaderDataStore.settings.readInfoLayout.headerLeft == 5 && ReaderDataStore.settings.readInfoLayout.headerRight == 0) {
			int maxTextWidth = viewWidth - horizontalPadding * 2;
			fittedText = bookInfo.text;
			int count = textPaint2.breakText(fittedText, true, maxTextWidth, null);
			fittedText = fittedText.substring(0, count);
		}
		else if (ReaderDataStore.settings.readInfoLayout.headerLeft == 5 && ReaderDataStore.settings.readInfoLayout.headerRight == 1) {
			int maxTextWidth = viewWidth - horizontalPadding * 2;
			int count = textPaint2.breakText(currentText, true, maxTextWidth, null);
			fittedSourceText = currentText.substring(0, count);
		}
		// the other side shows a boxed value, time or input: reserve three glyph widths for it
		else if (ReaderDataStore.settings.readInfoLayout.headerLeft == 0 && ReaderDataStore.settings.readInfoLayout.headerRight >= 2
				&& ReaderDataStore.settings.readInfoLayout.headerRight <= 4) {
			// The cast truncates before multiplying, so a glyph measured at 30.6 reserves 90
			// pixels.
			int rightObjectWidth = (int) textPaint2.measureText("\u56fd") * 3;
			int maxTextWidth = viewWidth - horizontalPadding * 2 - rightObjectWidth;
			fittedText = bookInfo.text;
			int count = textPaint2.breakText(fittedText, true, maxTextWidth, null);
			fittedText = fittedText.substring(0, count);
		}
		else if (ReaderDataStore.settings.readInfoLayout.headerLeft == 1 && ReaderDataStore.settings.readInfoLayout.headerRight >= 2
				&& ReaderDataStore.settings.readInfoLayout.headerRight <= 4) {
			int rightObjectWidth = (int) textPaint2.measureText("\u56fd") * 3;
			int maxTextWidth = viewWidth - horizontalPadding * 2 - rightObjectWidth;
			int count = textPaint2.breakText(currentText, true, maxTextWidth, null);
			fittedSourceText = currentText.substring(0, count);
		}
		else if (ReaderDataStore.settings.readInfoLayout.headerLeft >= 2 && ReaderDataStore.settings.readInfoLayout.headerLeft <= 4
				&& ReaderDataStore.settings.readInfoLayout.headerRight == 0) {
			int leftObjectWidth = (int) textPaint2.measureText("\u56fd") * 3;
			int maxTextWidth = viewWidth - horizontalPadding * 2 - leftObjectWidth;
			fittedText = bookInfo.text;
			int count = textPaint2.breakText(fittedText, true, maxTextWidth, null);
			fittedText = fittedText.substring(0, count);
		}
		else if (ReaderDataStore.settings.readInfoLayout.headerLeft >= 2 && ReaderDataStore.settings.readInfoLayout.headerLeft <= 4
				&& ReaderDataStore.settings.readInfoLayout.headerRight == 1) {
			int leftObjectWidth = (int) textPaint2.measureText("\u56fd") * 3;
			int maxTextWidth = viewWidth - horizontalPadding * 2 - leftObjectWidth;
			int count = textPaint2.breakText(currentText, true, maxTextWidth, null);
			fittedSourceText = currentText.substring(0, count);
		}
		// Any layout not listed above, such as both sides 2 to 4, leaves the fitted texts
		// unchanged but still returns true.
		return true;
	}
}
