// Stand-in for the JPush Android client SDK (not available here): the two calls the app makes, as
// no-ops. No push service is started.
package cn.jpush.android.api;

import android.content.Context;

public final class JPushInterface {

    private JPushInterface() {
    }

    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context context) {
    }
}
