/*
 * Parses one update-check answer into public fields that the update classes read directly.
 */
package com.android.tools;

import org.json.JSONObject;

/**
 * One answer of the update check ({"update":"Yes"|"No", "version", "update_log", "path",
 * "new_md5", "delta", "origin", "patch_md5", "size", "target_size"}). Callers that download an
 * APK of their own build it from an empty object and set hasUpdate and path.
 */
public class UpdateResponse {
    public boolean hasUpdate;
    public String version;
    public String updateLog;
    public String path;
    public String new_md5;
    /** A patch against the installed APK is offered at path; origin is then the full APK. */
    public boolean delta;
    public String origin;
    public String patch_md5;
    public String size;
    public String target_size;

    public UpdateResponse(JSONObject json) {
        // Case is ignored; any other value, or a missing key, means no update.
        hasUpdate = "Yes".equalsIgnoreCase(json.optString("update"));
        // Missing string keys give null instead of an empty string, so callers test for null.
        version = json.optString("version", null);
        updateLog = json.optString("update_log", null);
        path = json.optString("path", null);
        new_md5 = json.optString("new_md5", null);
        // A missing delta reads as false.
        delta = json.optBoolean("delta");
        origin = json.optString("origin", null);
        patch_md5 = json.optString("patch_md5", null);
        size = json.optString("size", null);
        target_size = json.optString("target_size", null);
    }
}
