/*
 * A singleton that keeps one book's chapter list and a contiguous window of loaded chapter
 * indexes. It reads chapter text from files and queues downloads of the current and neighbouring
 * chapters. openBook resets state, creates the PageIndex holders and queries chapters, setting
 * pageCount to the chapter count. loadAdjacentPage then extends the window forward from
 * currentIndex or backward from previousIndex, reading text only for chapters whose status is 1 or
 * 2. setContext and openBook must run before the paging methods, which use pageIndexer without
 * null checks.
 */
package com.android.tools;

import android.content.Context;
import android.os.Handler;

import com.mellevia.reader.AppApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 阅读器章节管理单例类，负责章节加载、相邻章节预加载等逻辑。
 */
public class ReaderPageManager {

    /**
     * A mutable box carrying one value of any type.
     */
    public static class ValueHolder {
        public Object value;
    }

    /**
     * Created lazily with no locking. releaseInstance() drops it, so the next getInstance() starts with
     * fresh state.
     */
    private static ReaderPageManager instance = null;

    public List<ChapterInfo> chapters;
    public Integer bookId;

    public Integer selectedChapter;

    private Context context;
    private Handler handler;

    /**
     * Set to chapters.size() by getChapters and used as the exclusive upper bound for chapter
     * indexes.
     */
    public int pageCount;

    /**
     * Holds the loaded chapter indexes in order; its first entry mirrors previousIndex and its
     * last mirrors currentIndex.
     */
    private PageIndex pageIndexer;
    private PageIndex backupPageIndexer;

    int currentIndex = -1;   // 已加载区间的末尾索引
    int previousIndex = -1;  // 已加载区间的起始索引
    int chapterStart;
    int chapterEnd;

    /**
     * Records the index of the most recent chapter whose text was read.
     */
    private int lastLoadedIndex = -1; // 最近一次加载的索引
    private int loadCount = 0;
    private boolean loadingFlag = false;

    /**
     * Ids are added when a download is queued and stay until removePreloaded, clearPreloaded or
     * releaseInstance removes them, so each chapter is queued at most once in that time.
     */
    private Set<String> preloadedIds = new HashSet<>(); // 已预加载的章节ID

    public static ReaderPageManager getInstance() {
        if (instance == null) {
            instance = new ReaderPageManager();
        }
        return instance;
    }

    // 设置上下文
    public void setContext(Context ctx) {
        context = ctx;
    }

    // 重置分页相关状态
    private void reset() {
        if (pageIndexer != null) {
            pageIndexer.clear();
        }
        if (backupPageIndexer != null) {
            backupPageIndexer.clear();
        }
        currentIndex = -1;
        previousIndex = -1;
        chapterEnd = -1;
        chapterStart = -1;
        bookId = null;
        selectedChapter = null;
        chapters = null;
    }

    /**
     * The chapter list is cleared in place, so a caller still holding the list from getChapters
     * sees it emptied.
     */
    public static void releaseInstance() {
        if (instance != null) {
            if (instance.chapters != null) {
                instance.chapters.clear();
            }
            if (instance.preloadedIds != null) {
                instance.preloadedIds.clear();
            }
            instance = null;
        }
    }

    /**
     * 清空预加载缓存
     */
    public void clearPreloaded() {
        // Acts on the shared instance rather than this one. After releaseInstance() it does nothing.
        if (instance != null && instance.preloadedIds != null) {
            instance.preloadedIds.clear();
        }
    }

    /**
     * 从文件中读取文本内容
     */
    private String readFile(String path) {
        // available() is taken as the file length and the bytes are decoded with the platform
        // default charset. A missing file, an empty file or any exception gives null.
        String result = null;
        FileInputStream in = null;
        try {
            in = new FileInputStream(path);
            int available = in.available();
            if (available > 0) {
                byte[] buffer = new byte[available];
                while (in.read(buffer) != -1);
                result = new String(buffer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    // 从预加载集合中移除指定章节
    public void removePreloaded(String chapterId) {
        // Acts on the shared instance; removing an id lets preloadNeighbors queue that chapter
        // again.
        try {
            if (instance != null && instance.preloadedIds != null) {
                instance.preloadedIds.remove(chapterId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 有网络时预加载当前章节及其前后各一章
     */
    private void preloadNeighbors(int index) {
        // Returns early with no chapters or no network. Chapters with status 1 are skipped. Only
        // the current chapter shows the loading dialog; the next and previous chapters download
        // silently. Each id is marked in preloadedIds within the same call that queues it.
        if (chapters == null || chapters.size() <= 0) return;
        int totalChapters = chapters.size();
        if (!DisplayUtils.isNetworkConnected(AppApplication.getInstance())) {
            return;
        }
        // 当前章节
        if (index >= 0 && index < totalChapters) {
            ChapterInfo chapter = chapters.get(index);
            if (chapter.getStatus().intValue() != 1
                    && !preloadedIds.contains(chapter.getChapterId())) {
                LoadingDialogUtils.showLoadingDialog(context);
                preloadedIds.add(chapter.getChapterId());
                new ChapterDownloadTask(context, chapter, true).execute();
            }
        }
        // 后一章
        if (index < totalChapters - 1) {
            ChapterInfo chapter = chapters.get(index + 1);
            if (chapter.getStatus().intValue() != 1 && !preloadedIds.contains(chapter.getChapterId())) {
                new ChapterDownloadTask(context, chapter, true).execute();
                preloadedIds.add(chapter.getChapterId());
            }
        }
        // 前一章
        if (index > 0) {
            ChapterInfo prevChapter = chapters.get(index - 1);
            if (prevChapter.getStatus().intValue() != 1 && !preloadedIds.contains(prevChapter.getChapterId())) {
                new ChapterDownloadTask(context, prevChapter, true).execute();
                preloadedIds.add(prevChapter.getChapterId());
            }
        }
    }

    /**
     * 章节文件不存在时写入获取失败的提示文本
     */
    public static void checkChapterFile() {
        // Writes the fallback message file only when it does not exist, so an existing file is
        // never overwritten.
        File chapterFile = new File(ChapterDao.errorFilePath);
        if (!chapterFile.exists()) {
            FileUtils2.writeFile(ChapterDao.errorFilePath, "章节获取失败，请尝试重新获取。如果仍然无法获取，请检查网络是否正常连接。");
        }
    }

    /**
     * 启动时载入保存的阅读设置
     */
    public static void initConfig() {
        // Loads the saved reader settings, then makes sure the fallback chapter file exists.
        ReaderDataStore.loadConfig();
        checkChapterFile();
    }

    /**
     * 获取章节阅读进度
     */
    public double getReadProgress() {
        // Counts the last loaded chapter as read: with last index 4 of 10 chapters this gives 0.5.
        // With pageCount 0 the double division gives Infinity or NaN rather than throwing.
        return (1.0 * (pageIndexer.getLast() + 1)) / pageCount;
    }

    /**
     * 获取指定缓存页索引对应的阅读进度
     */
    public double getPageProgress(int pageIndex) {
        // There is no +1 here, so the first chapter gives 0. An entry holding index 2 of 10 gives
        // 0.2.
        return ((double) pageIndexer.get(pageIndex)) / pageCount;
    }

    /**
     * 获取起始页号
     */
    public int getStartPage() {
        // Returns 0 when nothing is loaded.
        return pageIndexer.size() != 0 ? pageIndexer.get(0) : 0;
    }

    /**
     * 获取指定缓存页索引对应的页号
     */
    public int getChapterAt(int pageIndex) {
        try {
            // Only NullPointerException is caught, for example before openBook when pageIndexer is
            // null; any other exception from get propagates.
            return pageIndexer.get(pageIndex);
        } catch (NullPointerException e) {
            return 0;
        }
    }

    /**
     * 跳转到指定页
     */
    public Object seekPage(int pageIndex, int[] resultHolder) {
        // An out-of-range index returns null and leaves the window untouched. Otherwise the window
        // is emptied and currentIndex set one below the target, so the forward load lands on it:
        // seekPage(5) sets currentIndex to 4 and loads 5.
        if (pageIndex < 0 || pageIndex >= pageCount) {
            return null;
        } else {
            pageIndexer.clear();
            currentIndex = pageIndex - 1;
            return loadAdjacentPage(true, resultHolder);
        }
    }

    /**
     * 加载相邻页的文本内容
     * direction: true 表示加载下一页，false 表示加载上一页
     */
    public String loadAdjacentPage(boolean direction, int[] indexHolder) {
        // indexHolder[0] receives the loaded index on success, Integer.MIN_VALUE before the first
        // chapter and Integer.MAX_VALUE past the last. It is left unwritten when the chapter's
        // status is neither 1 nor 2. The returned text is null unless a file was read.
        String content = null;
        int targetIndex;

        if (direction) {
            targetIndex = currentIndex + 1;
        } else {
            targetIndex = previousIndex - 1;
            // With previousIndex 0 the target is -1, which reports Integer.MIN_VALUE.
            if (targetIndex < 0) {
                indexHolder[0] = Integer.MIN_VALUE;
                return content;
            }
        }

        if (pageCount > targetIndex) {
            ChapterInfo chapter = chapters.get(targetIndex);
            // A chapter with any other status is not added to the window, yet preloadNeighbors
            // below still runs, so its download can be queued.
            if (chapter.getStatus().intValue() == 1 || chapter.getStatus().intValue() == 2) {
                if (direction) {
                    currentIndex = targetIndex;
                    pageIndexer.addLast(currentIndex);
                    // The head is re-read after appending, so after seekPage empties the window
                    // both ends point to the same index.
                    previousIndex = pageIndexer.get(0);
                } else {
                    previousIndex = targetIndex;
                    pageIndexer.addFirst(previousIndex);
                    currentIndex = pageIndexer.getLast();
                }

                lastLoadedIndex = targetIndex;
                indexHolder[0] = targetIndex;
                content = readFile(chapter.getFilePath());
            }
            preloadNeighbors(targetIndex);
        } else if (targetIndex >= pageCount) {
            // With 10 chapters and currentIndex 9, the target 10 lands here.
            indexHolder[0] = Integer.MAX_VALUE;
        } else {
            indexHolder[0] = -1;
        }
        return content;
    }

    /**
     * 获取章节列表
     */
    public List<ChapterInfo> getChapters() {
        // The list is loaded once and then returned as is. A null or 0 bookId gives null without a
        // query.
        if (chapters != null) {
            return chapters;
        } else if (bookId != null && bookId != 0) {
            chapters = ChapterDao.getInstance(context).queryChapters(bookId);
            if (chapters != null) {
                pageCount = chapters.size();
            }
            return chapters;
        } else {
            return null;
        }
    }

    /**
     * 设置Handler
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * 打开指定图书
     */
    public boolean openBook(int bookId) {
        // reset runs first because it nulls bookId and chapters; otherwise getChapters would
        // return the previous book's list. The result is true whether or not chapters were found.
        reset();
        this.bookId = bookId;
        if (pageIndexer == null) {
            pageIndexer = new PageIndex();
        }
        if (backupPageIndexer == null) {
            backupPageIndexer = new PageIndex();
        }
        getChapters();
        return true;
    }

    // 获取翻页管理器的末尾索引
    public int getEndPage() {
        return pageIndexer.getLast();
    }

    /**
     * 翻页管理器移除第一个索引
     */
    public void dropFirstPage() {
        // Trims the window's head and moves previousIndex to the new first entry.
        pageIndexer.removeAt(0);
        previousIndex = pageIndexer.get(0);
    }

    /**
     * 翻页管理器移除最后一个索引
     */
    public void dropLastPage() {
        // An empty cache makes this removeAt(-1).
        int total = pageIndexer.size();
        pageIndexer.removeAt(total - 1);
        // Moves currentIndex to the new last entry after the tail is removed.
        currentIndex = pageIndexer.getLast();
    }
}
