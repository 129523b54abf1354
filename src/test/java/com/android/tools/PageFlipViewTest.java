/*
 * Drives a PageFlipView under Robolectric with made-up touch events and checks page turns, the ad
 * page between chapters, the selection handles and the callbacks to the host. setUp sets the
 * static ReaderSettings and builds the view with listeners that all append to the shared events
 * list. It then sizes the surface to 600x900, lays out 120 wrapped paragraphs and seeks to offset
 * 0. Each test then compares getPageText, bitmap pixels or the events list. tearDown resets two of
 * the static settings so later tests don't inherit them.
 */
package com.android.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The page view's tap and drag rules in page mode, the ad page between chapters, the selection
 * handles, and what it tells the host at either end of the loaded text.
 */
@RunWith(RobolectricTestRunner.class)
public class PageFlipViewTest {

    /**
     * Records callbacks in call order: "forward" or "back" from onPageChanged, "start" or "end"
     * from onBookEnd, and "menu" from the touch handler's up. Tests compare its toString, so order
     * and duplicates matter.
     */
    private final List<String> events = new ArrayList<String>();
    private PageFlipView view;
    /**
     * Length of the first chapter's text, which secondChapterWithAdPage returns as the offset to
     * seek to once the second chapter follows it.
     */
    private int firstChapterChars;

    @Before
    public void setUp() {
        // These settings are static, so they are set before the view is built rather than relying
        // on whatever an earlier test left.
        ReaderDataStore.ReaderSettings.fontHeight = 30;
        ReaderDataStore.ReaderSettings.readMode = 0;
        ReaderDataStore.ReaderSettings.gestureType = 0;
        ReaderDataStore.ReaderSettings.movePageAction = 1;
        view = new PageFlipView(RuntimeEnvironment.getApplication(), 600, 900, new PageFlipView.PageListener() {
            public int getTotalPages() { return 0; }
            public Bitmap loadCoverBitmap() { return null; }
            public String getChapterName(int[] range) { return ""; }
            public void onPageReady() { }
            public void onProgressChanged(double scale) { }
            // reachedLast true is logged as "end" (no more loaded text ahead) and false as "start"
            // (none behind).
            public void onBookEnd(boolean reachedLast, boolean switchNow) { events.add(reachedLast ? "end" : "start"); }
            public boolean onAdTouch(MotionEvent event) { return false; }
            public void onAdPageShown() { }
        });
        view.setEventListener(new ChartDrawer() {
            // A change where pre is greater than end is logged as forward and any other as back;
            // the expected strings in the tests rely on this mapping.
            public void onPageChanged(int cur, int pre, int start, int end) { events.add(pre > end ? "forward" : "back"); }
            public void onPageSettled() { }
        });
        view.setOnTypesettingTouchListener(new PageFlipView.TouchHandler() {
            public boolean handleDown(MotionEvent e) { return true; }
            // Every touch-up the view passes to this handler counts as a menu opening; in these
            // tests only the centre tap reaches it.
            public boolean handleTouchUp(MotionEvent e) { events.add("menu"); return true; }
        });
        // Gives the surface the same 600x900 the constructor got, before any text is laid out.
        view.surfaceChanged(view.getHolder(), 0, 600, 900);
        StringBuilder text = new StringBuilder();
        // 120 paragraphs, each long enough to wrap at 600 px, so the first chapter spans many
        // pages.
        for (int i = 0; i < 120; i++) {
            text.append("这是第").append(i).append("段，一段足够长的正文，在六百像素宽的页面上要折成两行。\n");
        }
        view.layoutFirst(text.toString(), 2, "");
        firstChapterChars = text.length();
        view.seekToCharPosition(0);
    }

    @After
    public void tearDown() {
        ReaderDataStore.ReaderSettings.fontHeight = 0;
        ReaderDataStore.ReaderSettings.movePageAction = 0;
    }

    /**
     * Down and up at the same point 50 ms apart, so the view treats it as a tap and not a drag.
     */
    private void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.onTouch(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.onTouch(view, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A drag too short to turn the page: the page follows the finger, then falls back. */
    private void shortDrag(float x, float toX) {
        // y=450 is the vertical middle of the 900 px page, so only the horizontal distance decides
        // the gesture.
        long t = SystemClock.uptimeMillis();
        view.onTouch(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 450, 0));
        view.onTouch(view, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, 450, 0));
        view.onTouch(view, MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 450, 0));
    }

    /** A second chapter after the first, and a red page between the two (an ad page). */
    private int secondChapterWithAdPage() {
        view.layoutNext("第二章\n这是第二章的正文。\n", 2, "");
        view.enableAdPage();
        RelativeLayout ad = new RelativeLayout(RuntimeEnvironment.getApplication());
        ad.setBackgroundColor(Color.RED);
        // Laid out at full page size so it fills the ad page when drawn; red tells it apart from a
        // white text page by a single pixel.
        ad.layout(0, 0, 600, 900);
        view.adPage.setAdView(ad);
        // Marked loaded so the view actually places the ad page between the chapters.
        view.adPage.setAdLoaded(true);
        return firstChapterChars;
    }

    @Test
    public void rightHalfTurnsForwardAndLeftHalfBack() {
        String first = view.getPageText();
        // x=550 lies in the right half of the 600 px width and x=50 in the left, so the second tap
        // must bring back the first page.
        tap(550, 450);
        String second = view.getPageText();
        assertNotEquals(first, second);
        tap(50, 450);
        assertEquals(first, view.getPageText());
        assertEquals("[forward, back]", events.toString());
    }

    @Test
    public void middleOpensTheMenuAndTheBandsAboveAndBelowTurn() {
        String first = view.getPageText();
        // (300, 450) is the centre, which opens the menu without turning; y=850 and y=100 are the
        // bands below and above, which turn forward and back.
        tap(300, 450);
        assertEquals(first, view.getPageText());
        tap(300, 850);
        assertNotEquals(first, view.getPageText());
        tap(300, 100);
        assertEquals(first, view.getPageText());
        assertEquals("[menu, forward, back]", events.toString());
    }

    @Test
    public void theHostIsToldWhenTheLoadedTextRunsOut() {
        // On the very first page a back tap cannot turn, so the view reports "start" to the host
        // instead.
        tap(50, 450);
        assertEquals("start", events.get(events.size() - 1));
        assertFalse(view.isNearEnd());
        // At most 30 forward taps, stopping as soon as "end" has been reported.
        for (int i = 0; i < 30 && !events.contains("end"); i++) {
            tap(550, 450);
        }
        assertTrue(view.isNearEnd());
        String last = view.getPageText();
        // One more forward tap at the end leaves the same page and reports "end" again.
        tap(550, 450);
        assertEquals(last, view.getPageText());
        assertEquals("end", events.get(events.size() - 1));
    }

    @Test
    public void aShortDragBackOntoTheAdPageLeavesTheTextPageShown() {
        view.seekToCharPosition(secondChapterWithAdPage());
        String second = view.getPageText();
        // A drag back from the second chapter's first page brings in the ad page; let go early.
        shortDrag(100, 150);
        assertEquals(second, view.getPageText());
        assertFalse(view.isInOverlay());
        // At x=5 a text page is white; red there would mean the ad page is still drawn after the
        // fallback.
        assertEquals(Color.WHITE, view.getCurrentBitmap().getPixel(5, 450));
    }

    @Test
    public void aShortDragForwardOntoTheAdPageLeavesTheTextPageShown() {
        view.seekToCharPosition(secondChapterWithAdPage());
        // From the second chapter's first page, the first back tap lands on the ad page (red) and
        // the second on the first chapter's last page.
        tap(50, 450);
        assertEquals(Color.RED, view.getCurrentBitmap().getPixel(5, 450));
        tap(50, 450);
        String last = view.getPageText();
        // Back on the first chapter's last page, the ad page waits ahead; a drag forward, let go early.
        shortDrag(500, 450);
        assertEquals(last, view.getPageText());
        assertFalse(view.isInOverlay());
        assertEquals(Color.WHITE, view.getCurrentBitmap().getPixel(5, 450));
    }

    @Test
    public void theStartHandleGoesWhenItsLineScrollsOffThePage() {
        long t = SystemClock.uptimeMillis();
        // A down at (100, 450) through handleTouch starts a selection whose handles sit just above
        // the content rect's top-left and just below its bottom-right.
        view.handleTouch(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 450, 0));
        assertTrue(view.hitTestButtons(view.contentRect.left, view.contentRect.top - 2));
        assertTrue(view.hitTestButtons(view.contentRect.right, view.contentRect.bottom + 2));
        // The end handle held at the bottom edge scrolls the text up past the selection's start.
        for (int i = 0; i < 60; i++) {
            // Sixty moves at y=895, 5 px above the page's bottom edge, each scroll the text
            // further while the end handle is held there.
            view.getTouchedLine(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 300, 895, 0));
        }
        assertTrue(view.getSelectionStart() < view.getPageStartOffset());
        // Scans the upper half in 4 px steps; the start handle must no longer be hit anywhere once
        // its line has left the page.
        for (int y = 0; y < 450; y += 4) {
            for (int x = 0; x < 600; x += 4) {
                assertFalse(x + "," + y, view.hitTestButtons(x, y));
            }
        }
    }

    @Test
    public void aBookWithoutAuthorIsIncomplete() {
        assertTrue(view.isIncompleteBook(new BookData.BookInfo()));
    }
}
