package com.mellevia.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.tools.GameTabFragment;
import com.android.tools.RemoteConfig;
import com.mellevia.reader.Host;
import com.mellevia.reader.StandIn;
import com.xunkanxiaoshuo.mfxssc.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Ads around the book store, reached from a later start's shelf, with the app centre on (APP_CENTER
 * from the stand-in's online parameters): the app list has no apps to offer, a category
 * list asks for native ads and lists only its books, a book page offers no companion edition.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreAdsTest {

    @BeforeClass
    public static void appCentreOn() {
        // The server sends APP_CENTER as the string "true", while store() caches it as the boolean
        // true, so both forms reach the app.
        StandIn.set("online_params", "{\"APP_CENTER\":\"true\"}");
    }

    @AfterClass
    public static void defaults() {
        StandIn.set("online_params", "{}");
        RemoteConfig.appCenterEnabled = false; // Robolectric keeps statics for the next tests: the default again
    }

    private static Activity store() {
        SplashAdTest.laterStart(",\"APP_CENTER\":true");
        Host.launch();
        Activity main = Host.follow(10000);
        Host.run(500);
        // The store is opened by clicking the shelf view whose text is the bookstore string, found
        // with the SettingActivityTest helper.
        SettingActivityTest.withText(main.getWindow().getDecorView(), main.getText(R.string.bookstore)).performClick();
        Activity store = Host.follow(10000);
        Host.run(1000);
        return store;
    }

    /** The category tab's first category, with its first page listed and the ad asked for. */
    private static ListView categoryList() {
        Activity store = store();
        store.findViewById(R.id.btn_tab_bookshelf).performClick();
        // After the tab click, waits up to 200 runs for the first category item to be created.
        for (int i = 0; i < 200 && store.findViewById(R.id.category_item_left) == null; i++) {
            Host.run(0);
        }
        for (int i = 0; i < 60; i++) {
            Host.run(0); // the pull-to-refresh header scrolls back first: Robolectric starts the next screen at a still clock
        }
        store.findViewById(R.id.category_item_left).performClick();
        // follow returns the category's book list screen; its rows are then awaited for up to 200
        // runs.
        ListView books = (ListView) Host.follow(10000).findViewById(R.id.listview);
        for (int i = 0; i < 200 && books.getChildCount() == 0; i++) {
            Host.run(0);
        }
        for (int i = 0; i < 40; i++) {
            Host.run(0); // the ad is asked for 1 s after the first page
        }
        return books;
    }

    @Test
    public void appListHasNoApps() {
        Activity store = store();
        store.findViewById(R.id.btn_tab_game).performClick();
        Host.run(2500);
        Fragment apps = null;
        for (Fragment f : ((FragmentActivity) store).getSupportFragmentManager().getFragments()) {
            // Keeps the last GameTabFragment in the manager's list; other fragments leave apps
            // unchanged.
            apps = f instanceof GameTabFragment ? f : apps;
        }
        assertTrue(apps.isVisible());
        assertEquals(0, ((ListView) apps.getView().findViewById(R.id.listview)).getCount());
    }

    @Test
    public void categoryListShowsOnlyBooks() {
        ListView books = categoryList();
        assertTrue(books.getCount() > 0);
        // Only rows that are laid out are checked, and each must keep its ad icon hidden.
        for (int i = 0; i < books.getChildCount(); i++) {
            assertEquals(View.GONE, books.getChildAt(i).findViewById(R.id.gdt_icon).getVisibility());
        }
    }

    @Test
    public void bookPageOffersNoCompanionEdition() {
        categoryList().getChildAt(0).performClick();
        Activity detail = Host.follow(10000);
        TextView author = (TextView) detail.findViewById(R.id.author);
        // Waits until the detail page has filled in the author before judging the companion
        // button.
        for (int i = 0; i < 200 && author.getText().length() == 0; i++) {
            Host.run(0);
        }
        assertTrue(author.getText().length() > 0);
        assertEquals(View.GONE, detail.findViewById(R.id.comic_btn).getVisibility());
    }
}
