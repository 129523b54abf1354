/*
 * Starts a view intent for the market: URI of this package; when no installed app handles it, the
 * ActivityNotFoundException is printed and nothing else happens.
 */
package com.android.tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the app's page in the market app, if one is installed.
 */
public class RateUtils {

    public static void rateApp(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
