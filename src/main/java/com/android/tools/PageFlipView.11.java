package com.android.tools;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

public class PageFlipView extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener {

	private static final int tapTimeout = ViewConfiguration.getTapTimeout();
	private int outWidth;
	private int layerMode;
	private double ratio;
	private Bitmap backgroundBitmap;
	private Canvas lockCanvas;
	GradientDrawable edgeShadow;
	Scroller scroller;
	CurlRenderer renderer;
	public boolean allowBackFlip;
	private Bitmap[] pageBitmaps;
	private Rect coverRect;
	public boolean allowFrontFlip;
	private float dragStartX;
	private GradientDrawable edgeShadow2;
	public boolean isAnimating;
	public boolean autoTurning;
	private float scrollOffset;
	public int chapterIndex;
	boolean dragStarted;
	private float accumulatedOffset;
	boolean dragging;
	private float dragStartY;
	boolean flinging;
	private float downTime;
	public int pageFlipMode;
	int animationState;
	private boolean allowAutoTurn;
	private boolean ignoreMove;
	private int lineHeight;
	private int tallLineHeight;
	public RectF selectionRect = new RectF();
	PointF downPoint = new PointF();
	private int shadowColor = 0xB0C4C4C4;
	private Rect clipBounds = new Rect();
	private int currentIndex = 0;
	private int backPageIndex = 0;
	private boolean hasPendingUpdate = false;
	public int viewWidth;
	public int viewHeight;

	public interface PageListener {
		int getPageIndex();

		Bitmap getBitmap();

		String getText(int[] position);

		void refresh();

		void onProgress(double value);

		void onPageChanged(boolean first, boolean second);

		boolean onTouch(MotionEvent event);

		void onFinish();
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

		/**
		 * Fixed to the view's diagonal when the renderer is built, e.g. 1080x1920 gives about
		 * 2203, so every shadow strip is long enough to cross the page at any angle; later size
		 * changes do not update it.
		 */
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

			// Starts the touch point just off the zero corner so the first calculateCurve never
			// divides by a zero cornerX - midX or cornerY - midY.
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
			// The final y stays one pixel inside the top or bottom edge, so calculateCurve never
			// sees y equal to cornerY.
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
			// Stored for drawBackShadow, which rotates by this angle without recomputing it.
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

		/**
		 * Rebuilds frontPagePath before clipping with it; XOR against the full canvas leaves
		 * everything except the curled region.
		 */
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
			// Entries 0, 1, 3, 4 are scaleX, skewX, skewY and scaleY in Matrix.setValues order.
			colorMatrixValues[4] = 1 - dx * (2 * dx);

			shadowMatrix.reset();
			shadowMatrix.setValues(colorMatrixValues);
			// Moving the pivot to controlPoint1, a point on the fold, mirrors the bitmap across
			// the fold instead of across a line through the origin.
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
			// Divides by zero when the touch shares x or y with the corner; the touch clamps and
			// the 1.09 offsets in drawFrame keep these apart.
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
				// x and y distances to the corner shrink by the same factor, so the new touch
				// point stays on the line from the corner to the old one.
				float at = Math.abs(cornerX - downPoint.x);
				float dt = PageFlipView.this.viewWidth * at / anchorPoint.x;
				downPoint.x = Math.abs(cornerX - dt);

				float f2 = Math.abs(cornerX - downPoint.x) * Math.abs(cornerY - downPoint.y) / at;
				downPoint.y = Math.abs(cornerY - f2);
				// Recomputes the curve from the adjusted touch point.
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

			// (P0 + 2·P1 + P2) / 4 is the midpoint of the quadratic Bézier anchor, control, curl
			// point.
			bezierPoint1.x = (anchorPoint.x + 2 * controlPoint1.x + curlPoint1.x) / 4;
			bezierPoint1.y = (2 * controlPoint1.y + anchorPoint.y + curlPoint1.y) / 4;
			bezierPoint2.x = (cornerPointA.x + 2 * cornerPointB.x + curlPoint2.x) / 4;
			bezierPoint2.y = (2 * cornerPointB.y + cornerPointA.y + curlPoint2.y) / 4;

		}

		// Find the intersection of lines
		public PointF intersectLines(PointF start1, PointF end1, PointF start2, PointF end2) {
			PointF point;
			if (((end1.y - start1.y) * (start2.x - end2.x)) - ((end1.x - end1.x) * (start2.y - end2.y)) == 0) {
				// Returns the downPoint object itself, not a copy, so the caller's point follows
				// later writes to downPoint.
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
			// Dragging right means a back flip and left a forward one; with no horizontal movement
			// the half of the screen the drag began on decides.
			if (x > dragOrigin.x) {
				PageFlipView.this.flinging = false;
			} else if (x < dragOrigin.x) {
				PageFlipView.this.flinging = true;
			} else {
				// Integer division: a width of 1081 splits at 540.
				if (dragOrigin.x < (PageFlipView.this.viewWidth / 2))
					PageFlipView.this.flinging = false;
				else
					PageFlipView.this.flinging = true;
			}
			// The curled corner is always on the right edge; only its top or bottom is chosen, by
			// which half the touch is in.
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
			startScroll(AppSettings.Values.flipDuration);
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
			// phi, startY is a point 35.35 px from the touch point; both edge shadows clip to
			// triangles starting there.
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
			// When cornerPointB lies far from the origin the strip is shifted back by that
			// distance.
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

			// A back flip always pins y just inside the top or bottom edge, so the page turns
			// flat.
			if (isBackFlip()) {
				if (cornerY == 0) {
					downPoint.y = 1.09f;
				} else {
					downPoint.y = PageFlipView.this.viewHeight - 1.09f;
				}
			} else {
				// A forward flip follows the finger only when the drag began in the top or bottom
				// quarter, e.g. below 480 or above 1440 at height 1920; otherwise y is pinned like
				// a back flip.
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

			// Clears the frame first: the page drawing below clips and never covers the whole
			// canvas.
			if (AppSettings.Values.nightMode) {
				if (AppSettings.Values.nightBackgroundFromImage && backgroundBitmap != null)
					canvas.drawColor(backgroundBitmap.getPixel(0, 0));
				else
					canvas.drawColor(AppSettings.Values.nightBackgroundColor);
			} else {
				if (AppSettings.Values.dayBackgroundFromImage && backgroundBitmap != null)
					canvas.drawColor(backgroundBitmap.getPixel(backgroundBitmap.getWidth() / 2,
							backgroundBitmap.getHeight() / 2));
				else
					canvas.drawColor(AppSettings.Values.dayBackgroundColor);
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
			// A flip finishes only when the touch moved in the flip direction and more than
			// viewWidth / 16 from where the drag began, e.g. 67 px at width 1080.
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

			// Keeps x within 1 to viewWidth - 1, so the touch never lands on the curled corner's x
			// and calculateCurve avoids dividing by zero.
			if (event.getX() <= 0) {
				event.setLocation(1, event.getY());
			} else if (event.getX() >= PageFlipView.this.viewWidth) {
				event.setLocation(PageFlipView.this.viewWidth - 1, event.getY());
			}

			if (act == MotionEvent.ACTION_DOWN) {
				PageFlipView.this.dragging = false;
				stopScroll();
				// State 2 marks a finishing flip; the page-change callback is sent before the
				// interrupted animation is dropped.
				if (PageFlipView.this.animationState == 2) {
					PageFlipView.this.notifyPageChanged();
					PageFlipView.this.animationState = 0;
				}
				downPoint.x = dragOrigin.x = event.getX();
				downPoint.y = dragOrigin.y = event.getY();

			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

				// Direction and corner are chosen once, on the first move; dragging stays true
				// until the finger lifts.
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
					if (AppSettings.Values.tapMode == 1) {
						if (dragOrigin.x > PageFlipView.this.viewWidth / 2) {
							PageFlipView.this.navigateNext(true);
						} else {
							PageFlipView.this.previousPage(true);
						}
					} else if (AppSettings.Values.tapMode == 2) {
						if (dragOrigin.y > PageFlipView.this.viewHeight / 2) {
							PageFlipView.this.navigateNext(true);
						} else {
							PageFlipView.this.previousPage(true);
						}
					} else if (AppSettings.Values.tapMode == 3) {
						if (dragOrigin.y > PageFlipView.this.viewHeight * 2 / 3 && dragOrigin.x > PageFlipView.this.viewWidth / 5) {
							PageFlipView.this.navigateNext(true);
						} else if (dragOrigin.y < PageFlipView.this.viewHeight / 3 && dragOrigin.x < (PageFlipView.this.viewWidth * 4 / 5)) {
							PageFlipView.this.previousPage(true);
						}
					} else if (AppSettings.Values.tapMode == 4) {
						if (dragOrigin.y > PageFlipView.this.viewHeight * 2 / 3 && dragOrigin.x < (PageFlipView.this.viewWidth * 4 / 5)) {
							PageFlipView.this.navigateNext(true);
						} else if (dragOrigin.y < PageFlipView.this.viewHeight / 3 && dragOrigin.x > PageFlipView.this.viewWidth / 5) {
							PageFlipView.this.previousPage(true);
						}
					} else if (AppSettings.Values.tapMode == 5) {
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

						// Lets the next ACTION_DOWN report the page change if it cuts this
						// animation short.
						PageFlipView.this.animationState = 2;
						startScroll(AppSettings.Values.flipDuration);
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
