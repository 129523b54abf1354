/*
 * Reaches the settings screen the way a user does: launcher, guide pager, male button, shelf with
 * its help closed, then the settings entry. Rows are found by their visible string, clicked, and
 * the next activity is taken with Host.follow. Each test then checks what its row changes: the
 * reader's window flags, the stored config file and the static ReaderSettings values, or the views
 * of the screen it opens. The helpers are static, so they can be called from other test classes in
 * this package.
 */
package com.mellevia.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.tools.ReaderDataStore;
import com.mellevia.reader.Host;
import com.mellevia.reader.StandIn;
import com.xunkanxiaoshuo.mfxssc.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Settings and the screens it opens, each reached from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /** From the launcher: the guide's male button, then the shelf, its first-run help overlay closed. */
    static MainActivity shelf() {
        // Host.launch starts the launcher activity, and 1200 ms of looper time let the splash
        // reach its guide.
        Activity splash = Host.launch();
        Host.run(1200);
        ((ViewPager) splash.findViewById(R.id.vp_list)).setCurrentItem(4);
        Host.run(0);
        splash.findViewById(R.id.enter_now_male).performClick();
        // Follows the activity started by the click, waiting up to 3000 ms.
        MainActivity main = (MainActivity) Host.follow(3000);
        // Polls for up to 40 rounds of 100 ms, that is 4 s, for the help overlay. If it never
        // appears, the next line fails on a null dialog.
        for (int i = 0; i < 40 && ShadowDialog.getLatestDialog() == null; i++) {
            Host.run(100);
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.close).performClick();
        return main;
    }

    static SettingActivity settings() {
        // setting_wrapper on the shelf opens settings.
        shelf().findViewById(R.id.setting_wrapper).performClick();
        return (SettingActivity) Host.follow(3000);
    }

    /** The row (or any view) of a window that shows the text. */
    static View withText(View root, CharSequence text) {
        // Depth-first search for the first TextView, buttons included, whose whole text equals the
        // given text. It returns that view itself or null, and callers click it directly.
        if (root instanceof TextView && text.toString().equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * text is a string resource id resolved on the screen. A row that is not found makes the click
     * fail on null.
     */
    static Activity openRow(Activity screen, int text) {
        withText(screen.getWindow().getDecorView(), screen.getString(text)).performClick();
        return Host.follow(3000);
    }

    /** A finger's tap: a disabled view takes it and does nothing. */
    static void tap(View view) {
        // Down and up at (5, 5) in the view's own coordinates, 50 ms apart, dispatched to the view
        // itself rather than to its window.
        long now = System.currentTimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        Host.run(0);
    }

    @Test
    public void keepScreenOnFollowsTheBox() throws Exception {
        SettingActivity settings = settings();
        CheckBox box = (CheckBox) settings.findViewById(R.id.btn_keep_screen_on);
        // The box starts checked, so the click turns keep-screen-on off.
        assertTrue(box.isChecked());
        box.performClick();
        // The reader then opens a text file from a file manager.
        File book = new File(settings.getCacheDir(), "雨夜.txt");
        Files.write(book.toPath(), "第一章 雨夜\n雨下了一整夜。\n".getBytes(StandardCharsets.UTF_8));
        Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(book), "text/plain");
        // The reader is resolved from the package manager as a file manager would, taking the
        // first activity that accepts a plain-text VIEW, and the intent is pinned to it.
        ActivityInfo reader = settings.getPackageManager().queryIntentActivities(open, 0).get(0).activityInfo;
        Activity reading = Host.start(open.setClassName(reader.packageName, reader.name));
        assertTrue(reading instanceof ReadTextActivity);
        // The reader must honour the cleared setting: the FLAG_KEEP_SCREEN_ON bit is zero in its
        // window flags.
        assertEquals(0, reading.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void restoreBringsBackDefaultTypesetting() {
        SettingActivity settings = settings();
        // The default is read first, then a larger height is saved so that the config file exists
        // before the restore.
        int defaultHeight = ReaderDataStore.ReaderSettings.fontHeight;
        ReaderDataStore.ReaderSettings.fontHeight = defaultHeight + 9;
        ReaderDataStore.saveConfig();
        File config = new File(settings.getFilesDir(), "ibookconfig.json");
        assertTrue(config.exists());

        withText(settings.getWindow().getDecorView(), settings.getString(R.string.setting_restore)).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button cancels, so both the changed height and the file stay.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.run(0);
        assertEquals(defaultHeight + 9, ReaderDataStore.ReaderSettings.fontHeight);
        withText(settings.getWindow().getDecorView(), settings.getString(R.string.setting_restore)).performClick();
        // Confirming deletes ibookconfig.json and puts fontHeight back to the value read at the
        // start.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(0);
        assertFalse(config.exists());
        assertEquals(defaultHeight, ReaderDataStore.ReaderSettings.fontHeight);
    }

    @Test
    public void welcomeGuideReplaysAndReturnsToSettings() {
        SettingActivity settings = settings();
        Activity guide = openRow(settings, R.string.setting_welcome);
        assertTrue(guide instanceof SplashActivity);
        ((ViewPager) guide.findViewById(R.id.vp_list)).setCurrentItem(4);
        Host.run(0);
        // When replayed from settings, the guide hides the male button and offers the single
        // enter_now button.
        assertEquals(View.GONE, guide.findViewById(R.id.enter_now_male).getVisibility());
        guide.findViewById(R.id.enter_now).performClick();
        assertTrue(guide.isFinishing());
        // No new activity follows within 1500 ms, because finishing the guide returns to settings.
        assertNull(Host.follow(1500));
    }

    @Test
    public void helpPageShowsTheHelpLinkWithoutFetchingIt() {
        Activity help = openRow(settings(), R.string.setting_help);
        assertTrue(help instanceof WebViewActivity);
        assertEquals(help.getString(R.string.setting_help), ((TextView) help.findViewById(R.id.title)).getText().toString());
        // Robolectric's WebView records the URL and loads nothing.
        String link = shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl();
        // Only the URL's prefix is checked, and the link is passed as the failure message.
        assertTrue(link, link.startsWith("http://www.reader-help.example/"));
    }

    @Test
    public void aboutShowsVersionAndOffersANewerBuild() throws Exception {
        SettingActivity settings = settings();
        // The JSON stub returns an update with version_code 99999, which the about screen must
        // offer as a newer build. The finally block sets it back to an empty object so that later
        // tests see no update.
        StandIn.set("update", "{\"version_code\":99999,\"version\":\"9.9.9\",\"update_log\":\"new\",\"path\":\"http://127.0.0.1:1/a.apk\",\"new_md5\":\"0\"}");
        try {
            Activity about = openRow(settings, R.string.setting_about);
            Host.run(1000);
            String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
            assertEquals(version, ((TextView) about.findViewById(R.id.version)).getText().toString());
            AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(offer.isShowing());
            // The offer's title is the fixed text followed by the version field of the stub.
            assertEquals("发现新版本 9.9.9", shadowOf(offer).getTitle().toString());
        } finally {
            StandIn.set("update", "{}");
        }
    }

    @Test
    public void disclaimerNamesTheAppInHalfWidth() {
        Activity disclaimer = openRow(settings(), R.string.setting_disclaimer);
        assertTrue(disclaimer instanceof DisclaimerActivity);
        String text = ((TextView) disclaimer.findViewById(R.id.content)).getText().toString();
        assertTrue(text.contains(disclaimer.getString(R.string.reader_app_name)));
        // The disclaimer must use the app's name instead of the word app and contain no U+3000
        // full-width space.
        assertFalse(text.contains("app") || text.contains("\u3000"));
    }
}
