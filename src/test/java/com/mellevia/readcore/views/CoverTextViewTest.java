/*
 * Measures CoverTextView at an exact width of 200 with an unspecified height and compares the
 * heights it reports. A line break from '\n' or from wrapping must add height. One character must
 * measure the same as two short ones on a single line.
 */
package com.mellevia.readcore.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The remark popup's text (remark_edit_layout): long text breaks into lines within the width, '\n' starts a line. */
@RunWith(RobolectricTestRunner.class)
public class CoverTextViewTest {

    private int heightOf(String text) {
        CoverTextView view = new CoverTextView(RuntimeEnvironment.getApplication(), null);
        view.setText(text);
        // An UNSPECIFIED height lets the view report the full height its lines need, not a clipped
        // one.
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }

    @Test
    public void breaksLongTextIntoLines() {
        int one = heightOf("简介");
        assertTrue(one > 0);
        assertTrue(heightOf("简介\n简介") > one);
        assertTrue(heightOf("这是一段很长的简介文字，它在两百像素的宽度里放不下一行，所以会折成好几行。") > 2 * one);
        assertEquals(one, heightOf("简"));
    }
}
