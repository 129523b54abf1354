/*
 * Reaches the reader as a first-time user does and checks how the page ad is set up with and
 * without an ad-free record. Class setup turns page ads on through StandIn's online parameters,
 * and class teardown restores the defaults. After each test the ad-free record is cleared and
 * fetched again, so RemoteConfig does not carry it into the next test. openFirstBook drives the
 * splash guide, the shelf and a book cell using loops of Host.run(0). Each loop is capped, so a
 * screen that never comes cannot spin forever.
 */
package com.mellevia.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import com.android.tools.BookInfo;
import com.android.tools.PageFlipView;
import com.android.tools.RemoteConfig;
import com.mellevia.reader.Host;
import com.mellevia.reader.StandIn;
import com.xunkanxiaoshuo.mfxssc.R;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Page ads and the ad-free period in the reader, with page ads on (ADS_MODE_TYPE 0 from the
 * stand-in's online parameters). Without an ad-free record the page ad is set up and the bottom
 * banner asked for, but the GDT stand-in and the own ad list have none, so neither is shown. An
 * ad-free record the test sets keeps the page ad off.
 */
@RunWith(RobolectricTestRunner.class)
public class PageAdTest {

    @BeforeClass
    public static void pageAdsOn() {
        StandIn.set("online_params", "{\"ADS_MODE_TYPE\":\"0\"}");
    }

    @AfterClass
    public static void defaults() {
        StandIn.set("online_params", "{}");
        RemoteConfig.adShowMode = 1; // Robolectric keeps statics for the next tests: the default again
    }

    @After
    public void noAdFreeRecord() {
        // Clearing the record in StandIn is not enough: fetchAdFreeRecord reads it into the app
        // again. Host.run(500) lets that fetch finish before the next test starts.
        StandIn.set("ad_free", "{}");
        RemoteConfig.fetchAdFreeRecord(RuntimeEnvironment.getApplication());
        Host.run(500);
    }

    /** First start: the guide (male), the shelf with its default books, then the first book. */
    private static Activity openFirstBook() {
        // Registers the callback that gives the reader's page view a surface; it must be in place
        // before the reader resumes.
        ReadTextTest.createSurfaces();
        Activity splash = Host.launch();
        for (int i = 0; i < 100 && splash.findViewById(R.id.vp_list).getVisibility() != View.VISIBLE; i++) {
            Host.run(0);
        }
        ((ViewPager) splash.findViewById(R.id.vp_list)).setCurrentItem(4, false);
        Host.run(0);
        // The view tagged "mail" on that page starts the shelf, which Host.follow then waits for.
        splash.getWindow().getDecorView().findViewWithTag("mail").performClick();
        Activity main = Host.follow(10000);
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++) {
            Host.run(0);
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.close).performClick();
        GridViewWithHeaderAndFooter grid = (GridViewWithHeaderAndFooter) main.findViewById(R.id.gridview);
        ListAdapter books = ((WrapperListAdapter) grid.getAdapter()).getWrappedAdapter();
        // Each header row takes a full row of cells. For example, 1 header and 3 columns give 3,
        // so child 5 with first visible position 0 is book 5 + 0 - 3 = 2.
        int headerCells = grid.getHeaderViewCount() * grid.getNumColumns();
        View cell = null;
        for (int i = 0; i < 200 && cell == null; i++) {
            Host.run(0);
            for (int c = 0; c < grid.getChildCount() && cell == null; c++) {
                int book = grid.getFirstVisiblePosition() + c - headerCells;
                // Only a real book (id 0 or more) whose cell view is already bound (tag set) is
                // chosen; cells outside the book range are header or footer cells.
                if (book >= 0 && book < books.getCount() && ((BookInfo) books.getItem(book)).getBookId() >= 0
                        && grid.getChildAt(c).getTag() != null) {
                    cell = grid.getChildAt(c);
                }
            }
        }
        grid.performItemClick(cell, grid.getPositionForView(cell), 0);
        // Plays the display: the shelf is drawn while its cover animation runs, then the reader opens.
        View window = main.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        Activity reader = null;
        // Host.next returns null until the reader has been started; drawing each frame lets the
        // shelf's cover animation reach its end.
        for (int i = 0; i < 200 && (reader = Host.next()) == null; i++) {
            window.draw(canvas);
            Host.run(0);
        }
        // Time for the reader to load its first chapter and set up ads.
        Host.run(2000);
        return reader;
    }

    @Test
    public void pageAdAndBannerFindNoAd() {
        Activity reader = openFirstBook();
        PageFlipView pages = ReadTextTest.page(reader);
        assertNotNull(pages.adPage);
        pages.turnNextPage(false);
        pages.turnNextPage(false);
        // 60 runs of Host.run(0) cover the one-second delay before the banner's request.
        for (int i = 0; i < 60; i++) {
            Host.run(0); // the banner's native ad is asked for 1 s later
        }
        // The page ad view exists but has nothing to show.
        assertFalse(pages.adPage.isReady());
        assertEquals(View.GONE, reader.findViewById(R.id.ad_banner).getVisibility());
    }

    @Test
    public void adFreeRecordKeepsPageAdOff() {
        // Seconds, to match the record's start_time and end_time.
        long now = System.currentTimeMillis() / 1000;
        // The window runs from a minute ago to an hour ahead, so the current time falls inside it;
        // with now = 1000 it spans 940 to 4600.
        StandIn.set("ad_free", "{\"start_time\":" + (now - 60) + ",\"end_time\":" + (now + 3600) + "}");
        Activity reader = openFirstBook();
        assertNull(ReadTextTest.page(reader).adPage);
        assertNull(reader.findViewById(R.id.btn_download));
    }
}
