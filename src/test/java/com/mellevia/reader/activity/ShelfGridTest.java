package com.mellevia.reader.activity;

import static org.junit.Assert.assertSame;

import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import com.android.tools.BookDao;
import com.android.tools.BookInfo;
import com.xunkanxiaoshuo.mfxssc.R;

import java.util.Arrays;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** A tap on a shelf cell (below the recent-books header) opens the book in that cell. */
@RunWith(RobolectricTestRunner.class)
public class ShelfGridTest {

    private static BookInfo book(int mappingId, int updateTime) {
        return new BookInfo(null, mappingId, mappingId, "book" + mappingId, "author", "intro", "category", "在线",
                null, null, null, "http://covers/" + mappingId, true, 0, 0, 0, 1, 0, 0.0, 0, 0, 0, false, 1, 0L, 0,
                updateTime);
    }

    @Test
    public void cellOpensItsBook() {
        BookDao.getInstance(RuntimeEnvironment.getApplication()).saveBooks(Arrays.asList(book(21, 100), book(22, 200)));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        GridViewWithHeaderAndFooter grid = (GridViewWithHeaderAndFooter) activity.findViewById(R.id.gridview);
        ListAdapter books = ((WrapperListAdapter) grid.getAdapter()).getWrappedAdapter();
        int index = 0; // the recommend tile (id -10) may come first when the online parameters enable it
        while (((BookInfo) books.getItem(index)).getBookId() < 0) index++;
        int cell = grid.getHeaderViewCount() * grid.getNumColumns() + index;
        grid.performItemClick(grid.getChildAt(cell), cell, 0);
        assertSame(books.getItem(index), MainActivity.bookView.getTag());
    }
}
