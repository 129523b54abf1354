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
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.android.tools.ApiUrls;
import com.android.tools.BookCategoryFragment;
import com.android.tools.BookInfo;
import com.android.tools.JsonParser;
import com.android.tools.PageFlipView;
import com.android.tools.StringDecoder;
import com.mellevia.reader.Host;
import com.mellevia.reader.StandIn;
import com.mellevia.reader.data.model.BookByIdModel;
import com.xunkanxiaoshuo.mfxssc.R;

import in.srain.cube.views.GridViewWithHeaderAndFooter;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The book store and book page jobs, from the shelf's book-store button after a first start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BookStoreTest {

    /**
     * Depth-first search that returns the first shown TextView whose whole text equals the given
     * text; hidden views never match.
     */
    private static View byText(View view, CharSequence text) {
        if (view instanceof TextView && view.isShown() && text.toString().contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The instanceof test in the loop condition also stops the loop at leaf views, which have
        // no children to search.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = byText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View byText(Activity activity, CharSequence text) {
        return byText(activity.getWindow().getDecorView(), text);
    }

    /** A tap on a text: the nearest view around it that takes clicks gets it. */
    private static View tappable(View view, CharSequence text) {
        // Climbs parents from the matched text, e.g. from a title TextView to the row layout that
        // has the click listener.
        View found = byText(view, text);
        while (!found.hasOnClickListeners()) {
            found = (View) found.getParent();
        }
        return found;
    }

    private static View tappable(Activity activity, CharSequence text) {
        return tappable(activity.getWindow().getDecorView(), text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A first start as a male reader: the guide's last page, its gender button, the shelf's help closed. */
    private static Activity shelf() {
        Activity splash = Host.launch();
        // Waits out the splash before the guide's pager is moved.
        Host.run(1500);
        ((ViewPager) splash.findViewById(R.id.vp_list)).setCurrentItem(4, false);
        Host.run(0);
        // The male-reader button is found by its tag "mail" as the layout sets it.
        splash.getWindow().getDecorView().findViewWithTag("mail").performClick();
        Activity main = Host.follow(3000);
        // Polls for up to 40 × 100 ms = 4 s until the shelf's help dialog appears.
        for (int i = 0; i < 40 && ShadowDialog.getLatestDialog() == null; i++) {
            Host.run(100);
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.close).performClick();
        Host.run(1000);
        return main;
    }

    private static Activity store(Activity main) {
        byText(main, main.getText(R.string.bookstore)).performClick();
        Activity store = Host.follow(3000);
        // 2.5 s lets the store's lists load from the server before the tests read them.
        Host.run(2500);
        return store;
    }

    /**
     * millis is the wait after the new screen starts; 0 fits screens that load nothing at once.
     */
    private static Activity open(View view, long millis) {
        view.performClick();
        Activity next = Host.follow(3000);
        Host.run(millis);
        return next;
    }

    private static void back(Activity activity) {
        activity.onBackPressed();
        // 300 ms lets the previous screen come back before the next step.
        Host.run(300);
    }

    /** How many follows of a book the stand-in holds (its book-site answer counts them). */
    private static int followCount(int mappingId) throws Exception {
        try (InputStream in = new URL(StandIn.base() + "/t/booksite/" + mappingId).openStream()) {
            // The "\\A" delimiter makes next() return the whole stream; the answer goes through
            // StringDecoder.decode before it is parsed as JSON.
            String answer = StringDecoder.decode(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
            // follow_count is read from the book-site answer, so a follow sent by the app shows as
            // a higher number here.
            return new com.google.gson.JsonParser().parse(answer).getAsJsonObject().get("follow_count").getAsInt();
        }
    }

    @Test
    public void rankingsLeadToTheirBooks() {
        Activity store = store(shelf());
        assertNotNull(byText(store, "热门榜"));
        assertNotNull(byText(store, "逆光测绘师"));   // the hot list's seventh book, below its four covers
        assertEquals(View.GONE, store.findViewById(R.id.tab_native_wrapper).getVisibility());   // the native tab stays hidden

        // rank_group_item1 is the hot list's first book, whose page must show 云上剑歌 and its
        // summary.
        Activity page = open(store.findViewById(R.id.rank_group_item1), 1500);
        assertEquals("云上剑歌", text(page, R.id.title));
        assertEquals("一柄断剑，一座浮在云上的山门，一个不肯认命的外门弟子。", text(page, R.id.summary));
    }

    @Test
    public void moreListsTheWholeRanking() {
        Activity store = store(shelf());
        Activity list = open(tappable(store, "点击查看更多>>"), 1500);
        assertEquals("热门榜", text(list, R.id.title));
        ListView rows = (ListView) list.findViewById(R.id.listview);
        // The full ranking has seven books, one more than the store's preview list.
        assertEquals(7, rows.getCount());
        // Row 4 is the fifth book; its page must show that book's author line.
        Activity page = open(rows.getChildAt(4), 1500);
        assertEquals("作者：周原", text(page, R.id.author));
    }

    /** The category tab a few frames after the store opened: whether its pull-to-refresh is loading. */
    private static boolean categoriesRefreshing(Activity main) {
        // Opens the store and switches at once to the category tab, which the layout names
        // btn_tab_bookshelf.
        byText(main, main.getText(R.string.bookstore)).performClick();
        Activity store = Host.follow(3000);
        store.findViewById(R.id.btn_tab_bookshelf).performClick();
        // Six zero-length runs let the category fragment create its view and start loading, but
        // not finish.
        for (int i = 0; i < 6; i++) {
            Host.run(0);
        }
        View tab = null;
        // Takes the last BookCategoryFragment the fragment manager holds; its view carries the
        // pull-to-refresh frame.
        for (Fragment f : ((FragmentActivity) store).getSupportFragmentManager().getFragments()) {
            if (f instanceof BookCategoryFragment) {
                tab = f.getView();
            }
        }
        // Read before the 2.5 s wait, because the refresh has ended by then.
        boolean refreshing = ((PtrFrameLayout) tab.findViewById(R.id.material_style_ptr_frame)).isRefreshing();
        Host.run(2500);
        assertNotNull(byText(store, "科幻"));
        // Back to the shelf, so a second call starts from the same point.
        back(store);
        return refreshing;
    }

    @Test
    public void categoriesComeFromTheCacheOnTheNextVisit() {
        Activity main = shelf();
        assertTrue(categoriesRefreshing(main));   // nothing kept yet: the list is pulled from the server
        assertFalse(categoriesRefreshing(main));  // the kept list shows at once, fetched anew behind it
    }

    @Test
    public void categoryListsItsBooks() {
        Activity store = store(shelf());
        // btn_tab_bookshelf is the category tab here too; 300 ms lets its cached or loaded list
        // show.
        store.findViewById(R.id.btn_tab_bookshelf).performClick();
        Host.run(300);
        Activity list = open(tappable(store, "科幻"), 1500);
        assertEquals("科幻", text(list, R.id.title));
        ListView rows = (ListView) list.findViewById(R.id.listview);
        // The 科幻 category holds three books on the server, and its second row is 第七颗卫星.
        assertEquals(3, rows.getCount());
        Activity page = open(rows.getChildAt(1), 1500);
        assertEquals("第七颗卫星", text(page, R.id.title));
    }

    @Test
    public void searchesAreKeptAsRecentNewestFirst() {
        Activity store = store(shelf());
        // The tab behind btn_tab_setting holds the hot words, the recent searches and the search
        // button.
        store.findViewById(R.id.btn_tab_setting).performClick();
        Host.run(1000);
        // With no search made yet, the recent-search block is hidden.
        assertEquals(View.GONE, store.findViewById(R.id.recent_wrapper).getVisibility());
        Activity results = open(tappable(store, "长安"), 1500);
        assertEquals("长安", text(results, R.id.title));
        assertEquals(1, ((ListView) results.findViewById(R.id.listview)).getCount());
        // Coming back from the results is what adds 长安 to the recent tags.
        back(results);
        ViewGroup recent = (ViewGroup) store.findViewById(R.id.recent_tags);
        assertEquals(1, recent.getChildCount());
        assertNotNull(byText(recent, "长安"));

        // A second search from the search view; Back from its results, then from the search view.
        Activity search = open(store.findViewById(R.id.search_btn), 0);
        ((EditText) search.findViewById(R.id.search_edit)).setText("白芷");
        back(open(search.findViewById(R.id.search_btn), 1500));
        // The second Back leaves the search view, and the store tab then lists 白芷 before 长安.
        back(search);
        assertEquals(2, recent.getChildCount());
        // Tags hold the keywords, newest at index 0.
        assertEquals("白芷", recent.getChildAt(0).getTag());
        assertEquals("长安", recent.getChildAt(1).getTag());

        // Clearing the history hides the whole recent block again.
        store.findViewById(R.id.recent_delete_btn).performClick();
        assertEquals(View.GONE, store.findViewById(R.id.recent_wrapper).getVisibility());
    }

    @Test
    public void typingOffersBooksToSearch() {
        Activity store = store(shelf());
        store.findViewById(R.id.btn_tab_setting).performClick();
        Host.run(500);
        // btn_tab_setting is the search tab here too; the search screen opens from its search_btn.
        Activity search = open(store.findViewById(R.id.search_btn), 0);
        ((EditText) search.findViewById(R.id.search_edit)).setText("卫星");
        // 1.5 s gives the typed text time to bring its suggestions from the server.
        Host.run(1500);
        Activity results = open(tappable(search, "第七颗卫星"), 1500);
        assertEquals("第七颗卫星", text(results, R.id.title));
        assertNotNull(byText(results, "程遥"));
    }

    @Test
    public void searchButtonListsMatchesAndRefusesAnEmptyKeyword() {
        Activity store = store(shelf());
        store.findViewById(R.id.btn_tab_setting).performClick();
        Host.run(500);
        Activity search = open(store.findViewById(R.id.search_btn), 0);

        // An empty keyword must only raise a toast and start no results screen.
        search.findViewById(R.id.search_btn).performClick();
        assertEquals("搜索关键词不能为空！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        ((EditText) search.findViewById(R.id.search_edit)).setText("白芷");
        Activity results = open(search.findViewById(R.id.search_btn), 1500);
        assertEquals("白芷", text(results, R.id.title));
        Activity page = open(tappable(results, "逆光测绘师"), 1500);
        assertEquals("在一座每天都会改变形状的城市里，她负责画出明天的地图。", text(page, R.id.summary));
    }

    @Test
    public void bookPageAddsTheBookToTheShelf() throws Exception {
        Activity store = store(shelf());
        Activity page = open(tappable(store, "雾港来客"), 1500);
        assertEquals("状态：连载", text(page, R.id.publishStatus));
        assertEquals("最新章节：第二章 航志", text(page, R.id.last_chapter));
        // The count before adding the book, so the check below does not depend on follows from
        // other tests.
        int follows = followCount(1005);

        page.findViewById(R.id.add_book_btn).performClick();
        Host.run(1000);
        assertEquals(page.getString(R.string.book_detail_added), text(page, R.id.add_book_btn));
        assertFalse(page.findViewById(R.id.add_book_btn).isEnabled());
        // Adding the book must send exactly one follow to the server.
        assertEquals(follows + 1, followCount(1005));

        // btn_back_bookshelf leads to the shelf, which must now show the added book.
        Activity shelf = open(page.findViewById(R.id.btn_back_bookshelf), 1500);
        assertNotNull(byText(shelf, "雾港来客"));
    }

    @Test
    public void storeWithNoServerShowsTheKeptListsAndSaysTheBookPageFailed() throws Exception {
        Activity main = shelf();
        // A first visit to both tabs while the server answers fills what the app keeps of the
        // rankings and categories.
        Activity store = store(main);
        store.findViewById(R.id.btn_tab_bookshelf).performClick();
        Host.run(2500);
        back(store);
        // The URLs are static fields, so the old values are saved and restored in the finally
        // block for later tests.
        String rankings = ApiUrls.rankingsV3Url, categories = ApiUrls.categorysV3Url, book = ApiUrls.bookV3Url;
        // Requests to this base fail at once, so each load ends in its error path without waiting
        // for a timeout.
        String closed = StandIn.closedBase();
        ApiUrls.rankingsV3Url = closed + "/r/v3/rankings";
        ApiUrls.categorysV3Url = closed + "/r/v3/categorys";
        ApiUrls.bookV3Url = closed + "/r/v3/book/";
        try {
            store = store(main);
            // With no server, the rankings shown can only come from the first visit.
            assertNotNull(byText(store, "热门榜"));
            Activity page = open(tappable(store, "雾港来客"), 1500);
            assertEquals("网络状态异常，请稍后重试。", ShadowToast.getTextOfLatestToast());
            // The loading dialog must be closed after the failure and not left on screen.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            back(page);
            store.findViewById(R.id.btn_tab_bookshelf).performClick();
            Host.run(2500);
            // The categories must also appear from what was kept, with no server.
            assertNotNull(byText(store, "科幻"));
        } finally {
            ApiUrls.rankingsV3Url = rankings;
            ApiUrls.categorysV3Url = categories;
            ApiUrls.bookV3Url = book;
        }
    }

    @Test
    public void suggestedBookWithNoCoverIsListed() {
        // The JSON has only id, title and type, so the book has no cover or other fields.
        BookByIdModel book = new JsonParser().fromJson("{\"id\":1005,\"title\":\"雾港来客\",\"type\":0}", BookByIdModel.class);
        // The screen is started directly with the extras BookListActivity reads: a title and the
        // list of books under "data".
        Activity list = Host.start(new Intent(RuntimeEnvironment.getApplication(), BookListActivity.class)
                .putExtra("com.xunkanxiaoshuo.mfxssc.booktitle", "大家还在看")
                .putExtra("data", new ArrayList<>(Collections.singletonList(book))));
        Host.run(500);
        assertNotNull(byText(list, "雾港来客"));
    }

    /** Plays the window system: a resumed reader's page view gets its surface at full-screen size. */
    private static void createSurfaces() {
        // Runs on every resume for as long as the application lives, so later readers in the same
        // test get surfaces too.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                ViewGroup frame = (ViewGroup) activity.findViewById(R.id.frame_layout);
                for (int i = 0; frame != null && i < frame.getChildCount(); i++) {
                    // A view whose surface is ready is skipped, so returning to the reader does
                    // not create its surface again.
                    if (frame.getChildAt(i) instanceof PageFlipView && !((PageFlipView) frame.getChildAt(i)).isSurfaceReady()) {
                        PageFlipView page = (PageFlipView) frame.getChildAt(i);
                        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
                        for (SurfaceHolder.Callback c : shadowOf(page).getFakeSurfaceHolder().getCallbacks()) {
                            c.surfaceCreated(page.getHolder());
                            // With the test's w360dp-h640dp-xhdpi config the surface is 720 × 1280
                            // px, i.e. 360 and 640 dp at 2 px per dp.
                            c.surfaceChanged(page.getHolder(), 0, screen.widthPixels, screen.heightPixels);
                        }
                    }
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle state) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    @Test
    public void bookEndSuggestsBooksAndListsThemAll() {
        createSurfaces();
        Activity shelf = shelf();
        GridViewWithHeaderAndFooter books = (GridViewWithHeaderAndFooter) shelf.findViewById(R.id.gridview);
        ListAdapter cells = ((WrapperListAdapter) books.getAdapter()).getWrappedAdapter();
        int index = 0;
        // Looks up the book's index among the adapter's items; the header adapter's wrapper is
        // bypassed to reach them.
        while (!"云上剑歌".equals(((BookInfo) cells.getItem(index)).getBookName())) {
            index++;
        }
        // The grid position counts the header row's cells first, e.g. with one header row and 3
        // columns, index 2 becomes 5.
        int cell = books.getHeaderViewCount() * books.getNumColumns() + index;
        books.performItemClick(books.getChildAt(cell), cell, 0);
        Activity reader = Host.follow(3000);
        Host.run(2000);
        PageFlipView pages = null;
        ViewGroup frame = (ViewGroup) reader.findViewById(R.id.frame_layout);
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof PageFlipView) {
                pages = (PageFlipView) frame.getChildAt(i);
            }
        }
        AlertDialog suggest = null;
        // Turns up to 60 pages, 200 ms apart, until the end of the book brings up the 猜你喜欢 dialog.
        for (int i = 0; i < 60 && suggest == null; i++) {
            pages.turnNextPage(false);
            Host.run(200);
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // Only dialogs still showing count, since earlier dialogs of the run stay in the
                // shown list.
                if (d.isShowing() && d instanceof AlertDialog
                        && "猜你喜欢".equals(String.valueOf(((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(d)).getTitle()))) {
                    suggest = (AlertDialog) d;
                }
            }
        }
        View grid = suggest.findViewById(R.id.gridview);
        // A width above zero shows that the suggestion cells were laid out, not only created.
        assertTrue(byText(grid, "青石镇的灯").getWidth() > 0);
        assertEquals(3, ((ViewGroup) grid).getChildCount());

        // The neutral button leads to the full list titled 大家还在看.
        Activity list = open(suggest.getButton(DialogInterface.BUTTON_NEUTRAL), 1000);
        assertEquals("大家还在看", text(list, R.id.title));
        ListView rows = (ListView) list.findViewById(R.id.listview);
        assertEquals(6, rows.getCount());
        Activity page = open(rows.getChildAt(0), 1500);
        // The book page must open on the same title as the list row it came from.
        assertEquals(text(page, R.id.title), ((TextView) rows.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertTrue(text(page, R.id.author).startsWith("作者："));
    }
}
