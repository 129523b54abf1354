// Stand-in for the Tencent GDT ad SDK (not available here): the splash listener as the app calls it.
package com.qq.e.ads.splash;

public interface SplashADListener {
    void onADPresent();

    void onADDismissed();

    void onNoAD(int errorCode);
}
