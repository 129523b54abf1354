/*
 * Holds one NativeAD loader and picks a single NativeADDataRef to display from each batch it
 * receives. requestAd, scheduleRequest and getSelectedAd queue REQUEST_AD for one second later,
 * and that message runs loadAd. onADLoaded prefers the first title not yet shown, then the first
 * not yet clicked, then a random one, and broadcasts that a promotion is ready. onNoAD retries
 * twice and then reselects from the last good batch. The title sets are static, so the history is
 * shared by every instance.
 */
package com.android.tools;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.mellevia.reader.AppApplication;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NativeAdManager implements NativeAD.NativeAdListener{
    private static NativeAdManager instance;
    private NativeAD nativeAd;
    private Activity activity;
    private static final String TAG = NativeAdManager.class.getName();
    /**
     * The last non-empty batch; it is kept across failures so onNoAD can reselect from it, and
     * reset clears it.
     */
    private List<NativeADDataRef> ads;
    private String posId = "";
    private String appId = "";
    /**
     * Counts failures and drives onNoAD's choice between reloading and reselecting; a successful
     * load clears it.
     */
    private int failCount = 0;
    private boolean adReady;
    /**
     * Titles serve as identity, so two promotions with the same title count as one.
     */
    private static Set<String> clickedTitles = new HashSet<>();
    private static Set<String> shownTitles = new HashSet<>();
    private static final int REQUEST_AD = 100;
    private NativeADDataRef selectedAd;

    public NativeAdManager(Activity activity){
        this.activity = activity;
        appId = RemoteConfig.gdtAppId;
        posId = RemoteConfig.gdtNativePosId;
        // The loader is built once, from the application context and the remote ids read at
        // construction; destroy nulls it and the handler then skips loading.
        nativeAd = new NativeAD(AppApplication.getInstance(), appId, posId, this);
    }

    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what){
                case REQUEST_AD:
                    if (nativeAd != null) {
                        loadAd();
                    }
                    break;
            }
            return false;
        }
    });

    /**
     * The activity matters only on first creation; later calls return the existing manager
     * unchanged.
     */
    public static NativeAdManager getInstance(Activity activity){
        if(instance == null){
            instance = new NativeAdManager(activity);
        }
        return instance;
    }

    public static void release(){
        if(instance != null){
            instance.destroy();
        }
    }

    public static void reset(Activity activity){
        // Clears the batch and readiness but keeps selectedAd.
        getInstance(activity).ads = null;
        getInstance(activity).adReady = false;

    }

    public static void requestAd(Activity activity){
        getInstance(activity);
        scheduleRequest(activity);
    }

    public static void scheduleRequest(Activity activity){
        // Removing the pending message first makes repeated calls within a second coalesce into
        // one load.
        getInstance(activity).handler.removeMessages(REQUEST_AD);
        getInstance(activity).handler.sendEmptyMessageDelayed(REQUEST_AD, 1000);// 重新加载
    }

    public NativeADDataRef getSelectedAd(){
        // A null result also queues a reload in one second, so callers can wait for the ready
        // broadcast and ask again.
        if(selectedAd != null){
            return selectedAd;
        } else {
            // 1秒后重新请求
            handler.removeMessages(REQUEST_AD);
            handler.sendEmptyMessageDelayed(REQUEST_AD, 1000);
        }
        return null;
    }

    public void reportAdShown(NativeADDataRef adDataRef){
        if(adDataRef != null){
            PageTracker.onEvent(AppApplication.getInstance(), "nativeAdShowd");
        }
    }

    public void destroy(){
        if(nativeAd != null) {
            nativeAd = null;
        }
        if(selectedAd != null){
            selectedAd = null;
        }
        // Clearing the static field makes the next getInstance build a new manager and loader.
        instance = null;
    }

    public void reportAdClicked(NativeADDataRef adDataRef){
        if(adDataRef != null){
            // Recorded titles are passed over by the second selection tier.
            clickedTitles.add(adDataRef.getTitle());
            PageTracker.onEvent(AppApplication.getInstance(), "nativeAdClicked");
        }
    }

    protected void loadAd() {
        // Loading is skipped entirely when channelType is 7 and the configured channel string
        // contains this build's UMENG_CHANNEL metadata, or its default when that is absent.
        if(RemoteConfig.channelType == 7 && RemoteConfig.umengChannel.contains(DisplayUtils.getMetaDataOrDefault("UMENG_CHANNEL", "####"))) {
            return;
        }
        // The batch size requested comes from remote configuration.
        int adPageSize = RemoteConfig.nativeInterstitialCount;
        try {
            // adReady is cleared before the request, so it stays false until a callback sets it.
            adReady = false;
            nativeAd.loadAD(adPageSize);// 广告数目
            PageTracker.onEvent(AppApplication.getInstance(), "nativeAdReqeust");
        }catch (Exception e){
        }
    }

    @Override
    public void onADLoaded(List<NativeADDataRef> list) {
        // A null or empty list is ignored: selectedAd and adReady stay as they were and nothing is
        // broadcast.
        if(list != null && list.size() > 0) {
            ads = list;
            PageTracker.onEvent(AppApplication.getInstance(), "nativeAdLoadSuccess");
            // 先展示没展示过的，再展示用户没有点击的，最后随机
            selectedAd = null;
            for(NativeADDataRef adDataRef: list){
                if(!shownTitles.contains(adDataRef.getTitle())){
                    selectedAd = adDataRef;
                    // Only the first tier records a title as shown. Example: with titles [X, Y]
                    // and X already shown, Y is picked and recorded; the same batch next time
                    // falls to the unclicked tier.
                    shownTitles.add(adDataRef.getTitle());
                    break;
                }
            }
            if(selectedAd == null){
                for(NativeADDataRef adDataRef: list){
                    if(!clickedTitles.contains(adDataRef.getTitle())){
                        selectedAd = adDataRef;
                        break;
                    }
                }
            }
            // 随机推荐
            if(selectedAd == null){
                try {
                    int[] pickSpecial = RandomSampler.pickDistinct(0, list.size() - 1, 1);
                    int pickIndex = pickSpecial[0];
                    selectedAd = list.get(pickIndex);
                } catch(Exception e) {
                    selectedAd = list.get(0);
                }
            }

            adReady = true;
            failCount = 0;
            // The broadcast carries no extras; receivers fetch the choice through getSelectedAd.
            AppApplication.getInstance().sendBroadcast(new Intent("com.xunkanxiaoshuo.mfxssc.native_adload_finish"));
        }

    }

    @Override
    public void onADStatusChanged(NativeADDataRef nativeADDataRef) {

    }

    @Override
    public void onNoAD(int i) {
        adReady = false;
        // The retry loads immediately, without the one-second delay. Failures with failCount 0 and
        // 1 reload, and the third consecutive failure falls back to the last batch.
        if(failCount < 2){
            loadAd();
        } else {
            // 先展示没展示过的，再展示用户没有点击的，最后随机
            if(ads != null) {
                for (NativeADDataRef adDataRef : ads) {
                    if (!shownTitles.contains(adDataRef.getTitle())) {
                        selectedAd = adDataRef;
                        break;
                    }
                }
                if (selectedAd == null) {
                    for (NativeADDataRef adDataRef : ads) {
                        if (!clickedTitles.contains(adDataRef.getTitle())) {
                            selectedAd = adDataRef;
                            break;
                        }
                    }
                }
                // 随机推荐
                if(selectedAd == null){
                    try {
                        int[] pickSpecial = RandomSampler.pickDistinct(0, ads.size() - 1, 1);
                        int pickIndex = pickSpecial[0];
                        selectedAd = ads.get(pickIndex);
                    } catch(Exception e) {
                        selectedAd = ads.get(0);
                    }
                }
                // Although failCount is reset here, the increment after this branch leaves it at
                // 1.
                if(selectedAd != null){
                    adReady = true;
                    failCount = 0;
                    AppApplication.getInstance().sendBroadcast(new Intent("com.xunkanxiaoshuo.mfxssc.native_adload_finish"));
                }
            }
        }
        // Runs after every failure path, including a successful fallback.
        failCount++;
    }

}
