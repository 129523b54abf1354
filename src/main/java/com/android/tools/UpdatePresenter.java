/*
 * Shows an update offer and drives the APK download for it. setupDownload stores the context, url,
 * md5 and callback in fields and must run before startFullDownload or startPatchDownload, which
 * read them. The download is queued with the system DownloadManager and finishes outside this
 * class, so the callback only learns whether the download was queued.
 */
package com.android.tools;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.IOException;

/**
 * Shows an offered update (dialog or notification) and downloads the APK with the system
 * DownloadManager. The download id is recorded in the "downloadplato" prefs under the file's
 * short name, where the application's download receiver finds it and opens the installer.
 */
public class UpdatePresenter {
    private Context context;
    private String url;
    private String md5;
    private UpdateCallback callback;

    public UpdatePresenter() {
    }

    /**
     * "Install" for a verified cached APK, else "Update" (status 5); "Ignore" skips this version
     * (status 7); "Later" only closes.
     */
    public void showDialog(final Context context, final UpdateResponse response, boolean cached, final File apk) {
        // A null log or a null size is left out; with both present, the size follows the log on
        // its own line.
        String message = (response.updateLog != null ? response.updateLog : "")
                + (response.target_size != null ? "\n" + response.target_size : "");
        new AlertDialog.Builder(context)
                .setTitle("发现新版本 " + (response.version != null ? response.version : ""))
                .setMessage(message)
                .setPositiveButton(cached ? "立即安装" : "立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UpdateManager.dispatch(5, context, response, apk);
                    }
                })
                .setNegativeButton("忽略此版本", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UpdateManager.dispatch(7, context, response, apk);
                    }
                })
                .setNeutralButton("以后再说", null)
                .show();
    }

    /**
     * Tapping installs the cached APK when there is one.
     */
    public NotificationCompat.Builder buildNotification(Context context, UpdateResponse response, boolean cached, File apk) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle("发现新版本 " + (response.version != null ? response.version : ""))
                .setContentText(response.updateLog)
                .setAutoCancel(true);
        // Without a cached APK no content intent is set, so a tap only dismisses the notification
        // through auto-cancel.
        if (cached && apk != null) {
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
            // FLAG_IMMUTABLE stops whoever fires the pending intent from filling in the install
            // intent.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, install, PendingIntent.FLAG_IMMUTABLE));
        }
        return builder;
    }

    public void setupDownload(Context context, String url, String md5, String patchUrl, String patchMd5, UpdateCallback callback) {
        this.context = context;
        this.url = url;
        this.md5 = md5;
        this.callback = callback;
    }

    /**
     * Downloads url into the "/apk" storage directory as "<md5>.apk", or, without an md5, under
     * the name FileNameUtil gives the url (where the ad and comic callers look for it).
     */
    public void startFullDownload() {
        try {
            File dir = StorageUtil.getDir("/apk", context, new boolean[1]);
            // The same short name serves as the file name and as the prefs key, so anyone holding
            // the md5 or url can find both the file and the download id.
            String shortName = md5 != null ? md5 : FileNameUtil.encode(url);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setDestinationUri(Uri.fromFile(new File(dir, shortName + ".apk")));
            request.setMimeType("application/vnd.android.package-archive");
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // enqueue only queues the request and returns at once with the id of this download.
            long id = manager.enqueue(request);
            // apply writes in the background, and a later download with the same short name
            // replaces the stored id.
            context.getSharedPreferences("downloadplato", Context.MODE_PRIVATE).edit().putLong(shortName, id).apply();
            if (callback != null) {
                callback.onStart();
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            if (callback != null) {
                // Any failure before or during enqueue is reported with code -1 and the exception
                // message, which may be null.
                callback.onError(-1, e.getMessage());
            }
        }
    }

    /**
     * No patcher is at hand: downloads the full APK (url is the origin in this mode).
     */
    public void startPatchDownload() {
        startFullDownload();
    }
}
