/*
 * Takes the font list opened from the settings shelf row through a whole download under
 * Robolectric. Clicking a row's button creates a DownloadRecord and a DownloadManager request. The
 * two helpers then act as the system download service for that request. completeDownload writes
 * the file and sends the completion broadcast. downloadStatus only changes the status and notifies
 * observers of FontListActivity.downloadsUri. Each helper must run after the click that queued the
 * request, and Host.run must follow it before the buttons are checked, so the activity's receiver
 * or observer can update the list.
 */
package com.mellevia.reader.activity;

import static com.mellevia.reader.activity.SettingActivityTest.openRow;
import static com.mellevia.reader.activity.SettingActivityTest.shelf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.tools.DownloadRecord;
import com.android.tools.DownloadRecordDao;
import com.mellevia.reader.Host;
import com.mellevia.reader.StandIn;
import com.xunkanxiaoshuo.mfxssc.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

/** Font downloads: the stand-in's font list, a download handed to the DownloadManager, its completion. */
@RunWith(RobolectricTestRunner.class)
public class FontListTest {

    /**
     * What the system's download service does: fetches the file to its destination, marks the download
     * successful and announces it. (Robolectric's download query needs the title the system gives.)
     */
    private static File completeDownload(long id) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The request is found by the id the activity got back when it enqueued it, so this only
        // works after the button click.
        DownloadManager.Request request = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id);
        ShadowDownloadManager.ShadowRequest download = shadowOf(request);
        request.setTitle(download.getDestination().getLastPathSegment());
        File file = new File(download.getDestination().getPath());
        // Files.copy needs the parent folder to exist; the mkdirs result is ignored because the
        // folder may already be there.
        file.getParentFile().mkdirs();
        // The bytes are fetched from the request's own URI, so the server behind that URL must
        // answer at this point.
        try (InputStream in = new URL(download.getUri().toString()).openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Total size and bytes so far both equal the file length, and the status is set before the
        // broadcast, so a query made by the receiver sees a finished, successful download.
        download.setTotalSize(file.length());
        download.setBytesSoFar(file.length());
        download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        return file;
    }

    @Test
    public void fetchedFontDownloadsAndCompletes() throws Exception {
        Activity fonts = openRow(shelf(), R.string.silider_font);
        assertTrue(fonts instanceof FontListActivity);
        // Gives the list time to load; the StandIn server is expected to list exactly two fonts.
        Host.run(1000);
        ListView list = (ListView) fonts.findViewById(R.id.listview);
        assertEquals(2, list.getCount());
        TextView button = (TextView) list.getChildAt(0).findViewById(R.id.button);
        assertEquals("下载", button.getText().toString());
        button.performClick();
        // The first record with status 0 is taken as the one this click created; the URL check
        // confirms it belongs to the first row.
        DownloadRecord font = DownloadRecordDao.getInstance(fonts).queryByStatus(0).get(0);
        assertEquals(StandIn.base() + "/font/DejaVuSansMono.ttf", font.getUrl());
        File file = completeDownload(font.getDownloadId());
        Host.run(500);
        // The size recorded when the download was queued must equal the bytes actually written.
        assertEquals(font.getFileSize(), file.length());
        assertEquals(DownloadManager.STATUS_SUCCESSFUL, DownloadRecordDao.getInstance(fonts).findByDownloadId(font.getDownloadId()).getStatus());
        assertEquals("删除", ((TextView) list.getChildAt(0).findViewById(R.id.button)).getText().toString());
    }

    /** The system's download service reports a download's new status and announces the change. */
    private static void downloadStatus(long id, int status) {
        Context app = RuntimeEnvironment.getApplication();
        DownloadManager.Request request = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id);
        // No file and no broadcast here: the activity learns of the change only through its
        // observer on downloadsUri. The fixed title fills what Robolectric's query needs.
        request.setTitle("font");
        shadowOf(request).setStatus(status);
        app.getContentResolver().notifyChange(FontListActivity.downloadsUri, null);
    }

    @Test
    public void pausedDownloadCanBeStartedAgain() {
        Activity fonts = openRow(shelf(), R.string.silider_font);
        Host.run(1000);
        ListView list = (ListView) fonts.findViewById(R.id.listview);
        list.getChildAt(1).findViewById(R.id.button).performClick();
        list.getChildAt(0).findViewById(R.id.button).performClick();
        List<DownloadRecord> records = DownloadRecordDao.getInstance(fonts).queryByStatus(0);
        // The assertions below tie records.get(1) to the second row and records.get(0) to the
        // first. So the DAO's order, not the click order, decides which download gets which
        // status.
        downloadStatus(records.get(1).getDownloadId(), DownloadManager.STATUS_SUCCESSFUL);
        downloadStatus(records.get(0).getDownloadId(), DownloadManager.STATUS_PAUSED);
        Host.run(300);
        assertEquals("删除", ((TextView) list.getChildAt(1).findViewById(R.id.button)).getText().toString());
        TextView button = (TextView) list.getChildAt(0).findViewById(R.id.button);
        assertEquals("下载", button.getText().toString());
        // A paused download leaves the first row offering a new download, with the button enabled
        // again.
        assertTrue(button.isEnabled());
        // Scrolled, the list binds the first font (its download now removed) to the second row's view.
        View recycled = list.getAdapter().getView(0, list.getChildAt(1), list);
        // Passing row 1's view as convertView checks that the adapter resets the button instead of
        // keeping the delete label that view last showed.
        assertEquals("下载", ((TextView) recycled.findViewById(R.id.button)).getText().toString());
    }
}
