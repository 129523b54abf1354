/*
 * Builds a TagViewGroup with three 120-by-40 children and measures it at an exact width of 300
 * with an unspecified height, then lays it out at its measured height. Two children fill 240
 * pixels and fit on one row, so they must share a top. The third would need 360, so it must start
 * a new row at left 0, below the first row. The measured height must hold both rows, which is at
 * least 2 × 40 = 80.
 */
package com.mellevia.reader.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The search tags (tab_booksearch_fragment): a tag that does not fit goes to the next row. */
@RunWith(RobolectricTestRunner.class)
public class TagViewGroupTest {

    @Test
    public void wrapsToNextRow() {
        TagViewGroup tags = new TagViewGroup(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 3; i++) {
            tags.addView(new View(RuntimeEnvironment.getApplication()), new ViewGroup.MarginLayoutParams(120, 40));
        }
        tags.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        tags.layout(0, 0, 300, tags.getMeasuredHeight());
        assertEquals(tags.getChildAt(0).getTop(), tags.getChildAt(1).getTop());
        assertTrue(tags.getChildAt(2).getTop() >= tags.getChildAt(0).getBottom());
        assertEquals(0, tags.getChildAt(2).getLeft());
        assertTrue(tags.getMeasuredHeight() >= 80);
    }
}
