/*
 * Seeds the chapter and cache databases directly, then drives the cache screen or a
 * DownloadChaptersTask and polls with ReadTextTest.until until progress or status changes. The
 * first test goes through the shelf's cache entry and taps a row's button. The second writes
 * chapter files to disk and runs the task on its own.
 */
package com.mellevia.reader.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.tools.BookInfo2;
import com.android.tools.CacheDbManager;
import com.android.tools.ChapterDao;
import com.android.tools.ChapterInfo;
import com.android.tools.DownloadChaptersTask;
import com.mellevia.reader.Host;
import com.xunkanxiaoshuo.mfxssc.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The drawer's offline-cache screen lists the cache tasks; 开始 caches the rest of a paused one, finished ones stay done.
 * A whole-book task counts the chapters it finds on disk and finishes.
 */
@RunWith(RobolectricTestRunner.class)
public class BookCacheTest {

    /**
     * Reads a TextView inside a list row; it throws if the id is missing or is not a TextView.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Searches only the rows the ListView has laid out as children, and returns null when no shown
     * row has that title.
     */
    private static View row(ListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(text(list.getChildAt(i), R.id.title))) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void pausedCacheStartsAndShowsItsProgress() {
        // A cache of 青石镇的灯 (three chapters on the stand-in) paused before its first chapter.
        String[] titles = {"第一章 旧灯", "第二章 码头", "第三章 来信"};
        List<ChapterInfo> chapters = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Each chapter i gets hash "h"+i and id 100101+i, with book id 1001 shared with the
            // cache task below.
            chapters.add(new ChapterInfo(1L, 1, "青石镇的灯", titles[i], null, null, "h" + i, i, i, 0, true, 0, 100,
                    1001, 100101 + i));
        }
        ChapterDao.getInstance(RuntimeEnvironment.getApplication()).saveChapters(chapters);
        CacheDbManager.getInstance(RuntimeEnvironment.getApplication())
                .insert(new BookInfo2(null, 1L, "青石镇的灯", null, 0, 3, 0, 0, 100, 100, 1001));
        // The second task, 星河旅店, is the one the test expects to show 已完成 from the start and to
        // stay that way.
        CacheDbManager.getInstance(RuntimeEnvironment.getApplication())
                .insert(new BookInfo2(null, 3L, "星河旅店", null, 0, 2, 2, 2, 90, 90, 1003));

        Activity shelf = ReadTextTest.toShelf();
        shelf.findViewById(R.id.cache_wrapper).performClick();
        Activity cache = ReadTextTest.next("the cache screen");
        ListView list = (ListView) cache.findViewById(R.id.listview);
        // Waiting for child 1 means both task rows have been laid out before row() looks them up.
        ReadTextTest.until("the tasks' rows", () -> list.getChildAt(1) != null);
        assertEquals("0/3", text(row(list, "青石镇的灯"), R.id.progress_text));
        row(list, "青石镇的灯").findViewById(R.id.button).performClick();
        // The button text turning 已完成 is the sign the cache ran; only then is the 3/3 progress
        // checked.
        ReadTextTest.until("the cache to finish", () -> text(row(list, "青石镇的灯"), R.id.button).equals("已完成"));
        assertEquals("3/3", text(row(list, "青石镇的灯"), R.id.progress_text));
        assertEquals("已完成", text(row(list, "星河旅店"), R.id.button));
    }

    @Test
    public void wholeBookTaskCountsTheChaptersOnDiskAndFinishes() throws Exception {
        // A book of three chapters, all on disk but not yet marked cached; its task is at 0/3.
        List<ChapterInfo> chapters = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            chapters.add(new ChapterInfo(7L, 1, "旧书", "第" + (i + 1) + "章", null, null, "h" + i, i, i, 0, true, 0, 100,
                    7001, 700101 + i));
            // The file for chapter i lies in ONLINE_BOOK_DIR + "7001" and is named index_id, e.g.
            // i = 0 gives "0_700101".
            File file = new File(DownloadChaptersTask.ONLINE_BOOK_DIR + "7001", i + "_" + (700101 + i));
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), "正文".getBytes(StandardCharsets.UTF_8));
        }
        ChapterDao.getInstance(RuntimeEnvironment.getApplication()).saveChapters(chapters);
        BookInfo2 task = new BookInfo2(null, 7L, "旧书", null, 0, 3, 0, 1, 100, 100, 7001);
        CacheDbManager.getInstance(RuntimeEnvironment.getApplication()).insert(task);

        new DownloadChaptersTask(RuntimeEnvironment.getApplication(), task).execute();
        // A status of 2 is taken as finished; the polling gives the task time to run in the
        // background.
        ReadTextTest.until("the task to finish",
                () -> CacheDbManager.getInstance(RuntimeEnvironment.getApplication()).getAllBooks().get(0).getStatus() == 2);
        // The count of 3 comes from the three files written above, not from any download.
        assertEquals(3, CacheDbManager.getInstance(RuntimeEnvironment.getApplication()).getAllBooks().get(0)
                .getDownloaded().intValue());
    }
}
