/*
 * Parses a UMD e-book in two stages. checkComic reads the whole file once, checks the magic and
 * walks the '#' sections and '$' data blocks. It keeps the metadata, chapter tables and cover in
 * fields, but for each compressed text chunk it records only the file offset and length. getBlock
 * then inflates one chunk on demand and starts a fresh window in the PageIndex, loadPage extends
 * that window either way, and the offset getters turn the block indices held there into char
 * positions. checkComic must run first, since path and the chunk table come only from it.
 */
package com.android.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Reads a UMD e-book: after the 4-byte magic come '#' sections (function id, flag, length,
 * content) and '$' data blocks (id, length, data). Function 1 gives the book type (1 text,
 * 2 comic), 2, 3, 7 and 8 the title, author, category and publisher (UTF-16LE), 0x0B the text
 * length in bytes, 0x83 and 0x84 (each with a data block) the chapter byte offsets and titles,
 * 0x82 the cover. The remaining data blocks hold the text, UTF-16LE, zlib-compressed in chunks of
 * 32 KB, which are the reader's blocks of 16384 chars; U+2029 ends a paragraph.
 */
public class UmdReader {

    /**
     * Chars per text block: a decompressed 32 KB chunk of UTF-16LE is 16384 chars, so block index
     * 2 starts at char 32768.
     */
    public static final int BLOCK_CHARS = 16 * 1024;
    private static final int MAGIC = 0xde9a9b89;

    private static UmdReader instance;

    /** 1 for a text UMD, 2 for a comic, 0 before checkComic. */
    public int comicFlag;

    private String path;
    private String title;
    private String author;
    private String category;
    private String publisher;
    private int totalLength;
    private final List<Integer> chapterOffsets = new ArrayList<Integer>();
    private final List<String> chapterTitles = new ArrayList<String>();
    /**
     * One {file offset, compressed length} pair per text chunk, in file order; the list index is
     * the block index.
     */
    private final List<int[]> chunks = new ArrayList<int[]>();
    private byte[] cover;
    private final PageIndex indexer = new PageIndex();

    public static UmdReader getInstance() {
        if (instance == null) {
            instance = new UmdReader();
        }
        return instance;
    }

    public static void releaseInstance() {
        instance = null;
    }

    /** Reads the file's structure; 0 when it is a UMD file (text or comic), -1 otherwise. */
    public int checkComic(String filePath) {
        byte[] d;
        try {
            FileInputStream in = new FileInputStream(filePath);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            d = out.toByteArray();
        } catch (IOException e) {
            return -1;
        }
        // Nine bytes is the smallest file that can hold the magic and one section header. le32
        // yields a signed int, so the magic, whose top bit is set, matches without any widening.
        if (d.length < 9 || le32(d, 0) != MAGIC) {
            return -1;
        }
        path = filePath;
        int p = 4;
        // Function id of the last '#' section that announces a data block; it decides what the
        // next '$' block is and is reset to 0 after that block.
        int pending = 0;
        while (p < d.length) {
            // Section header: '#', a 2-byte function id, a flag byte, then a length byte that
            // counts these 5 header bytes too, so for len 9 the content is the 4 bytes from p + 5
            // to p + 9.
            if (d[p] == '#' && p + 5 <= d.length) {
                int fn = le16(d, p + 1);
                int len = d[p + 4] & 0xff;
                int start = p + 5;
                int end = p + len;
                if (len < 5 || end > d.length) {
                    return -1;
                }
                switch (fn) {
                case 0x01:
                    comicFlag = d[start] & 0xff;
                    break;
                case 0x02:
                    title = utf16(d, start, end);
                    break;
                case 0x03:
                    author = utf16(d, start, end);
                    break;
                case 0x07:
                    category = utf16(d, start, end);
                    break;
                case 0x08:
                    publisher = utf16(d, start, end);
                    break;
                case 0x0b:
                    totalLength = le32(d, start);
                    break;
                default:
                    break;
                }
                pending = fn == 0x81 || fn == 0x82 || fn == 0x83 || fn == 0x84 || fn == 0x87 ? fn : 0;
                // This break leaves the whole while loop, not the switch: parsing ends at function
                // 0x0C, and also right after the first section unless comicFlag is 1 by then.
                if (fn == 0x0c || comicFlag != 1) {
                    break;
                }
                p = end;
            } else if (d[p] == '$' && p + 9 <= d.length) {
                int len = le32(d, p + 5);
                int start = p + 9;
                int end = p + len;
                if (len < 9 || end > d.length) {
                    return -1;
                }
                if (pending == 0x83) {
                    // Block header: '$', a 4-byte id, then a 4-byte length that includes the 9
                    // header bytes. The offsets are 4-byte little-endian byte positions into the
                    // text, and a trailing remainder under 4 bytes is ignored.
                    for (int i = start; i + 4 <= end; i += 4) {
                        chapterOffsets.add(le32(d, i));
                    }
                } else if (pending == 0x84) {
                    // Each title is a length byte n followed by n bytes of UTF-16LE, so n = 6
                    // gives a 3-char title and the next entry starts 7 bytes on; a title running
                    // past the block is cut at end.
                    for (int i = start; i < end; ) {
                        int n = d[i] & 0xff;
                        chapterTitles.add(utf16(d, i + 1, Math.min(i + 1 + n, end)));
                        i += 1 + n;
                    }
                } else if (pending == 0x82) {
                    cover = new byte[end - start];
                    System.arraycopy(d, start, cover, 0, cover.length);
                } else if (pending == 0) {
                    chunks.add(new int[]{start, end - start});
                }
                pending = 0;
                p = end;
            } else {
                return -1;
            }
        }
        return 0;
    }

    public void loadInfo(BookData.BookInfo info) {
        info.title = title;
        info.author = author;
        info.publisher = publisher;
        info.category = category;
        info.chapterCount = chapterTitles.size();
        if (cover != null) {
            // The file name depends only on the book path, so each call overwrites the same file;
            // if writing fails, imageUrl is left as it was.
            File file = new File(AppContext.getContext().getCacheDir(), FileNameUtil.encode(path) + "_cover");
            try {
                FileOutputStream out = new FileOutputStream(file);
                out.write(cover);
                out.close();
                info.imageUrl = "file://" + file.getAbsolutePath();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Chapters as maps of "name", "pos" (char offset in the book), "offset" and "percent". */
    public List<Map<String, Object>> getChapterList(int[] focus) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < chapterOffsets.size() && i < chapterTitles.size(); i++) {
            Map<String, Object> entry = new HashMap<String, Object>();
            entry.put("name", chapterTitles.get(i));
            // Offsets are in bytes of UTF-16LE, so halving gives the char position: a chapter at
            // byte 65536 starts at char 32768, the first char of block index 2.
            entry.put("pos", chapterOffsets.get(i) / 2);
            entry.put("offset", 0);
            // Both values are in bytes, so chapter byte 65536 in a 262144-byte text gives 25.0; an
            // unknown length gives 0.
            entry.put("percent", totalLength > 0 ? chapterOffsets.get(i) * 100.0D / totalLength : 0D);
            list.add(entry);
        }
        return list;
    }

    /** The chapter holding char position[0], or null. */
    public Map<String, Object> getChapterInfo(int[] position) {
        Map<String, Object> found = null;
        // Expects chapters in ascending position. It keeps the last one at or before position[0]
        // and stops at the first one beyond it, so a position before the first chapter gives null.
        for (Map<String, Object> entry : getChapterList(null)) {
            if ((Integer) entry.get("pos") > position[0]) {
                break;
            }
            found = entry;
        }
        return found;
    }

    /**
     * Loads 1-based block alone and returns its text; a block already loaded gives its slot as a
     * one-char string instead. Null when there is no such block.
     */
    public String getBlock(int block, boolean search) {
        int index = block - 1;
        int slot = indexer.indexOf(index);
        if (slot >= 0) {
            return String.valueOf(slot);
        }
        if (index < 0 || index >= chunks.size()) {
            return null;
        }
        // Any earlier window is dropped, and the new window holds only this block.
        indexer.clear();
        indexer.addLast(index);
        return readBlock(index);
    }

    /** The block after the last slot (forward) or before the first; null at either end. */
    public Object loadPage(boolean forward) {
        int next = indexer.extend(forward, chunks.size());
        return next < 0 ? null : readBlock(next);
    }

    private String readBlock(int index) {
        int[] chunk = chunks.get(index);
        try {
            byte[] data = new byte[chunk[1]];
            RandomAccessFile raf = new RandomAccessFile(path, "r");
            raf.seek(chunk[0]);
            raf.readFully(data);
            raf.close();
            Inflater inflater = new Inflater();
            inflater.setInput(data);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Stops when the stream ends, or when inflate makes no progress and wants more input
            // or a dictionary, so truncated data ends the loop instead of spinning.
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buf, 0, n);
            }
            inflater.end();
            // Replacing one char with one char keeps the length, so char offsets inside the block
            // still line up with BLOCK_CHARS.
            return new String(out.toByteArray(), "UTF-16LE").replace('\u2029', '\n');
        } catch (IOException e) {
            e.printStackTrace();
        } catch (DataFormatException e) {
            e.printStackTrace();
        }
        return null;
    }

    /** Char offset of the block in slot. */
    public long getBlockStart(int slot) {
        // The cast to long comes before the multiplication, so a block index past 131071 does not
        // overflow int.
        return (long) indexer.get(slot) * BLOCK_CHARS;
    }

    public int getStartOffset() {
        return indexer.get(0) * BLOCK_CHARS;
    }

    public int getEndOffset() {
        // Char position where the last loaded block starts, not where it ends.
        return indexer.getLast() * BLOCK_CHARS;
    }

    /** Text length in bytes. */
    public int getTotalLength() {
        return totalLength;
    }

    public void dropFirstPage() {
        indexer.removeAt(0);
    }

    public void dropLastPage() {
        indexer.removeAt(indexer.size() - 1);
    }

    private static int le16(byte[] d, int p) {
        return (d[p] & 0xff) | (d[p + 1] & 0xff) << 8;
    }

    private static int le32(byte[] d, int p) {
        return (d[p] & 0xff) | (d[p + 1] & 0xff) << 8 | (d[p + 2] & 0xff) << 16 | (d[p + 3] & 0xff) << 24;
    }

    private static String utf16(byte[] d, int start, int end) {
        try {
            // A reversed range gives an empty string instead of an exception; UTF-16LE is a
            // standard charset, so the catch is not expected to run.
            return new String(d, start, Math.max(0, end - start), "UTF-16LE");
        } catch (IOException e) {
            return "";
        }
    }
}
