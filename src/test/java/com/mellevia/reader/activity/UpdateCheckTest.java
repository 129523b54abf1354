package com.mellevia.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;

import com.android.tools.UpdateManager;
import com.mellevia.reader.Host;
import com.mellevia.reader.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * On a later start the shelf asks the stand-in for a newer build. One is offered: the dialog
 * shows, "update" hands the APK to the DownloadManager, and the completed download opens the
 * installer. The installed build is the latest, or prompts are off: nothing shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateCheckTest.Downloads.class)
public class UpdateCheckTest {

    /** The system's download list as Robolectric keeps it, with the local file name it leaves out. */
    @Implements(DownloadManager.class)
    public static class Downloads extends ShadowDownloadManager {
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            return new CursorWrapper(super.query(query)) {
                @Override
                public String getString(int column) {
                    return column == getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME)
                            ? Uri.parse(super.getString(getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath()
                            : super.getString(column);
                }
            };
        }
    }

    private Application app;
    private DownloadManager downloads;
    private ShadowDownloadManager system;

    @Before
    public void firstIdTaken() {
        app = RuntimeEnvironment.getApplication();
        downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        system = Shadow.extract(downloads);
        // The system numbers downloads from 1 (Robolectric from 0, which the app reads as "no id").
        downloads.enqueue(new DownloadManager.Request(Uri.parse(StandIn.base() + "/other.bin")));
    }

    @After
    public void noOffer() {
        StandIn.set("update", "{}");
    }

    private void offer(int versionCode) {
        // version_code 2 is treated as newer than the installed build and 1 as not newer; the
        // version label is "1." followed by the code.
        StandIn.set("update", "{\"version_code\":" + versionCode + ",\"version\":\"1." + versionCode + "\",\"update_log\":\"fixes\","
                + "\"path\":\"" + StandIn.base() + "/apk/reader.apk\",\"new_md5\":\"5d41402abc4b2a76b9719d911017c592\"}");
    }

    private Activity shelf() {
        SplashAdTest.laterStart("");
        Host.launch();
        Activity main = Host.follow(10000);
        Host.run(1000);
        return main;
    }

    @Test
    public void newerBuildIsDownloadedAndInstalled() {
        offer(2);
        shelf();
        for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Host.run(0);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(0);
        // Two requests: the placeholder at 0 and the APK at 1.
        assertEquals(2, system.getRequestCount());
        DownloadManager.Request apk = system.getRequest(1);
        assertEquals(StandIn.base() + "/apk/reader.apk", shadowOf(apk).getUri().toString());

        shadowOf(apk).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The completion broadcast carries id 1 as a long; the install intent must view that
        // download's URI as an APK.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        Host.run(0);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(downloads.getUriForDownloadedFile(1), install.getData());
    }

    @Test
    public void noPromptWhilePromptsAreOff() {
        offer(2);
        // Prompts are a static switch, so the finally block turns them back on for the later
        // tests.
        UpdateManager.setPromptEnabled(false);
        try {
            shelf();
            Host.run(1000);
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            UpdateManager.setPromptEnabled(true);
        }
    }

    @Test
    public void installedBuildIsTheLatest() {
        offer(1);
        shelf();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Only the placeholder is recorded, so no download was started.
        assertEquals(1, system.getRequestCount());
    }
}
