/*
 * Turns loaded text into positioned lines and keeps remark marks on them. layoutFirst starts a
 * fresh window, and layoutPrevious and layoutNext add a segment at either end; each segment is
 * split into Line objects by addParagraph and merged into lines, and removeFirstSegment and
 * removeLastSegment drop segments again. The lineCount values of the segments add up to
 * lines.size() in segment order, which is how the style and remove calls find a segment's lines. A
 * Style attached after layout maps stored remarks onto the lines through applyStyle and mark.
 * rebuild splits every segment again when a size, font or layout setting changes, and layoutLines
 * then sets the shade flags.
 */
package com.android.tools;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Text layout model of the page view (also called PageLayout). It breaks the loaded segments
 * (chapters or file blocks) into lines by the font size, char distance, indent and content width,
 * and keeps the remark marks of the lines. Line offsets are char offsets counted from the start of
 * the first loaded segment; the view places the lines on pages and sets their tops.
 */
public class ChartModel {

    /**
     * Values of Line.type; getPaint picks the bold title paint only for TYPE_TITLE, and isTextLine
     * excludes images and rules.
     */
    public static final byte TYPE_TEXT = 0;
    public static final byte TYPE_TITLE = 1;
    public static final byte TYPE_IMAGE = 10;
    public static final byte TYPE_RULE = 39;

    /** One laid-out line. charX holds length + 1 x positions, relative to the content's left edge. */
    public static class Line {
        public String text = "";
        public int length;
        /** First visible char; the chars before it are leading spaces. */
        public int firstChar;
        /** Trailing spaces at the end of the line. */
        public int endTrim;
        /** Last visible char: length - 1 - endTrim. */
        public int lastChar;
        public float[] charX = new float[1];
        /** Absolute char offset of text[0]. */
        public int offset;
        public float top;
        /**
         * Text lines use the paint's text size, images their scaled height (0 when the size is
         * unknown) and rules half of baseLineHeight.
         */
        public float height;
        /**
         * The x after the last visible char, including the char gap that follows it, taken before
         * any title centring.
         */
        public float width;
        public float offsetX;
        public byte type;
        /** Last line of a paragraph. */
        public boolean tall;
        /** Shaded block in shade mode. */
        public boolean highlighted;
        public int remarkColor;
        /**
         * remarkStart and remarkEnd are line-relative char indexes, both inclusive, and -1 when
         * the line has no mark.
         */
        public int remarkStart = -1;
        public int remarkEnd = -1;
        /**
         * 0 when unmarked; a line holds one remark, so a later mark over the same chars replaces
         * the earlier one.
         */
        public long remarkId;
        /** Link targets (href#id) that start in this line, with their char index; never null on a heading. */
        public Map<String, Integer> links;
        /** Tag of the segment the line belongs to. */
        public String name;
        boolean heading;
        boolean underlined;
        /**
         * chapterStart comes from title detection or from a segment's first line, chapterEnd is
         * derived by markChapterEnds, and segmentEnd marks the last line of a readType 3 or 4
         * segment.
         */
        boolean chapterStart;
        boolean chapterEnd;
        boolean segmentEnd;
        boolean remarkIcon;
        String link;
        String image;
        ReadRecord.Remark remark;
        Bitmap bitmap;

        /** For an image line, the image key; otherwise the text. */
        public String getText() {
            return type == TYPE_IMAGE ? image : text;
        }

        public boolean hasExtraSpace() {
            return heading;
        }

        public boolean isChapterStart() {
            return chapterStart;
        }

        public boolean isChapterEnd() {
            return chapterEnd;
        }

        public boolean isUnderlined() {
            return underlined;
        }

        public boolean isTitleLine() {
            return type == TYPE_TITLE;
        }

        public boolean hasRemark() {
            return remarkId > 0;
        }

        public boolean hasRemarkIcon() {
            return remarkIcon;
        }

        public boolean hasLinks() {
            return links != null && !links.isEmpty();
        }

        public ReadRecord.Remark getRemark() {
            return remark;
        }

        public String getLink() {
            return link;
        }

        public boolean isTextLine() {
            return type != TYPE_IMAGE && type != TYPE_RULE;
        }

        public boolean hasImage() {
            return type == TYPE_IMAGE;
        }

        public Bitmap getBitmap() {
            // Loads lazily, and again after the bitmap was recycled; a line with no image key
            // returns null.
            if ((bitmap == null || bitmap.isRecycled()) && image != null) {
                bitmap = EpubReader.getInstance().loadImage(image);
            }
            return bitmap;
        }
    }

    /** Page position: first line, last line (-1 = unknown), the split line and the focus image. */
    public static class Caret {
        public int line = -1;
        public int last = -1;
        public int splitIndex = -1;
        public float splitOffset;
        public int focusIndex = -1;
        public float focusHeight;

        public void set(int line, int last) {
            this.line = line;
            this.last = last;
        }

        public void set(Caret c) {
            line = c.line;
            last = c.last;
            splitIndex = c.splitIndex;
            splitOffset = c.splitOffset;
            focusIndex = c.focusIndex;
            focusHeight = c.focusHeight;
        }

        public Caret copy() {
            Caret c = new Caret();
            c.set(this);
            return c;
        }

        public void reset() {
            line = -1;
            last = -1;
            splitIndex = -1;
            splitOffset = 0;
            focusIndex = -1;
            focusHeight = 0;
        }

        public boolean isValid() {
            return line >= 0;
        }
    }

    /** A remark icon placed on the page. */
    public static class ChartItem {
        public long remarkId;
        public Rect bounds = new Rect();
    }

    /** A loaded segment's range in the reader's positions, its char count and its remarks. */
    public static class Style {
        public int start;
        public int end;
        public int pageSize;
        public List<ReadRecord.Remark> remarks;
    }

    /** One paragraph or image of an EPUB chapter. */
    public static class Item {
        public String text;
        public String image;
        public int imageWidth;
        public int imageHeight;
        public boolean heading;
        public boolean underlined;
        public String link;
        public List<String> anchors;
    }

    private static class Segment {
        Object content;
        int readType;
        String tag;
        /**
         * chars is the span the segment takes in offset space; lineCount is how many lines it
         * contributes to lines.
         */
        int chars;
        int lineCount;
        Style style;
    }

    /**
     * Shared by every instance and reused on each call, so a result of getCharPositions is only
     * good until the next call.
     */
    private static float[] positions;

    public List<Line> lines = new ArrayList<Line>();
    public TextPaint textPaint = new TextPaint();
    public TextPaint textPaint2 = new TextPaint();
    public int baseLineHeight;
    public int charWidth;
    public float lineSpacing;
    public float pageGap;
    public int layoutHash;

    private final List<Segment> segments = new ArrayList<Segment>();
    private final Map<Long, ReadRecord.Remark> remarks = new HashMap<Long, ReadRecord.Remark>();
    private int width;
    private int height;
    private boolean dirty;
    /**
     * Settings key of the last split; rebuild compares it with the current key.
     */
    private String settingsKey = "";

    public ChartModel(int width, int height) {
        this.width = width;
        this.height = height;
        textPaint.setAntiAlias(true);
        textPaint2.setAntiAlias(true);
        textPaint2.setFakeBoldText(true);
        int size = ReaderDataStore.ReaderSettings.fontHeight;
        // A stored fontHeight of 0 or less keeps the paint's default size.
        setTextSize(size > 0 ? size : (int) textPaint.getTextSize());
    }

    public TextPaint getPaint(byte type) {
        return type == TYPE_TITLE ? textPaint2 : textPaint;
    }

    /** x,y pairs for drawPosText; the shared array holds 4 x length floats so callers can shift it. */
    public float[] getCharPositions(Line line, float x, float y) {
        int n = line.length;
        // Only the first 2 x length floats are written, as x,y pairs; e.g. length 2 at x 10, y 50
        // with charX {0, 12, 24} gives 10,50,22,50. The buffer is reallocated only when it is too
        // small.
        if (positions == null || positions.length < n * 4 + 4) {
            positions = new float[n * 4 + 4];
        }
        for (int i = 0; i < n; i++) {
            positions[i * 2] = x + line.charX[i];
            positions[i * 2 + 1] = y;
        }
        return positions;
    }

    public void setTextSize(int size) {
        textPaint.setTextSize(size);
        // Titles are a quarter larger, in the bold paint; e.g. 32 becomes 40.
        textPaint2.setTextSize(size * 5 / 4);
        baseLineHeight = size;
        pageGap = size;
        lineSpacing = textPaint.descent();
        // Width of one CJK character, rounded up; addParagraph multiplies it for the first-line
        // indent.
        charWidth = (int) Math.ceil(textPaint.measureText("中"));
        // Keeps only the low eight bits of the size, so 300 gives 44.
        layoutHash = size & 0xff;
        // Font size is not part of settingsKey, so the dirty flag is what makes rebuild split
        // again.
        dirty = true;
    }

    public void setTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
        textPaint2.setTypeface(typeface);
        charWidth = (int) Math.ceil(textPaint.measureText("中"));
        dirty = true;
    }

    public void setSize(int width, int height) {
        // Only a real change forces a rebuild; height matters only for the scaling of image lines.
        if (width != this.width || height != this.height) {
            dirty = true;
        }
        this.width = width;
        this.height = height;
    }

    /** Height of a line of the given type. */
    public float spacingFor(byte type) {
        return getPaint(type).getTextSize();
    }

    public void relayout() {
        dirty = true;
        rebuild();
    }

    /** Splits every loaded segment again when the size, font or a layout setting has changed. */
    public void rebuild() {
        String key = settingsKey();
        // Nothing to do when no change was flagged and the width and layout settings still match
        // the last split.
        if (!dirty && key.equals(settingsKey)) {
            return;
        }
        lines.clear();
        int base = 0;
        for (Segment s : segments) {
            int first = lines.size();
            // Each segment is split at the running offset, and its style remarks are then marked
            // again on the new lines; the fresh Line objects have no shade flags, so layoutLines
            // has to run again.
            lines.addAll(split(s, base));
            s.lineCount = lines.size() - first;
            applyStyle(s, first, base);
            base += s.chars;
        }
        markChapterEnds();
        dirty = false;
    }

    /** Shade mode marks every other paragraph, counting from firstLine, which gets firstShaded. */
    public void layoutLines(boolean shadeMode, int firstLine, boolean firstShaded) {
        int n = lines.size();
        // Outside shade mode, or with a first line out of range, every shade flag is cleared.
        if (!shadeMode || firstLine < 0 || firstLine >= n) {
            for (Line l : lines) {
                l.highlighted = false;
            }
            return;
        }
        // Going forward, a line takes the flag and a paragraph's last (tall) line flips it for the
        // next paragraph; going backward, a tall line flips it first, since it ends the paragraph
        // before. E.g. A1, A2(tall), B1(tall), C1 with firstLine 2 and firstShaded true: B1 is
        // shaded; C1, A2 and A1 are not.
        boolean flag = firstShaded;
        for (int i = firstLine; i < n; i++) {
            Line l = lines.get(i);
            l.highlighted = flag;
            if (l.tall) {
                flag = !flag;
            }
        }
        flag = firstShaded;
        for (int i = firstLine - 1; i >= 0; i--) {
            Line l = lines.get(i);
            if (l.tall) {
                flag = !flag;
            }
            l.highlighted = flag;
        }
    }

    public void release() {
        lines.clear();
        segments.clear();
        remarks.clear();
        // Also drops the static buffer that every instance shares.
        positions = null;
    }

    /** A line that is not body text: a chapter title, an image or a rule (titles name the chapter). */
    public static boolean isSpecialType(byte type) {
        // True for any type other than TYPE_TEXT, so titles, images and rules all count.
        return type != TYPE_TEXT;
    }

    /** Drops the shared position buffer after a frame. */
    public static void clearLayout() {
        positions = null;
    }

    // ---- segments ----

    public long layoutFirst(Object content, int readType, String tag) {
        lines.clear();
        segments.clear();
        remarks.clear();
        // With no segments left, rebuild only clears the dirty flag; split below records the
        // current settings key.
        rebuild();
        Segment s = newSegment(content, readType, tag);
        lines.addAll(split(s, 0));
        s.lineCount = lines.size();
        segments.add(s);
        markChapterEnds();
        return pack(s);
    }

    public long layoutPrevious(Object content, int readType, String tag) {
        Segment s = newSegment(content, readType, tag);
        List<Line> added = split(s, 0);
        // The new segment takes offsets from 0, so every existing line moves up by its char count
        // to keep offsets counted from the first segment; e.g. after a 300-char segment, a line at
        // offset 40 moves to 340.
        for (Line l : lines) {
            l.offset += s.chars;
        }
        lines.addAll(0, added);
        s.lineCount = added.size();
        segments.add(0, s);
        markChapterEnds();
        return pack(s);
    }

    public long layoutNext(Object content, int readType, String tag) {
        Segment s = newSegment(content, readType, tag);
        int first = lines.size();
        // Offsets continue after all existing segments.
        lines.addAll(split(s, totalChars()));
        s.lineCount = lines.size() - first;
        segments.add(s);
        markChapterEnds();
        return pack(s);
    }

    public void setFirstSegment(Style style) {
        addHeadSegment(style);
    }

    public void addHeadSegment(Style style) {
        if (!segments.isEmpty()) {
            Segment s = segments.get(0);
            s.style = style;
            applyStyle(s, 0, 0);
        }
    }

    public void addTailSegment(Style style) {
        if (!segments.isEmpty()) {
            Segment s = segments.get(segments.size() - 1);
            s.style = style;
            // The last segment's lines are the final lineCount lines, and its base offset is the
            // total minus its own chars.
            applyStyle(s, lines.size() - s.lineCount, totalChars() - s.chars);
        }
    }

    /** Drops the first segment; returns the number of lines removed. */
    public int removeFirstSegment(int size) {
        if (segments.isEmpty()) {
            return 0;
        }
        Segment s = segments.remove(0);
        // Removes the segment's lines, then moves the rest down by its chars so offsets start at 0
        // again; the returned count lets a caller move its own line indexes.
        lines.subList(0, s.lineCount).clear();
        for (Line l : lines) {
            l.offset -= s.chars;
        }
        markChapterEnds();
        return s.lineCount;
    }

    /** Drops the last segment; returns the number of lines removed. */
    public int removeLastSegment(int size) {
        if (segments.isEmpty()) {
            return 0;
        }
        Segment s = segments.remove(segments.size() - 1);
        // No offset change is needed, since earlier lines do not depend on later segments.
        lines.subList(lines.size() - s.lineCount, lines.size()).clear();
        markChapterEnds();
        return s.lineCount;
    }

    private Segment newSegment(Object content, int readType, String tag) {
        Segment s = new Segment();
        s.content = content;
        s.readType = readType;
        s.tag = tag;
        return s;
    }

    private int totalChars() {
        int n = 0;
        for (Segment s : segments) {
            n += s.chars;
        }
        return n;
    }

    /** Char count in the low 32 bits, the same count as the segment's weight in the high bits. */
    private static long pack(Segment s) {
        return ((long) s.chars << 32) | (s.chars & 0xffffffffL);
    }

    // ---- remarks ----

    public long addRemark(ReadRecord.Remark remark) {
        long id = ReaderDataStore.insertRemark(remark);
        // Lines are marked only when the store returned a positive id.
        if (id > 0) {
            remark.iId = id;
            remarks.put(id, remark);
            int base = 0;
            for (Segment s : segments) {
                // The remark joins the style of the segment holding its begin offset; e.g. with
                // segments of 500 and 800 chars, offset 620 falls in the second. Without a style
                // the remark is not stored with the segment, though the lines are still marked.
                if (remark.iLayoutBeginOffset < base + s.chars) {
                    if (s.style != null) {
                        if (s.style.remarks == null) {
                            s.style.remarks = new ArrayList<ReadRecord.Remark>();
                        }
                        s.style.remarks.add(remark);
                    }
                    break;
                }
                base += s.chars;
            }
            // Searches all lines, since layout offsets run across all segments.
            mark(remark, remark.iLayoutBeginOffset, remark.iLayoutEndOffset, 0, lines.size());
        }
        return id;
    }

    public ReadRecord.Remark findRemark(long id) {
        return remarks.get(id);
    }

    /** Deletes the remark and clears its marks. */
    public boolean deleteRemark(long id) {
        // In-memory marks are cleared whatever the store reports, and the store's result is
        // returned.
        boolean deleted = ReaderDataStore.deleteRemark(id);
        ReadRecord.Remark r = remarks.remove(id);
        for (Segment s : segments) {
            if (s.style != null && s.style.remarks != null && r != null) {
                s.style.remarks.remove(r);
            }
        }
        for (Line l : lines) {
            if (l.remarkId == id) {
                l.remarkId = 0;
                l.remarkStart = -1;
                l.remarkEnd = -1;
                l.remarkIcon = false;
                l.remark = null;
            }
        }
        return deleted;
    }

    /** Sets the remark's colour index. */
    public void setRemarkColor(long id, int color) {
        ReaderDataStore.updateRemarkColor(id, color);
        ReadRecord.Remark r = remarks.get(id);
        if (r != null) {
            r.iColor = color;
        }
        for (Line l : lines) {
            if (l.remarkId == id) {
                l.remarkColor = color;
            }
        }
    }

    /** Sets the remark's comment; a remark with a comment shows its icon. */
    public void setRemarkComment(long id, String comment) {
        ReaderDataStore.updateRemarkComment(id, comment);
        ReadRecord.Remark r = remarks.get(id);
        if (r != null) {
            r.iComment = comment;
        }
        Line last = null;
        for (Line l : lines) {
            if (l.remarkId == id) {
                // Clears the icon on every marked line, then sets it only on the last one when the
                // comment is not empty.
                l.remarkIcon = false;
                last = l;
            }
        }
        if (last != null) {
            last.remarkIcon = comment != null && comment.length() > 0;
        }
    }

    /** Marks the segment's lines with the remarks of its style. */
    private void applyStyle(Segment s, int firstLine, int base) {
        if (s.style == null || s.style.remarks == null) {
            return;
        }
        for (ReadRecord.Remark r : s.style.remarks) {
            int begin;
            int end;
            // Begin and end positions are compared with the style's start..end: a remark beginning
            // before the segment starts at offset 0, one ending after it stops at its last char,
            // and one wholly outside is skipped. E.g. start = end = 5 and a remark from position 4
            // to position 5 offset 30 marks chars 0 to 30.
            if (r.iBeginPos >= s.style.start && r.iBeginPos <= s.style.end) {
                begin = r.iBeginOffset;
            } else if (r.iBeginPos < s.style.start) {
                begin = 0;
            } else {
                continue;
            }
            if (r.iEndPos >= s.style.start && r.iEndPos <= s.style.end) {
                end = r.iEndOffset;
            } else if (r.iEndPos > s.style.end) {
                end = s.chars - 1;
            } else {
                continue;
            }
            // Registers the remark so findRemark and the colour and comment setters can find it.
            remarks.put(r.iId, r);
            mark(r, base + begin, base + end, firstLine, firstLine + s.lineCount);
        }
    }

    private void mark(ReadRecord.Remark r, int begin, int end, int from, int to) {
        Line last = null;
        for (int i = from; i < to && i < lines.size(); i++) {
            Line l = lines.get(i);
            // Images, rules and blank lines (lastChar below firstChar) never carry marks.
            if (!l.isTextLine() || l.lastChar < l.firstChar) {
                continue;
            }
            int s = begin - l.offset;
            int e = end - l.offset;
            // The range is converted to line-relative indexes and clamped to the visible chars;
            // e.g. line offset 100 with visible chars 2..19 and a remark 95..110 gives remarkStart
            // 2 and remarkEnd 10.
            if (e < l.firstChar || s > l.lastChar) {
                continue;
            }
            l.remarkId = r.iId;
            l.remark = r;
            l.remarkColor = r.iColor;
            l.remarkStart = Math.max(s, l.firstChar);
            l.remarkEnd = Math.min(e, l.lastChar);
            l.remarkIcon = false;
            last = l;
        }
        if (last != null) {
            last.remarkIcon = r.iComment != null && r.iComment.length() > 0;
        }
    }

    // ---- line breaking ----

    private String settingsKey() {
        // Width and the layout settings that change line breaks; height is left out, and font size
        // changes go through the dirty flag.
        return width + "," + ReaderDataStore.ReaderSettings.charDistance + "," + ReaderDataStore.ReaderSettings.newProgIndent + ","
                + ReaderDataStore.ReaderSettings.chapterTitleCenter + "," + ReaderDataStore.ReaderSettings.chapterTitleUnderline + ","
                + ReaderDataStore.ReaderSettings.filterSpline + "," + textPaint.getTextScaleX();
    }

    private List<Line> split(Segment s, int base) {
        // Recorded here so rebuild knows which settings the current lines were split with.
        settingsKey = settingsKey();
        List<Line> out = new ArrayList<Line>();
        if (s.content instanceof String) {
            String text = (String) s.content;
            int n = text.length();
            int start = 0;
            boolean first = true;
            // Runs while start <= n, so text ending in a newline, or empty text, yields one last
            // empty paragraph; e.g. "ab\n" gives "ab" at 0 and "" at 3.
            while (start <= n) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = n;
                }
                // A trailing carriage return is dropped from the paragraph text, but offsets still
                // count it and the newline.
                int stop = end > start && text.charAt(end - 1) == '\r' ? end - 1 : end;
                String para = text.substring(start, stop);
                boolean blank = para.trim().length() == 0;
                // readType 4 treats the first non-blank paragraph as the title, readType 3 never
                // detects titles, and other types ask TxtReader.isChapterTitle.
                boolean title = !blank && (s.readType == 4 ? first : s.readType != 3 && TxtReader.isChapterTitle(para));
                int from = out.size();
                addParagraph(out, para, base + start, title ? TYPE_TITLE : TYPE_TEXT);
                if (title && out.size() > from) {
                    out.get(from).chapterStart = true;
                }
                if (!blank) {
                    first = false;
                }
                start = end + 1;
            }
            s.chars = n;
        } else if (s.content instanceof List) {
            int pos = 0;
            for (Object o : (List<?>) s.content) {
                Item item = (Item) o;
                int from = out.size();
                if (item.image != null) {
                    out.add(imageLine(item, base + pos));
                    // Each image takes two offset positions and each text item its length plus
                    // one, the same way a newline follows each text paragraph.
                    pos += 2;
                } else {
                    String t = item.text == null ? "" : item.text;
                    addParagraph(out, t, base + pos, item.heading ? TYPE_TITLE : TYPE_TEXT);
                    pos += t.length() + 1;
                }
                if (out.size() > from) {
                    Line l = out.get(from);
                    if (item.anchors != null) {
                        if (l.links == null) {
                            l.links = new HashMap<String, Integer>();
                        }
                        for (String a : item.anchors) {
                            // Anchors go on the item's first line at char index 0, merged into the
                            // map that a heading line already has.
                            l.links.put(a, 0);
                        }
                    }
                    for (int i = from; i < out.size(); i++) {
                        out.get(i).underlined = item.underlined;
                        out.get(i).link = item.link;
                    }
                }
            }
            s.chars = pos;
        }
        for (Line l : out) {
            l.name = s.tag;
        }
        // A readType 3 or 4 segment is one chapter: its first line starts a chapter and its last
        // line ends the segment.
        if (!out.isEmpty() && (s.readType == 3 || s.readType == 4)) {
            out.get(0).chapterStart = true;
            out.get(out.size() - 1).segmentEnd = true;
        }
        return out;
    }

    private void markChapterEnds() {
        int n = lines.size();
        for (int i = 0; i < n; i++) {
            Line l = lines.get(i);
            // Recomputed after every change of segments, because whether a line ends a chapter
            // depends on the line after it.
            l.chapterEnd = l.segmentEnd || (i + 1 < n && lines.get(i + 1).chapterStart);
        }
    }

    private Line imageLine(Item item, int offset) {
        Line l = new Line();
        l.type = TYPE_IMAGE;
        l.image = item.image;
        // The object replacement character gives the image line one char of text, so it takes a
        // single text position.
        l.text = "\uFFFC";
        l.length = 1;
        l.lastChar = 0;
        l.offset = offset;
        l.width = width;
        l.charX = new float[]{0, width};
        l.tall = true;
        if (item.imageWidth > 0 && item.imageHeight > 0) {
            // Scales the image to fit both width and height without enlarging it; e.g. 1600x900 in
            // an 800x1200 area gives scale 0.5 and height 450. With an unknown size the height
            // stays 0.
            float scale = Math.min(1f, Math.min((float) width / item.imageWidth, (float) height / item.imageHeight));
            l.height = item.imageHeight * scale;
        }
        return l;
    }

    private static boolean isSpace(char c) {
        return c == ' ' || c == '\t' || c == '\u3000' || c == '\u00a0' || c == '\r';
    }

    private static boolean isWordChar(char c) {
        // Only letters and digits below U+2000 count, so Latin words stay whole while CJK
        // characters may break anywhere.
        return c < 0x2000 && Character.isLetterOrDigit(c);
    }

    private static boolean isClosingPunct(char c) {
        // Chars that must not start a line.
        return "，。、；：？！”’）》」』,.;:?!)".indexOf(c) >= 0;
    }

    /** Breaks one paragraph into lines that fit the width and appends them. */
    private void addParagraph(List<Line> out, String para, int offset, byte type) {
        int len = para.length();
        int lead = 0;
        while (lead < len && isSpace(para.charAt(lead))) {
            lead++;
        }
        int trail = len;
        while (trail > lead && isSpace(para.charAt(trail - 1))) {
            trail--;
        }
        TextPaint paint = getPaint(type);
        float size = paint.getTextSize();
        if (lead == trail) {
            // A blank paragraph is dropped when filterSpline is on; otherwise it becomes one line
            // whose chars are all trailing, with lastChar -1 so marks skip it.
            if (ReaderDataStore.ReaderSettings.filterSpline) {
                return;
            }
            Line l = new Line();
            l.text = para;
            l.length = len;
            l.endTrim = len;
            l.lastChar = -1;
            l.charX = new float[len + 1];
            l.offset = offset;
            l.height = size;
            l.tall = true;
            out.add(l);
            return;
        }
        float gap = ReaderDataStore.ReaderSettings.charDistance;
        float[] adv = new float[len];
        paint.getTextWidths(para, adv);
        // Only body text gets the first-line indent; e.g. newProgIndent 2, charWidth 40 and gap 4
        // give 88 px.
        float indent = type == TYPE_TEXT ? ReaderDataStore.ReaderSettings.newProgIndent * (charWidth + gap) : 0;
        int lineStart = 0;
        int vis = lead;
        float widest = 0;
        while (vis < trail) {
            float x0 = lineStart == 0 ? indent : 0;
            float x = x0;
            int j = vis;
            // Takes chars while the next one fits; the j == vis test always takes one, so a glyph
            // wider than the line still moves on. The gap is added after each char but is left out
            // of the fit test.
            while (j < trail && (j == vis || x + adv[j] <= width)) {
                x += adv[j] + gap;
                j++;
            }
            if (j < trail) {
                // A break inside a word moves back to the word's start, unless the word fills the
                // whole line, which is then cut where it overflows.
                if (isWordChar(para.charAt(j)) && isWordChar(para.charAt(j - 1))) {
                    int ws = j - 1;
                    while (ws > vis && isWordChar(para.charAt(ws - 1))) {
                        ws--;
                    }
                    if (ws > vis) {
                        j = ws;
                    }
                } else if (isClosingPunct(para.charAt(j)) && j - 1 > vis && !isSpace(para.charAt(j - 1))) {
                    j--;
                }
            }
            // The last line keeps its trailing spaces; other lines take in the spaces after the
            // break, so the next line starts with a visible char.
            int end = j >= trail ? len : j;
            while (end < trail && isSpace(para.charAt(end))) {
                end++;
            }
            Line l = new Line();
            l.type = type;
            l.text = para.substring(lineStart, end);
            l.length = end - lineStart;
            // Only the paragraph's first line has leading spaces, since later lines start where
            // the spaces of the line before ended.
            l.firstChar = vis - lineStart;
            int last = end;
            while (last > vis && isSpace(para.charAt(last - 1))) {
                last--;
            }
            l.endTrim = end - last;
            l.lastChar = l.length - 1 - l.endTrim;
            l.offset = offset + lineStart;
            l.height = size;
            l.heading = type == TYPE_TITLE;
            if (l.heading) {
                l.links = new HashMap<String, Integer>();
            }
            l.charX = new float[l.length + 1];
            x = x0;
            for (int k = 0; k < l.length; k++) {
                int c = lineStart + k;
                if (c < vis) {
                    // Leading spaces are spread evenly over the indent; e.g. indent 88 with two
                    // spaces gives 0 and 44, and the first visible char sits at 88.
                    l.charX[k] = x0 * k / l.firstChar;
                    continue;
                }
                l.charX[k] = x;
                // Trailing spaces do not advance x, so they collapse at the line's right end.
                if (c < last) {
                    x += adv[c] + gap;
                }
            }
            l.charX[l.length] = x;
            l.width = x;
            if (type == TYPE_TITLE && ReaderDataStore.ReaderSettings.chapterTitleCenter && x < width) {
                // Centres the title by moving every position right by half the free width.
                float shift = (width - x) / 2;
                for (int k = 0; k < l.charX.length; k++) {
                    l.charX[k] += shift;
                }
            }
            widest = Math.max(widest, l.width);
            out.add(l);
            lineStart = end;
            vis = end;
        }
        // lead < trail here, so the loop added at least one line.
        Line lastLine = out.get(out.size() - 1);
        lastLine.tall = true;
        // With title underlines on, the paragraph end moves from the title's last line to a rule
        // line as wide as the widest title line and half a base line high.
        if (type == TYPE_TITLE && ReaderDataStore.ReaderSettings.chapterTitleUnderline) {
            lastLine.tall = false;
            Line rule = new Line();
            rule.type = TYPE_RULE;
            rule.offset = offset + len;
            rule.lastChar = -1;
            rule.width = widest;
            rule.height = baseLineHeight / 2;
            rule.tall = true;
            out.add(rule);
        }
    }
}
