/*
 * Robolectric tests that drive the app from the launcher through Host and check what its start-up
 * and background jobs leave behind: prefs, static fields of ApiUrls, RemoteConfig and
 * DisplayUtils, log lines, toasts and the requests the StandIn server recorded. firstStart and
 * until are the shared steps. until pumps Host in 100 ms slices until a condition holds or 10 s
 * pass, and never fails by itself, so every test asserts afterwards. statistics reads back the
 * server's recorded requests and filters them by path. The @After method resets the ad-free record
 * so RemoteConfig's static state does not leak into the next test.
 */
package com.mellevia.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import com.android.tools.ApiUrls;
import com.android.tools.BookInfo;
import com.android.tools.BrightnessPresetStore;
import com.android.tools.CommonParams;
import com.android.tools.DisplayUtils;
import com.android.tools.PageFlipView;
import com.android.tools.RemoteConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mellevia.reader.Host;
import com.mellevia.reader.StandIn;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.xunkanxiaoshuo.mfxssc.R;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The start-up and background jobs, from the launcher as a new reader starts the app. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void noAdFreePeriod() {
        // An empty record grants no period; fetching it and waiting until shouldShowAd returns
        // false again puts RemoteConfig back in its default state.
        StandIn.set("ad_free", "{}");
        RemoteConfig.fetchAdFreeRecord(app);
        until(() -> !RemoteConfig.shouldShowAd());
    }

    /** Lets the app run until the condition holds (at most 10 s). */
    private static void until(BooleanSupplier condition) {
        // The condition is checked before every slice, so a condition that already holds costs no
        // run; past the deadline the loop just ends.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Host.run(100);
        }
    }

    /**
     * A first start: the guide, a swipe to its last page, one click on a gender button, the shelf
     * with its help shown and the user record stored.
     */
    private Activity firstStart(String genderTag) {
        Activity splash = Host.launch();
        // The guide pager only shows once start-up work is done. The next lines jump to item 4
        // without animation.
        until(() -> splash.findViewById(R.id.vp_list).isShown());
        ((ViewPager) splash.findViewById(R.id.vp_list)).setCurrentItem(4, false);
        // Running pending work lays out the new page so its gender buttons can be clicked.
        Host.run(0);
        // Buttons are found by view tag, so genderTag must match a tag on that page exactly, as
        // "femail" does.
        splash.getWindow().getDecorView().findViewWithTag(genderTag).performClick();
        Activity main = Host.follow(3000);
        // The help dialog and the stored user record both arrive asynchronously; waiting for both
        // keeps later asserts from racing them.
        until(() -> ShadowDialog.getLatestDialog() != null && pref(app, "xk_userinfo") != null);
        return main;
    }

    private static String pref(Context context, String key) {
        // The prefs file and key prefix are the app's own; a missing key gives null, which the
        // waits read as "not stored yet".
        return context.getSharedPreferences("com.xunkanxiaoshuo.mfxssc.Reader", 0).getString("com.xunkanxiaoshuo.mfxssc." + key, null);
    }

    /** The reading statistics the stand-in received on the given path. */
    private static List<Map<String, String>> statistics(String path) throws Exception {
        List<Map<String, String>> found = new ArrayList<>();
        try (InputStreamReader in = new InputStreamReader(new URL(StandIn.base() + "/standin/statistics").openStream(), StandardCharsets.UTF_8)) {
            List<Map<String, String>> all = new Gson().fromJson(in, new TypeToken<List<Map<String, String>>>() {
            }.getType());
            for (Map<String, String> record : all) {
                if (record.get("path").equals("/st/v1/" + path)) {
                    found.add(record);
                }
            }
        }
        return found;
    }

    private static void networkChanges(NetworkInfo now) {
        Context app = RuntimeEnvironment.getApplication();
        // Sets the active network on Robolectric's shadow and then broadcasts the change; run(0)
        // delivers the broadcast before the caller asserts. Passing null means no network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(now);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.run(0);
    }

    @Test
    public void startUpSeedsTheFirstLaunch() {
        firstStart("femail");
        assertTrue(ImageLoader.getInstance().isInited());
        // One brightness preset is seeded for each read theme, so the two counts must match.
        assertEquals(ApiUrls.getReadThemes().size(), BrightnessPresetStore.getInstance(app).getPresets().size());
        // The invited user id is stored as an empty string rather than left absent.
        assertEquals("", pref(app, "invited_user_id"));
    }

    @Test
    public void onlineParamsAreFetchedAppliedAndCached() {
        Activity main = firstStart("femail");
        assertEquals(StandIn.base(), ApiUrls.apiHost);
        assertTrue(pref(app, "reader_online_params_data").contains("\"HOST_URL\":\"" + StandIn.base() + "\""));
        ListAdapter shelf = ((WrapperListAdapter) ((GridViewWithHeaderAndFooter) main.findViewById(R.id.gridview)).getAdapter()).getWrappedAdapter();
        assertEquals("精品推荐", ((BookInfo) shelf.getItem(0)).getBookName());
    }

    @Test
    public void cachedParamsApplyWhenTheServerDoesNotAnswer() throws Exception {
        Host.launch();
        until(() -> pref(app, "reader_online_params_data") != null);
        // A new process: no parameters in memory, the hosts as built, and none answers.
        RemoteConfig.config = null;
        // With nothing in memory and nobody answering at closedBase, fetchOnlineParams can only
        // restore apiHost from the cached answer's HOST_URL.
        ApiUrls.apiHost = StandIn.closedBase();
        ApiUrls.onlineParamsUrl = ApiUrls.apiHost + "/api/v1/online_params/";
        RemoteConfig.fetchOnlineParams(app);
        until(() -> StandIn.base().equals(ApiUrls.apiHost));
        assertEquals(StandIn.base(), ApiUrls.apiHost);
        assertNotNull(RemoteConfig.config);
    }

    @Test
    public void cachedParamsApplyWhenTheAnswerIsNoParameterList() {
        Host.launch();
        until(() -> pref(app, "reader_online_params_data") != null);
        // The server answers with its plain status object, neither the list nor its encoded form.
        ApiUrls.onlineParamsUrl = StandIn.base() + "/api/ad_show_statistics/";
        // The wrong URL answers with a status object, so the cache is used instead, and its
        // HOST_URL rebuilds onlineParamsUrl; the wait detects this by the path suffix.
        RemoteConfig.fetchOnlineParams(app);
        until(() -> ApiUrls.onlineParamsUrl.endsWith("/api/v1/online_params/"));
        assertEquals(StandIn.base() + "/api/v1/online_params/", ApiUrls.onlineParamsUrl);
        assertNotNull(RemoteConfig.config);
    }

    @Test
    public void userRecordIsStoredAndSent() {
        firstStart("femail");
        String user = pref(app, "xk_userinfo");
        assertNotNull(user);
        // The trailing comma makes the stored id match the user_id from the common params as a
        // whole number, not just as a prefix.
        assertTrue(user.contains("\"id\":" + CommonParams.buildCommonParams().get("user_id") + ","));
    }

    @Test
    public void adsAreClosedOnlyWhileAGrantedAdFreePeriodRuns() {
        firstStart("femail");
        Host.run(500);
        assertFalse(RemoteConfig.shouldShowAd());   // the stand-in grants none
        long now = System.currentTimeMillis() / 1000;
        // Times are in seconds: a period from 60 s ago to an hour ahead is running, so
        // shouldShowAd turns true; one that ended 60 s ago turns it false again.
        StandIn.set("ad_free", "{\"start_time\":" + (now - 60) + ",\"end_time\":" + (now + 3600) + "}");
        RemoteConfig.fetchAdFreeRecord(app);
        until(RemoteConfig::shouldShowAd);
        assertTrue(RemoteConfig.shouldShowAd());
        StandIn.set("ad_free", "{\"start_time\":" + (now - 7200) + ",\"end_time\":" + (now - 60) + "}");
        RemoteConfig.fetchAdFreeRecord(app);
        until(() -> !RemoteConfig.shouldShowAd());
        assertFalse(RemoteConfig.shouldShowAd());
    }

    @Test
    public void guideAsksTheGenderOnceAndSendsIt() {
        Activity splash = Host.launch();
        until(() -> splash.findViewById(R.id.vp_list).isShown());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.vp_list).getVisibility());
        ((ViewPager) splash.findViewById(R.id.vp_list)).setCurrentItem(4, false);
        Host.run(0);
        // On the last page the general enter button stays hidden, so only the gender buttons lead
        // on.
        assertEquals(View.GONE, splash.findViewById(R.id.enter_now).getVisibility());
        splash.findViewById(R.id.enter_now_male).performClick();
        assertTrue(Host.follow(3000) instanceof MainActivity);
        until(() -> pref(app, "xk_userinfo") != null);
        // The male button sets gender "1" in the common params and the number 1 in the stored
        // record.
        assertEquals("1", CommonParams.buildCommonParams().get("gender"));
        assertTrue(pref(app, "xk_userinfo").contains("\"gender\":1"));   // as the server got it

        // The second launch in the same test finds the stored gender and the first-launch mark, so
        // the guide pager stays gone.
        Activity later = Host.launch();   // a later start goes to the shelf with no click
        assertTrue(Host.follow(3000) instanceof MainActivity);
        assertEquals(View.GONE, later.findViewById(R.id.vp_list).getVisibility());
    }

    @Test
    public void chapterReadIsReported() throws Exception {
        new ReadTextTest().createSurfaces();   // the window system's part: the page view gets its surface
        int before = statistics("chapter_statistics").size();
        int daysBefore = statistics("reading_time_statistics").size();
        // Seeds a stored reading day dated 24 h ago with 300 s; the first chapter report today
        // must send it as yesterday's total.
        long yesterday = System.currentTimeMillis() - 24 * 3600 * 1000;
        Activity main = ReadTextTest.toShelf();   // the guide's male button, the help closed, the default books
        DisplayUtils.setPrefString(app, "read_time_statistics", "{\"stay_time\":300,\"date\":" + yesterday + "}");
        GridViewWithHeaderAndFooter grid = (GridViewWithHeaderAndFooter) main.findViewById(R.id.gridview);
        ListAdapter books = ((WrapperListAdapter) grid.getAdapter()).getWrappedAdapter();
        int index = 0;
        // Entries with a negative book id are skipped, so the first entry with an id of zero or
        // more is the one opened.
        while (((BookInfo) books.getItem(index)).getBookId() < 0) {
            index++;
        }
        BookInfo book = (BookInfo) books.getItem(index);
        // Grid positions count header rows first: with one header and three columns, index 2 is
        // cell 5.
        int cell = grid.getHeaderViewCount() * grid.getNumColumns() + index;
        grid.performItemClick(grid.getChildAt(cell), cell, 0);
        Activity reader = Host.follow(3000);
        PageFlipView pages = ReadTextTest.page(reader);
        until(() -> pages.getPageText().length() > 0);
        View window = reader.getWindow().getDecorView();
        Canvas screen = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        // Up to ten page turns, stopping as soon as a new chapter report is recorded; each turn
        // draws the window 30 times so the page view can run its flip frames.
        for (int i = 0; i < 10 && statistics("chapter_statistics").size() == before; i++) {
            long t = SystemClock.uptimeMillis();   // a tap on the page's right edge turns to the next page
            pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pages.getWidth() - 20, pages.getHeight() / 2, 0));
            pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, pages.getWidth() - 20, pages.getHeight() / 2, 0));
            for (int frame = 0; frame < 30; frame++) {
                window.draw(screen);
                Host.run(0);
            }
            Host.run(300);
        }
        List<Map<String, String>> reports = statistics("chapter_statistics");
        // Exactly one new report is expected, found at index before.
        assertEquals(before + 1, reports.size());
        Map<String, String> report = reports.get(before);
        assertEquals("1", report.get("gender"));
        assertTrue(report.get("body").contains("\"book_name\":\"" + book.getBookName() + "\""));
        // Yesterday's total went out with the first report of a new day, which starts today's.
        List<Map<String, String>> days = statistics("reading_time_statistics");
        assertEquals(daysBefore + 1, days.size());
        assertTrue(days.get(daysBefore).get("body").contains("\"reading_time\":300"));
        assertTrue(days.get(daysBefore).get("body").contains(new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(yesterday)));
        // The stored day no longer holds yesterday's timestamp, so it now counts today.
        assertFalse(DisplayUtils.getPrefString(app, "read_time_statistics").contains(String.valueOf(yesterday)));
    }

    @Test
    public void screenVisitsAndEventsAreRecorded() {
        Activity main = firstStart("femail");
        main.findViewById(R.id.empty).performClick();
        assertTrue(Host.follow(3000) instanceof BookStoreActivity);
        List<String> records = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PageTracker")) {
            // Durations differ from run to run, so " after N ms" is cut to " after" before the
            // exact matches below.
            records.add(item.msg.replaceAll(" after \\d+ ms", " after"));
        }
        assertTrue(records.toString(), records.contains("page start SplashActivity"));
        assertTrue(records.toString(), records.contains("page end SplashActivity after"));
        assertTrue(records.toString(), records.contains("page start MainActivity"));
        assertTrue(records.toString(), records.contains("event bookStore"));
    }

    @Test
    public void connectivityChangesAreHandled() {
        firstStart("femail");
        long now = System.currentTimeMillis() / 1000;
        StandIn.set("ad_free", "{\"start_time\":" + (now - 60) + ",\"end_time\":" + (now + 3600) + "}");
        networkChanges(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        // Wi-Fi is recorded as network type 1; the change to connected also makes the app fetch
        // the ad-free record set just before.
        assertEquals(1, DisplayUtils.networkType);
        until(RemoteConfig::shouldShowAd);
        assertTrue(RemoteConfig.shouldShowAd());   // the ad-free record was fetched again
        networkChanges(null);
        // With no active network the recorded type drops to 0.
        assertEquals(0, DisplayUtils.networkType);
    }

    @Test
    public void failedDownloadOfNoFontIsToldToTheReader() {
        firstStart("femail");
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The first request only takes the lowest id; the second, an APK rather than a font, is
        // the one marked failed.
        downloads.enqueue(new DownloadManager.Request(Uri.parse(StandIn.base() + "/first.bin"))); // the system numbers from 1
        long id = downloads.enqueue(new DownloadManager.Request(Uri.parse(StandIn.base() + "/other.apk")));
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Host.run(0);
        // A failed download that is not a font still shows the app's download-failed toast.
        assertEquals("下载失败请重新尝试！", ShadowToast.getTextOfLatestToast());
    }
}
