/*
 * Sends the installed version code with the common parameters to the update endpoint as a GET. It
 * parses the answer into an UpdateResponse and, when that offers an update, passes it to
 * UpdateManager; download skips the check and starts the APK download directly.
 */
package com.android.tools;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;

import org.json.JSONObject;

import java.util.Map;

/**
 * Asks the update check endpoint for a newer build and hands an offered one to UpdateManager.
 */
public class UpdateChecker {
    private static final String logTag = UpdateChecker.class.getName();

    /**
     * Does nothing while updates are disabled; no answer or no newer build shows nothing.
     */
    public static void check(final Context context) {
        if (!UpdateSettings.isUpdateEnabled()) {
            return;
        }
        Map<String, String> params = CommonParams.buildCommonParams();
        params.put("version", String.valueOf(DisplayUtils.getVersionCode(context)));
        // context is captured for the listener and held until the answer arrives.
        RequestHelper.addRequest(new GzipStringRequest(Request.Method.GET, ApiUrls.checkUpdateUrl, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // A body that is not JSON throws here and is only logged.
                    UpdateResponse update = new UpdateResponse(new JSONObject(response));
                    if (update.hasUpdate) {
                        UpdateManager.startUpdate(context, update);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }, true), logTag);
    }

    /**
     * Downloads the APK at info.path now; the download receiver installs it when done.
     */
    public static void download(UpdateResponse info, Context context) {
        UpdateManager.downloadUpdate(context, info);
    }
}
