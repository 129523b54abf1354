// Stand-in for the Tencent GDT ad SDK (not available here). It has no ads and answers nothing:
// loadAD returns without a callback (a synchronous onNoAD would make the app's retry code recurse).
package com.qq.e.ads.nativ;

import android.content.Context;

import java.util.List;

public class NativeAD {

    public interface NativeAdListener {
        void onADLoaded(List<NativeADDataRef> list);

        void onNoAD(int errorCode);

        void onADStatusChanged(NativeADDataRef ad);
    }

    public NativeAD(Context context, String appId, String posId, NativeAdListener listener) {
    }

    /**
     * count is ignored; the real SDK requests that many ads.
     */
    public void loadAD(int count) {
    }
}
