/*
 * Exercises ReadTextActivity end to end under Robolectric. The reader is reached from the shelf,
 * from a file or content URI handed over by another app, or from the intent the shelf builds for
 * an online book. Static helpers, some used by other tests, fill in for the missing window system
 * and display. They give the page view a surface, draw frames so page turns advance, and poll in
 * 100 ms Host.run steps until a condition holds or 60 s of wall time pass. Turn style lives in
 * static ReaderSettings fields. Each test instance captures them before the test runs, and an
 * After method writes them back.
 */
package com.mellevia.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.tools.ActivityUtils;
import com.android.tools.ApiUrls;
import com.android.tools.BookDao;
import com.android.tools.BookInfo;
import com.android.tools.BookInfo2;
import com.android.tools.BookmarkManager;
import com.android.tools.CacheDbManager;
import com.android.tools.ChapterDao;
import com.android.tools.ChapterInfo;
import com.android.tools.HelpDialog;
import com.android.tools.LocalBookReadersTest;
import com.android.tools.PageFlipView;
import com.android.tools.ReaderDataStore.ReaderSettings;
import com.mellevia.reader.Host;
import com.sun.net.httpserver.HttpServer;
import com.xunkanxiaoshuo.mfxssc.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The reader (ReadTextActivity) from the shelf or from a file another app hands over, with its toolbar. */
@RunWith(RobolectricTestRunner.class)
public class ReadTextTest {

    /**
     * Captured as each test instance is built, before the test changes the statics, so
     * restoreTurnStyle can put them back.
     */
    private final int readMode = ReaderSettings.readMode;
    private final int gestureType = ReaderSettings.gestureType;

    @Before
    public void setUp() {
        // Must come before any activity starts, or a reader resumed before registration gets no
        // surface.
        createSurfaces();
    }

    /** Plays the window system: a resumed reader's page view gets its surface at full-screen size. */
    static void createSurfaces() {
        // Each call adds another callback to the application. The isSurfaceReady check stops a
        // later one from creating a surface the page already has.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity a) {
                PageFlipView page = page(a);
                if (page != null && !page.isSurfaceReady()) {
                    // Every callback on the fake holder gets surfaceCreated and then
                    // surfaceChanged with the display's full width and height, in the order a real
                    // surface reports them.
                    for (SurfaceHolder.Callback c : shadowOf(page).getFakeSurfaceHolder().getCallbacks()) {
                        c.surfaceCreated(page.getHolder());
                        c.surfaceChanged(page.getHolder(), 0, a.getResources().getDisplayMetrics().widthPixels,
                                a.getResources().getDisplayMetrics().heightPixels);
                    }
                }
            }
            public void onActivityCreated(Activity a, Bundle b) { }
            public void onActivityStarted(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
    }

    @After
    public void restoreTurnStyle() {
        ReaderSettings.readMode = readMode;
        ReaderSettings.gestureType = gestureType;
    }

    static void until(String what, BooleanSupplier done) {
        // The limit is wall-clock time. Each failed check runs 100 ms of the app's scheduled work,
        // and running out fails with the waited-for step named in the message.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Host.run(100);
        }
    }

    /** The next activity the app starts, created as the system would. */
    static Activity next(String what) {
        // peek only looks at the queue; Host.next then takes the started intent and creates its
        // activity.
        until(what, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return Host.next();
    }

    /** Launcher, guide, gender button, shelf with its help overlay closed: waits for the default books. */
    static Activity toShelf() {
        final Activity splash = Host.launch();
        until("the guide", () -> ((ViewPager) splash.findViewById(R.id.vp_list)).getAdapter() != null);
        ((ViewPager) splash.findViewById(R.id.vp_list)).setCurrentItem(4);
        Host.run(0);
        splash.findViewById(R.id.enter_now_male).performClick();
        Activity shelf = next("the shelf");
        until("the shelf help", () -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.close).performClick();
        // Done once the book's cell is laid out with its title.
        until("the default books", () -> bookCell(shelf) != null);
        return shelf;
    }

    /** The shelf cell showing 青石镇的灯 (three chapters on the stand-in), or null while none does. */
    private static View bookCell(Activity shelf) {
        // Only children currently laid out are searched, so a cell scrolled out of view yields
        // null.
        ViewGroup grid = (ViewGroup) shelf.findViewById(R.id.gridview);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView title = (TextView) grid.getChildAt(i).findViewById(R.id.title);
            if (title != null && "青石镇的灯".equals(title.getText().toString())) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    /** A tap on the book's cover opens it; waits for its first page. */
    private static Activity openFromShelf(Activity shelf) {
        int[] at = new int[2];
        View cell = bookCell(shelf);
        cell.getLocationInWindow(at);
        // A tap at the cell's centre, with equal x and toX so no swipe is seen.
        touch(shelf.getWindow().getDecorView(), at[0] + cell.getWidth() / 2, at[1] + cell.getHeight() / 2, at[0] + cell.getWidth() / 2);
        Activity reader = next("the reader");
        until("the first page", () -> page(reader).getPageText().length() > 0);
        return reader;
    }

    /** Another app hands over a file (ACTION_VIEW); the system picks the activity by the manifest's filters. */
    private static Intent view(Uri uri, String type) {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type);
        // resolveActivity applies the manifest's intent filters. setClassName then makes the
        // intent explicit, so Host.start creates exactly that activity.
        ActivityInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo;
        return view.setClassName(target.packageName, target.name);
    }

    static Activity openFile(Uri uri, String type) {
        Activity reader = Host.start(view(uri, type));
        // Time for the reader to read the file and lay out its first page.
        Host.run(800);
        return reader;
    }

    /** A three-chapter GBK text file, several pages a chapter. */
    static Uri txt() throws Exception {
        StringBuilder text = new StringBuilder();
        // Each chapter has one heading line and 40 body lines, enough for several pages per
        // chapter.
        for (int c = 1; c <= 3; c++) {
            text.append("第").append(c).append("章 第").append(c).append("夜\n");
            for (int i = 0; i < 40; i++) {
                text.append("　　雨下到第").append(c).append("夜的第").append(i).append("个时辰，街上没有行人，只有灯还亮着。\n");
            }
        }
        // The file name is fixed, so every call overwrites the same file and returns the same Uri.
        // bookmarkIsAddedAndRemovedAgain relies on this when it looks the book up by
        // txt().getPath().
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "rain.txt");
        // Written as GBK bytes, so opening it exercises the reader on text that is not UTF-8.
        Files.write(f.toPath(), text.toString().getBytes("GBK"));
        return Uri.fromFile(f);
    }

    static PageFlipView page(Activity a) {
        ViewGroup frame = (ViewGroup) a.findViewById(R.id.frame_layout);
        // A missing frame_layout or no PageFlipView child gives null, which the surface callback
        // uses to skip other activities.
        for (int i = 0; frame != null && i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof PageFlipView) {
                return (PageFlipView) frame.getChildAt(i);
            }
        }
        return null;
    }

    static void touch(View v, float x, float y, float toX) {
        long t = SystemClock.uptimeMillis();
        // Down and up are 50 ms apart. Equal x and toX make a tap; a different toX makes a
        // horizontal swipe.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /** Plays the display: draws the window frame by frame so a running page turn advances. */
    private static void frames(Activity a) {
        View decor = a.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // Thirty passes, each a draw followed by queued work, give the turn animation its frames.
        for (int i = 0; i < 30; i++) {
            decor.draw(canvas);
            Host.run(0);
        }
    }

    static void closeHelp() {
        Dialog help = ShadowDialog.getLatestDialog();
        // Does nothing when no dialog is showing, so it can be called whether or not a help
        // overlay came up.
        if (help != null && help.isShowing()) {
            help.findViewById(R.id.close).performClick();
        }
    }

    /** A tap in the middle of the page opens the toolbar (its first-time help closed). */
    static PopupWindow toolbar(Activity reader) {
        // Help is closed both before the tap, where the first overlay may cover the page, and
        // after it, where the toolbar's own help may appear.
        closeHelp();
        PageFlipView page = page(reader);
        touch(page, page.getWidth() / 2, page.getHeight() / 2, page.getWidth() / 2);
        Host.run(100);
        closeHelp();
        // The toolbar is taken as the latest popup the application has shown.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** A tap on the toolbar's body closes it. */
    static void close(PopupWindow bar) {
        // A tap inside the body view, away from the toolbar's buttons.
        touch(bar.getContentView().findViewById(R.id.body_view), 160, 200, 160);
        Host.run(300);
    }

    @Test
    public void readsAShelfBookInEachTurnStyleAndResumes() {
        Activity shelf = toShelf();
        Activity reader = openFromShelf(shelf);
        PageFlipView page = page(reader);
        assertTrue(page.getPageText(), page.getPageText().startsWith("第一章 旧灯"));
        // The turns below reach the second chapter, so its status must read 1 before they start.
        until("the next chapter", () -> ChapterDao.getInstance(reader).queryChapters(Integer.valueOf(1001)).get(1).getStatus() == 1);
        // Cover, curl and slide (page mode with gesture type 0, 1, 2): forward, back, forward.
        String[] expected = {"第二章 码头", "第一章 旧灯", "第二章 码头"};
        for (int style = 0; style < 3; style++) {
            ReaderSettings.readMode = 0;
            ReaderSettings.gestureType = style;
            // Curl (style 1) taps 20 px from the left edge and goes back; cover and slide tap 20
            // px from the right edge and go forward. The expected texts follow: chapter 2, chapter
            // 1, chapter 2.
            float x = style == 1 ? 20 : page.getWidth() - 20;
            touch(page, x, page.getHeight() / 2, x);
            frames(reader);
            assertTrue(page.getPageText(), page.getPageText().startsWith(expected[style]));
        }
        // Scroll mode: a drag up moves the text up into the next chapter.
        ReaderSettings.readMode = 1;
        long t = SystemClock.uptimeMillis();
        // The drag runs from y 400 to y 20 in 20 px steps, 10 ms per pixel. So y 380 comes at t +
        // 200, y 20 at t + 3800, and the up at t + 4000.
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 400, 0));
        for (int y = 380; y >= 20; y -= 20) {
            page.dispatchTouchEvent(MotionEvent.obtain(t, t + (400 - y) * 10, MotionEvent.ACTION_MOVE, 160, y, 0));
        }
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 4000, MotionEvent.ACTION_UP, 160, 20, 0));
        frames(reader);
        assertTrue(page.getPageText(), page.getPageText().contains("第三章 来信"));
        // Remembered so the reopened book can be checked against the line shown when the reader
        // left.
        String line = page.getCurrentLine().text;

        // Back (taken after the first 4 s), then the same book again: it opens where the reader left off.
        Host.run(4000);
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Host.run(300);
        assertTrue(reader.isFinishing());
        // Reopens from the same shelf; the first line must be the one saved on leaving.
        assertEquals(line, page(openFromShelf(shelf)).getCurrentLine().text);
    }

    /** Another app's provider sharing a file by content URI, as a file manager or a mail app does. */
    public static class SharedFiles extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; each test points it at
         * its file before opening the URI.
         */
        static File file;
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_display_name"});
            // The one _display_name row is the URI's last segment, for example night.epub or
            // gone.txt.
            cursor.addRow(new Object[] {uri.getLastPathSegment()});
            return cursor;
        }
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Every URI opens the same file read-only; a file that does not exist throws
            // FileNotFoundException.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void opensEpubAndUmdFilesOtherAppsHandOver() throws Exception {
        ActivityUtils.activityMap.clear(); // the app is not running yet: earlier tests' screens are gone
        // Registers the provider under the authority the content URIs below use.
        Robolectric.setupContentProvider(SharedFiles.class, "other.app.files");
        SharedFiles.file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "attachment");
        Files.write(SharedFiles.file.toPath(), LocalBookReadersTest.epub());
        Activity reader = openFile(Uri.parse("content://other.app.files/mail/night.epub"), "application/epub+zip");
        assertTrue(page(reader).getPageText().startsWith("第一章") && page(reader).getPageText().contains("亮了。"));

        File umd = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "little.umd");
        umd.getParentFile().mkdirs();
        Files.write(umd.toPath(), LocalBookReadersTest.umd());
        // The reader is single-task: a file handed over while it is open comes as a new intent.
        new Instrumentation().callActivityOnNewIntent(reader, view(Uri.fromFile(umd), "application/octet-stream"));
        Host.run(800);
        assertEquals("第一章雨停了。\n", page(reader).getPageText());
        // The book is named after the file without its extension: little.umd gives little.
        assertEquals("little", BookDao.getInstance(reader).findByPath(umd.getPath()).getBookName());
        reader.finish(); // leaving opens the shelf, which shows the book although the file has no cover
        Activity main = Host.follow(3000);
        Host.run(500);
        assertNotNull(SettingActivityTest.withText(main.findViewById(R.id.gridview), "little"));
    }

    @Test
    public void fileThatIsNotThereOrNotABookIsRefused() throws Exception {
        Robolectric.setupContentProvider(SharedFiles.class, "other.app.files");
        // Nothing is written to this file, so the provider's openFile throws.
        SharedFiles.file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "deleted");
        Activity reader = openFile(Uri.parse("content://other.app.files/mail/gone.txt"), "text/plain");
        assertEquals("文件不存在或类型不支持！", ShadowToast.getTextOfLatestToast());
        assertTrue(reader.isDestroyed()); // closed without a crash

        File notes = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.epub");
        // Text bytes under an epub type, so the file exists but cannot be read as a book.
        Files.write(notes.toPath(), "plain words".getBytes("UTF-8"));
        reader = openFile(Uri.fromFile(notes), "application/epub+zip");
        assertNull(page(reader).getCurrentLine()); // the page says 本书无法打开
        // Unlike the missing file, an unreadable one leaves the reader open.
        assertFalse(reader.isFinishing());
    }

    @Test
    public void chapterTheServerLacksShowsTheFailureText() {
        BookInfo book = new BookInfo(null, 101, 1001, "青石镇的灯", "", "", "", "在线", null, null, null, null, true,
                0, 0, 0, 1, 0, 0.0, 0, 0, 0, false, 1, 0L, 0, 100);
        // Saved straight into the DAOs, so the reader finds the book and its one chapter without
        // the shelf.
        BookDao.getInstance(RuntimeEnvironment.getApplication()).saveBooks(Arrays.asList(book));
        ChapterDao.getInstance(RuntimeEnvironment.getApplication()).saveChapters(Arrays.asList(new ChapterInfo(
                book.getBookId(), 1, "青石镇的灯", "第一章 旧灯", null, null, "h0", 0, 0, 0, true, 0, 100, 1001, 999999)));
        // The intent the shelf sends for an online book.
        Activity reader = Host.start(new Intent(RuntimeEnvironment.getApplication(), ReadTextActivity.class)
                .putExtra("com.xunkanxiaoshuo.mfxssc.bid", book.getBookId())
                .putExtra("com.xunkanxiaoshuo.mfxssc.mappingId", 1001));
        until("the failure page", () -> page(reader).getPageText().length() > 0);
        assertTrue(page(reader).getPageText().startsWith("章节获取失败"));
        // The chapter the server could not supply is expected to be stored with status 2.
        assertEquals(2, ChapterDao.getInstance(reader).queryChapters(Integer.valueOf(1001)).get(0).getStatus().intValue());
        reader.finish(); // its retries end with it, not in the next test
        Host.run(1000);
    }

    /** The intent the shelf sends for an online book. */
    private static Intent shelfIntent(BookInfo book) {
        return new Intent(RuntimeEnvironment.getApplication(), ReadTextActivity.class)
                .putExtra("com.xunkanxiaoshuo.mfxssc.bid", book.getBookId())
                .putExtra("com.xunkanxiaoshuo.mfxssc.mappingId", book.getMappingId());
    }

    private static boolean loadingShown() {
        // True while any ProgressDialog shown so far is still showing.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
    }

    @Test
    public void chapterListTheServerDoesNotGiveIsReported() throws Exception {
        // Two online books with no chapters kept; the server knows neither.
        BookInfo first = new BookInfo(null, 909, 9090, "无名书", "", "", "", "在线", null, null, null, null, true,
                0, 0, 0, 1, 0, 0.0, 0, 0, 0, false, 1, 0L, 0, 100);
        BookInfo second = new BookInfo(null, 919, 9190, "无名书二", "", "", "", "在线", null, null, null, null, true,
                0, 0, 0, 1, 0, 0.0, 0, 0, 0, false, 1, 0L, 0, 100);
        BookDao.getInstance(RuntimeEnvironment.getApplication()).saveBooks(Arrays.asList(first, second));
        Activity reader = Host.start(shelfIntent(first));
        // The first book's chapter list is not known to the server, so the reader reports a
        // network error.
        until("the message", () -> "网络状态异常，请稍后重试。".equals(ShadowToast.getTextOfLatestToast()));
        // The loading dialog must be gone after the failure.
        assertFalse(loadingShown());
        Host.run(500); // the online parameters' answer, which sets the hosts again, lands first

        // The second, sent from the shelf to the open reader, comes as a new intent; its list comes back blank.
        HttpServer blank = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        blank.createContext("/", exchange -> {
            // The declared length of 2 matches the two newline bytes written.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("\n\n".getBytes("UTF-8"));
            exchange.close();
        });
        blank.start();
        // Kept so the finally block restores the URL and stops the server even if the wait times
        // out.
        String list = ApiUrls.chapterListUrl;
        ApiUrls.chapterListUrl = "http://127.0.0.1:" + blank.getAddress().getPort() + "/";
        try {
            // Cleared so the wait below sees a new toast, not the one left from the first book.
            ShadowToast.reset();
            new Instrumentation().callActivityOnNewIntent(reader, shelfIntent(second));
            until("the message", () -> "网络状态异常，请稍后重试。".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            ApiUrls.chapterListUrl = list;
            blank.stop(0);
        }
        assertFalse(loadingShown());
        reader.finish();
        Host.run(300);
    }

    @Test
    public void toolbarOpensOnATapClosesOnTheBodyAndLeaves() throws Exception {
        Activity reader = openFile(txt(), "text/plain");
        PopupWindow bar = toolbar(reader);
        assertTrue(bar.isShowing());
        close(bar);
        assertFalse(bar.isShowing());

        bar = toolbar(reader);
        // From x 40 to 200 at the same height: a rightward swipe.
        touch(bar.getContentView().findViewById(R.id.body_view), 40, 200, 200); // swipe right: the chapter list
        assertEquals(ChapterListActivity.class.getName(),
                shadowOf(reader).getNextStartedActivityForResult().intent.getComponent().getClassName());
        bar.getContentView().findViewById(R.id.read_tool_back).performClick();
        assertFalse(bar.isShowing());
        // The back button both hides the toolbar and finishes the reader.
        assertTrue(reader.isFinishing());
    }

    @Test
    public void bookmarkIsAddedAndRemovedAgain() throws Exception {
        Activity reader = openFile(txt(), "text/plain");
        View mark = toolbar(reader).getContentView().findViewById(R.id.bookmark);
        // txt() rewrites the same file, so its path matches the book the reader just saved.
        long bookId = BookDao.getInstance(reader).findByPath(txt().getPath()).getBookId();
        mark.performClick();
        assertTrue(mark.isSelected());
        // The bookmark stores the text of the page it was added on.
        assertEquals(page(reader).getPageText(), BookmarkManager.getInstance(reader).queryBookmarks(bookId).get(0).getPageContent());
        mark.performClick();
        assertFalse(mark.isSelected());
        assertTrue(BookmarkManager.getInstance(reader).queryBookmarks(bookId).isEmpty());
    }

    @Test
    public void cachesTheRemainingChaptersFromTheToolbar() {
        Activity shelf = toShelf();
        // Opening once fetches the book's chapter list from the server, so the DAO holds the book
        // by mapping id 1001.
        openFromShelf(shelf).finish(); // its chapter list comes from the server
        Host.run(300);
        BookInfo book = BookDao.getInstance(shelf).findByMappingId(1001);
        // Chapter index and position 2 put the reading point at the third chapter, so "the
        // remaining chapters" is only that one.
        book.setChapterIndex(2); // read on to its third and last chapter
        book.setChapterPos(2);
        book.save();
        Activity reader = openFromShelf(shelf);
        toolbar(reader).getContentView().findViewById(R.id.cache_chapter).performClick();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getChildAt(2), 2, 0); // 缓存剩余章节
        // Waits for the single cache task to report status 2.
        until("the cache task to finish", () -> CacheDbManager.getInstance(reader).getAllBooks().get(0).getStatus() == 2);
        BookInfo2 task = CacheDbManager.getInstance(reader).getAllBooks().get(0);
        assertEquals(2, task.getStartChapter().intValue());
        // Starts at chapter index 2; the downloaded count reads 3, the book's chapter total.
        assertEquals(3, task.getDownloaded().intValue());
        ChapterInfo third = ChapterDao.getInstance(reader).findChapter(book.getBookId(), 1001, 2);
        assertEquals(1, third.getStatus().intValue());
        assertTrue(new File(third.getFilePath()).length() > 0);
        // The task handled the third chapter alone: one broadcast per chapter it cached or found.
        Host.run(500);
        // Only the chapter_pos extras of the cache broadcasts are compared, so exactly one
        // broadcast, for the third chapter, must have been sent.
        assertEquals(Arrays.asList(third.getPos()), shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "chapter.cache.download.action".equals(i.getAction()))
                .map(i -> i.getIntExtra("com.xunkanxiaoshuo.mfxssc.chapter_pos", -1)).collect(Collectors.toList()));
    }

    @Test
    public void helpOverlaysShowOnlyTheFirstTime() throws Exception {
        Activity reader = openFile(txt(), "text/plain");
        Dialog help = ShadowDialog.getLatestDialog();
        // The first overlay's close button is tagged read_1, the one after the first tap read_2.
        assertEquals("read_1", help.findViewById(R.id.close).getTag());
        help.findViewById(R.id.close).performClick();
        assertFalse(help.isShowing());
        PageFlipView page = page(reader);
        touch(page, page.getWidth() / 2, page.getHeight() / 2, page.getWidth() / 2);
        help = ShadowDialog.getLatestDialog();
        assertEquals("read_2", help.findViewById(R.id.close).getTag());
        help.findViewById(R.id.close).performClick();

        // The tap that brought up read_2 also opened the toolbar; it is closed before the toolbar
        // is opened again.
        close(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        close(toolbar(reader));
        reader.finish();
        Host.run(100);
        openFile(txt(), "text/plain");
        // getShownDialogs keeps every dialog shown during the test, so a count of 2 means
        // reopening the book showed no further help.
        assertEquals(2, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof HelpDialog).count());
    }
}
