package com.mellevia.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.tools.BookDao;
import com.android.tools.BookInfo;
import com.android.tools.ChapterDao;
import com.android.tools.ChapterInfo;
import com.xunkanxiaoshuo.mfxssc.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The table of contents lists the book's chapters, and a tap hands the chapter back to the reader. */
@RunWith(RobolectricTestRunner.class)
public class ChapterListTest {

    @Test
    public void catalogReturnsTappedChapter() {
        BookInfo book = new BookInfo(null, 30, 30, "book30", "author", "intro", "category", "在线", null, null, null,
                "http://covers/30", true, 0, 0, 0, 1, 0, 0.0, 0, 0, 0, false, 1, 0L, 0, 100);
        BookDao.getInstance(RuntimeEnvironment.getApplication()).saveBooks(Arrays.asList(book));
        List<ChapterInfo> chapters = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            chapters.add(new ChapterInfo(book.getBookId(), 1, "book30", "chapter " + i, null, null, "h" + i, i, i, 0,
                    true, 0, 100, 30, 300 + i));
        }
        ChapterDao.getInstance(RuntimeEnvironment.getApplication()).saveChapters(chapters);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChapterListActivity.class)
                .putExtra("com.xunkanxiaoshuo.mfxssc.bid", book.getBookId());
        Activity activity = Robolectric.buildActivity(ChapterListActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        ViewGroup pager = (ViewGroup) activity.findViewById(R.id.view_pager);
        ListView catalog = null;
        for (int i = 0; catalog == null && i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof com.android.tools.CatalogView) {
                catalog = (ListView) ((ViewGroup) pager.getChildAt(i)).getChildAt(0);
            }
        }
        assertEquals(3, catalog.getCount());
        catalog.getChildAt(2).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(2, shadowOf(activity).getResultIntent().getIntExtra("com.xunkanxiaoshuo.mfxssc.chapter_pos", -1));
    }
}
