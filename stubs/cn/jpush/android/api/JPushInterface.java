// Stand-in for the JPush Android client SDK (not available here): the calls the app makes. No push
// service is started; init makes this install's registration id (kept in the stand-in's own
// preferences) and getRegistrationID hands it out from then on.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class JPushInterface {

    private static String registrationId = "";

    private JPushInterface() {
    }

    public static void setDebugMode(boolean debug) {
    }

    /**
     * The id is made here at once from a random UUID and saved, whereas the real SDK receives it
     * from its server after registering, so it may be empty at first.
     */
    public static void init(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("jpush_stand_in", Context.MODE_PRIVATE);
        registrationId = prefs.getString("registration_id", null);
        if (registrationId == null) {
            registrationId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("registration_id", registrationId).apply();
        }
    }

    public static String getRegistrationID(Context context) {
        return registrationId;
    }
}
