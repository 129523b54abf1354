// Stand-in for the Tencent GDT ad SDK (not available here). It has no ads and calls nothing back:
// the app falls back to its own ads while no onADReceive has come.
package com.qq.e.ads.interstitial;

import android.app.Activity;

public class InterstitialAD {

    public InterstitialAD(Activity activity, String appId, String posId) {
    }

    public void setADListener(InterstitialADListener listener) {
    }

    public void loadAD() {
    }

    /**
     * Shows nothing; the real SDK shows the loaded ad over the activity.
     */
    public void show(Activity activity) {
    }

    /** Spelled as the app calls it. */
    public void destory() {
    }
}
