/*
 * Checks text layout and paging without a real screen. The line-breaking test lays out a paragraph
 * in a bare ChartModel and checks the width of every line and the text it covers. The paging tests
 * build a PageFlipView through pageView; one counts the lines of a second, same-width ChartModel
 * that fall on the first page, and another turns pages until the end.
 */
package com.android.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PixelFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The layout rules: lines fit the width, a page takes as many lines as fit, a larger font needs more pages. */
@RunWith(RobolectricTestRunner.class)
public class ChartModelTest {

    /**
     * A sentence with no spaces, so line breaks have to fall between individual characters.
     */
    private static final String SENTENCE = "天地玄黄宇宙洪荒日月盈昃辰宿列张寒来暑往秋收冬藏。";

    private static String paragraph(int sentences) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < sentences; i++) {
            sb.append(SENTENCE);
        }
        return sb.toString();
    }

    /** A page view of 480 x 800 showing text from its start, with a line gap of 10 px. */
    private static PageFlipView pageView(int fontSize, String text) {
        // The same 480 x 800 size is later passed to surfaceChanged, so the page geometry and the
        // layout agree.
        PageFlipView view = new PageFlipView(RuntimeEnvironment.getApplication(), 480, 800, null);
        // The callbacks are left empty; the tests read positions directly from the view.
        view.setEventListener(new ChartDrawer() {
            public void onPageChanged(int cur, int pre, int start, int end) {
            }

            public void onPageSettled() {
            }
        });
        view.setFontSize(fontSize);
        view.setLineSpacing(10);
        view.setParagraphSpacing(1f, false);
        // The order is layoutFirst, then surfaceChanged, then seekToCharPosition(0), so that the
        // first page starts at the beginning of the text.
        view.layoutFirst(text, 2, "");
        view.surfaceChanged(view.getHolder(), PixelFormat.RGB_565, 480, 800);
        view.seekToCharPosition(0);
        return view;
    }

    @Test
    public void longParagraphBreaksIntoLinesThatFit() {
        // The model is given a line width of 300 px, and every line is expected to fit it.
        ChartModel model = new ChartModel(300, 800);
        model.setTextSize(30);
        String text = paragraph(4);
        model.layoutFirst(text, 2, "");
        assertTrue(model.lines.size() > 3);
        StringBuilder joined = new StringBuilder();
        for (ChartModel.Line line : model.lines) {
            // A line's width includes one trailing character gap, which is taken off before
            // comparing with 300.
            assertTrue(line.width - ReaderDataStore.ReaderSettings.charDistance <= 300);
            joined.append(line.text);
        }
        // The lines joined together must give back exactly the input, with no characters lost or
        // added at breaks.
        assertEquals(text, joined.toString());
    }

    @Test
    public void pageHoldsAsManyLinesAsFit() {
        String text = paragraph(40);
        PageFlipView view = pageView(30, text);
        // The second model gets the view's text width (the view width minus both horizontal
        // paddings), so its line offsets match the view's own lines.
        ChartModel same = new ChartModel(view.viewWidth - view.horizontalPadding * 2, 800);
        same.setTextSize(30);
        same.layoutFirst(text, 2, "");
        int first = view.getCurrentLine().offset;
        int last = view.getLastVisibleLine().offset;
        int lines = 0;
        for (ChartModel.Line line : same.lines) {
            // Counts the lines from the first visible line to the last visible line, both
            // included.
            if (line.offset >= first && line.offset <= last) {
                lines++;
            }
        }
        float room = view.getContentHeight();
        // n lines with n - 1 gaps must fit, and one line more must not. Example: with 720 px of
        // room, 18 lines take 18 × 30 + 17 × 10 = 710 px, which fits; 19 lines take 760 px, which
        // does not.
        assertTrue(lines * 30 + (lines - 1) * 10 <= room);
        assertTrue((lines + 1) * 30 + lines * 10 > room);
    }

    @Test
    public void largerFontGivesMorePages() {
        int[] pages = new int[2];
        int[] sizes = {20, 40};
        for (int i = 0; i < 2; i++) {
            PageFlipView view = pageView(sizes[i], paragraph(40));
            pages[i] = 1;
            // Turning stops at 100 pages, so a view that never reports its last page cannot loop
            // forever.
            while (pages[i] < 100 && view.turnNextPage(false)) {
                pages[i]++;
            }
        }
        assertTrue(pages[0] > 1);
        assertTrue(pages[1] > pages[0]);
    }
}
