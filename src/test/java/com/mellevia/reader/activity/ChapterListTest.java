/*
 * Opens a text file in the reader, adds a bookmark on a later page, then jumps through the chapter
 * list twice: once by a table-of-contents row, once by that bookmark. Robolectric does not run the
 * started-for-result screen by itself, so jumpFromList starts it, taps a row and delivers its
 * result back to the reader.
 */
package com.mellevia.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.android.tools.BookmarkView;
import com.android.tools.CatalogView;
import com.android.tools.PageFlipView;
import com.mellevia.reader.Host;
import com.xunkanxiaoshuo.mfxssc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** From the reader's toolbar the chapter list jumps to a chapter of the table of contents or to a bookmark. */
@RunWith(RobolectricTestRunner.class)
public class ChapterListTest {

    /** Opens the chapter list from the toolbar, taps a row of one tab and hands the result back to the reader. */
    private static void jumpFromList(Activity reader, Class<?> tab, int row) {
        // The toolbar's catalogou button asks the reader to start the chapter list for a result.
        ReadTextTest.toolbar(reader).getContentView().findViewById(R.id.catalogou).performClick();
        Intent request = shadowOf(reader).getNextStartedActivityForResult().intent;
        // The recorded request is started by hand, since Robolectric only records it.
        Activity list = Host.start(request);
        ViewGroup pager = (ViewGroup) list.findViewById(R.id.view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (tab.isInstance(pager.getChildAt(i))) {
                ((ListView) ((ViewGroup) pager.getChildAt(i)).getChildAt(0)).getChildAt(row).performClick();
            }
        }
        // Delivers the list's result code and intent to the reader, as the system would after the
        // list finishes.
        shadowOf(reader).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        Host.run(300);
    }

    @Test
    public void tableOfContentsAndBookmarkJump() throws Exception {
        ReadTextTest.createSurfaces();
        Activity reader = ReadTextTest.openFile(ReadTextTest.txt(), "text/plain");
        ReadTextTest.closeHelp();
        PageFlipView page = ReadTextTest.page(reader);
        // A touch near the right edge at mid-height, before the page text is recorded as the
        // bookmarked page.
        ReadTextTest.touch(page, page.getWidth() - 20, page.getHeight() / 2, page.getWidth() - 20);
        String marked = page.getPageText();
        PopupWindow bar = ReadTextTest.toolbar(reader);
        bar.getContentView().findViewById(R.id.bookmark).performClick();
        // The toolbar is closed before the chapter list is opened from a new toolbar.
        ReadTextTest.close(bar);

        // Row 2 is the third chapter, so the page must start with 第3章 第3夜.
        jumpFromList(reader, CatalogView.class, 2);
        assertTrue(page.getPageText().startsWith("第3章 第3夜"));
        // Row 0 is the only bookmark, so the jump must return to the page recorded above.
        jumpFromList(reader, BookmarkView.class, 0);
        assertEquals(marked, page.getPageText());
    }
}
