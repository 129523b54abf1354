/*
 * Drives the shelf from a fresh launch through firstStart, then finds books two ways: as data in
 * the grid's wrapped adapter and as visible cells matched by title text. Covers, default books,
 * chapter lists and update badges arrive later, so until polls the looper for up to 20 s, and
 * frames draws the window each 16 ms so animations advance. Tests press on cells, follow into the
 * reader or a list, come back with back, and then check the DAOs, the cache folder and the cells.
 * shelf and grid are set only by firstStart, so it must run before every other helper.
 */
package com.mellevia.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.tools.BookDao;
import com.android.tools.BookInfo;
import com.android.tools.ChapterDao;
import com.android.tools.ChapterDownloadRunnable;
import com.mellevia.reader.Host;
import com.mellevia.reader.widget.DragLayout;
import com.mellevia.reader.widget.IndexBookShelf;
import com.xunkanxiaoshuo.mfxssc.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The shelf (MainActivity) from a first start: guide, gender, help overlay, then the user's steps. */
@RunWith(RobolectricTestRunner.class)
public class ShelfTest {

    private MainActivity shelf;
    private GridViewWithHeaderAndFooter grid;

    /**
     * Each round runs the looper for 100 ms and checks the condition again. The 20 s limit is
     * wall-clock time, and the assert names what was awaited when the limit passes.
     */
    private static void until(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Host.run(100);
        }
    }

    /** Launcher, the guide's gender button, the shelf, its help overlay closed; waits for the default books. */
    private void firstStart(int genderButton) {
        ReadTextTest.createSurfaces();
        final Activity splash = Host.launch();
        // The page change below waits until the pager has its adapter.
        until("the guide", () -> ((ViewPager) splash.findViewById(R.id.vp_list)).getAdapter() != null);
        ((ViewPager) splash.findViewById(R.id.vp_list)).setCurrentItem(4);
        Host.run(0);
        splash.findViewById(genderButton).performClick();
        shelf = (MainActivity) Host.follow(5000);
        grid = (GridViewWithHeaderAndFooter) shelf.findViewById(R.id.gridview);
        until("the help overlay", () -> ShadowDialog.getLatestDialog() != null);
        // The help overlay is the latest dialog and is closed through its close button before the
        // grid is read.
        ShadowDialog.getLatestDialog().findViewById(R.id.close).performClick();
        // Waits until the adapter lists at least one book and every listed book also has a visible
        // cell.
        until("the default books in the grid", () -> !books().isEmpty() && books().stream().allMatch(b -> cellOrNull(b) != null));
    }

    private ListAdapter cells() {
        // The grid's adapter wraps the cell adapter, adding headers and footers. Unwrapping it
        // counts only the cells.
        return ((WrapperListAdapter) grid.getAdapter()).getWrappedAdapter();
    }

    /** Shelf books shown in the grid, without the recommend tile. */
    private List<String> books() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < cells().getCount(); i++) {
            BookInfo book = (BookInfo) cells().getItem(i);
            // Only items with a positive book id count as shelf books, which leaves out the
            // recommend tile at item 0.
            if (book.getBookId() > 0) names.add(book.getBookName());
        }
        return names;
    }

    /** The grid cell (view) showing the named book or tile, or null while none does. */
    private View cellOrNull(String name) {
        // Only the grid's current children are searched, so a cell scrolled out of view or not yet
        // bound gives null.
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView title = (TextView) grid.getChildAt(i).findViewById(R.id.title);
            if (title != null && name.equals(title.getText().toString())) return grid.getChildAt(i);
        }
        return null;
    }

    private View cell(String name) {
        View cell = cellOrNull(name);
        assertNotNull("no cell " + name, cell);
        return cell;
    }

    /** Plays the display: draws the shelf's window each frame for the given time (drawing runs its animations). */
    private void frames(long millis) {
        View root = shelf.getWindow().getDecorView();
        // Draws into a bitmap the size of the decor view. Each step advances the main looper 16 ms
        // and draws once, so 1000 ms makes 63 steps (t = 0, 16, … 992).
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (long t = 0; t < millis; t += 16) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            root.draw(canvas);
        }
    }

    /** Back from a screen the shelf opened: the host pauses and resumes the shelf as it comes to the front. */
    private void back(Activity from) {
        from.onBackPressed();
        // After Host.run, frames plays out the shelf's return animations before the next press.
        Host.run(0); // the reader goes, the shelf resumes
        frames(1000);
    }

    /** A finger on the view's centre for the given time, then lifted. */
    private void press(View view, long millis) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre is taken in window coordinates: the view's position plus half its size.
        // Events go to the decor view, so the shelf routes them as it would a finger.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        View root = shelf.getWindow().getDecorView();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The looper advances by the hold time between down and up. 50 ms acts as a tap and 1000
        // ms as a long press.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        Host.run(0);
    }

    @Test
    public void shelfShowsBooksRecentStripAndDrawer() {
        firstStart(R.id.enter_now_female);
        until("the covers", () -> ((ImageView) cell("星河旅店").findViewById(R.id.cover)).getDrawable() != null);
        // Item 0 of the cell adapter is always the recommend tile, named 精品推荐.
        assertEquals("精品推荐", ((BookInfo) cells().getItem(0)).getBookName());
        assertEquals(View.GONE, shelf.findViewById(R.id.empty).getVisibility());
        IndexBookShelf recent = (IndexBookShelf) shelf.findViewById(R.id.top_book_shelf);
        // The recent strip shows two covers for the two default books.
        assertEquals(2, recent.getChildCount());
        until("the recent covers", () -> ((ImageView) recent.getChildAt(1)).getDrawable() != null
                && ((ImageView) shelf.findViewById(R.id.blur_img)).getDrawable() != null);

        shelf.findViewById(R.id.iv_catagolou_btn).performClick();
        frames(1000);
        DragLayout drawer = (DragLayout) shelf.findViewById(R.id.dl);
        // The drawer button opens the DragLayout once its animation has been drawn through.
        assertEquals(DragLayout.Status.Open, drawer.getStatus());
        assertTrue(shelf.findViewById(R.id.cache_wrapper).isShown());
        assertFalse(shelf.findViewById(R.id.vote_wrapper).isShown());
        // Back closes the open drawer rather than leaving the shelf.
        shelf.onBackPressed();
        frames(1000);
        assertEquals(DragLayout.Status.Close, drawer.getStatus());
    }

    @Test
    public void firstStartBringsTheChosenGendersBooks() {
        firstStart(R.id.enter_now_male);
        // The male guide button brings exactly these two books.
        until("both books", () -> books().size() == 2);
        assertTrue(books().contains("青石镇的灯"));
        assertTrue(books().contains("云上剑歌"));
    }

    @Test
    public void tapOnACoverOpensItsBookInTheReader() {
        firstStart(R.id.enter_now_female);
        // Mapping id 1004 is the book pressed below, and its stored id must reach the reader.
        long bid = BookDao.getInstance(shelf).findByMappingId(1004).getBookId();
        Host.run(1000); // read a second after the first start stored the books
        press(cell("长安小食记"), 50);
        Activity reader = Host.follow(5000);
        assertTrue(reader instanceof ReadTextActivity);
        assertEquals(bid, reader.getIntent().getLongExtra("com.xunkanxiaoshuo.mfxssc.bid", 0));
        assertEquals(1004, reader.getIntent().getIntExtra("com.xunkanxiaoshuo.mfxssc.mappingId", 0));
        // Opening the book fetches its chapter list, three chapters for this book.
        until("the chapter list", () -> ChapterDao.getInstance(shelf).queryChapters(1004).size() == 3);
        back(reader);

        // The book just read is now the newest: the front cover of the recent strip.
        IndexBookShelf recent = (IndexBookShelf) shelf.findViewById(R.id.top_book_shelf);
        // The last child of the strip is the front cover, the book read most recently.
        press(recent.getChildAt(recent.getChildCount() - 1), 50);
        reader = Host.follow(5000);
        assertEquals(bid, reader.getIntent().getLongExtra("com.xunkanxiaoshuo.mfxssc.bid", 0));
    }

    @Test
    public void longPressRemovesTheBookWithItsChaptersAndCache() throws Exception {
        firstStart(R.id.enter_now_female);
        press(cell("星河旅店"), 50);
        Activity reader = Host.follow(5000);
        // Cached chapters go into a folder named by the mapping id under
        // ChapterDownloadRunnable.cacheDir.
        File cache = new File(ChapterDownloadRunnable.cacheDir, "1003");
        until("the chapters", () -> ChapterDao.getInstance(shelf).queryChapters(1003).size() == 2 && cache.isDirectory());
        back(reader);

        press(cell("星河旅店"), 1000);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming removes the book record, its chapters and its cache folder, while the other
        // book stays.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(0);
        assertFalse(books().contains("星河旅店"));
        assertTrue(books().contains("长安小食记"));
        assertNull(BookDao.getInstance(shelf).findByMappingId(1003));
        assertTrue(ChapterDao.getInstance(shelf).queryChapters(1003).isEmpty());
        assertFalse(cache.exists());
    }

    @Test
    public void longPressOnTheRecommendTileRemovesNothing() {
        firstStart(R.id.enter_now_female);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        press(cell("精品推荐"), 1000);
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        // The tile opens no confirm dialog, and the grid still holds three cells: the tile and two
        // books.
        assertEquals(3, cells().getCount());
    }

    @Test
    public void newChaptersOnTheServerBadgeTheBook() {
        firstStart(R.id.enter_now_female);
        assertEquals(View.GONE, cell("星河旅店").findViewById(R.id.online_update).getVisibility());
        // Last read when the server had one chapter of it; the other book was never opened.
        BookInfo read = BookDao.getInstance(shelf).findByMappingId(1003);
        // Setting the stored count to 1, below the server's 2, makes the book look out of date. A
        // pause and resume of the shelf triggers the check.
        read.setChapterCount(1);
        read.save();
        // The user leaves the app and comes back to the shelf.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(shelf);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(shelf);
        until("the badge", () -> cell("星河旅店").findViewById(R.id.online_update).getVisibility() == View.VISIBLE);
        // Only the book with the lower count is badged.
        assertEquals(View.GONE, cell("长安小食记").findViewById(R.id.online_update).getVisibility());

        // Opening it fetches the chapter list anew and clears the badge.
        press(cell("星河旅店"), 50);
        Activity reader = Host.follow(5000);
        // A badged book opens with bUpdateMode 1, and the reader stores the server's count of 2.
        assertEquals(1, reader.getIntent().getIntExtra("com.xunkanxiaoshuo.mfxssc.bUpdateMode", 0));
        until("the new count", () -> BookDao.getInstance(shelf).findByMappingId(1003).getChapterCount() == 2);
        back(reader);
        // The badge clears after coming back, because the stored count now matches the server.
        assertEquals(View.GONE, cell("星河旅店").findViewById(R.id.online_update).getVisibility());
    }

    @Test
    public void recommendTileListsBooksIntoTheBookPage() {
        firstStart(R.id.enter_now_female);
        press(cell("精品推荐"), 50);
        Activity list = Host.follow(5000);
        assertEquals("精品推荐", ((TextView) list.findViewById(R.id.title)).getText().toString());
        ListView rows = (ListView) list.findViewById(R.id.listview);
        // The recommend list has four rows, and row 1 opens its book page, which shows the book's
        // summary once it has loaded.
        assertEquals(4, rows.getCount());
        rows.getChildAt(1).performClick();
        Activity page = Host.follow(5000);
        until("the book page", () -> "一柄断剑，一座浮在云上的山门，一个不肯认命的外门弟子。"
                .equals(((TextView) page.findViewById(R.id.summary)).getText().toString()));
    }
}
