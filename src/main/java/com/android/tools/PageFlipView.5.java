package com.android.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * SurfaceView that draws the lines of a ChartModel from cursor.index down, either straight to the
 * surface or into an offscreen canvas. It also draws the selection, its handles, underlines and
 * remark icons.
 */
public class PageFlipView extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener {

    private int extraLineHeight;
    private int baseline;
    private int bottomInset;
    private int topInset;
    private float lineSpacing;
    private Bitmap backgroundBitmap;
    private Canvas bufferCanvas;
    private SurfaceHolder surfaceHolder;
    private ChartModel layout;
    /**
     * Indexed by line.remarkColor.
     */
    private int[] activeRemarkColors;
    private Canvas[] canvases;
    private float accumulatedOffset;
    private Drawable crosshairDrawable;
    public int linesPerPage;
    private float touchOffset;
    private int contentPadding;
    private int animationMode;
    private int scrollOffset2;
    private int lineHeight;
    private int tallLineHeight;

    // Text padding
    public int horizontalPadding = 12;
    public int topPadding = 6;
    public int bottomPadding = 10;
    public RectF contentRect = new RectF();
    public RectF selectionRect = new RectF();

    private int textColor = 0xff000000;
    private int backgroundColor = Color.WHITE;
    private int shadowColor = 0xb0c4c4c4;
    private int activeCount = 0;
    private boolean cursorLineFlag = false;
    private Path linePath = new Path();
    private PathEffect dashEffectLong = new DashPathEffect(new float[] {8, 5, 8, 5}, 1);
    private PathEffect dashEffectShort = new DashPathEffect(new float[] {2, 5, 2, 5}, 1);
    private PathEffect dashDotDash = new DashPathEffect(new float[] {2, 5, 20, 5, 2}, 1);
    /**
     * One flag per buffer, indexed by currentIndex like canvases. A set flag makes that buffer's
     * next offscreen render redraw the page overlay.
     */
    private boolean[] dirtyFlags = new boolean[3];
    private Rect clipRect = new Rect();
    private int currentIndex = 0;
    private Matrix glyphMatrix = null;
    // The first visible line and the image focus of the page.
    private ChartModel.Caret cursor = new ChartModel.Caret();
    private Stack<ChartModel.Caret> cursorHistory = new Stack<>();
    /**
     * -1 until the first render. It then holds the index one past the last drawn line.
     */
    private int lastEndLine = -1;
    private int headerHeight = 0;
    private boolean isEnabled = true;

    // selection
    private int selStartChar = -1, selStartLine = -1;
    private int selEndChar = -1, selEndLine = -1;
    private Drawable startHandle = null, endHandle = null;
    private boolean handlesVisible = false;
    private RectF handleBounds = null;

    private List<ChartModel.ChartItem> clickableIcons = new ArrayList<>();

    // Text drawing properties
    public int viewWidth;
    public int bitmapWidth;
    public int viewHeight;
    private Listener listener;

    public interface Listener {
        int getPageCount();

        Bitmap getPageBitmap();

        void onScrollStateChanged(boolean isIdle, boolean isHorizontal);

        void onScale(double progress);

        void onReset();

        void onLayoutChanged();

        String formatRange(int[] paragraphs);

        boolean handleTouch(MotionEvent event);
    }

    public class OverlayState {

        private boolean enabled;
        private RelativeLayout layout;
        private boolean shown;

        public OverlayState(Context context) {
            this.layout = new RelativeLayout(context);
            this.shown = false;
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

        /**
         * Ready only with a layout present and the overlay enabled.
         */
        public boolean isReady() {
            return layout != null && enabled;
        }

        /**
         * onReset fires only on the first show after construction or reset(), and only when a
         * listener is set.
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

    private void renderPage(boolean offscreen) {
        // Offscreen renders draw into the buffer at currentIndex; otherwise the surface is locked.
        // lockCanvas returns null when the surface is not ready, and then nothing is drawn.
        Canvas canvas = offscreen ? canvases[currentIndex] : surfaceHolder.lockCanvas();
        if (canvas != null) {
            // The background is drawn under its own clip and restored, so the content clip at 205
            // starts from the whole canvas.
            canvas.save();
            canvas.clipRect(clipRect);

            if (backgroundBitmap != null) {
                canvas.drawBitmap(backgroundBitmap, null, clipRect, null);
            } else {
                canvas.drawColor(backgroundColor);
            }

            canvas.restore();

            // Icon tap targets are rebuilt on every render, so none are left over from a previous
            // page.
            clickableIcons.clear();
            boolean hasSelection;
            if (!layout.lines.isEmpty()) {
                int selFirstLine = -1;
                int selLastLine = -1;
                float remarkStroke = DensityUtil.dpToPx(2.0F);
                RectF highlightRect;

                // -1 in either character index means no selection.
                if (selStartChar != -1 && selEndChar != -1) {
                    highlightRect = new RectF();
                    highlightRect.left = horizontalPadding;
                    highlightRect.top = topPadding + topInset + headerHeight;
                    highlightRect.right = viewWidth - horizontalPadding;
                    highlightRect.bottom = highlightRect.top;

                    // When handles are shown, handleBounds, contentRect and selectionRect start
                    // empty on every render and are filled only by the selected lines drawn.
                    if (handlesVisible) {
                        if (handleBounds == null) {
                            handleBounds = new RectF();
                        }
                        handleBounds.setEmpty();

                        contentRect.setEmpty();
                        selectionRect.setEmpty();
                    }
                    hasSelection = true;
                } else {
                    highlightRect = null;
                    hasSelection = false;
                }

                float lineSpacing = this.lineSpacing;

                int baseColorDefault;
                int baseColorHighlight;
                // Highlight colours depend on night mode. baseColorDefault colours the selected
                // text and baseColorHighlight fills behind it.
                if (ReaderDataStore.ReaderSettings.nightMode) {
                    baseColorDefault = 0xFF77A0B2;
                    baseColorHighlight = 0xFF393C42;
                } else {
                    baseColorDefault = 0xFFE0EDFF;
                    baseColorHighlight = 0xFF006AB4;
                }

                canvas.save();
                // Lines are clipped to the area between header and bottom padding, so a partly
                // visible line is cut rather than drawn over the margins.
                canvas.clipRect(0, topPadding + topInset + headerHeight, viewWidth, viewHeight - bottomInset - bottomPadding);

                applyScroll();

                float verticalOffset = this.accumulatedOffset;

                // cursorHistory is emptied on every render that has lines.
                if (!cursorHistory.isEmpty()) {
                    cursorHistory.clear();
                }

                // Selection lines are stored relative to the first visible line unless handles are shown.
                if (hasSelection) {
                    if (handlesVisible) {
                        selFirstLine = selStartLine;
                        selLastLine = selEndLine;
                    } else {
                        selFirstLine = cursor.index + selStartLine;
                        selLastLine = selEndLine + cursor.index;
                    }
                }

                int markerLine = -1;
                int bottomLimit = viewHeight - bottomInset - bottomPadding;
                float posY = topPadding + topInset + headerHeight + verticalOffset;
                float startX = horizontalPadding;
                int lineIndex = cursor.index;
                int lineCount = layout.lines.size();

                float descent = layout.getPaint((byte) 0).descent();
                // Pad from the descent, with half the descent capped below at 4. For example,
                // lineHeight 40 and descent 10 give (40 - 5) / 2 = 17.5; descent 6 gives (40 - 4)
                // / 2 = 18.
                float descentPad = (lineHeight - (descent > 8.0F ? descent / 2.0F : 4.0F)) / 2.0F;

                // Starts as a zero-height band at the top of the content area.
                RectF bandRect = new RectF(0.0F, topPadding + topInset + headerHeight, viewWidth, topPadding + topInset + headerHeight);

                ChartModel.Line line;
                int rowHeight;
                // line and rowHeight are set in the body and read by this update, so rowHeight
                // must be set at the end of every pass. Drawing stops once a line would start at
                // or below bottomLimit; a line that starts above it is drawn whole and cut by the
                // clip set at 205.
                for (; lineIndex < lineCount && posY < bottomLimit;
                        posY += (line.isHeading() ? extraLineHeight : 0) + rowHeight + lineSpacing, lineIndex++) {
                    boolean drawRemark = false;
                    boolean drawUnderline = false;
                    float lineX = horizontalPadding;

                    line = layout.lines.get(lineIndex);

                    // Records where this line was drawn; the highlight on the first selected line
                    // starts here.
                    line.top = posY;

                    // cursorLineFlag follows the underline state of the first visible line.
                    if (lineIndex == cursor.index) {
                        cursorLineFlag = line.hasUnderline;
                    }

                    // The marker is the first heading at or after cursor.index, or the line before
                    // the first line end after it, whichever comes first.
                    if (markerLine == -1) {
                        if (line.isHeading()) {
                            markerLine = lineIndex;
                        } else if (line.isLineEnd() && lineIndex > cursor.index) {
                            markerLine = lineIndex - 1;
                        }
                    }

                    // Chapter title rule: a 2px stroke across the line's middle, using the shared
                    // paint for type 0. The stroke width is put back afterwards because the same
                    // paint draws text.
                    if (line.type == (byte) 39 && ReaderDataStore.ReaderSettings.chapterTitleUnderline) {
                        posY += line.height;
                        TextPaint currentVerse = layout.getPaint((byte) 0);

                        if (lineIndex > 0 && layout.lines.get(lineIndex - 1).isSelected()) {
                            currentVerse.setColor(scrollOffset2);
                        } else {
                            currentVerse.setColor(contentPadding);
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
                            // Extends the highlight over non-text rows, so a selection spanning
                            // them stays continuous.
                            highlightRect.bottom = (line.tall ? this.tallLineHeight : this.lineHeight) + posY;
                        }
                    } else if (line.type == (byte) 10) {
                        if (line.height > 0.0F) {
                            // The matrix is reused across lines. postScale and postTranslate build
                            // on what is already there, so it must be reset before each image.
                            if (glyphMatrix == null) {
                                this.glyphMatrix = new Matrix();
                            } else {
                                glyphMatrix.reset();
                            }
                            float glyphOffset = lineX + line.offsetX;
                            float glyphHeight = line.height;

                            // The focus line may be drawn at cursor.heightOverride, but posY still
                            // advances by line.height, so the lines below do not move.
                            if (lineIndex == cursor.focusIndex) {
                                glyphHeight = cursor.heightOverride;
                            }

                            Bitmap colorImage = line.getBitmap();
                            if (colorImage != null) {
                                // The image is scaled to glyphHeight and centred in line.width.
                                // For example, a 200x100 bitmap at height 50 scales by 0.5 to 100
                                // wide; in a 300-wide line it starts 100 past glyphOffset.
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

                        // Underlines and remarks are drawn at baseline + posY, one descent below
                        // the text baseline, truncated to whole pixels.
                        this.baseline = (int) panel.descent();
                        panel.setStrokeCap(Paint.Cap.ROUND);

                        if (line.hasRemark()) {
                            drawRemark = true;
                        }

                        if (line.isMarked()) {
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

                        // Every text line advances by its height. A selected line advances twice,
                        // except when the previous line is also selected, so only the first line
                        // of a selected run gets the extra height.
                        posY = line.height + posY;
                        if (line.isSelected()) {
                            posY = line.height + posY;
                            if (lineIndex > 0 && layout.lines.get(lineIndex - 1).isSelected()) {
                                posY -= line.height;
                            }
                        }

                        // With activeCount 5, underlined non-inline lines get a shaded band. Each
                        // band starts where the last one ended, so bands tile without gaps. The
                        // top is capped at line.height + lineHeight + lineSpacing above the
                        // bottom, so a long run of unshaded lines does not stretch one band.
                        if (activeCount == 5) {
                            bandRect.bottom = posY + descent + descentPad + lineSpacing / 3.0F;
                            if (bandRect.top < bandRect.bottom - line.height - lineHeight - lineSpacing) {
                                bandRect.top = bandRect.bottom - line.height - lineHeight - lineSpacing;
                            }

                            if (line.hasUnderline && !ChartModel.isInlineType(line.type)) {
                                panel.setColor(shadowColor);
                                canvas.drawRect(bandRect, panel);
                            }
                            bandRect.top = bandRect.bottom;
                        }

                        if (hasSelection) {
                            // First selected line: three runs are drawn. The text before
                            // selStartChar gets the normal colour. The selected run is drawn over
                            // the highlight. The rest gets the normal colour again.
                            if (lineIndex == selFirstLine) {
                                highlightRect.top = line.top;
                                highlightRect.bottom = baseline + posY + 2.0F;

                                float[] xPositions = layout.getCharPositions(line, lineX, posY);
                                highlightRect.left = line.charX[selStartChar] + lineX;
                                // Defaults to the last visible character, which excludes
                                // trailingChars. A single-line selection ends at selEndChar
                                // instead.
                                int endChar = line.length - 1 - line.trailingChars;

                                if (selFirstLine == selLastLine) {
                                    endChar = selEndChar;
                                }

                                // charX[i + 1] is the right edge of character i, so charX holds at
                                // least length + 1 entries (see charX[length - trailingChars] with
                                // no trailing characters).
                                highlightRect.right = line.charX[endChar + 1] + lineX;

                                if (handlesVisible) {
                                    startHandle.setBounds(
                                            (int) highlightRect.left - startHandle.getIntrinsicWidth() / 2,
                                            (int) highlightRect.top - startHandle.getIntrinsicHeight(),
                                            (int) highlightRect.left + startHandle.getIntrinsicWidth() / 2,
                                            (int) highlightRect.top
                                    );
                                    Rect startHandleBounds = startHandle.getBounds();
                                    // The start handle may hang up to 16dp past the left edge, no
                                    // more. Its bottom is also kept at or below the top of the
                                    // content area.
                                    if (startHandleBounds.left < -DensityUtil.dpToPx(getContext(), 16.0F)) {
                                        startHandleBounds.offset(-(DensityUtil.dpToPx(getContext(), 16.0F) + startHandleBounds.left), 0);
                                    }
                                    if (startHandleBounds.bottom < topPadding + topInset + headerHeight) {
                                        startHandleBounds.offset(0, topPadding + topInset + headerHeight - startHandleBounds.bottom);
                                    }
                                    if (selFirstLine == selLastLine) {
                                        endHandle.setBounds(
                                                (int) highlightRect.right - endHandle.getIntrinsicWidth() / 2,
                                                (int) highlightRect.bottom,
                                                (int) highlightRect.right + endHandle.getIntrinsicWidth() / 2,
                                                (int) highlightRect.bottom + endHandle.getIntrinsicHeight()
                                        );

                                        Rect endHandleBounds = endHandle.getBounds();
                                        // Mirror of the start handle: the end handle may reach at
                                        // most 16dp past bitmapWidth, and its top stays at or
                                        // above the bottom of the content area.
                                        if (endHandleBounds.right > this.bitmapWidth + DensityUtil.dpToPx(getContext(), 16.0F)) {
                                            endHandleBounds.offset(this.bitmapWidth + DensityUtil.dpToPx(getContext(), 16.0F) - endHandleBounds.right, 0);
                                        }
                                        if (endHandleBounds.top > viewHeight - this.bottomPadding - this.bottomInset) {
                                            endHandleBounds.offset(0, this.viewHeight - this.bottomPadding - this.bottomInset - endHandleBounds.top);
                                        }
                                    }

                                    // handleBounds collects the horizontal extent of the whole
                                    // selection across lines. Its top and bottom are set from the
                                    // handles after the loop.
                                    handleBounds.left = highlightRect.left;
                                    handleBounds.right = highlightRect.right;
                                }
                                // contentRect keeps the first selected line's highlight, and
                                // selectionRect keeps the last line's (567).
                                contentRect.set(highlightRect);

                                panel.setColor(baseColorHighlight);
                                canvas.drawRect(highlightRect, panel);
                                if (line.isMarked()) {
                                    panel.setColor(animationMode);
                                } else {
                                    panel.setColor(line.isSelected() ? scrollOffset2 : textColor);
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

                                // Drawn positions are (x, y) pairs, so skipping selStartChar
                                // characters means skipping selStartChar * 2 floats; the array is
                                // shifted so the substring's first glyph sits at index 0, as
                                // drawPosText reads from the start.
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
                                if (line.isMarked()) {
                                    panel.setColor(animationMode);
                                } else {
                                    panel.setColor(line.isSelected() ? scrollOffset2 : textColor);
                                }
                                // The array was already shifted by selStartChar, so this shift is
                                // relative. For example, with selStartChar 3 and endChar 7, the
                                // first shift drops 6 floats and this one drops (8 - 3) * 2 = 10,
                                // for 16 = (7 + 1) * 2 in total.
                                System.arraycopy(xPositions, (endChar + 1 - selStartChar) * 2, xPositions, 0, line.length * 2);
                                canvas.drawPosText(line.text.substring(endChar + 1), xPositions, panel);
                                if (drawUnderline) {
                                    panel.setPathEffect(effect);
                                    panel.setStyle(Paint.Style.STROKE);
                                    this.linePath.rewind();
                                    this.linePath.moveTo(line.charX[endChar + 1] + lineX, baseline + posY);
                                    this.linePath.lineTo(line.charX[line.length - line.trailingChars] + lineX, baseline + posY);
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
                                        // The icon sits 3px left of the remark's end and is
                                        // centred on the remark stroke. It is pushed left when it
                                        // would pass viewWidth.
                                        int iconLeft = (int) (line.charX[line.remarkEnd + 1] + lineX - 3.0F);
                                        int iconTop = (int) (baseline + posY + remarkStroke / 2.0F - crosshairDrawable.getIntrinsicHeight() / 2);
                                        Rect iconRect = new Rect(iconLeft, iconTop, crosshairDrawable.getIntrinsicWidth() + iconLeft, crosshairDrawable.getIntrinsicHeight() + iconTop);
                                        if (iconRect.right > viewWidth) {
                                            iconRect.offset(viewWidth - iconRect.right, 0);
                                        }
                                        ChartModel.ChartItem chartItem = new ChartModel.ChartItem();
                                        chartItem.id = line.remarkId;
                                        chartItem.bounds = iconRect;
                                        clickableIcons.add(chartItem);
                                    }
                                }
                            } else if (lineIndex > selFirstLine && lineIndex < selLastLine) {
                                // Starts 1px above the previous highlight's bottom, so rows
                                // overlap and no seam shows between them.
                                highlightRect.top = highlightRect.bottom - 1.0F;
                                highlightRect.bottom = baseline + posY + 2.0F;

                                float[] xPositions = layout.getCharPositions(line, lineX, posY);
                                highlightRect.left = line.charX[line.firstChar] + lineX;
                                highlightRect.right = line.charX[line.length - line.trailingChars] + lineX;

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
                                    this.linePath.lineTo(line.charX[line.length - line.trailingChars] + lineX, baseline + posY);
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
                                        chartItem.id = line.remarkId;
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
                                if (line.isMarked()) {
                                    panel.setColor(animationMode);
                                } else {
                                    panel.setColor(line.isSelected() ? scrollOffset2 : textColor);
                                }
                                // Only one shift happens on the last line, so the offset is
                                // absolute: (selEndChar + 1) * 2 floats.
                                System.arraycopy(xPositions, (selEndChar + 1) * 2, xPositions, 0, line.length * 2);
                                canvas.drawPosText(line.text.substring(selEndChar + 1), xPositions, panel);

                                if (drawUnderline) {
                                    panel.setPathEffect(effect);
                                    panel.setStyle(Paint.Style.STROKE);
                                    this.linePath.rewind();
                                    this.linePath.moveTo(line.charX[selEndChar + 1] + lineX, baseline + posY);
                                    this.linePath.lineTo(line.charX[line.length - line.trailingChars] + lineX, baseline + posY);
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
                                        chartItem.id = line.remarkId;
                                        chartItem.bounds = iconRect;
                                        clickableIcons.add(chartItem);
                                    }
                                }
                            } else {

                                if (line.isMarked()) {
                                    panel.setColor(animationMode);
                                } else {
                                    panel.setColor(line.isSelected() ? scrollOffset2 : textColor);
                                }

                                float[] xPositions = layout.getCharPositions(line, lineX, posY);
                                canvas.drawPosText(line.text, xPositions, panel);
                                if (drawUnderline) {
                                    panel.setPathEffect(effect);
                                    panel.setStyle(Paint.Style.STROKE);
                                    this.linePath.moveTo(line.charX[line.firstChar] + lineX, baseline + posY);
                                    this.linePath.lineTo(line.charX[line.length - line.trailingChars] + lineX, baseline + posY);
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
                                        chartItem.id = line.remarkId;
                                        chartItem.bounds = iconRect;
                                        clickableIcons.add(chartItem);
                                    }
                                }
                            }
                        } else {
                            if (line.isMarked()) {
                                panel.setColor(animationMode);
                            } else {
                                panel.setColor(line.isSelected() ? scrollOffset2 : textColor);
                            }

                            float[] xPositions = layout.getCharPositions(line, lineX, posY);
                            canvas.drawPosText(line.text, xPositions, panel);
                            if (drawUnderline) {
                                panel.setPathEffect(effect);
                                panel.setStyle(Paint.Style.STROKE);
                                this.linePath.moveTo(line.charX[line.firstChar] + lineX, baseline + posY);
                                this.linePath.lineTo(line.charX[line.length - line.trailingChars] + lineX, baseline + posY);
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
                                    chartItem.id = line.remarkId;
                                    chartItem.bounds = iconRect;
                                    clickableIcons.add(chartItem);
                                }
                            }
                        }
                    }

                    // Must stay the last statement of the body: the loop update adds it to posY,
                    // on top of the line.height already added in the body.
                    rowHeight = line.tall ? this.tallLineHeight : this.lineHeight;
                }

                // Icons are drawn after every line, so later text never covers them. Their bounds
                // stay in clickableIcons until the next render.
                if (clickableIcons.size() > 0) {
                    for (ChartModel.ChartItem item : clickableIcons) {
                        crosshairDrawable.setBounds(item.bounds);
                        crosshairDrawable.draw(canvas);
                    }
                }

                canvas.restore();

                // The loop exits one past the last drawn line. When nothing is drawn, endIndex is
                // cursor.index - 1.
                this.cursor.endIndex = lineIndex - 1;
                // If no marker was found on screen and the next undrawn line is a line end, the
                // last drawn line becomes the marker.
                if (markerLine == -1 && lineIndex < lineCount && layout.lines.get(lineIndex).isLineEnd()) {
                    markerLine = lineIndex - 1;
                }

                // Only offscreen renders report a changed end line; on-screen renders update
                // lastEndLine silently at 733.
                if (offscreen && this.lastEndLine != lineIndex) {
                    this.lastEndLine = lineIndex;
                    if (listener != null) {
                        listener.onScale(Double.NEGATIVE_INFINITY);
                    }
                }

                this.lastEndLine = lineIndex;
                this.setSelectedIndex(markerLine);

                ChartModel.refresh();
            } else {
                hasSelection = false;
            }

            // On screen, the page overlay is always drawn. An offscreen buffer redraws it only
            // when its dirty flag is set, and the flag is cleared afterwards.
            drawShadow(canvas);
            if (!offscreen) {
                drawPage(canvas);
            } else if (dirtyFlags[currentIndex]) {
                drawPage(canvas);
                dirtyFlags[currentIndex] = false;
            }

            // Handles are drawn last so they sit above the page overlay. A handle past viewWidth
            // marks this buffer dirty, so its next offscreen render redraws the overlay.
            if (hasSelection && handlesVisible) {
                if (!startHandle.getBounds().isEmpty()) {
                    handleBounds.top = startHandle.getBounds().top;
                    startHandle.draw(canvas);
                    if (startHandle.getBounds().right > viewWidth) {
                        this.dirtyFlags[currentIndex] = true;
                    }
                } else {
                    // With empty handle bounds, handleBounds falls back to the edges of the
                    // content area.
                    handleBounds.top = topPadding + topInset + headerHeight;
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
            // Only the locked surface canvas is posted. Buffer canvases were never locked.
            if (!offscreen) {
                surfaceHolder.unlockCanvasAndPost(canvas);
                this.isEnabled = false;
            }
        }
    }

}
