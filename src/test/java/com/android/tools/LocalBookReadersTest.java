/*
 * Each test writes a small book into the cache directory and opens it through the singleton reader
 * for its format. Each then reads the table of contents, lays out the content with ChartModel and
 * checks the line at a chapter's offset. The release method runs after every test so no reader
 * carries a loaded book into the next one. epub() and umd() build the two archive formats byte by
 * byte.
 */
package com.android.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each local reader on a two-chapter file, opened and positioned the way ReadTextActivity does it. */
@RunWith(RobolectricTestRunner.class)
public class LocalBookReadersTest {

    private File file(String name, byte[] data) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
        return f;
    }

    /** Lays the content out as the first segment and returns the line at char offset. */
    private static ChartModel.Line lineAt(Object content, int readType, int offset) {
        // A 600 x 900 model is used; the width only has to be wide enough for each short paragraph
        // to fit on one line.
        ChartModel model = new ChartModel(600, 900);
        model.layoutFirst(content, readType, "");
        for (ChartModel.Line line : model.lines) {
            // Returns the first line whose end lies past the offset, or null when the offset is
            // past the end of the text.
            if (offset < line.offset + line.length) {
                return line;
            }
        }
        return null;
    }

    @After
    public void release() {
        TxtReader.releaseInstance();
        EpubReader.releaseInstance();
        UmdReader.releaseInstance();
    }

    @Test
    public void txtChaptersAndSeek() throws Exception {
        String text = "第一章 开始\n　　他走进了房间。\n第二章 回来\n　　她回来了。\n";
        // The file is written in GBK, so the reader has to detect that encoding itself.
        File f = file("book.txt", text.getBytes("GBK"));
        TxtReader reader = TxtReader.getInstance();
        assertTrue(reader.loadBook(f.getPath()));
        // The index has to be built before getChapterList can return the two chapters.
        reader.buildIndex();
        List<Map<String, Object>> toc = reader.getChapterList(null);
        assertEquals(2, toc.size());
        assertEquals("第二章 回来", toc.get(1).get("name"));
        // Each table-of-contents entry is a map with name, pos and offset. seekTo takes pos and
        // offset as a pair.
        Object[] pos = {toc.get(1).get("pos"), toc.get(1).get("offset")};
        assertTrue(reader.seekTo(pos));
        // The page content is laid out with read type 2, the same value pageView uses.
        Object page = reader.getPage((Integer) pos[0], true);
        ChartModel.Line line = lineAt(page, 2, (Integer) toc.get(1).get("offset"));
        assertEquals("第二章 回来", line.text);
        // The heading line is flagged as a chapter start.
        assertTrue(line.isChapterStart());
        // Offset 20 within the same position still reports the second chapter.
        assertEquals("第二章 回来", reader.getPageInfo(new int[]{(Integer) pos[0], 20}).get("name"));
    }

    /** A two-chapter epub (title 测试书); ReadTextTest opens it too. */
    public static byte[] epub() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        // The container file points to the package file. The spine lists c1 then c2, and the
        // second table-of-contents entry targets the anchor #s, which comes after a short preface
        // paragraph in c2.
        String[][] entries = {
                {"META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OEBPS/content.opf\"/></rootfiles></container>"},
                {"OEBPS/content.opf", "<package xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><metadata><dc:title>测试书</dc:title>"
                        + "<dc:creator>作者</dc:creator></metadata><manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                        + "<item id=\"c1\" href=\"text/c1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                        + "<item id=\"c2\" href=\"text/c2.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                        + "<spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>"},
                {"OEBPS/toc.ncx", "<ncx><navMap><navPoint><navLabel><text>第一章</text></navLabel><content src=\"text/c1.xhtml\"/></navPoint>"
                        + "<navPoint><navLabel><text>第二章</text></navLabel><content src=\"text/c2.xhtml#s\"/></navPoint></navMap></ncx>"},
                {"OEBPS/text/c1.xhtml", "<html><head><title>x</title></head><body><h1>第一章</h1><p>天&nbsp;亮了。</p></body></html>"},
                {"OEBPS/text/c2.xhtml", "<html><body><p>前言</p><h2 id=\"s\">第二章</h2><p>夜<b>深</b>了。</p></body></html>"},
        };
        for (String[] e : entries) {
            zip.putNextEntry(new ZipEntry(e[0]));
            zip.write(e[1].getBytes("UTF-8"));
        }
        zip.close();
        return bytes.toByteArray();
    }

    @Test
    public void epubSpineTocAndText() throws Exception {
        File f = file("book.epub", epub());
        EpubReader reader = EpubReader.getInstance();
        // finishLoad has to follow a successful loadBook before loadInfo and the chapter queries
        // are used.
        assertTrue(reader.loadBook(f.getPath(), null));
        reader.finishLoad();
        BookData.BookInfo info = new BookData.BookInfo();
        reader.loadInfo(info);
        assertEquals("测试书", info.title);
        assertEquals(2, reader.getChapterCount());
        List<Map<String, Object>> toc = reader.getChapterList(new int[]{0});
        assertEquals("第二章", toc.get(1).get("name"));
        // pos is the chapter's index in the spine (1 for c2), while offset points to the anchored
        // heading within it.
        assertEquals(1, toc.get(1).get("pos"));
        Object page = reader.getPage(1, true);
        ChartModel.Line line = lineAt(page, 3, (Integer) toc.get(1).get("offset"));
        assertEquals("第二章", line.text);
        // Four characters past the three-character heading lies the next paragraph, with the bold
        // tag removed.
        assertEquals("夜深了。", lineAt(page, 3, (Integer) toc.get(1).get("offset") + 4).text);
        assertEquals("第二章", reader.lookup(new int[]{1}, null).get("name"));
    }

    private static void section(ByteArrayOutputStream out, int fn, byte[] content) {
        // Writes '#', a two-byte little-endian code, a zero byte and a one-byte length that counts
        // these five header bytes plus the content. The length therefore only fits content up to
        // 250 bytes.
        out.write('#');
        out.write(fn);
        out.write(fn >> 8);
        out.write(0);
        out.write(content.length + 5);
        out.write(content, 0, content.length);
    }

    private static void block(ByteArrayOutputStream out, byte[] data) {
        out.write('$');
        // After '$' come four zero bytes and a little-endian 32-bit length that counts the 9
        // header bytes plus the data.
        byte[] head = {0, 0, 0, 0, (byte) (data.length + 9), (byte) ((data.length + 9) >> 8), 0, 0};
        out.write(head, 0, head.length);
        out.write(data, 0, data.length);
    }

    private static byte[] le32(int... values) {
        byte[] b = new byte[values.length * 4];
        for (int i = 0; i < values.length; i++) {
            for (int k = 0; k < 4; k++) {
                // Packs each int as four bytes, lowest byte first.
                b[i * 4 + k] = (byte) (values[i] >> (8 * k));
            }
        }
        return b;
    }

    /** A two-chapter text umd (title 小书); ReadTextTest opens it too. */
    public static byte[] umd() throws Exception {
        // Paragraphs end with U+2029. The first chapter is 9 characters long, so the second
        // chapter starts at byte 18 of the UTF-16LE text.
        String one = "第一章\u2029雨停了。\u2029";
        String text = one + "第二章\u2029风起了。\u2029";
        byte[] raw = text.getBytes("UTF-16LE");
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] packed = new byte[256];
        // The 256-byte buffer holds all of the compressed text, and copyOf trims it to the number
        // of bytes deflate produced.
        packed = java.util.Arrays.copyOf(packed, deflater.deflate(packed));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The file starts with a fixed four-byte signature, followed by sections and blocks
        // written in the order the reader expects.
        out.write(le32(0xde9a9b89), 0, 4);
        section(out, 0x01, new byte[]{1, 0, 0});
        section(out, 0x02, "小书".getBytes("UTF-16LE"));
        // Carries the byte length of the uncompressed UTF-16LE text.
        section(out, 0x0b, le32(raw.length));
        section(out, 0x83, le32(0));
        // Chapter start offsets in bytes: 0 and 18.
        block(out, le32(0, one.length() * 2));
        section(out, 0x84, le32(0));
        ByteArrayOutputStream titles = new ByteArrayOutputStream();
        for (String t : new String[]{"第一章", "第二章"}) {
            byte[] b = t.getBytes("UTF-16LE");
            // Each title is preceded by one byte holding its length in bytes.
            titles.write(b.length);
            titles.write(b, 0, b.length);
        }
        block(out, titles.toByteArray());
        // The compressed text goes in a block of its own.
        block(out, packed);
        section(out, 0x0c, le32(0));
        return out.toByteArray();
    }

    @Test
    public void umdChaptersAndBlock() throws Exception {
        File f = file("book.umd", umd());
        UmdReader reader = UmdReader.getInstance();
        // A valid text file returns 0 from checkComic and leaves comicFlag at 1.
        assertEquals(0, reader.checkComic(f.getPath()));
        assertEquals(1, reader.comicFlag);
        BookData.BookInfo info = new BookData.BookInfo();
        reader.loadInfo(info);
        assertEquals("小书", info.title);
        List<Map<String, Object>> toc = reader.getChapterList(new int[]{0});
        int pos = (Integer) toc.get(1).get("pos");
        assertEquals("第二章", toc.get(1).get("name"));
        // getBlock takes a block number starting at 1, and the position inside the block is the
        // remainder after dividing by BLOCK_CHARS.
        String block = reader.getBlock(pos / UmdReader.BLOCK_CHARS + 1, false);
        ChartModel.Line line = lineAt(block, 0, pos % UmdReader.BLOCK_CHARS);
        assertEquals("第二章", line.text);
        // A position two past the chapter start still resolves to that chapter.
        assertEquals("第二章", reader.getChapterInfo(new int[]{pos + 2}).get("name"));
    }

    @Test
    public void fileThatIsNotABookIsRefused() throws Exception {
        // A file named .epub that is not a zip archive is refused by loadBook, and checkComic
        // returns nonzero for it.
        File f = file("notes.epub", "plain words".getBytes("UTF-8"));
        assertFalse(EpubReader.getInstance().loadBook(f.getPath(), null));
        assertNotEquals(0, UmdReader.getInstance().checkComic(f.getPath()));
        // After a failed check, getBlock returns null instead of text.
        assertNull(UmdReader.getInstance().getBlock(1, false));
    }
}
