// Stand-in for the Tencent GDT ad SDK (not available here): one loaded native ad, as the app reads
// it. The stand-in NativeAD never loads one.
package com.qq.e.ads.nativ;

import android.view.View;

public interface NativeADDataRef {
    String getTitle();

    String getDesc();

    String getIconUrl();

    String getImgUrl();

    int getAPPScore();

    long getDownloadCount();

    boolean isAPP();

    int getAPPStatus();

    int getProgress();

    void onClicked(View view);

    void onExposured(View view);
}
