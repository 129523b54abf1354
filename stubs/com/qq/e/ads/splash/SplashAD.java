// Stand-in for the Tencent GDT ad SDK (not available here). It has no ads: once constructed it
// answers onNoAD a single time, later on the main thread (never from inside the constructor), so
// the splash screen moves on. It touches neither the container nor the network.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

public class SplashAD {

    /** Error code passed with the "no ad" answer. */
    private static final int NO_AD = 5004;

    public SplashAD(Activity activity, ViewGroup container, String appId, String posId,
            final SplashADListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onNoAD(NO_AD);
            }
        });
    }
}
