/*
 * Lets the page view read a large text file one block at a time. loadBook detects the charset and
 * may restore cached block bounds, then buildIndex splits the file and scans it for headings.
 * After that, the page methods read single blocks while PageIndex records which block indexes are
 * loaded. Both lists are stored under a key derived from the path, so reopening an unchanged file
 * skips the scan.
 */
package com.android.tools;

import org.mozilla.universalchardet.UniversalDetector;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Reads a local text file in blocks of about 32 KB cut after a line end. A position is the byte
 * offset of a block in the file plus a char offset inside it. The block list and the chapter list
 * (lines that look like chapter headings) are cached through ReaderDataStore.
 */
public class TxtReader {

    /**
     * This is a minimum size. findCut moves each cut to the next line end, so every block except
     * the last is at least this long and no line is split between blocks.
     */
    private static final int BLOCK_BYTES = 32 * 1024;
    /**
     * matches() needs the whole line to fit: a heading word such as 第十二章 or Chapter 7, then at
     * most 30 more chars, so a long line that mentions a chapter is not taken. The leading class
     * covers U+3000, which String.trim() keeps.
     */
    private static final Pattern CHAPTER = Pattern.compile(
            "[\\s\u3000]*(第[0-9０-９零〇一二两三四五六七八九十百千万]+[章节回卷集部篇]|chapter\\s*\\d+|序章|序言|楔子|引子|尾声|后记|番外)[^\\n]{0,30}",
            Pattern.CASE_INSENSITIVE);

    /**
     * One shared reader. releaseInstance drops it, so the next getInstance starts with no book.
     */
    private static TxtReader instance;

    private String key;
    private String path;
    private String charset;
    private long fileSize;
    /** Start of every block, then the file size. */
    private long[] blockPos;
    private final PageIndex indexer = new PageIndex();
    private List<Map<String, Object>> contents;

    public static TxtReader getInstance() {
        if (instance == null) {
            instance = new TxtReader();
        }
        return instance;
    }

    public static void releaseInstance() {
        instance = null;
    }

    public static boolean isChapterTitle(String line) {
        return CHAPTER.matcher(line).matches();
    }

    /**
     * Must run before buildIndex and the page methods, which use path, key and charset. An
     * undetected or unsupported charset falls back to GB18030.
     */
    public boolean loadBook(String filePath) {
        File file = new File(filePath);
        if (!file.isFile()) {
            return false;
        }
        try {
            charset = UniversalDetector.detectCharset(file);
        } catch (IOException e) {
            return false;
        }
        if (charset == null || !Charset.isSupported(charset)) {
            charset = "GB18030";
        }
        path = filePath;
        fileSize = file.length();
        key = FileNameUtil.encode(filePath);
        List<Map<String, Object>> blocks = ReaderDataStore.loadBookBlocks(key);
        // Cached bounds are used only if they end at the current length; for example, a last block
        // at 65600 with len 4400 must give 70000. Otherwise buildIndex splits the file again.
        if (blocks != null) {
            long[] pos = new long[blocks.size() + 1];
            for (int i = 0; i < blocks.size(); i++) {
                pos[i] = (Long) blocks.get(i).get("pos");
            }
            Map<String, Object> last = blocks.get(blocks.size() - 1);
            pos[blocks.size()] = (Long) last.get("pos") + (Integer) last.get("len");
            if (pos[blocks.size()] == fileSize) {
                blockPos = pos;
            }
        }
        return true;
    }

    /** Splits the file into blocks and finds the chapter headings, unless both are cached. */
    public void buildIndex() {
        if (path == null) {
            return;
        }
        try {
            RandomAccessFile raf = new RandomAccessFile(path, "r");
            try {
                if (blockPos == null) {
                    List<Long> starts = new ArrayList<Long>();
                    long start = 0;
                    // The do-while gives even an empty file one block: 0 is added, findCut returns
                    // the size 0, and blockPos becomes {0, 0}.
                    do {
                        starts.add(start);
                        start = findCut(raf, start + BLOCK_BYTES);
                    } while (start < fileSize);
                    blockPos = new long[starts.size() + 1];
                    List<Map<String, Object>> blocks = new ArrayList<Map<String, Object>>();
                    for (int i = 0; i < starts.size(); i++) {
                        blockPos[i] = starts.get(i);
                    }
                    blockPos[starts.size()] = fileSize;
                    for (int i = 0; i < starts.size(); i++) {
                        Map<String, Object> block = new HashMap<String, Object>();
                        block.put("pos", blockPos[i]);
                        block.put("len", (int) (blockPos[i + 1] - blockPos[i]));
                        blocks.add(block);
                    }
                    ReaderDataStore.saveBookBlocks(key, blocks);
                }
                // The heading scan runs only when the store holds no chapter list for this key.
                // Each block is decoded alone, which works because cuts fall after line ends.
                if (ReaderDataStore.loadTextContents(key, null) == null) {
                    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                    for (int i = 0; i < blockPos.length - 1; i++) {
                        String text = readBlock(raf, i);
                        int lineStart = 0;
                        while (lineStart < text.length()) {
                            int end = text.indexOf('\n', lineStart);
                            if (end < 0) {
                                end = text.length();
                            }
                            String line = text.substring(lineStart, end).trim();
                            if (line.length() > 0 && isChapterTitle(line)) {
                                Map<String, Object> entry = new HashMap<String, Object>();
                                entry.put("name", line);
                                entry.put("pos", (int) blockPos[i]);
                                entry.put("offset", lineStart);
                                long bytes = blockPos[i + 1] - blockPos[i];
                                // Scales the char offset to bytes within the block. For a block at
                                // 32800 with 32800 bytes decoded to 16000 chars and a line at char
                                // 8000, this gives 32800 + 16400 = 49200, about 70.3% of a
                                // 70000-byte file.
                                entry.put("percent", (blockPos[i] + bytes * lineStart / Math.max(text.length(), 1)) * 100.0D / fileSize);
                                list.add(entry);
                            }
                            lineStart = end + 1;
                        }
                    }
                    ReaderDataStore.saveTextContents(key, list);
                }
            } finally {
                raf.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Position just after the first line end at or after from, or the file size. */
    private long findCut(RandomAccessFile raf, long from) throws IOException {
        // UTF-16 is scanned in two-byte units from an even offset. Only names starting UTF-16BE
        // are read big-endian, so plain UTF-16 is scanned as little-endian.
        boolean wide = charset.toUpperCase().startsWith("UTF-16");
        boolean bigEndian = charset.toUpperCase().startsWith("UTF-16BE");
        if (wide && (from & 1) != 0) {
            from++;
        }
        if (from >= fileSize) {
            return fileSize;
        }
        byte[] buf = new byte[8192];
        long p = from;
        raf.seek(p);
        int n;
        while ((n = raf.read(buf)) > 0) {
            for (int i = 0; i + (wide ? 1 : 0) < n; i += wide ? 2 : 1) {
                boolean nl = wide ? (bigEndian ? buf[i] == 0 && buf[i + 1] == '\n' : buf[i] == '\n' && buf[i + 1] == 0) : buf[i] == '\n';
                if (nl) {
                    return p + i + (wide ? 2 : 1);
                }
            }
            // In two-byte mode an odd trailing byte is not counted, so it is read again as the
            // start of a pair on the next pass.
            p += wide ? n & ~1 : n;
            raf.seek(p);
        }
        return fileSize;
    }

    /**
     * Chapter offsets are measured after the U+FEFF removal, because buildIndex decodes blocks
     * through this same method.
     */
    private String readBlock(RandomAccessFile raf, int block) throws IOException {
        byte[] bytes = new byte[(int) (blockPos[block + 1] - blockPos[block])];
        raf.seek(blockPos[block]);
        raf.readFully(bytes);
        String text = new String(bytes, charset);
        if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
            text = text.substring(1);
        }
        return text;
    }

    private String readBlock(int block) {
        try {
            RandomAccessFile raf = new RandomAccessFile(path, "r");
            try {
                return readBlock(raf, block);
            } finally {
                raf.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private int blockCount() {
        return blockPos == null ? 0 : blockPos.length - 1;
    }

    /** The block after the last loaded one (forward) or before the first; null at either end. */
    public Object loadPage(boolean forward) {
        // A negative index from the indexer means there is no block in that direction.
        int next = indexer.extend(forward, blockCount());
        return next < 0 ? null : readBlock(next);
    }

    /** Loads block idx alone. */
    public Object getPage(int idx, boolean reset) {
        if (idx < 0 || idx >= blockCount()) {
            return null;
        }
        indexer.clear();
        indexer.addLast(idx);
        return readBlock(idx);
    }

    /** position[0] is a file position; it becomes the index of the block holding it. */
    public boolean seekTo(Object[] position) {
        long pos = ((Number) position[0]).longValue();
        if (blockCount() == 0 || pos < 0 || pos > fileSize) {
            return false;
        }
        int block = 0;
        while (block + 1 < blockCount() && blockPos[block + 1] <= pos) {
            block++;
        }
        position[0] = block;
        return true;
    }

    public PageIndex getIndexer() {
        return indexer;
    }

    /** File position of the block; the block count gives the file size. */
    public long getOffset(int block) {
        if (blockCount() == 0) {
            return 0;
        }
        return blockPos[Math.max(0, Math.min(block, blockCount()))];
    }

    public long getFileSize() {
        return fileSize;
    }

    public int getCurrentIndex() {
        return indexer.get(0);
    }

    public int getLastIndex() {
        return indexer.getLast();
    }

    /** True when the last block of the file is loaded. */
    public boolean isLimitEnabled() {
        return indexer.size() > 0 && indexer.getLast() == blockCount() - 1;
    }

    /** The chapter entry holding {pos, offset}, or null. */
    public Map<String, Object> getPageInfo(int[] position) {
        if (key == null) {
            return null;
        }
        if (contents == null) {
            contents = ReaderDataStore.loadTextContents(key, null);
        }
        Map<String, Object> found = null;
        if (contents != null) {
            for (Map<String, Object> entry : contents) {
                int pos = (Integer) entry.get("pos");
                int offset = (Integer) entry.get("offset");
                if (pos > position[0] || (pos == position[0] && offset > position[1])) {
                    break;
                }
                found = entry;
            }
        }
        return found;
    }

    /** The chapter list; a {pos, offset} argument receives the index of the entry holding it. */
    public List<Map<String, Object>> getChapterList(int[] focus) {
        return key == null ? null : ReaderDataStore.loadTextContents(key, focus);
    }

    public void dropFirstPage() {
        indexer.removeAt(0);
    }

    public void dropLastPage() {
        indexer.removeAt(indexer.size() - 1);
    }
}
