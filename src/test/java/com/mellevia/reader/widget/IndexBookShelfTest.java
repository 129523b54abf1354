package com.mellevia.reader.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shelf's recent strip: each cover carries its index as tag, and a tap opens that cover's book. */
@RunWith(RobolectricTestRunner.class)
public class IndexBookShelfTest {

    private ImageView opened;

    @Test
    public void tapHandsCoverToListener() {
        IndexBookShelf shelf = new IndexBookShelf(RuntimeEnvironment.getApplication());
        shelf.setListener(new IndexBookShelf.IndexBookShelfListener() {
            public void startBookAnimation(ImageView cover, int w, int h) {
                opened = cover;
            }
        });
        for (int i = 0; i < 3; i++) {
            ImageView cover = new ImageView(RuntimeEnvironment.getApplication());
            cover.setTag("book " + i);
            shelf.addBookView(cover);
        }
        assertEquals(Integer.valueOf(1), shelf.getChildAt(1).getTag());
        shelf.getChildAt(1).performClick();
        assertSame(shelf.getChildAt(1), opened);
    }
}
