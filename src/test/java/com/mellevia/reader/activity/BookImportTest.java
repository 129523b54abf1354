package com.mellevia.reader.activity;

import static com.mellevia.reader.activity.SettingActivityTest.shelf;
import static com.mellevia.reader.activity.SettingActivityTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.mellevia.reader.Host;
import com.xunkanxiaoshuo.mfxssc.R;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Wi-Fi book transfer: a browser on this machine uploads a book, which lands on the shelf. */
@RunWith(RobolectricTestRunner.class)
public class BookImportTest {

    /**
     * Robolectric shadows this manager, so tests can set its connection info and Wi-Fi state.
     */
    private static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    /** A browser's form post of one file in the field "book"; returns the HTTP status. */
    private static int upload(String address, String fileName, String text) throws Exception {
        // A boundary taken from nanoTime cannot occur in the short book texts sent here.
        String boundary = "----form" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // One part, then the closing boundary with its trailing "--"; the file name in the part is
        // what the app gets as the book's name.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"book\"; filename=\"" + fileName
                + "\"\r\nContent-Type: text/plain\r\n\r\n" + text + "\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + address + "/").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream os = c.getOutputStream()) {
            body.writeTo(os);
        }
        // Only the status is read; the response body is left unread.
        return c.getResponseCode();
    }

    @Test
    public void uploadedBookLandsOnTheShelf() throws Exception {
        WifiInfo connected = new WifiInfo();
        connected.setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi()).setConnectionInfo(connected);
        MainActivity main = shelf();
        main.findViewById(R.id.bookin_wrapper).performClick();
        Activity transfer = Host.follow(3000);
        try {
            String address = ((TextView) transfer.findViewById(R.id.url_tv)).getText().toString();
            // The screen shows host and port 20000; the uploads go to that address.
            assertEquals("127.0.0.1:20000", address);
            assertEquals(200, upload(address, "山间小记.txt", "第一章 山路\n山路很长。\n"));
            // A second format, .umd, is sent with placeholder content; the test only checks that
            // it reaches the shelf.
            assertEquals(200, upload(address, "山居笔记.umd", "umd"));
            // Gives the app time to handle both uploads before the screen is left.
            Host.run(500);
        } finally {
            transfer.findViewById(R.id.btn_back).performClick(); // leaving the screen stops the server
            Host.run(0);
        }
        GridViewWithHeaderAndFooter grid = (GridViewWithHeaderAndFooter) main.findViewById(R.id.gridview);
        assertNotNull(withText(grid, "山间小记")); // the grid's cells show both books
        assertNotNull(withText(grid, "山居笔记"));
    }

    @Test
    public void wifiOffAsksForWifiAndCloses() {
        wifi().setWifiEnabled(false);
        shelf().findViewById(R.id.bookin_wrapper).performClick();
        Activity transfer = Host.follow(3000);
        try {
            AlertDialog ask = null;
            // Every shown dialog is checked; if several carry the title WIFI未连接, the last one
            // wins.
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                if (shown instanceof AlertDialog && "WIFI未连接".equals(String.valueOf(shadowOf((AlertDialog) shown).getTitle()))) {
                    ask = (AlertDialog) shown;
                }
            }
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.run(0);
            // Tapping the dialog's positive button must destroy the transfer screen.
            assertTrue(transfer.isDestroyed());
        } finally {
            // Finishing again here closes the screen even when the dialog was missing or the
            // assertion failed.
            transfer.finish();
            Host.run(0);
        }
    }
}
