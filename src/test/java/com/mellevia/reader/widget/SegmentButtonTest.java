/*
 * Inflates the reader's dlg_read_tools_more layout, attaches a listener to its turn_page_type
 * SegmentButton and calls performClick on item 2 twice. The listener must fire only once and must
 * receive index 2 and the SegmentButton itself as its view, which carries the turn_page_type id.
 * Afterwards item 2 must be selected and item 0 must not. Robolectric supplies the application
 * context that the inflation needs.
 */
package com.mellevia.reader.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.xunkanxiaoshuo.mfxssc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The reader's "more" dialog (dlg_read_tools_more): a tapped segment item reaches the listener once. */
@RunWith(RobolectricTestRunner.class)
public class SegmentButtonTest {

    private int calls, index = -1;
    private View parent;

    @Test
    public void choiceReachesListener() {
        View root = View.inflate(RuntimeEnvironment.getApplication(), R.layout.dlg_read_tools_more, null);
        SegmentButton turnPage = (SegmentButton) root.findViewById(R.id.turn_page_type);
        turnPage.setOnCheckedChangeListener(new SegmentButton.OnCheckedChangeListener() {
            public void onCheckedChanged(View p, int i, TextView item) {
                calls++;
                index = i;
                parent = p;
            }
        });
        turnPage.getItem(2).performClick();
        // This second tap hits the item that is already chosen, so it must not reach the listener
        // again; calls has to stay at 1.
        turnPage.getItem(2).performClick();
        assertEquals(1, calls);
        assertEquals(2, index);
        assertSame(turnPage, parent);
        assertEquals(R.id.turn_page_type, parent.getId());
        assertTrue(turnPage.getItem(2).isSelected());
        assertFalse(turnPage.getItem(0).isSelected());
    }
}
