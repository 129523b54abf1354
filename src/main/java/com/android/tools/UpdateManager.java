/*
 * Static entry point for app updates described by an UpdateResponse. startUpdate skips versions
 * the user ignored and looks for an already downloaded APK whose MD5 matches. It then either
 * starts a download or shows a prompt through UpdatePresenter. dispatch acts on a status code: 5
 * installs the cached file or downloads, and 7 records the version as ignored. It then notifies
 * the status listener. downloadUpdate picks a patch or a full download based on the response and
 * UpdateSettings.
 */
package com.android.tools;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class UpdateManager {
	private static UpdateStatusListener statusListener = null;
	private static UpdateCallback updateCallback = null;
	private static UpdateDialogHandler dialogHandler = null;
	private static UpdatePresenter dialogBuilder = new UpdatePresenter();
	private static boolean pending = false;
	private static String TAG = UpdateManager.class.getName();

  public static File findCachedApk(Context context, UpdateResponse response)
  {
    File apkFile;
    // Cached files are named by the new package's MD5. A file counts only if its digest matches,
    // so a partial or different file yields null.
    String fileName = response.new_md5 + ".apk";
    try
    {
      File apkDir = StorageUtil.getDir("/apk", context, new boolean[1]);
      apkFile = new File(apkDir, fileName);
      if ((apkFile.exists()) && (response.new_md5.equalsIgnoreCase(FileDigest.md5(apkFile))))
      {
        return apkFile;
      }
      apkFile = null;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      apkFile = null;
    }
    return apkFile;
  }

  public static void dispatch(int status, Context context, UpdateResponse response, File file)
  {
    switch (status)
    {
    case 5:
      installOrDownload(context, response, file);
      break;
    case 7:
      ignoreVersion(context, response);
      break;
    default:
      break;
    }
    // The listener hears every status, including codes with no action of their own.
    if (statusListener != null)
      statusListener.onStatus(status);
  }

  public static void startUpdate(Context context, UpdateResponse response)
  {
    showDialog(context, response, 0);
  }

  // mode 0 shows a dialog, mode 1 posts a notification
  private static void showDialog(Context context, UpdateResponse response, int mode)
  {
    try
    {
      if (!isIgnoredVersion(context, response))
      {
        File apkFile = findCachedApk(context, response);
        boolean cached = false;
        if (apkFile != null)
          cached = true;
        // Auto-download runs only when no verified cached file exists. Otherwise the prompt, if
        // enabled, is shown and told whether a cached file was found.
        if ((!cached) && (UpdateSettings.isAutoDownload()))
        {
          downloadUpdate(context, response);
        }
        else if (UpdateSettings.isPromptEnabled())
        {
          switch (mode)
          {
            case 0:
              dialogBuilder.showDialog(context, response, cached, apkFile);
              break;
            case 1:
              // Notification id 0 is reused, so a later update notification replaces an earlier
              // one.
              NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
              notificationManager.notify(0, dialogBuilder.buildNotification(context, response, cached, apkFile).build());
              break;
            default:
              break;
          }
        }
      }
    }
    catch (Exception e)
    {
      // Any exception, from the ignore check, the cache lookup or the presenter, is logged and
      // swallowed, so startUpdate does not throw.
      Log.e("update", "Fail to create update dialog box.", e);
    }
  }

  private static void installOrDownload(Context context, UpdateResponse response, File file)
  {
    // A null file means no verified cached APK was found, so the package is fetched instead.
    if (file == null)
    {
      downloadUpdate(context, response);
      return;
    }
    installApk(context, file);
  }

  public static void installApk(Context context, File file)
  {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    // NEW_TASK is required when starting an activity from a context that is not an Activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
    context.startActivity(intent);
  }

  public static void setUpdateCallback(UpdateCallback callback)
  {
    updateCallback = callback;
  }

  public static void setPromptEnabled(boolean enabled)
  {
    UpdateSettings.setPromptEnabled(enabled);
  }

  public static boolean isIgnoredVersion(Context context, UpdateResponse response)
  {
    // A version is ignored only if its MD5 equals the stored ignored value, ignoring case, and
    // force update is off. A null new_md5 or an empty stored value never matches.
    return (response.new_md5 != null) && (response.new_md5.equalsIgnoreCase(UpdateSettings.getIgnoredVersion(context))) && (!UpdateSettings.isForceUpdate());
  }

  public static void ignoreVersion(Context context, UpdateResponse response)
  {
    UpdateSettings.setIgnoredVersion(context, response.new_md5);
  }

  public static void setUpdateEnabled(boolean enabled)
  {
    UpdateSettings.setUpdateEnabled(enabled);
  }

  public static void downloadUpdate(Context context, UpdateResponse response)
  {
    // A delta response with deltas enabled passes origin, path and both MD5s to the presenter.
    // Otherwise only path and the new MD5 are passed, with nulls for the patch fields.
    if ((response.delta) && (UpdateSettings.isDeltaEnabled()))
    {
      dialogBuilder.setupDownload(context, response.origin, response.new_md5, response.path, response.patch_md5, updateCallback);
      dialogBuilder.startPatchDownload();
      return;
    }
    dialogBuilder.setupDownload(context, response.path, response.new_md5, null, null, updateCallback);
    dialogBuilder.startFullDownload();
  }
}
