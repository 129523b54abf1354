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
import com.mellevia.reader.Host;
import com.xunkanxiaoshuo.mfxssc.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The drawer's offline-cache screen lists the cache tasks; 开始 caches the rest of a paused one, finished ones stay done. */
@RunWith(RobolectricTestRunner.class)
public class BookCacheTest {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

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
            chapters.add(new ChapterInfo(1L, 1, "青石镇的灯", titles[i], null, null, "h" + i, i, i, 0, true, 0, 100,
                    1001, 100101 + i));
        }
        ChapterDao.getInstance(RuntimeEnvironment.getApplication()).saveChapters(chapters);
        CacheDbManager.getInstance(RuntimeEnvironment.getApplication())
                .insert(new BookInfo2(null, 1L, "青石镇的灯", null, 0, 3, 0, 0, 100, 100, 1001));
        CacheDbManager.getInstance(RuntimeEnvironment.getApplication())
                .insert(new BookInfo2(null, 3L, "星河旅店", null, 0, 2, 2, 2, 90, 90, 1003));

        Activity shelf = ReadTextTest.toShelf();
        shelf.findViewById(R.id.cache_wrapper).performClick();
        Activity cache = ReadTextTest.next("the cache screen");
        ListView list = (ListView) cache.findViewById(R.id.listview);
        ReadTextTest.until("the tasks' rows", () -> list.getChildAt(1) != null);
        assertEquals("0/3", text(row(list, "青石镇的灯"), R.id.progress_text));
        row(list, "青石镇的灯").findViewById(R.id.button).performClick();
        ReadTextTest.until("the cache to finish", () -> text(row(list, "青石镇的灯"), R.id.button).equals("已完成"));
        assertEquals("3/3", text(row(list, "青石镇的灯"), R.id.progress_text));
        assertEquals("已完成", text(row(list, "星河旅店"), R.id.button));
    }
}
